/*
 * Meshes single squares of small World layouts through WorldMesher.square and reads the recorded
 * faces back by texture name with World.faces. The tests cover sewer walls, grime on both faces of
 * solid walls, the end wall of a stair under roof edges, siding over a motel canopy, room ceilings
 * and floor undersides, deferral while a texture is not ready, and the rules in RoomCeilings,
 * OpenRooms and SewerWalls behind them. The square helpers pass z times World.STORY as the height,
 * so each level sits one storey above the one below, and a fresh deferred flag unless the test
 * wants to inspect it.
 */
package quavitix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import viewpoint.visibility.Owner;
import viewpoint.world.Recipe;
import viewpoint.world.WorldMesher;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSpriteManager;

class CeilingsTest {
    private static final String WOOD = "media/textures/ViewpointSurface/ceiling_wood.png";
    private final World world = new World();

    private void square(int x, int y, int z, boolean[] deferred) {
        WorldMesher.square(world.at(x, y, z), x, y, z * World.STORY, deferred);
    }

    private void square(int x, int y, int z) {
        square(x, y, z, new boolean[1]);
    }

    /**
     * Lanes come back in the order the faces were recorded, so assertions check both which lanes
     * drew and their order.
     */
    private static List<Integer> lanes(String texture) {
        return World.faces(texture).stream().map(Recipe.Face::lane).collect(Collectors.toList());
    }

    @Test
    void sewerFloorsGetWallsTowardTheMarkers() {
        // With a TrueSewers_bloc marker on 1,2, the floor at 1,1,-1 must record nothing for the
        // first sewer sprite and one wall of the second, expected as lane 1 at x 1, y 2, z -STORY
        // with normal (0, 1), which puts it on the edge toward the marker square, one storey below
        // ground.
        World.sprite("location_sewer_01_0");
        World.sprite("location_sewer_01_1");
        world.floor(1, 1, -1);
        World.put(world.at(1, 2, -1), World.sprite("TrueSewers_bloc"));
        square(1, 1, -1);
        assertTrue(World.faces("location_sewer_01_0").isEmpty());
        Recipe.Face wall = World.faces("location_sewer_01_1").get(0);
        assertArrayEquals(new float[] {1, 1, 2, -World.STORY, 0, 1}, new float[] {wall.lane(), wall.x(), wall.y(), wall.z(), wall.normalX(), wall.normalY()});
    }

    @Test
    void solidWallsKeepTheirGrimeOnBothFaces() {
        // The grime is expected in lanes 0 and then 1, at y 1.014 and 0.986: each face sits 0.014
        // to one side of the wall's edge at y 1.
        World.put(world.at(1, 1, 0), World.solid("walls_exterior_house_01_1", true, false), World.sprite("overlay_grime_wall_01_0"));
        square(1, 1, 0);
        List<Recipe.Face> grime = World.faces("overlay_grime_wall_01_0");
        assertEquals(List.of(0, 1), lanes("overlay_grime_wall_01_0"));
        assertEquals(1.014F, grime.get(0).y(), 1e-6);
        assertEquals(0.986F, grime.get(1).y(), 1e-6);
    }

    @Test
    void aStairTopUnderRoofEdgesGetsItsEnd() {
        // The end wall sprite is registered before meshing, and the layout puts three stair rows
        // at x 2 and three roof rows at x 4 on level 1, with a stair top at 3,2 as well.
        World.sprite("walls_exterior_house_02_65");
        String[] stairs = {"fixtures_stairs_01_58", "fixtures_stairs_01_57", "fixtures_stairs_01_56"};
        String[] roofs = {"walls_exterior_roofs_09_82", "walls_exterior_roofs_09_81", "walls_exterior_roofs_09_80"};
        for (int row = 0; row < 3; row++) {
            World.put(world.at(2, 2 + row, 1), World.sprite(stairs[row]));
            World.put(world.at(4, 2 + row, 1), World.sprite(roofs[row]));
        }
        World.put(world.at(3, 2, 1), World.sprite(stairs[0]));
        square(2, 2, 1);
        List<Recipe.Face> end = World.faces("walls_exterior_house_02_65");
        assertEquals(List.of(0, 1, 2), lanes("walls_exterior_house_02_65"));
        assertEquals(Owner.of(WorldMesher.square, 1), end.get(0).owner());
        assertEquals(World.STORY, end.get(0).z());
    }

    @Test
    void theCanopyBoundaryGetsSidingOneStoreyUp() {
        // The garage wall stands one level above the square being meshed, and the siding is
        // expected in lanes 0 to 2 at height STORY, one storey above the ground square.
        world.motel();
        World.put(world.at(2, 2, 1), World.sprite("walls_garage_01_33"));
        square(2, 3, 0);
        List<Recipe.Face> siding = World.faces("media/textures/ViewpointSurface/siding.png");
        assertEquals(List.of(0, 1, 2), siding.stream().map(Recipe.Face::lane).collect(Collectors.toList()));
        assertEquals(World.STORY, siding.get(0).z());
    }

