/*
 * Before gables are emitted, lets GableContinuity replace the facade texture array, argument 4,
 * keyed by integer argument 0.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

import zombie.core.textures.Texture;

@Patch(className="viewpoint.world.RoofGather", methodName="emitGables")
public class PatchGableInfill {
    @Patch.OnEnter
    public static void enter(@Patch.AllArguments Object[] args,
                             @Patch.Argument(value=4, readOnly = false) Texture[] faces) {
        faces = (Texture[])GableContinuity.facades((Integer)args[0], faces);
    }
}
