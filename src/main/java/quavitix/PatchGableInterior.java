/*
 * Clips the gable vertices in two stages: NativeRoofRooms first removes room and canopy volumes,
 * then RoofInteriors clips the result for the same gables.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.RoofGables", methodName="vertices")
public class PatchGableInterior {
    @Patch.OnExit
    public static void exit(@Patch.Argument(1) Object gables,
                            @Patch.Argument(2) Object part,
                            @Patch.Return(readOnly = false) float[] vertices) {
        vertices = RoofInteriors.clip(gables, NativeRoofRooms.clipGables(gables, part, vertices));
    }
}