    @Test
    void roomsGetCeilingsUnderFloorsAndOpenRoomsTheFloorsUnderside() {
        // The bedroom at 1,1 is closed, the one at 3,1 is not, and both have a floor above; only
        // one wood ceiling, in lane -1, is expected, while the room at 3,1 gets the upper floor's
        // underside instead, found by its vertex height of -0.008 and its normal y of -1.
        world.closed("bedroom", 1, 1, 0);
        world.floor(1, 1, 1);
        world.room("bedroom", 0, 3, 1, 1, 1);
        world.floor(3, 1, 1);
        square(1, 1, 1);
        square(3, 1, 1);
        List<Recipe.Face> ceiling = World.faces(WOOD);
        assertEquals(1, ceiling.size());
        assertEquals(-1, ceiling.get(0).lane());
        assertEquals(Owner.of(WorldMesher.square, 3), ceiling.get(0).owner());
        List<Recipe.Face> underside = World.faces("floors_interior_tilesandwood_01_0").stream()
                .filter(face -> face.mesh().data[1] == -0.008F).collect(Collectors.toList());
        assertEquals(3, underside.get(0).x());
        assertEquals(-1, underside.get(0).mesh().data[6]);
    }

    @Test
    void roomsUnderRoofsGetCeilingsWhenTheyAreLivedIn() {
        // Both rooms lie under roofs, but at first only the bedroom at x 1 gets a wood ceiling, at
        // height STORY.
        world.closed("bedroom", 1, 1, 0);
        world.closed("den", 3, 1, 0);
        World.put(world.at(1, 1, 1), World.sprite("roofs_01_0"));
        World.put(world.at(3, 1, 1), World.sprite("roofs_01_0"));
        square(1, 1, 0);
        square(3, 1, 0);
        assertEquals(List.of(1F), World.faces(WOOD).stream().map(Recipe.Face::x).collect(Collectors.toList()));
        assertEquals(World.STORY, World.faces(WOOD).get(0).z());
        // Another room counts once the building also has a kitchen or living room.
        world.room("kitchen", 0, 6, 6, 1, 1);
        world.gather(0);
        assertTrue(World.faces(WOOD).stream().anyMatch(face -> face.x() == 3));
    }

    @Test
    void aMissingCeilingTextureDefersTheCeiling() {
        world.closed("bedroom", 1, 1, 0);
        world.floor(1, 1, 1);
        // The texture is shared, so the finally restores ready; otherwise later tests would see
        // the wood ceiling deferred as well.
        zombie.core.textures.Texture wood = zombie.core.textures.Texture.getSharedTexture(WOOD);
        wood.ready = false;
        boolean[] deferred = new boolean[1];
        try {
            square(1, 1, 1, deferred);
        } finally {
            wood.ready = true;
        }
        // A texture that is not ready sets the deferred flag and records no face rather than
        // drawing with it.
        assertTrue(deferred[0]);
        assertTrue(World.faces(WOOD).isEmpty());
    }

    @Test
    void canopyCeilingsAndPartitionsAreDrawnElsewhere() {
        // The motel ceiling at 2,2,2 and the partition at 2,2,1 must be reported as drawn
        // elsewhere, a plain floor must not, and meshing 2,2,2 then records nothing for
        // ceilings_01_0 but a roofs_03_0 face in lane -1.
        world.motel();
        IsoObject ceiling = world.at(2, 2, 2).getObjects().get(0);
        World.sprite("roofs_03_0");
        World.put(world.at(2, 2, 2), World.sprite("roofs_03_17"));
        IsoObject partition = World.put(world.at(2, 2, 1), World.sprite("industry_01_0"));
        IsoObject floor = world.floor(1, 1, 0);
        assertTrue(WorldMesher.drawnElsewhere(world.at(2, 2, 2), ceiling, ceiling.getSprite()));
        assertTrue(WorldMesher.drawnElsewhere(world.at(2, 2, 1), partition, partition.getSprite()));
        assertFalse(WorldMesher.drawnElsewhere(world.at(1, 1, 0), floor, floor.getSprite()));
        square(2, 2, 2);
        assertTrue(World.faces("ceilings_01_0").isEmpty());
        assertEquals(-1, World.faces("roofs_03_0").get(0).lane());
    }

    @Test
    void ceilingFinishesFollowTheRoomsName() {
        // A capitalised name still maps to concrete, and a null name falls back to wood.
        assertEquals("concrete", RoomCeilings.finish("Workshop"));
        assertEquals("concrete", RoomCeilings.finish("grocerystorage"));
        assertEquals("tiles", RoomCeilings.finish("office"));
        assertEquals("wood", RoomCeilings.finish("bedroom"));
        assertEquals("wood", RoomCeilings.finish(null));
    }

