// Stand-in for Project Zomboid's grid square: one tile of one level, its objects and its room.
package zombie.iso;

import java.util.ArrayList;

import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoRoom;

/**
 * A square at x, y, z with its objects and room; floor and stairs come from scanning sprite flags,
 * and the room ID is -1 with no room.
 */
public class IsoGridSquare {
    public final int x;
    public final int y;
    public final int z;
    private final IsoCell cell;
    private final ArrayList<IsoObject> objects = new ArrayList<>();
    private IsoRoom room;

    IsoGridSquare(IsoCell cell, int x, int y, int z) {
        this.cell = cell;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public IsoRoom getRoom() {
        return room;
    }

    /** Called by IsoRoom when it takes this square. */
    public void setRoom(IsoRoom room) {
        this.room = room;
    }

    /** The first object whose sprite is a solid floor. */
    public IsoObject getFloor() {
        for (IsoObject object : objects) {
            if (object.getSprite() != null && object.getSprite().getProperties().has(IsoFlagType.solidfloor)) {
                return object;
            }
        }
        return null;
    }

    public ArrayList<IsoObject> getObjects() {
        return objects;
    }

    public IsoCell getCell() {
        return cell;
    }

    public boolean HasStairs() {
        for (IsoObject object : objects) {
            if (object.getSprite() != null && object.getSprite().getProperties().has(IsoFlagType.stairsTN)) {
                return true;
            }
        }
        return false;
    }

    public long getRoomID() {
        RoomDef def = getRoomDef();
        return def == null ? -1L : def.ID;
    }

    public RoomDef getRoomDef() {
        return room == null ? null : room.def;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
