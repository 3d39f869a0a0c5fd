/*
 * Exercises the interior-surface choices: whether a room counts as closed, which tile a front
 * facade or a room shows, how grime overlays are faced, and how a failure in the interior code is
 * contained. Each test builds its own World, which resets the recipe that WorldMesher records
 * faces into, so World.faces sees only that test's output. The room-tile test depends on call
 * order: a choice made between BuildingCache.beginGather and endGather is reused by the next
 * gather even after the world changes. The last test turns Interiors off on purpose and must reset
 * its static flag afterwards, or later tests would see it disabled.
 */
package quavitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import viewpoint.world.Facades;
import viewpoint.world.Recipe;
import viewpoint.world.TileMeshes;
import viewpoint.world.WorldMesher;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;

class FacadesTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a new
     * IsoWorld.instance and an empty recipe.
     */
    private final World world = new World();

    @Test
    void openRoomsAreNotFilled() {
        IsoRoom open = world.room("bedroom", 0, 1, 1, 1, 1);
        IsoRoom closed = world.closed("bedroom", 4, 1, 0);
        // Both overloads, one by square and one by room def, agree: the unwalled one-square room
        // counts 0, and the room that World.closed walls on all four edges counts 1.
        assertEquals(0, Facades.fill(null, world.at(1, 1, 0), 0));
        assertEquals(0, Facades.fill(null, open.def, null, 0));
        assertEquals(1, Facades.fill(null, world.at(4, 1, 0), 0));
        assertEquals(1, Facades.fill(null, closed.def, null, 0));
    }

    @Test
    void aFrontOfficeFacadeShowsTheRoomBehindIt() {
        world.motel();
        IsoSprite office = World.sprite("walls_interior_house_03_1", IsoFlagType.WallN);
        World.put(world.at(2, 3, 0), office);
        // The office wall is returned only when the second argument is true and the third is 1;
        // with 0 or false the lookup gives null.
        assertSame(office, Facades.facadeTile(world.at(2, 3, 0), true, 1));
        assertNull(Facades.facadeTile(world.at(2, 3, 0), true, 0));
        assertNull(Facades.facadeTile(world.at(2, 3, 0), false, 1));
        // Mapping a hall room onto the square behind the facade makes the same query return null.
        world.room("hall", 0, 2, 2, 1, 1);
        assertNull(Facades.facadeTile(world.at(2, 3, 0), true, 1));
    }

    @Test
    void roomTilesAreTheRoomsOwnFloorAndWall() {
        IsoRoom room = world.room("bedroom", 0, 1, 1, 2, 1);
        IsoSprite wall = World.sprite("walls_interior_house_02_1", IsoFlagType.WallN);
        IsoObject placed = World.put(world.at(2, 1, 0), wall);
        IsoGridSquare square = world.at(1, 1, 0);
        // Asked for a floor, the room yields the floor sprite World.room laid on each square;
        // asked for a wall, it yields the wall placed on the room's other square (2, 1).
        assertEquals("floors_interior_tilesandwood_01_0", Facades.roomTile(square, true, 0).getName());
        assertSame(wall, Facades.roomTile(square, false, 0));
        assertSame(wall, Facades.roomTile(room.def, null, false, 0));
        // A room with no wall placed on any of its squares has no wall to give.
        assertNull(Facades.roomTile(world.room("bedroom", 0, 5, 5, 1, 1).def, null, false, 0));

        // While gathers run, the choice is kept with the building.
        BuildingCache.beginGather();
        Facades.roomTile(square, false, 0);
        BuildingCache.endGather();
        // Removing the wall between the two gathers shows that the second gather reads the kept
        // choice rather than the world.
        world.at(2, 1, 0).getObjects().remove(placed);
        BuildingCache.beginGather();
        assertSame(wall, Facades.roomTile(square, false, 0));
        BuildingCache.endGather();
        // Outside a gather nothing is kept, so the removed wall is no longer found.
        assertNull(Facades.roomTile(square, false, 0));
    }

    @Test
    void grimeOverlaysCoverBothFacesOfAWall() {
        IsoGridSquare square = world.at(1, 1, 0);
        IsoSprite grime = World.sprite("overlay_grime_wall_01_2");
        IsoSprite paint = World.sprite("overlay_graffiti_01_0");
        IsoObject wall = World.put(square, World.sprite("walls_interior_house_01_1", IsoFlagType.WallN), grime, paint);
        // A one-element array that the renderers set to true when a face has to wait for its
        // texture.
        boolean[] deferred = new boolean[1];
        WorldMesher.overlay(wall, grime, TileMeshes.wall(true), grime.texture, square, 1, 1, 0, deferred);
        // The grime is drawn twice, once through the overload with the extra leading argument,
        // while the graffiti is drawn once.
        WorldMesher.overlay(wall, grime, TileMeshes.wall(true), grime.texture, square, 2, 1, 1, 0, deferred);
        WorldMesher.overlay(wall, paint, TileMeshes.wall(true), paint.texture, square, 1, 1, 0, deferred);
        List<Recipe.Face> faces = World.faces("overlay_grime_wall_01_2");
        assertEquals(List.of(0, 1, 2), faces.stream().map(Recipe.Face::lane).collect(Collectors.toList()));
        // The grime faces sit 0.014 either side of the wall line at y = 1, so each face of the
        // wall is covered.
        assertEquals(List.of(1.014F, 0.986F, 0.986F), faces.stream().map(Recipe.Face::y).collect(Collectors.toList()));
        assertEquals(1, World.faces("overlay_graffiti_01_0").size());

        IsoObject crate = World.put(square, World.sprite("furniture_storage_01_0"), grime);
        // The crate is not a wall, so Grime.render declines it.
        assertFalse(Grime.render(crate, grime, TileMeshes.wall(true), grime.texture, 0, 1, 1, 0, deferred));
        // With the texture not ready, render still reports the wall as handled and flags it as
        // deferred.
        grime.texture.ready = false;
        assertTrue(Grime.render(wall, grime, TileMeshes.wall(true), grime.texture, 0, 1, 1, 0, deferred));
        assertTrue(deferred[0]);
        assertEquals(3, faces.size());
    }

    @Test
    void aFailureTurnsTheInteriorsOffOnceAndIsLogged() throws Exception {
        IsoRoom room = world.room("bedroom", 0, 1, 1, 1, 1);
        try {
            String log = World.errors(() -> {
                // A String where a square is expected throws a ClassCastException inside choose;
                // the caller's fallback comes back and the interiors are switched off.
                assertEquals("chosen", Interiors.choose("not a square", true, 0, "chosen"));
                // Once switched off, even a valid room square gets the fallback, and nothing more
                // is printed.
                assertEquals("chosen", Interiors.choose(room.getSquares().get(0), true, 0, "chosen"));
            });
            assertTrue(log.startsWith("[ViewpointInteriorSurfaces] Interior surfaces disabled: java.lang.ClassCastException"));
            // The failure is printed only once, although choose was called twice.
            assertEquals(1, log.lines().count());
        } finally {
            // Resets the private static failed flag by reflection so that the interiors work again
            // for the check below and for later tests.
            World.restore(Interiors.class);
        }
        assertEquals("floors_interior_tilesandwood_01_0", ((IsoSprite) Interiors.choose(room.getSquares().get(0), true, 0, "chosen")).getName());
    }
}