    @Test
    void roofHallsAreFloorlessHallsOverMotelRoomsAndGiveOneCanopyAxis() throws Exception {
        // In the motel layout 2,2,1 counts as a roof hall with canopy axis 0, while 2,3,1 gives no
        // axis, shown as -1.
        world.motel();
        assertTrue(RoomCeilings.roofHall(world.cell, 2, 2, 1));
        assertEquals(0, RoomCeilings.canopyAxis(world.cell, 2, 2, 1));
        assertEquals(-1, RoomCeilings.canopyAxis(world.cell, 2, 3, 1));
        // Floored rooms at the same distance on both axes leave the axis ambiguous.
        world.room("motelroom", 0, 3, 2, 1, 1);
        assertEquals(-1, RoomCeilings.canopyAxis(world.cell, 2, 2, 1));

        // A second motel with a floor placed at 2,2,1 shows that a floored square is not a roof
        // hall.
        World other = new World();
        other.motel();
        other.floor(2, 2, 1);
        assertFalse(RoomCeilings.roofHall(other.cell, 2, 2, 1));
    }

    @Test
    void floorUndersidesFaceDownAndOnlyFlatTilesQualify() {
        float[] floor = {-0.5F, 0, -0.5F, 0, 0, 0, 1, 0, 0.5F, 0, -0.5F, 1, 0, 0, 1, 0, 0.5F, 0, 0.5F, 1, 1, 0, 1, 0};
        // The second output vertex is the input's third, lowered to -0.008 with normal y -1, so
        // the winding turns over and the face points down.
        float[] under = RoomCeilings.floorUnderside(floor);
        assertArrayEquals(new float[] {0.5F, -0.008F, 0.5F, 1, 1, 0, -1, 0}, java.util.Arrays.copyOfRange(under, 8, 16));
        // One raised vertex makes the tile not flat, so no underside; eight floats, a single
        // vertex, give none either.
        floor[1] = 0.3F;
        assertNull(RoomCeilings.floorUnderside(floor));
        assertNull(RoomCeilings.floorUnderside(new float[8]));
    }

    @Test
    void roomsAreOpenWhereAnEdgeToTheOutsideHasNoWall() {
        IsoRoom closed = world.closed("bedroom", 1, 1, 0);
        assertFalse(OpenRooms.patio(closed.getSquares().get(0)));
        // The living room covers 4,1 and 5,1: their north edges, the west edge of 4,1, the east
        // edge via the west wall on 6,1 and the south edge of 4,1 via the wall on 4,2 are walled,
        // yet the south edge of 5,1 is not, so the room is open until the WallN sprite lands on
        // 5,2.
        IsoRoom wide = world.room("livingroom", 0, 4, 1, 2, 1);
        World.put(world.at(4, 1, 0), World.solid("walls_exterior_house_01_3", true, true));
        World.put(world.at(5, 1, 0), World.solid("walls_exterior_house_01_1", true, false));
        World.put(world.at(6, 1, 0), World.solid("walls_exterior_house_01_0", false, true));
        World.put(world.at(4, 2, 0), World.solid("walls_exterior_house_01_1", true, false));
        assertTrue(OpenRooms.patio(wide.getSquares().get(0)));
        World.put(world.at(5, 2, 0), World.sprite("walls_interior_house_01_1", IsoFlagType.WallN));
        assertFalse(OpenRooms.patio(wide.getSquares().get(0)));
        // The porch is walled west, south via 1,6 and east via 2,5, but its north edge has no
        // wall, so it counts as open.
        IsoRoom porch = world.room("bedroom", 0, 1, 5, 1, 1);
        World.put(world.at(1, 5, 0), World.solid("walls_exterior_house_01_0", false, true));
        World.put(world.at(1, 6, 0), World.solid("walls_exterior_house_01_1", true, false));
        World.put(world.at(2, 5, 0), World.solid("walls_exterior_house_01_0", false, true));
        assertTrue(OpenRooms.patio(porch.getSquares().get(0)));
    }

    @Test
    void sewersAreUndergroundFloorsOfSewerRooms() throws Exception {
        // A sewer room underground counts, and so does an underground room whose def ID is set to
        // -2, while a sewer room at level 0 or on the mapped room at 7,1,-1 does not, and removing
        // the TrueSewers_bloc sprite turns the tunnel off too.
        World.sprite("TrueSewers_bloc");
        IsoRoom tunnel = world.room("sewer", -1, 1, 1, 1, 1);
        IsoRoom numbered = world.room("storage", -1, 3, 1, 1, 1);
        numbered.def.ID = -2;
        world.room("sewer", 0, 5, 1, 1, 1);
        assertTrue(SewerWalls.isSewer(world.at(1, 1, -1)));
        assertTrue(SewerWalls.isSewer(world.at(3, 1, -1)));
        assertFalse(SewerWalls.isSewer(world.at(5, 1, 0)));
        IsoGridSquare dry = world.at(7, 1, -1);
        new IsoRoom(world.mapped("sewer", -1, 7, 1, 1, 1)).addSquare(dry);
        assertFalse(SewerWalls.isSewer(dry));
        IsoSpriteManager.instance.getNamedMap().remove("TrueSewers_bloc");
        assertFalse(SewerWalls.isSewer(tunnel.getSquares().get(0)));
    }
}
