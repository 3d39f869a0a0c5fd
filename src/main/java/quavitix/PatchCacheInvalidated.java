package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Forwards the cache and its stamp; argument 1 is not passed on.
 */
@Patch(className="viewpoint.world.ChunkCache", methodName="invalidated")
public class PatchCacheInvalidated {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object cache,
                             @Patch.Argument(2) long stamp) {
        BuildingCache.invalidated(cache, stamp);
    }
}
