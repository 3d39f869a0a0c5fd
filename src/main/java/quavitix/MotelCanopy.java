/*
 * Decides which motel canopy pieces to draw: ceiling sprites, partition sprites and the reception
 * frontage. It also computes a paint value. Each test asks RoomCeilings.canopyAxis for the canopy
 * axis at a nearby square. An axis below zero means no canopy. Ceiling and partition log any
 * exception and answer false; paint and frontage let exceptions reach the caller.
 */
package quavitix;

import java.util.regex.Pattern;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.areas.IsoRoom;

/** Selects the motel canopy ceiling, partition and front-office frontage pieces. */
public final class MotelCanopy {
    /**
     * matches() requires the whole room name to match, case-insensitively, so a longer name
     * containing either word does not qualify.
     */
    private static final Pattern FRONT_DESK = Pattern.compile("(?i)motelreception|breakroom");

    public static void validate() throws Exception { Vp.check(); }

    public static boolean ceiling(Object square, Object sprite) {
        try {
            if (square == null || sprite == null) return false;
            validate();
            // Any ceilings_ sprite qualifies if the level below has a canopy on either axis.
            return String.valueOf(Pz.name(sprite)).startsWith("ceilings_")
                && RoomCeilings.canopyAxis(Pz.cell(square), Pz.x(square), Pz.y(square), Pz.z(square) - 1) >= 0;
        } catch (Exception e) {
            System.err.println("[ViewpointInteriorSurfaces] Canopy ceiling selection failed: " + e);
            return false;
        }
    }

    public static boolean partition(Object square, Object sprite) {
        try {
            if (square == null || sprite == null) return false;
            validate();
            int orientation;
            String id = String.valueOf(Pz.name(sprite));
            if (id.equals("industry_01_1"))
                orientation = 1;
            else if (id.equals("industry_01_0"))
                orientation = 0;
            else
                return false;
            IsoCell cell = Pz.cell(square);
            int x = Pz.x(square);
            int y = Pz.y(square);
            int z = Pz.z(square);
            // Accepts a canopy with the same orientation on this square or on its neighbour one
            // step back: x-1 for orientation 0, y-1 for orientation 1.
            return RoomCeilings.canopyAxis(cell, x, y, z) == orientation
                || RoomCeilings.canopyAxis(cell, x - (orientation == 0 ? 1 : 0),
                    y - (orientation == 1 ? 1 : 0), z) == orientation;
        } catch (Exception e) {
            System.err.println("[ViewpointInteriorSurfaces] Canopy partition selection failed: " + e);
            return false;
        }
    }

    public static float paint(Object square, boolean dark) throws Exception {
        validate();
        int level = Pz.z(square);
        // The level is clamped to at least 1, the last argument is 4 when dark and 8 otherwise,
        // and the result is offset by 1.
        return Vp.colour(Pz.cell(square), Pz.x(square), Pz.y(square), Math.max(1, level), dark ? 4 : 8) + 1.0f;
    }

    public static boolean frontage(Object square, boolean south, int state) throws Exception {
        if (square == null || state != 1) return false;
        validate();
        IsoRoom room = Pz.room(square);
        if (room == null || !FRONT_DESK.matcher(String.valueOf(Pz.roomName(room))).matches()) return false;
        int x = Pz.x(square), y = Pz.y(square), level = Pz.z(square);
        int facing = south ? 0 : 1;
        IsoCell cell = Pz.cell(square);
        IsoGridSquare outside = Pz.grid(cell, x - (south ? 0 : 1), y - (south ? 1 : 0), level);
        // A square inside a room on the outward side means this edge is not the building front.
        if (outside != null && Pz.room(outside) != null) return false;
        // Searches 25 squares along the line just outside the wall, one level up, for a canopy
        // facing this way. For south at (100, 50), it checks x from 88 to 112 at y 49.
        for (int offset = -12; offset <= 12; offset++) {
            int canopyX = x + (south ? offset : -1);
            int canopyY = y + (south ? -1 : offset);
            if (RoomCeilings.canopyAxis(cell, canopyX, canopyY, level + 1) == facing) return true;
        }
        return false;
    }
}
