// Stand-in for the Viewpoint renderer mod's chunk cache. The renderer's cached meshes are not
// rebuilt: clearing and invalidating have nothing to drop here.
package viewpoint.world;

import zombie.iso.fboRenderChunk.FBORenderLevels;

public final class ChunkCache {
    private ChunkCache() {}

    public static void clear() {
    }

    public static void invalidated(FBORenderLevels levels, int level, long flags) {
    }
}
