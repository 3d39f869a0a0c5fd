// Stand-in for the Viewpoint renderer mod's facades: classifies wall sprites by their flags. Its
// choices of room tiles, fills and facade tiles are not rebuilt: it answers plainly.
package viewpoint.world;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoGridSquare;
import zombie.iso.RoomDef;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;

public final class Facades {
    private static final IsoFlagType[] KINDS = {
        IsoFlagType.WallW, IsoFlagType.WallN, IsoFlagType.WindowW, IsoFlagType.WindowN,
        IsoFlagType.DoorWallW, IsoFlagType.DoorWallN
    };

    private Facades() {}

    /** 0/1 wall W/N, 2/3 window W/N, 4/5 door frame W/N, -1 for anything else. */
    public static int kindOf(IsoSprite sprite) {
        PropertyContainer properties = sprite.getProperties();
        for (int kind = 0; kind < KINDS.length; kind++) {
            if (properties.has(KINDS[kind])) return kind;
        }
        return -1;
    }

    /** The tile that stands for a square's room; none here. */
    public static IsoSprite roomTile(IsoGridSquare square, boolean floor, int state) {
        return null;
    }

    public static IsoSprite roomTile(RoomDef def, IsoRoom room, boolean floor, int state) {
        return null;
    }

    /** How many facade tiles to fill in; one here. */
    public static int fill(Object plan, IsoGridSquare square, int level) {
        return 1;
    }

    public static int fill(Object plan, RoomDef def, IsoRoom room, int level) {
        return 1;
    }

    /** The tile for a square's facade; none here. */
    public static IsoSprite facadeTile(IsoGridSquare square, boolean south, int state) {
        return null;
    }
}
