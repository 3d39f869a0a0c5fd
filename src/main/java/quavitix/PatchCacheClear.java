/*
 * Clears BuildingCache on entry to every ChunkCache clear.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.ChunkCache", methodName="clear")
public class PatchCacheClear {
    @Patch.OnEnter
    public static void enter() {
        BuildingCache.clear();
    }
}
