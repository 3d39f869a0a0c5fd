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
        boolean open = false;
        for (Object s : Pz.squares(room)) {
            if (open) break;
            if (Pz.room(s) != room) continue;
            Object cell = Pz.cell(s);
            int x = Pz.x(s), y = Pz.y(s), z = Pz.z(s);
            int[][] sides = {{0, -1, 1}, {-1, 0, 2}, {0, 1, 1}, {1, 0, 2}};
            for (int[] side : sides) {
                Object neighbor = cell == null ? null : Pz.grid(cell, x + side[0], y + side[1], z);
                if (neighbor != null && Pz.room(neighbor) == room) continue;
                // The edge's wall stands on the square for north and west, on the neighbour otherwise.
                Object holder = side[0] + side[1] < 0 ? s : neighbor;
                if (!walled(holder, side[2])) {
                    open = true;
                    break;
                }
            }
        }
        if (entry != null) entry.patio.put(room, open);
        return open;
    }

    private static boolean walled(Object square, int face) {
        if (square == null) return false;
        for (Object object : Pz.objects(square)) {
            if ((Interiors.edges(Pz.sprite(object)) & face) != 0) return true;
        }
        return false;
    }
}
