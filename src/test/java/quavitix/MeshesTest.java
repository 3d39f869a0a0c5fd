/*
 * Tests the patches that reshape tile meshes: window frames flattened onto a wall face, a roof
 * accent clipped at the floor, and door, log-window and wide-window openings cut from the shared
 * north wall mesh. Mesh data holds 8 floats per vertex, with y at offset 1 and u, v at offsets 3
 * and 4, and every 24 floats form one triangle. The helpers reduce a clipped mesh to checks that
 * need no exact vertex order: the lowest y, or whether any triangle's centre falls in a region.
 */
package quavitix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import viewpoint.world.TileMesh;
import viewpoint.world.TileMeshes;
import zombie.iso.sprite.IsoSprite;

class MeshesTest {
    /**
     * Constructing World loads the mod, so TileMeshes.get returns the patched meshes.
     */
    private final World world = new World();
    /** The front and back of the shared north wall, u 32..64 along it, v down from its top. */
    private final float[] north = TileMeshes.wall(true).data;

    private static TileMesh mesh(String name) {
        IsoSprite sprite = World.sprite(name);
        return TileMeshes.get(sprite, sprite.texture, null);
    }

    private interface Region {
        boolean holds(float u, float v);
    }

    /** Whether the centre of some triangle lies in the region. */
    private static boolean reaches(float[] data, Region region) {
        // Each step covers three 8-float vertices and averages their u (offset 3) and v (offset 4)
        // to get the triangle's centre.
        for (int i = 0; i < data.length; i += 24) {
            float u = (data[i + 3] + data[i + 11] + data[i + 19]) / 3, v = (data[i + 4] + data[i + 12] + data[i + 20]) / 3;
            if (region.holds(u, v)) return true;
        }
        return false;
    }

    private static float minY(float[] data) {
        float min = Float.MAX_VALUE;
        // Starts at offset 1 and steps one vertex at a time, so only y values are compared.
        for (int i = 1; i < data.length; i += 8) min = Math.min(min, data[i]);
        return min;
    }

    @Test
    void windowSurroundsAreFlattenedToTheWallsOuterFace() {
        // Every vertex of the glass has 1 in slot 7 and lies at -0.5 + 0.02 + 0.003 = -0.477 along
        // z; the frame's vertices are pinned at the same value along x.
        TileMesh glass = mesh("walls_detailing_02_18");
        assertEquals(6, glass.vertCount);
        for (int i = 0; i < glass.data.length; i += 8) {
            assertEquals(1, glass.data[i + 7]);
            assertEquals(-0.5F + 0.02F + 0.003F, glass.data[i + 2], 1e-6);
        }
        TileMesh frame = mesh("walls_detailing_02_19");
        for (int i = 0; i < frame.data.length; i += 8) assertEquals(-0.5F + 0.02F + 0.003F, frame.data[i], 1e-6);
    }

    @Test
    void theRoofAccentLosesWhatHangsBelowTheFloor() {
        // Tile 44 dips below zero and tile 45 is trimmed so that its lowest point is exactly zero.
        assertTrue(minY(mesh("roofs_accents_01_44").data) < 0);
        assertEquals(0, minY(mesh("roofs_accents_01_45").data));
    }

    @Test
    void flatteningKeepsOneSideAwayFromTheCentrePlane() {
        // Every vertex of this triangle carries 0.5 in slot 7, and flattening drops the triangle
        // entirely; a buffer of 8 floats, less than one triangle, is rejected.
        float[] centre = {0, 0, 0, 0, 0, 0, 0, 0.5F, 1, 0, 0, 0, 0, 0, 0, 0.5F, 0, 1, 0, 0, 0, 0, 0, 0.5F};
        assertEquals(0, WindowFrames.flatten(centre, true).length);
        assertThrows(IllegalArgumentException.class, () -> WindowFrames.flatten(new float[8], true));
    }

