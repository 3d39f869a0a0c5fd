/*
 * Lets Interiors adjust the count fill returns. Calls with three arguments go to fill; other calls
 * map arguments 1 and 2 to a room for fillRoom.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.Facades", methodName="fill")
public class PatchFill {
    @Patch.OnExit
    public static void exit(@Patch.AllArguments Object[] args,
                            @Patch.Return(readOnly = false) int filled) {
        filled = args.length == 3
            ? Interiors.fill(args[0], args[1], args[2], filled)
            : Interiors.fillRoom(args[0], Interiors.mappedRoom(args[1], args[2]), args[3], filled);
    }
}
