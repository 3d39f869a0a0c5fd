package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

import zombie.iso.sprite.IsoSprite;

@Patch(className="viewpoint.world.Facades", methodName="facadeTile")
public class PatchFacade {
    /**
     * Whatever sprite facadeTile picked goes through Interiors.facade, which may replace it.
     */
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object plan,
                            @Patch.Argument(1) boolean side,
                            @Patch.Argument(2) int tileIndex,
                            @Patch.Return(readOnly = false) IsoSprite result) {
        result = (IsoSprite)Interiors.facade(plan, side, tileIndex, result);
    }
}
