/*
 * Lets Interiors replace the sprite returned for a facade tile. It receives the square, the south
 * flag, the state and the original result.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

import zombie.iso.sprite.IsoSprite;

@Patch(className="viewpoint.world.Facades", methodName="facadeTile")
public class PatchFacade {
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object square,
                            @Patch.Argument(1) boolean south,
                            @Patch.Argument(2) int state,
                            @Patch.Return(readOnly = false) IsoSprite result) {
        result = (IsoSprite)Interiors.facade(square, south, state, result);
    }
}
