// Stand-in for Project Zomboid's building: its rooms.
package zombie.iso.areas;

import java.util.ArrayList;

public class IsoBuilding {
    public final ArrayList<IsoRoom> rooms = new ArrayList<>();
}
