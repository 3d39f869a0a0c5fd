// Stand-in for Project Zomboid's meta grid: the map's room definitions.
package zombie.iso;

import java.util.ArrayList;

public class IsoMetaGrid {
    public final ArrayList<RoomDef> rooms = new ArrayList<>();

    /** The room def whose rects cover that square on that level, or null. */
    public RoomDef getRoomAt(int x, int y, int z) {
        for (RoomDef def : rooms) {
            if (def.level != z) continue;
            for (RoomDef.RoomRect rect : def.getRects()) {
                if (x >= rect.x && y >= rect.y && x < rect.x + rect.w && y < rect.y + rect.h) return def;
            }
        }
        return null;
    }
}
