/*
 * Tests how roofs and gables are cut around rooms. WorldMesher.gather captures room volumes into a
 * RoofWindow, and RoofCook and RoofGables then emit vertices for a cell, 14 floats each with y at
 * offset 1. A covered cell is capped just above its storey floor, while an uncovered one keeps the
 * full rise to STORY + 1. Capture state lasts until RoomCeilings.reset, so a recapture has to
 * follow that reset. The tests also cover the pieces beneath: trimming by storey flags,
 * subtracting volumes, and picking gable art from neighbouring cells.
 */
package quavitix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import viewpoint.world.Recipe;
import viewpoint.world.RoofCook;
import viewpoint.world.RoofGables;
import viewpoint.world.RoofGather;
import viewpoint.world.RoofWindow;
import viewpoint.world.WorldMesher;
import zombie.core.textures.Texture;
import zombie.iso.IsoWorld;
import zombie.iso.areas.IsoRoom;

class RoofsTest {
    /**
     * The height of one storey in world units, so level 1 roofs start at STORY.
     */
    private static final float STORY = World.STORY;
    private final World world = new World();

    private static float maxY(float[] data) {
        float max = -Float.MAX_VALUE;
        // Starts at offset 1 and steps 14 floats, so only vertex heights are compared.
        for (int i = 1; i < data.length; i += 14) max = Math.max(max, data[i]);
        return max;
    }

    @Test
    void gatherOpensAPassAndCapturesTheCoveredRooms() {
        IsoRoom bedroom = world.closed("bedroom", 1, 1, 0);
        world.floor(1, 1, 1);
        // Unmapped, the room is known to the roof only through the captured volumes.
        IsoWorld.instance.metaGrid.rooms.clear();
        RoofWindow roof = world.gather(0).roof;
        // The building cache exists only inside a gather window.
        assertNull(BuildingCache.of(world.house));
        BuildingCache.beginGather();
        // Inside the window the captured bedroom is recorded as not a patio.
        assertEquals(Boolean.FALSE, BuildingCache.of(world.house).patio.get(bedroom));
        BuildingCache.endGather();
        float[] covered = RoofCook.vertices(new int[] {1, 1}, roof, new Recipe.Op(0));
        // Covered by the floor above, cell (1, 1) is capped at 0.0021 above its storey.
        assertTrue(maxY(covered) <= 0.0021F);
        // An uncovered cell yields 84 floats, that is 6 vertices or two full triangles.
        assertEquals(84, RoofCook.vertices(new int[] {3, 3}, roof, new Recipe.Op(0)).length);

        // With the floor above gone, a recapture of the same roof drops the room's cut.
        world.at(1, 1, 1).getObjects().clear();
        RoomCeilings.reset();
        RoofInteriors.capture(WorldMesher.recipe);
        // Once the floor is gone, the bedroom cell comes out uncut like (3, 3).
        assertEquals(84, RoofCook.vertices(new int[] {1, 1}, roof, new Recipe.Op(0)).length);
    }

    @Test
    void aRecaptureDropsTheTrimsAndCanopyCutsOfAHallThatIsGone() {
        world.motel();
        Recipe upper = world.gather(1), lower = world.gather(0);
        // A floored hall is no roof hall, and so no canopy.
        world.floor(2, 2, 1);
        RoomCeilings.reset();
        NativeRoofRooms.capture(upper, world.chunk, 1);
        NativeRoofRooms.capture(lower, world.chunk, 0);
        // With its floor, the square is cut like a room, capped near STORY.
        assertTrue(maxY(RoofCook.vertices(new int[] {2, 2}, upper.roof, new Recipe.Op(STORY))) <= STORY + 0.0021F);
        // Without a roof hall there is no canopy, so the level 0 gable rises the full unit above
        // STORY.
        assertEquals(STORY + 1, maxY(RoofGables.vertices(new int[] {2, 2}, lower.roof, new Recipe.Op(STORY))));
    }

    @Test
    void roofsAreCutWhereRoomsAreMappedButNotOverRoofHalls() {
        world.motel();
        world.mapped("bedroom", 1, 5, 5, 1, 1);
        RoofWindow roof = world.gather(1).roof;
        // A room mapped on level 1 cuts the roof over it, while the motel's roof hall at (2, 2)
        // keeps its full height.
        assertTrue(maxY(RoofCook.vertices(new int[] {5, 5}, roof, new Recipe.Op(STORY))) <= STORY + 0.0021F);
        assertEquals(STORY + 1, maxY(RoofCook.vertices(new int[] {2, 2}, roof, new Recipe.Op(STORY))));
    }

    @Test
    void gablesAreCutUnderCanopies() {
        world.motel();
        RoofWindow roof = world.gather(0).roof;
        // Under the canopy at (2, 2) the gable is capped; at (5, 5), away from it, it is not.
        assertTrue(maxY(RoofGables.vertices(new int[] {2, 2}, roof, new Recipe.Op(STORY))) <= STORY + 0.0021F);
        assertEquals(STORY + 1, maxY(RoofGables.vertices(new int[] {5, 5}, roof, new Recipe.Op(STORY))));
    }

