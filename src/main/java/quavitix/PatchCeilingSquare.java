/*
 * After each square is meshed, passes the same five arguments to six capturers in a fixed order:
 * sewer walls, grime, stair ends, canopy boundaries, room ceilings and roof ceilings. Arguments 1
 * to 3 are unboxed as floats and argument 4 is cast to the boolean array.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.WorldMesher", methodName="square")
public class PatchCeilingSquare {
    @Patch.OnExit
    public static void exit(@Patch.AllArguments Object[] args) {
        SewerWalls.capture(args[0], (Float)args[1], (Float)args[2], (Float)args[3], (boolean[])args[4]);
        Grime.capture(args[0], (Float)args[1], (Float)args[2], (Float)args[3], (boolean[])args[4]);
        SolidWalls.captureStairEnd(args[0], (Float)args[1], (Float)args[2], (Float)args[3], (boolean[])args[4]);
        SolidWalls.captureCanopyBoundary(args[0], (Float)args[1], (Float)args[2], (Float)args[3], (boolean[])args[4]);
        RoomCeilings.capture(args[0], (Float)args[1], (Float)args[2], (Float)args[3], (boolean[])args[4]);
        RoomCeilings.captureRoof(args[0], (Float)args[1], (Float)args[2], (Float)args[3], (boolean[])args[4]);
    }
}
