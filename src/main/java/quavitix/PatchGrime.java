package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.world.WorldMesher", methodName="overlay")
public class PatchGrime {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.AllArguments Object[] args) {
        // The ten-argument form has an extra int at index 5, which shifts the later arguments by
        // one. The other form passes 0.
        boolean oceanVariant = args.length == 10;
        int offset = oceanVariant ? 1 : 0;
        return Grime.render(args[0], args[1], args[2], args[3],
            oceanVariant ? (Integer)args[5] : 0, (Float)args[5 + offset], (Float)args[6 + offset],
            (Float)args[7 + offset], (boolean[])args[8 + offset]);
    }
}
