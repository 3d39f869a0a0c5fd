/*
 * Checks when BuildingCache hands out, keeps or replaces an entry for a building: only inside an
 * open gather, the same entry while the building's squares stay the same in any order, and a new
 * one after the chunk cache is cleared, after invalidation over the building's chunk, or after the
 * building gains a square. Each lookup goes through the entry helper, which opens and closes its
 * own gather.
 */
package quavitix;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import viewpoint.world.ChunkCache;
import zombie.iso.RoomDef;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;
import zombie.iso.fboRenderChunk.FBORenderLevels;

class BuildingCacheTest {
    private final World world = new World();

    /**
     * The finally closes the gather even when the lookup throws, so no gather stays open into the
     * next test.
     */
    private static BuildingCache.Entry entry(IsoBuilding building) {
        BuildingCache.beginGather();
        try {
            return BuildingCache.of(building);
        } finally {
            BuildingCache.endGather();
        }
    }

    @Test
    void clearDropsEveryEntryAtTheNextGather() {
        world.room("bedroom", 0, 1, 1, 2, 2);
        BuildingCache.Entry before = entry(world.house);
        ChunkCache.clear();
        world.gather(0);
        assertNotSame(before, entry(world.house));
    }

    @Test
    void geometryInvalidationDropsTheEntriesOverThatChunk() {
        world.room("bedroom", 0, 1, 1, 2, 2);
        IsoBuilding far = new IsoBuilding();
        new IsoRoom(new RoomDef("bedroom", 0, far)).addSquare(world.at(44, 44, 0));
        BuildingCache.Entry near = entry(world.house), away = entry(far);
        // Invalidating world.chunk with bits 2L must replace the house's entry but keep the entry
        // of the building standing far off at 44,44.
        ChunkCache.invalidated(new FBORenderLevels(world.chunk), 0, 2L);
        world.gather(0);
        assertNotSame(near, entry(world.house));
        assertSame(away, entry(far));
    }

    @Test
    void otherInvalidationBitsKeepEntries() {
        world.room("bedroom", 0, 1, 1, 2, 2);
        BuildingCache.Entry before = entry(world.house);
        // These bits go straight to BuildingCache.invalidated, with no later gather, and the entry
        // is expected to survive.
        BuildingCache.invalidated(new FBORenderLevels(world.chunk), 1L);
        assertSame(before, entry(world.house));
    }

    @Test
    void entriesFollowTheBuildingsSquaresNotTheirOrder() {
        IsoRoom bedroom = world.room("bedroom", 0, 1, 1, 2, 2);
        world.room("kitchen", 0, 3, 1, 2, 2);
        BuildingCache.Entry before = entry(world.house);
        // Reversing the room list and one room's squares must give back the same entry; only
        // adding square 7,1 replaces it.
        Collections.reverse(world.house.rooms);
        Collections.reverse(bedroom.getSquares());
        assertSame(before, entry(world.house));
        bedroom.addSquare(world.at(7, 1, 0));
        BuildingCache.Entry grown = entry(world.house);
        assertNotSame(before, grown);
        // Bounds are padded by a square, so a square on the chunk's east edge reaches chunk 1.
        assertTrue(grown.overlaps(1, 0) && !before.overlaps(1, 0));
    }

    @Test
    void nothingIsCachedOutsideAGatherOrForAnEmptyBuilding() {
        // Outside a gather the lookup gives null, and inside one a building with no rooms gives
        // null too.
        world.room("bedroom", 0, 1, 1, 1, 1);
        assertNull(BuildingCache.of(world.house));
        assertNull(entry(new IsoBuilding()));
    }
}
