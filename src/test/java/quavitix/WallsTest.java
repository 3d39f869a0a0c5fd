/*
 * Tests WallMesher.wall on solid walls, walls between rooms, railings, canopy panels, stair gaps
 * and detailing, and checks which walls the gather packs. The helper passes each sprite's own mesh
 * and the square's position, with height z × STORY, and every face it records lands in
 * WorldMesher.recipe, where World.faces reads it by texture name. The lane of each face tells
 * which side of the wall, or which extra piece, it belongs to. A shared deferred flag reports
 * whether any face has to wait for a texture that is not loaded.
 */
package quavitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import viewpoint.visibility.Owner;
import viewpoint.world.PackGather;
import viewpoint.world.Recipe;
import viewpoint.world.TileMeshes;
import viewpoint.world.WallMesher;
import viewpoint.world.WorldMesher;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;

class WallsTest {
    private final World world = new World();

    /**
     * Draws the sprite on its own square with the mesh TileMeshes gives for it, at storey height z
     * × STORY.
     */
    private static boolean wall(IsoSprite sprite, IsoGridSquare square, boolean[] deferred) {
        return WallMesher.wall(sprite, TileMeshes.get(sprite, sprite.texture, null), sprite.texture, square,
                square.x, square.y, square.z * World.STORY, deferred);
    }

    /**
     * Lists the lane of each face recorded for that texture, in recording order.
     */
    private static List<Integer> lanes(String texture) {
        return World.faces(texture).stream().map(Recipe.Face::lane).collect(Collectors.toList());
    }

    @Test
    void solidWallsAreDrawnByTheFallbackAndReportedHandled() {
        IsoSprite corner = World.solid("walls_exterior_house_01_3", true, true);
        IsoGridSquare square = world.at(1, 1, 0);
        World.put(square, corner);
        // A corner cut on both edges yields two faces per edge in lanes 0 and 1, then a lane 3
        // face owned by -1.
        assertTrue(wall(corner, square, new boolean[1]));
        assertEquals(List.of(0, 1, 0, 1, 3), lanes("walls_exterior_house_01_3"));
        assertEquals(-1, World.faces("walls_exterior_house_01_3").get(4).owner());

        IsoSprite west = World.solid("walls_exterior_house_01_0", false, true);
        IsoGridSquare next = world.at(2, 1, 0);
        World.put(next, west);
        // The overload with the extra true argument gives a west wall three faces; the first is
        // owned by the square's slot 2, and the third faces +x.
        assertTrue(WallMesher.wall(west, TileMeshes.wall(false), west.texture, next, 2, 1, 0, true, new boolean[1]));
        List<Recipe.Face> faces = World.faces("walls_exterior_house_01_0");
        assertEquals(List.of(0, 1, 2), lanes("walls_exterior_house_01_0"));
        assertEquals(Owner.of(WorldMesher.square, 2), faces.get(0).owner());
        assertEquals(1, faces.get(2).normalX());
    }

    @Test
    void backFacesTakeTheWallOfTheRoomAcross() {
        world.room("kitchen", 0, 1, 2, 1, 1);
        world.room("bedroom", 0, 1, 1, 2, 1);
        IsoSprite kitchen = World.sprite("walls_interior_house_01_1", IsoFlagType.WallN);
        IsoSprite grime = World.sprite("overlay_grime_wall_01_1");
        World.put(world.at(1, 2, 0), kitchen, grime);
        World.put(world.at(1, 1, 0), World.sprite("walls_interior_house_02_1", IsoFlagType.WallN));
        World.put(world.at(2, 2, 0), kitchen);
        World.put(world.at(2, 1, 0), World.sprite("walls_interior_house_02_9", IsoFlagType.WindowN));

        wall(kitchen, world.at(1, 2, 0), new boolean[1]);
        // The kitchen wall keeps lanes 0 and 2, and its lane 1 face is handed to the bedroom wall
        // on the square across.
        assertEquals(List.of(0, 2), lanes("walls_interior_house_01_1"));
        Recipe.Face back = World.faces("walls_interior_house_02_1").get(0);
        assertEquals(1, back.lane());
        // That back face sits on the shared line y = 2 and uses the plain north wall mesh.
        assertEquals(2, back.y());
        assertSame(TileMeshes.wall(true), back.mesh());
        // The grime's own back face was no longer owed, so it stays grime.
        assertEquals(List.of(0, 1), lanes("overlay_grime_wall_01_1"));

        wall(kitchen, world.at(2, 2, 0), new boolean[1]);
        Recipe.Face window = World.faces("walls_interior_house_02_9").get(0);
        // Across from (2, 2) lies a window tile, so the back face takes the window's cut mesh
        // rather than the full wall.
        assertNotEquals(TileMeshes.wall(true).vertCount, window.mesh().vertCount);
    }

    @Test
    void railingsGetTwoFacesAndAnEnd() {
        IsoSprite railing = World.sprite("fencing_01_8", IsoFlagType.HoppableN);
        IsoGridSquare square = world.at(1, 1, 0);
        World.put(square, railing);
        assertTrue(wall(railing, square, new boolean[1]));
        List<Recipe.Face> faces = World.faces("fencing_01_8");
        assertEquals(List.of(0, 1, 2), lanes("fencing_01_8"));
        // The two faces sit 0.012 either side of the railing line at y = 1, and the end piece lies
        // on the line.
        assertEquals(1.012F, faces.get(0).y(), 1e-6);
        assertEquals(0.988F, faces.get(1).y(), 1e-6);
        assertEquals(1, faces.get(2).y());
    }

