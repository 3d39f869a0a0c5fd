/*
 * Wraps the wall mesher. Entry sets the Interiors wall mode, begins the wall, and skips the
 * original method when SolidWalls renders it. Exit forces a true result for handled walls and then
 * always calls finishTrim and end.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.WallMesher", methodName="wall")
public class PatchWall {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.AllArguments Object[] args,
                                @Patch.Local(value="handled") boolean handled) {
        // Wall mode is on only for calls with more than eight arguments whose argument 7 is true.
        Interiors.wallMode(args.length > 8 && (Boolean)args[7]);
        Interiors.begin(args[3], args[0], (boolean[])args[args.length - 1]);
        return handled = SolidWalls.render(args[0], args[1], args[2], args[3], (Float)args[4], (Float)args[5], (Float)args[6], (boolean[])args[args.length - 1]);
    }

    @Patch.OnExit
    public static void exit(@Patch.Local(value="handled") boolean handled,
                            @Patch.Return(readOnly = false) boolean result) {
        if (handled) {
            result = true;
        }
        Interiors.finishTrim();
        Interiors.end();
    }
}
