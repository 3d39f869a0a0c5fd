/*
 * Lets Interiors choose the sprite for a room tile. Calls with three arguments go to choose;
 * longer calls map arguments 0 and 1 to a room and pass the rest to chooseRoom.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

import zombie.iso.sprite.IsoSprite;

@Patch(className="viewpoint.world.Facades", methodName="roomTile")
public class PatchRoom {
    @Patch.OnExit
    public static void exit(@Patch.AllArguments Object[] args,
                            @Patch.Return(readOnly = false) IsoSprite result) {
        result = (IsoSprite)(args.length == 3
            ? Interiors.choose(args[0], (Boolean)args[1], (Integer)args[2], result)
            : Interiors.chooseRoom(Interiors.mappedRoom(args[0], args[1]), (Boolean)args[2], (Integer)args[3], result));
    }
}
