package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.WorldMesher", methodName="overlay")
public class PatchGrime {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.AllArguments Object[] args) {
        // The ten-argument form has an extra int, the lane, at index 5, which shifts the later
        // arguments by one. The other form passes lane 0.
        boolean withLane = args.length == 10;
        int offset = withLane ? 1 : 0;
        return Grime.render(args[0], args[1], args[2], args[3],
            withLane ? (Integer)args[5] : 0, (Float)args[5 + offset], (Float)args[6 + offset],
            (Float)args[7 + offset], (boolean[])args[8 + offset]);
    }
}
