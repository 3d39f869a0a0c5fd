/*
 * Sends cooked roof vertices through NativeRoofRooms.clip for the window and part, then through
 * RoofInteriors.clip, and returns that result.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.RoofCook", methodName="vertices")
public class PatchRoofInterior {
    @Patch.OnExit
    public static void exit(@Patch.Argument(1) Object window,
                            @Patch.Argument(2) Object part,
                            @Patch.Return(readOnly = false) float[] vertices) {
        vertices = RoofInteriors.clip(window, NativeRoofRooms.clip(window, part, vertices));
    }
}
