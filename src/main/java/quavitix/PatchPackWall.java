/*
 * Skips packing an object whenever Interiors.bypassPackedWall returns true for argument 1.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.PackGather", methodName="object")
public class PatchPackWall {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.Argument(1) Object op) {
        return Interiors.bypassPackedWall(op);
    }
}
