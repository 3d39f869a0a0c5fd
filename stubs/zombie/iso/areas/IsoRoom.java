// Stand-in for Project Zomboid's room: the live squares of a mapped room def.
package zombie.iso.areas;

import java.util.ArrayList;

import zombie.iso.IsoGridSquare;
import zombie.iso.RoomDef;

public class IsoRoom {
    public final RoomDef def;
    private final ArrayList<IsoGridSquare> squares = new ArrayList<>();

    /** The room of def, listed in def's building. */
    public IsoRoom(RoomDef def) {
        this.def = def;
        def.setIsoRoom(this);
        def.getBuilding().rooms.add(this);
    }

    /** Takes the square into this room. */
    public void addSquare(IsoGridSquare square) {
        squares.add(square);
        square.setRoom(this);
    }

    public ArrayList<IsoGridSquare> getSquares() {
        return squares;
    }

    public String getName() {
        return def.getName();
    }

    public IsoBuilding getBuilding() {
        return def.getBuilding();
    }
}
