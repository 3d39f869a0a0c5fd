// Stand-in for Project Zomboid's room definition: a mapped room's name, level and rectangles.
package zombie.iso;

import java.util.ArrayList;

import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;

/**
 * A named room on one level, built of rectangles, numbered from 1 by a static counter and linked
 * to its IsoRoom.
 */
public class RoomDef {
    private static long next = 1;

    public long ID = next++;
    public final String name;
    public final int level;
    private final IsoBuilding building;
    private final ArrayList<RoomRect> rects = new ArrayList<>();
    private IsoRoom room;

    public RoomDef(String name, int level, IsoBuilding building) {
        this.name = name;
        this.level = level;
        this.building = building;
    }

    public IsoRoom getIsoRoom() {
        return room;
    }

    public void setIsoRoom(IsoRoom room) {
        this.room = room;
    }

    public String getName() {
        return name;
    }

    public IsoBuilding getBuilding() {
        return building;
    }

    public ArrayList<RoomRect> getRects() {
        return rects;
    }

    public static class RoomRect {
        public final int x;
        public final int y;
        public final int w;
        public final int h;

        public RoomRect(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }
}
