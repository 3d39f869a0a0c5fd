/*
 * Lets MotelCanopy take over the mesher's drawnElsewhere check. On entry, ceiling is tried first
 * and partition only when ceiling returns false. A true result skips the original method. The
 * claim is kept in the handled local shared by both hooks, and exit forces the return value to
 * true.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.world.WorldMesher", methodName = "drawnElsewhere")
public class PatchCanopyCeiling {
    /**
     * Returning true skips the original method when either canopy ceiling or partition claims the
     * sprite.
     */
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.Argument(0) Object square,
                                @Patch.Argument(2) Object sprite,
                                @Patch.Local(value="handled") boolean handled) {
        return handled = MotelCanopy.ceiling(square, sprite) || MotelCanopy.partition(square, sprite);
    }

    @Patch.OnExit
    public static void exit(@Patch.Local(value="handled") boolean handled,
                            @Patch.Return(readOnly = false) boolean result) {
        if (handled) {
            result = true;
        }
    }
}
