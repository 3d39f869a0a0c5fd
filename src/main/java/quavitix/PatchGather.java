/*
 * Brackets each chunk gather. Exit runs even when gather throws, so endGather always pairs with
 * beginGather. Roof data is captured from the returned mesh before the gather ends.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.WorldMesher", methodName="gather")
public class PatchGather {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object chunk,
                             @Patch.Argument(1) int level) {
        Interiors.beginGather();
        RoomCeilings.beginChunk(chunk, level);
    }

    @Patch.OnExit(onThrowable = Throwable.class)
    public static void exit(@Patch.Return Object mesh,
                            @Patch.Argument(0) Object chunk,
                            @Patch.Argument(1) int level) {
        NativeRoofRooms.capture(mesh, chunk, level);
        RoofInteriors.capture(mesh);
        Interiors.endGather();
    }
}
