package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Forwards the render levels and the invalidated flags; argument 1 is not passed on.
 */
@Patch(className="viewpoint.world.ChunkCache", methodName="invalidated")
public class PatchCacheInvalidated {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object levels,
                             @Patch.Argument(2) long flags) {
        BuildingCache.invalidated(levels, flags);
    }
}
