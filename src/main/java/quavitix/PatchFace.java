/*
 * Before a face is emitted, asks Interiors for a replacement chosen by the face's normal Y and
 * lane. A null answer leaves every argument unchanged.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

import viewpoint.world.Recipe;
import viewpoint.world.TileMesh;

import zombie.core.textures.Texture;

@Patch(className="viewpoint.world.WorldMesher", methodName="emitFace")
public class PatchFace {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(value=0, readOnly = false) Recipe.Batch batch,
                             @Patch.Argument(value=1, readOnly = false) TileMesh mesh,
                             @Patch.Argument(value=2, readOnly = false) Texture tex,
                             @Patch.Argument(7) float normalY,
                             @Patch.Argument(8) int lane,
                             @Patch.Argument(value=9, readOnly = false) float top) {
        Object[] chosen = Interiors.front(normalY, lane);
        if (chosen != null) {
            batch = (Recipe.Batch)chosen[0];
            mesh = (TileMesh)chosen[1];
            tex = (Texture)chosen[2];
            // An array of three entries sets top to 0.0 instead of keeping the caller's value.
            top = chosen.length > 3 ? (Float)chosen[3] : 0.0f;
        }
    }
}