    @Test
    void gableFacesFollowTheArtworkTheirNeighboursShare() {
        Texture shared = new Texture("roofs_gable_01", 64, 128);
        RoofGather.gableArt = new Texture[64][4];
        // The two neighbours sit eight indices either side of 9, at 1 and 17, and share one
        // texture in slots 1 and 3.
        RoofGather.gableArt[1][1] = shared;
        RoofGather.gableArt[17][3] = shared;
        Texture[] faces = {new Texture("a", 1, 1), new Texture("b", 1, 1), null, null};
        RoofGather.gables.clear();
        RoofGather.emitGables(9, null, null, null, faces);
        // emitGables takes slot 0 from the neighbours' shared art and keeps the passed face in
        // slot 1.
        Texture[] emitted = RoofGather.gables.get(0).faces();
        assertSame(shared, emitted[0]);
        assertSame(faces[1], emitted[1]);
    }

    @Test
    void continuityNeedsTwoAgreeingNeighboursAndNoConflict() {
        Object a = "a", b = "b";
        Object[] fallback = {"x", "y"};
        Object[][] art = new Object[64][4];
        art[1][1] = a;
        // A single neighbour entry is not enough, so the fallback is returned.
        assertArrayEquals(fallback, GableContinuity.match(art, 9, fallback));
        art[17][1] = b;
        // The two neighbours now disagree in slot 1, and the fallback still stands.
        assertArrayEquals(fallback, GableContinuity.match(art, 9, fallback));
        art[9][1] = a;
        art[9][3] = b;
        // Cell 9 itself holds a in slot 1 and b in slot 3, a conflict, so again the fallback.
        assertArrayEquals(fallback, GableContinuity.match(art, 9, fallback));
        art[9][3] = null;
        // With b cleared, a is found at [1][1] and [9][1]; slot 0 becomes a and slot 1 keeps the
        // fallback's y.
        assertArrayEquals(new Object[] {a, "y"}, GableContinuity.match(art, 9, fallback));
    }

    /** A wall-like triangle across storeys 0 and 1 of the cell at negated x -1..0, z -1..0. */
    private static float[] upright() {
        float[] data = new float[42];
        // The heights run from 0.5 to 4, across STORY (about 2.449), so the triangle reaches into
        // both storeys; the remaining 11 floats of each vertex stay zero.
        float[][] points = {{-0.5F, 0.5F, -0.5F}, {-0.5F, 4, -0.5F}, {-0.4F, 4, -0.6F}};
        for (int v = 0; v < 3; v++) System.arraycopy(points[v], 0, data, v * 14, 3);
        return data;
    }

    @Test
    void trimCutsTheStoreysTheFlagsName() {
        float[] data = upright();
        // With flag 4 only the part below the storey is removed, leaving every vertex at or above
        // STORY - 0.0121.
        float[] below = NativeRoofRooms.trim(data, new byte[] {4}, 1, 1, 0, 0, STORY);
        for (int i = 1; i < below.length; i += 14) assertTrue(below[i] >= STORY - 0.0121F);
        float[] above = NativeRoofRooms.trim(data, new byte[] {8}, 1, 1, 0, 0, 0);
        // With flag 8 on the lower storey a band is removed, and the vertices left lie either at
        // the floor or above STORY - 0.0121.
        for (int i = 1; i < above.length; i += 14) assertTrue(above[i] <= 0.0021F || above[i] >= STORY - 0.0121F);
        // Setting the fifth argument to 3, or passing two flag bytes, leaves the data untouched
        // and returns the same array.
        assertSame(data, NativeRoofRooms.trim(data, new byte[] {8}, 1, 1, 3, 0, 0));
        assertSame(data, NativeRoofRooms.trim(data, new byte[] {8, 8}, 1, 1, 0, 0, 0));
    }

    @Test
    void subtractKeepsWhatLiesOutsideTheVolumes() {
        float[] data = upright();
        // A volume spanning y 4..5 only touches the triangle's top, so nothing is subtracted.
        assertSame(data, RoofInteriors.subtract(data, new float[][] {{-1, 4, -1, 0, 5, 0}}));
        // A volume spanning y 0..5 encloses the whole triangle, which is removed.
        assertEquals(0, RoofInteriors.subtract(data, new float[][] {{-1, 0, -1, 0, 5, 0}}).length);
        float[] cut = RoofInteriors.subtract(data, new float[][] {{-1, 1, -1, 0, 2, 0}});
        // For the y 1..2 slab every remaining vertex lies on or outside its faces, and at least
        // two triangles are left.
        for (int i = 1; i < cut.length; i += 14) assertTrue(cut[i] <= 1 || cut[i] >= 2);
        assertTrue(cut.length >= 84);
    }
}