    @Test
    void canopyPanelsAreSidedAndPartitionsVanish() {
        world.motel();
        IsoSprite panel = World.sprite("walls_garage_01_34");
        World.put(world.at(2, 2, 1), panel);
        assertTrue(wall(panel, world.at(2, 2, 1), new boolean[1]));
        List<Recipe.Face> siding = World.faces("media/textures/ViewpointSurface/siding.png");
        assertEquals(List.of(0, 1, 2), siding.stream().map(Recipe.Face::lane).collect(Collectors.toList()));
        // The panel's faces are all drawn with the siding texture and none with the panel's own.
        assertTrue(World.faces("walls_garage_01_34").isEmpty());
        // Axis 0 takes the dark paint: the stand-in's colour code 4, shifted up by one.
        assertEquals(5, siding.get(0).top());
        float[] data = siding.get(0).mesh().data;
        for (int i = 0; i < data.length; i += 8) {
            // The siding's texture coordinates come from position: u = x + 0.5 and v = 1 - y /
            // STORY, so the siding runs one texture height per storey.
            assertEquals(data[i] + 0.5F, data[i + 3], 1e-5);
            assertEquals(1 - data[i + 1] / World.STORY, data[i + 4], 1e-5);
        }

        IsoSprite partition = World.sprite("industry_01_0");
        World.put(world.at(2, 2, 1), partition);
        assertTrue(wall(partition, world.at(2, 2, 1), new boolean[1]));
        // A partition on a canopy square is reported handled but yields no faces.
        assertTrue(World.faces("industry_01_0").isEmpty());
    }

    @Test
    void aStairGapIsClosedWithTheWallBesideIt() throws Exception {
        IsoSprite cut = World.solid("walls_exterior_house_01_0", false, true);
        IsoGridSquare top = world.at(2, 2, 1);
        world.floor(2, 2, 1);
        World.put(top, cut);
        // A hall room at (2, 1, 1) above stairs at (2, 1, 0) leaves a gap beside the cut wall at
        // the top of the stair.
        new IsoRoom(world.mapped("hall", 1, 2, 1, 1, 1)).addSquare(world.at(2, 1, 1));
        World.put(world.at(2, 1, 0), World.sprite("fixtures_stairs_01_11", IsoFlagType.stairsTN));
        IsoSprite beside = World.solid("walls_exterior_house_02_1", true, false);
        World.put(world.at(1, 2, 1), beside);
        World.put(world.at(3, 2, 1), beside);

        assertTrue(wall(cut, top, new boolean[1]));
        // The gap is closed with the texture of the north-cut walls on either side, placed at (2,
        // 2) and facing +y.
        Recipe.Face gap = World.faces("walls_exterior_house_02_1").get(0);
        assertEquals(2, gap.x());
        assertEquals(2, gap.y());
        assertEquals(1, gap.normalY());
        assertSame(beside, SolidWalls.stairGap(top, 2));
        // Asking for edge 3, or asking on level 0, finds no gap.
        assertNull(SolidWalls.stairGap(top, 3));
        assertNull(SolidWalls.stairGap(world.at(2, 2, 0), 2));
    }

    @Test
    void detailingIsDrawnInsideWhenTheWallsScopeCloses() {
        world.room("bedroom", 0, 1, 1, 2, 1);
        IsoSprite detail = World.sprite("walls_detailing_01_0");
        IsoSprite cut = World.solid("walls_exterior_house_01_1", true, false);
        World.put(world.at(1, 1, 0), cut, detail);
        boolean[] deferred = new boolean[1];
        wall(cut, world.at(1, 1, 0), deferred);
        List<Recipe.Face> trims = World.faces("walls_detailing_01_0");
        assertEquals(1, trims.size());
        // With a room on the wall's inner side, the detailing gets one face in lane 1, 0.012
        // inside the wall line.
        assertEquals(1, trims.get(0).lane());
        assertEquals(0.988F, trims.get(0).y(), 1e-6);
        assertFalse(deferred[0]);

        IsoSprite loading = World.sprite("walls_detailing_01_1");
        // A texture that is not loaded yet yields no faces and sets the deferred flag for the
        // caller to retry.
        loading.texture.ready = false;
        World.put(world.at(2, 1, 0), cut, loading);
        wall(cut, world.at(2, 1, 0), deferred);
        assertTrue(World.faces("walls_detailing_01_1").isEmpty());
        assertTrue(deferred[0]);
    }

    @Test
    void gatherPacksOnlyTheWallsViewpointDraws() {
        IsoObject plain = World.put(world.at(1, 1, 0), World.sprite("walls_interior_house_01_1", IsoFlagType.WallN));
        World.put(world.at(1, 1, 0), World.solid("walls_exterior_house_01_0", false, true));
        World.put(world.at(2, 1, 0), World.sprite("fencing_01_8", IsoFlagType.HoppableN));
        world.gather(0);
        // The solid wall and the railing are drawn by the mesher, so only the plain interior wall
        // is packed for the chunk.
        assertEquals(List.of(plain), PackGather.packs.get(world.chunk));
    }
}
