package quavitix;

/** Rooms open to the outside: patios, porches and the like, whatever their names. */
public final class OpenRooms {
    private OpenRooms() {}

    /**
     * True when the square's room has a side toward a square outside it with no wall on that
     * edge. North and west edges belong to the square itself, south and east ones to the
     * neighbour. Cached per room while a gather is open.
     */
    public static boolean patio(Object square) {
        Object room = square == null ? null : Pz.room(square);
        if (room == null) return false;
        BuildingCache.Entry entry = BuildingCache.of(Pz.building(room));
        Boolean cached = entry == null ? null : entry.patio.get(room);
        if (cached != null) return cached;
        boolean open = open(room);
        if (entry != null) entry.patio.put(room, open);
        return open;
    }

    private static boolean open(Object room) {
        int[][] sides = {{0, -1, 1}, {-1, 0, 2}, {0, 1, 1}, {1, 0, 2}};
        for (Object s : Pz.squares(room)) {
            if (Pz.room(s) != room) continue;
            Object cell = Pz.cell(s);
            for (int[] side : sides) {
                Object neighbor = cell == null ? null : Pz.grid(cell, Pz.x(s) + side[0], Pz.y(s) + side[1], Pz.z(s));
                if (neighbor != null && Pz.room(neighbor) == room) continue;
                // The edge's wall stands on the square for north and west, on the neighbour otherwise.
                if (!walled(side[0] + side[1] < 0 ? s : neighbor, side[2])) return true;
            }
        }
        return false;
    }

    private static boolean walled(Object square, int face) {
        if (square == null) return false;
        for (Object object : Pz.objects(square)) {
            if ((Interiors.edges(Pz.sprite(object)) & face) != 0) return true;
        }
        return false;
    }
}