    @Test
    void roofAccentClipSplitsACrossingTriangle() {
        // Triangle A(0,1,0,u=0), B(0,3,0,u=4), C(1,3,0,u=4) lies wholly above y = 0, so clip
        // returns the same array.
        float[] above = {0, 1, 0, 0, 0, 0, 0, 0, 0, 3, 0, 4, 0, 0, 0, 0, 1, 3, 0, 4, 0, 0, 0, 0};
        assertSame(above, RoofAccent.clip(above));
        float[] crossing = above.clone();
        crossing[1] = -1;
        float[] clipped = RoofAccent.clip(crossing);
        // Moving A to y = -1 leaves a four-sided piece above the floor, emitted as two 24-float
        // triangles whose lowest y is 0.
        assertEquals(48, clipped.length);
        assertEquals(0, minY(clipped));
        // The crossings on edges C-A and A-B, each a quarter of u's way from A.
        assertArrayEquals(new float[] {0.25F, 0, 0, 1}, new float[] {clipped[0], clipped[1], clipped[2], clipped[3]}, 1e-6F);
        assertArrayEquals(new float[] {0, 0, 0, 1}, new float[] {clipped[8], clipped[9], clipped[10], clipped[11]}, 1e-6F);
        // A triangle wholly below y = 0 is removed.
        float[] below = {0, -1, 0, 0, 0, 0, 0, 0, 0, -3, 0, 4, 0, 0, 0, 0, 1, -3, 0, 4, 0, 0, 0, 0};
        assertEquals(0, RoofAccent.clip(below).length);
    }

    @Test
    void doorTrimKeepsOnlyTheHeadOverTheOpening() {
        float[] door = DoorTrim.clip(north, true);
        // The bound v > 0.5u + 5 rises with u, so the region is a slanted strip; the plain wall
        // has triangles there and the door cut has none.
        assertTrue(reaches(north, (u, v) -> u > 35 && u < 59 && v > 0.5F * u + 5));
        assertFalse(reaches(door, (u, v) -> u > 35 && u < 59 && v > 0.5F * u + 5));
        // Some triangles over the same u span remain, namely the head above the opening.
        assertTrue(reaches(door, (u, v) -> u > 35 && u < 59));
        assertThrows(IllegalArgumentException.class, () -> DoorTrim.clip(new float[8], true));
    }

    @Test
    void logWindowsOpenAGapInTheBand() {
        float[] window = LogOpenings.clip(north, true);
        // Triangles between the two slanted lines v = 8.5 + 0.5u and v = 44 + 0.5u are gone, while
        // those above and below the gap remain.
        assertFalse(reaches(window, (u, v) -> u > 37 && u < 55.5F && v > 8.5F + 0.5F * u && v < 44 + 0.5F * u));
        assertTrue(reaches(window, (u, v) -> u > 37 && u < 55.5F && v > 44 + 0.5F * u));
        assertTrue(reaches(window, (u, v) -> u > 37 && u < 55.5F && v < 8.5F + 0.5F * u));
    }

    @Test
    void wideWindowsAreCutByTheirTile() throws Exception {
        // Only certain tile names yield an index: house_11_105 gives 105, house_06_14 gives 110,
        // and an unlisted number or a non-numeric suffix gives -1.
        assertEquals(105, WideWindows.index("walls_interior_house_11_105"));
        assertEquals(-1, WideWindows.index("walls_interior_house_11_110"));
        assertEquals(110, WideWindows.index("walls_interior_house_06_14"));
        assertEquals(-1, WideWindows.index("walls_interior_house_11_x"));
        float[] wide = WideWindows.clip(north, 105);
        assertFalse(reaches(wide, (u, v) -> u > 30 && u < 62 && v > 0.5F * u - 10.5F && v < 0.5F * u + 47.5F));
        assertTrue(reaches(wide, (u, v) -> u > 62));
        TileMesh wall = TileMeshes.wall(true);
        // A wall with no wide-window index gets back the mesh it was given, and repeated cuts for
        // one tile return the same instance.
        assertSame(wall, WideWindows.mesh(wall, "walls_interior_house_01_1"));
        assertSame(WideWindows.mesh(wall, "walls_interior_house_11_105"), WideWindows.mesh(wall, "walls_interior_house_11_105"));
    }
}
