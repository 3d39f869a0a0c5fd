/*
 * Decides which interior squares get a flat ceiling plane and draws those planes as textured quads
 * through Vp. capture draws the ceiling under a square for the room one level below, while
 * captureRoof draws the top of a square's own room one story up, each choosing among authored
 * ceiling sprites, attic and void-hall spans, sewer and grocery cases, and roof tiles found over
 * the room or over rooms connected to it. beginChunk must set the chunk and level before
 * coveredRoom or roofVolumes report covered squares from the same tests. Per-thread caches hold
 * per-room roof results until reset, built meshes are kept in one static map for the life of the
 * class, and an exception in capture or captureRoof sets failed, which stops further drawing and
 * makes roofVolumes return no boxes.
 */
package quavitix;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import zombie.core.textures.Texture;
import zombie.iso.RoomDef;
import zombie.iso.areas.IsoBuilding;

public final class RoomCeilings {
    /**
     * Room-def names counted as motel rooms when roofHall looks one level below a mapped hall.
     */
    private static final Pattern MOTEL_ROOM = Pattern.compile("(?i)motelroom|motelroomoccupied|motelreception");
    private static final Pattern OUTSIDE = Pattern.compile("(?i)emptyoutside|outside");
    private static final Pattern VOID_HALL = Pattern.compile("(?i)empty|hall|hallway|bar|library");
    /**
     * OPEN_ROOM and LIVING_ROOM have no case-insensitive flag because eligible lowercases the name
     * before matching.
     */
    private static final Pattern OPEN_ROOM = Pattern.compile("empty|outside|.*(patio|porch|balcony|terrace|garden|warehouse|factory|industrial).*");
    private static final Pattern LIVING_ROOM = Pattern.compile("livingroom|bedroom|kitchen|bathroom|hall|hallway|diningroom|laundry|office|garage|garagestorage|bar|library|motelroom|motelroomoccupied|motelreception|breakroom");
    private static final Pattern GROCERY = Pattern.compile("(?i)grocery|grocerystorage");
    /**
     * Accepts names such as "roofs_" followed by digits and an underscore, or "roofs_shallow_",
     * then anything.
     */
    private static final Pattern ROOF_TILE = Pattern.compile("roofs_(?:[0-9]+_|shallow_).*");
    private static final Pattern CHURCH_ROOF = Pattern.compile("location_community_church_small_01_19[2-7]");
    /**
     * finish tests CONCRETE_ROOM before TILED_ROOM, so a lowercased name matching both, such as
     * "kitchenstorage", gets concrete.
     */
    private static final Pattern CONCRETE_ROOM = Pattern.compile(".*(garage|warehouse|storage|factory|workshop|mechanic|utility|boiler|shed).*");
    private static final Pattern TILED_ROOM = Pattern.compile(".*(office|classroom|school|hospital|clinic|medical|store|shop|retail|grocery|restaurant|diner|kitchen|bathroom|washroom|laundry|toilet|commercial|bank).*");
    /**
     * Set by capture or captureRoof on any exception and never cleared here, so those methods and
     * roofVolumes stop working for the rest of the run.
     */
    private static boolean failed;
    /**
     * Set by beginChunk; coveredRoom sets it back to null when its check throws, so later chunk
     * queries return false until beginChunk runs again.
     */
    private static Object chunk;
    private static int chunkLevel;
    /**
     * Built meshes keyed by identity: by texture for the shared finishes, by sprite for patio
     * undersides and canopies. Unlike the caches below it is shared across threads and reset does
     * not clear it.
     */
    private static final IdentityHashMap<Object, Object> meshes = new IdentityHashMap<>();
    /**
     * Per-thread results of roofBacked keyed by room object; roofHalls below holds roofHall
     * results keyed by hall room def.
     */
    private static final ThreadLocal<IdentityHashMap<Object, Boolean>> roofs = ThreadLocal.withInitial(IdentityHashMap::new);
    private static final ThreadLocal<IdentityHashMap<Object, Boolean>> roofHalls = ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * Clears only the calling thread's room and hall caches; meshes and each BuildingCache entry's
     * roofs map keep their contents.
     */
    public static void reset() {
        roofs.get().clear();
        roofHalls.get().clear();
    }

    public static void validate() throws Exception {
        Vp.check();
    }

    /**
     * True when the square above belongs to a room, or when the map has a room def one level up
     * whose name is not "emptyoutside". In that case captureRoof and coveredSquare do not treat
     * the room as roof-covered.
     */
    private static boolean mappedUpperRoom(Object s, Object above) throws Exception {
        if (above != null && Pz.room(above) != null) return true;
        Object mapped = Pz.roomAt(Pz.x(s), Pz.y(s), Pz.z(s) + 1);
        return mapped != null && !"emptyoutside".equalsIgnoreCase(String.valueOf(Pz.defName(mapped)));
    }

    /**
     * Looks for a "ceilings_" sprite first among the square's objects and then on its floor,
     * whereas ceilingSprite below checks only the objects.
     */
    private static boolean authoredCeiling(Object s) throws Exception {
        for (int i = 0, n = Pz.objects(s).size(); i < n; i++) {
            Object sp = Pz.sprite(Pz.objects(s).get(i));
            if (sp != null && String.valueOf(Pz.name(sp)).startsWith("ceilings_")) return true;
        }
        Object f = Pz.floor(s); Object sp = f == null ? null : Pz.sprite(f);
        return sp != null && String.valueOf(Pz.name(sp)).startsWith("ceilings_");
    }

    private static Object ceilingSprite(Object s) throws Exception {
        if (s == null) return null;
        for (int i = 0, n = Pz.objects(s).size(); i < n; i++) {
            Object sp = Pz.sprite(Pz.objects(s).get(i));
            if (sp != null && String.valueOf(Pz.name(sp)).startsWith("ceilings_")) return sp;
        }
        return null;
    }

    /**
     * Returns the ceiling sprite to draw on top of an eligible, floored, non-stair room square
     * when the level above is open attic space, or null. A mapped roof hall above uses the sprite
     * two levels up directly. Otherwise the room above must be named "empty" with a ceiling sprite
     * two levels up, and the sprite is taken from neighbours along x, then along y, where each
     * axis needs a ceiling sprite on both sides with the same name.
     */
    public static Object atticCeiling(Object s) throws Exception {
        validate();
        Object room = Pz.room(s), cell = Pz.cell(s);
        if (room == null || cell == null || !eligible(room) || Pz.floor(s) == null || Pz.stairs(s)) return null;
        int x = Pz.x(s), y = Pz.y(s), z = Pz.z(s) + 1;
        Object up = Pz.grid(cell, x, y, z);
        // An upper square with a floor, stairs or its own authored ceiling means the room already
        // has a real ceiling.
        if (up != null && (Pz.floor(up) != null || Pz.stairs(up) || authoredCeiling(up))) return null;
        if (roofHall(cell, x, y, z)) {
            Object d = Pz.grid(cell, x, y, z + 1);
            return ceilingSprite(d);
        }
        Object r = up == null ? null : Pz.room(up);
        String name = r == null ? null : String.valueOf(Pz.roomName(r));
        // With no live room above, the name falls back to the map's room def at that position.
        if (name == null) { Object d = mappedRoom(x, y, z); name = d == null ? null : String.valueOf(Pz.defName(d)); }
        if (!"empty".equalsIgnoreCase(name) || ceilingSprite(Pz.grid(cell, x, y, z + 1)) == null) return null;
        Object b = Pz.building(room);
        for (int a = 0; a < 2; a++) {
            Object best = null; boolean same = true;
            for (int side : new int[]{-1, 1}) {
                Object found = null;
                // Walks up to 12 squares outward at the level above, staying over squares that
                // share the start room's building (or the same room when there is no building) and
                // stopping at stairs or a missing square below.
                for (int d = 1; d <= 12; d++) {
                    int nx = x + (a == 0 ? side * d : 0), ny = y + (a == 1 ? side * d : 0);
                    Object upper = Pz.grid(cell, nx, ny, z), lower = Pz.grid(cell, nx, ny, z - 1);
                    if (lower == null || Pz.stairs(lower)) break;
                    Object rr = Pz.room(lower);
                    if (rr == null || (b == null ? rr != room : Pz.building(rr) != b)) break;
                    found = ceilingSprite(upper);
                    // An upper floor or stairs without a ceiling sprite ends the walk with found
                    // still null, and that axis fails.
                    if (found != null || (upper != null && (Pz.floor(upper) != null || Pz.stairs(upper)))) break;
                }
                if (found == null) { same = false; break; }
                // Example: along x, a sprite named "ceilings_a" three squares left and five
                // squares right is returned; if the right side finds a different name, the y axis
                // is tried instead.
                if (best == null) best = found; else if (!Pz.name(best).equals(Pz.name(found))) same = false;
            }
            if (same && best != null) return best;
        }
        return null;
    }

    private static Object mappedRoom(int x, int y, int z) throws Exception {
        return Pz.roomAt(x, y, z);
    }

    // A mapped hall over motel rooms that has ceiling sprites above and no floor of its own; cached per room def.
    static boolean roofHall(Object c, int x, int y, int z) throws Exception {
        validate();
        // Ground level and a null cell return false without touching the cache.
        if (c == null || z <= 0) return false;
        Object hall = mappedRoom(x, y, z);
        if (hall == null || !"hall".equalsIgnoreCase(String.valueOf(Pz.defName(hall)))) return false;
        Boolean has = roofHalls.get().get(hall);
        // The cache is keyed by hall def, so the first square of a hall scans all of its
        // rectangles and every later square of that hall reuses the answer.
        if (has != null) return has;
        Object b = Pz.defBuilding(hall);
        boolean motel = false, roof = false, floor = false;
        List<?> rectangles = Pz.rects(hall);
        for (int i = 0; i < rectangles.size() && !floor; i++) {
            RoomDef.RoomRect r = (RoomDef.RoomRect) rectangles.get(i);
            int rx = r.getX(), ry = r.getY(), rw = r.getW(), rh = r.getH();
            for (int yy = ry; yy < ry + rh && !floor; yy++) for (int xx = rx; xx < rx + rw; xx++) {
                Object fl = Pz.grid(c, xx, yy, z);
                // One floored or stair square anywhere in the hall makes the result false, and
                // both loops stop scanning.
                if (fl != null && (Pz.floor(fl) != null || Pz.stairs(fl))) { floor = true; break; }
                Object res = mappedRoom(xx, yy, z - 1);
                // motel needs at least one square over a motel room def in the same building as
                // the hall; a hall def with no building never qualifies.
                if (res != null && b != null && Pz.defBuilding(res) == b
                        && MOTEL_ROOM.matcher(String.valueOf(Pz.defName(res))).matches()) motel = true;
                roof |= ceilingSprite(Pz.grid(c, xx, yy, z + 1)) != null;
            }
        }
        boolean result = motel && roof && !floor;
        roofHalls.get().put(hall, result);
        return result;
    }

    /**
     * Returns the axis toward the nearest indoor floor below a roof-hall square: 0 when it lies
     * along y, 1 along x, and -1 when the square is not a roof hall, the def below is not outside,
     * nothing is found within 6 squares, or both axes hit at the same distance.
     */
    static int canopyAxis(Object c, int x, int y, int z) throws Exception {
        if (!roofHall(c, x, y, z)) return -1;
        Object def = mappedRoom(x, y, z - 1);
        if (def != null && !OUTSIDE.matcher(String.valueOf(Pz.defName(def))).matches()) return -1;
        Object b = Pz.defBuilding(mappedRoom(x, y, z));
        for (int d = 1; d <= 6; d++) {
            int axis = -1;
            for (int a = 0; a < 2; a++) for (int side : new int[]{-1, 1}) {
                // Here a == 1 offsets x and a == 0 offsets y, the reverse of the axis numbering in
                // atticCeiling and captureVoidCeiling.
                int nx = x + (a == 1 ? side * d : 0), ny = y + (a == 0 ? side * d : 0);
                Object dp = mappedRoom(nx, ny, z - 1);
                Object below = Pz.grid(c, nx, ny, z - 1);
                // A neighbour counts only if its level-below def is in the hall's building, is not
                // outside, and has a floored square. Example: the first hit at (x, y+2) returns 0.
                if (dp == null || Pz.defBuilding(dp) != b || below == null || Pz.floor(below) == null
                        || OUTSIDE.matcher(String.valueOf(Pz.defName(dp))).matches()) continue;
                if (axis >= 0 && axis != a) return -1;
                axis = a;
            }
            if (axis >= 0) return axis;
        }
        return -1;
    }

    /**
     * Draws the ceiling for a hall-like void two levels under a square with a ceiling sprite: the
     * room def at that level must match VOID_HALL, the def between must be "empty" in the same
     * building, and neither the square two levels down nor the one between may already be floored
     * or ceiled.
     */
    private static void captureVoidCeiling(Object s, float x, float y, float z, boolean[] deferred) throws Exception {
        Object d = ceilingSprite(s);
        if (d == null) return;
        // z0 is two levels below s; it can be negative only when s is on level 0 or 1, which
        // returns early.
        int x0 = Pz.x(s), y0 = Pz.y(s), z0 = Pz.z(s) - 2;
        if (z0 < 0) return;
        Object c = Pz.cell(s);
        if (c == null) return;
        Object ground = Pz.grid(c, x0, y0, z0);
        if (ground != null && Pz.floor(ground) != null) return;
        Object lower = mappedRoom(x0, y0, z0), out = mappedRoom(x0, y0, z0 + 1);
        if (lower == null || out == null || !"empty".equalsIgnoreCase(String.valueOf(Pz.defName(out))))
            return;
        String ln = String.valueOf(Pz.defName(lower));
        if (!VOID_HALL.matcher(ln).matches()) return;
        Object b = Pz.defBuilding(lower);
        if (b == null || Pz.defBuilding(out) != b) return;
        Object above = Pz.grid(c, x0, y0, z0 + 1);
        if (above != null && (Pz.floor(above) != null || Pz.stairs(above) || authoredCeiling(above))) return;
        // Same two-sided, same-name neighbour scan as atticCeiling, but it follows map defs of the
        // building at z0 and reads sprites at z0 + 1.
        for (int a = 0; a < 2; a++) {
            Object best = null; boolean same = true;
            for (int side : new int[]{-1, 1}) {
                Object found = null;
                for (int i = 1; i <= 12; i++) {
                    int nx = x0 + (a == 0 ? side * i : 0), ny = y0 + (a == 1 ? side * i : 0);
                    Object dp = mappedRoom(nx, ny, z0);
                    if (dp == null || Pz.defBuilding(dp) != b) break;
                    Object higher = Pz.grid(c, nx, ny, z0 + 1);
                    found = ceilingSprite(higher);
                    if (found != null || (higher != null && (Pz.floor(higher) != null || Pz.stairs(higher)))) break;
                }
                if (found == null) { same = false; break; }
                if (best == null) best = found; else if (!Pz.name(best).equals(Pz.name(found))) same = false;
            }
            if (!same || best == null) continue;
            // Drawn one story below capture's own height because the ceiling belongs to a room two
            // levels under s, not one. The sprite forces the wood finish, so the null room is
            // never read.
            emitFinish(ground, null, x, y, z - NativeRoofRooms.STORY, deferred, false, best);
            return;
        }
    }

    /**
     * A room qualifies by name alone unless its name matches OPEN_ROOM. Other names qualify only
     * when the building also has a bedroom and a living room or kitchen: a "storage" room in such
     * a house is eligible, while one with no building is not.
     */
    private static boolean eligible(Object room) throws Exception {
        String name = String.valueOf(Pz.roomName(room)).toLowerCase(Locale.ROOT);
        if (OPEN_ROOM.matcher(name).matches()) return false;
        if (LIVING_ROOM.matcher(name).matches()) return true;
        IsoBuilding b = Pz.building(room);
        if (b == null) return false;
        boolean bedroom = false, livingOrKitchen = false;
        List<?> rooms = Pz.rooms(b);
        for (int i = 0; i < rooms.size(); i++) {
            Object neighbor = rooms.get(i);
            if (Pz.building(neighbor) != b) continue;
            String neighborName = String.valueOf(Pz.roomName(neighbor)).toLowerCase(Locale.ROOT);
            bedroom |= neighborName.equals("bedroom");
            livingOrKitchen |= neighborName.equals("livingroom") || neighborName.equals("kitchen");
        }
        return bedroom && livingOrKitchen;
    }

    /**
     * A floored, non-patio, non-stair grocery square whose level above is a mapped "empty" room in
     * the same building, with an open upper square and a real floor two levels up, gets the normal
     * grocery finish one story up in captureRoof.
     */
    private static boolean groceryCeiling(Object s, Object room, Object c) throws Exception {
        String name = String.valueOf(Pz.roomName(room));
        if (!GROCERY.matcher(name).matches() || Pz.floor(s) == null || OpenRooms.patio(s)) return false;
        int x = Pz.x(s), y = Pz.y(s), z = Pz.z(s);
        if (Pz.stairs(s)) return false;
        Object above = Pz.grid(c, x, y, z + 1);
        if (above != null && (Pz.floor(above) != null || Pz.stairs(above) || authoredCeiling(above))) return false;
        Object lower = mappedRoom(x, y, z), out = mappedRoom(x, y, z + 1);
        if (lower == null || out == null || !"empty".equalsIgnoreCase(String.valueOf(Pz.defName(out)))) return false;
        Object b = Pz.defBuilding(lower);
        if (b == null || Pz.defBuilding(out) != b) return false;
        Object upper = Pz.grid(c, x, y, z + 2);
        return upper != null && Pz.floor(upper) != null && !Pz.stairs(upper);
    }

    /**
     * Answers whether roof tiles cover this room, first from the thread cache, then from the
     * building's shared cache, then by directRoof. If that fails, it does a breadth-first search
     * over eligible rooms of the same building that touch on the same level, and stops at the
     * first with a direct roof. The result is written back to both caches.
     */
    private static boolean roofBacked(Object c, Object room) throws Exception {
        Boolean has = roofs.get().get(room);
        if (has != null) return has;
        if (!eligible(room)) { roofs.get().put(room, false); return false; }
        BuildingCache.Entry e = BuildingCache.of(Pz.building(room));
        if (e != null) {
            Boolean cached = e.roofs.get(room);
            if (cached != null) { roofs.get().put(room, cached); return cached; }
        }
        boolean result = directRoof(c, room);
        if (!result) {
            Object b = Pz.building(room);
            if (b != null) {
                // Rooms are tracked by identity so each connected room is queued and tested at
                // most once.
                Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                ArrayList<Object> pending = new ArrayList<>();
                seen.add(room);
                pending.add(room);
                for (int i = 0; i < pending.size() && !result; i++) {
                    Object current = pending.get(i);
                    List<?> squares = Pz.squares(current);
                    for (int j = 0; j < squares.size() && !result; j++) {
                        Object square = squares.get(j);
                        // Squares whose room is another object are skipped, so only squares owned
                        // by the room being expanded seed neighbours.
                        if (Pz.room(square) != current) continue;
                        int sx = Pz.x(square), sy = Pz.y(square), sz = Pz.z(square);
                        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                        for (int[] side : sides) {
                            Object neighbor = Pz.grid(c, sx + side[0], sy + side[1], sz);
                            Object neighborRoom = neighbor == null ? null : Pz.room(neighbor);
                            if (neighborRoom == null || seen.contains(neighborRoom)
                                    || Pz.building(neighborRoom) != b || !eligible(neighborRoom)) continue;
                            seen.add(neighborRoom);
                            pending.add(neighborRoom);
                            if (directRoof(c, neighborRoom)) { result = true; break; }
                        }
                    }
                }
            }
        }
        roofs.get().put(room, result);
        if (e != null) e.roofs.put(room, result);
        return result;
    }

    /**
     * True when any floored square of the room (or library void square) has a square above with no
     * room or an "empty" room that carries a roof-tile or church-roof sprite. Every square is
     * scanned even after a match.
     */
    private static boolean directRoof(Object c, Object room) throws Exception {
        if (!eligible(room)) return false;
        boolean result = false;
        List<?> squares = Pz.squares(room);
        for (int i = 0; i < squares.size(); i++) {
            Object s = squares.get(i);
            if (Pz.room(s) != room || (Pz.floor(s) == null && !libraryVoid(s, room))) continue;
            Object up = Pz.grid(c, Pz.x(s), Pz.y(s), Pz.z(s) + 1);
            if (up == null) continue;
            Object top = Pz.room(up);
            if (top != null && !"empty".equalsIgnoreCase(String.valueOf(Pz.roomName(top)))) continue;
            for (int j = 0, n = Pz.objects(up).size(); j < n; j++) {
                Object sp = Pz.sprite(Pz.objects(up).get(j));
                if (sp == null) continue;
                String name = String.valueOf(Pz.name(sp));
                if (ROOF_TILE.matcher(name).matches()) result = true;
                if (CHURCH_ROOF.matcher(name).matches()) result = true;
            }
        }
        return result;
    }

    private static boolean roomHasFloor(Object room) throws Exception {
        List<?> squares = Pz.squares(room);
        for (int i = 0; i < squares.size(); i++) {
            Object square = squares.get(i);
            if (Pz.room(square) == room && (Pz.floor(square) != null || libraryVoid(square, room))) return true;
        }
        return false;
    }

    /**
     * Lets an upper library square without a floor count as floored when it looks down through up
     * to three library squares of the same building to a floored one. Example: from level 3 it
     * checks levels 2, 1 and 0. Any missing square, other room or other building returns false,
     * and a level-0 square always returns false.
     */
    private static boolean libraryVoid(Object s, Object room) throws Exception {
        if (!"library".equalsIgnoreCase(String.valueOf(Pz.roomName(room)))) return false;
        Object b = Pz.building(room);
        if (b == null) return false;
        Object c = Pz.cell(s);
        if (c == null) return false;
        for (int z = Pz.z(s) - 1; z >= Math.max(0, Pz.z(s) - 3); z--) {
            Object square = Pz.grid(c, Pz.x(s), Pz.y(s), z);
            if (square == null) return false;
            Object under = Pz.room(square);
            if (under == null || !"library".equalsIgnoreCase(String.valueOf(Pz.roomName(under)))
                    || Pz.building(under) != b) return false;
            if (Pz.floor(square) != null) return true;
        }
        return false;
    }


    /**
     * Must be called before coveredRoom or roofVolumes for the chunk and level they should
     * examine.
     */
    public static void beginChunk(Object isoChunk, int level) { chunk = isoChunk; chunkLevel = level; }

    /**
     * index is row-major within the 8 by 8 chunk: index 19 maps to x 3, y 2.
     */
    public static boolean coveredRoom(int index) {
        if (chunk == null || failed || chunkLevel < 0) return false;
        try {
            validate();
            Object s = Pz.chunkSquare(chunk, index % 8, index / 8, chunkLevel);
            if (s == null) return false;
            return coveredSquare(s, chunkLevel);
        } catch (Exception e) {
            // A failure here only drops the current chunk rather than setting failed.
            chunk = null;
            System.err.println("[ViewpointInteriorSurfaces] Covered-room roof check failed: " + e);
            return false;
        }
    }

    /**
     * Covered means a floor directly above, or an attic ceiling, or no mapped room above plus a
     * roof found by roofBacked. Stairs above mean not covered, and a floorless square counts only
     * if its room has a floor somewhere.
     */
    private static boolean coveredSquare(Object s, int z) throws Exception {
        Object room = Pz.room(s), c = Pz.cell(s);
        if (room == null || c == null || !eligible(room) || OpenRooms.patio(s)) return false;
        if (Pz.floor(s) == null && !roomHasFloor(room)) return false;
        Object up = Pz.grid(c, Pz.x(s), Pz.y(s), z + 1);
        if (up != null && Pz.floor(up) != null) return true;
        if (up != null && Pz.stairs(up)) return false;
        if (atticCeiling(s) != null) return true;
        return !mappedUpperRoom(s, up) && roofBacked(c, room);
    }

    // One box per covered square on the chunk's level and the levels directly below and above it.
    public static float[][] roofVolumes() throws Exception {
        // Unlike coveredRoom, exceptions from here reach the caller and do not disable anything.
        if (chunk == null || failed) return new float[0][];
        validate();
        ArrayList<float[]> result = new ArrayList<>();
        for (int z = Math.max(0, chunkLevel - 1); z <= chunkLevel + 1; z++) for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) {
            Object s = Pz.chunkSquare(chunk, x, y, z);
            // Each box is the min corner then the max corner, with chunk x and y negated. Example:
            // x 2, y 5, z 1 gives {-3, STORY + .002, -6, -2, 2 * STORY - .012, -5}, slightly inset
            // from the floor below and the floor above.
            if (s != null && coveredSquare(s, z)) result.add(new float[] {-x - 1F, z * NativeRoofRooms.STORY + .002F,
                    -y - 1F, -x, (z + 1) * NativeRoofRooms.STORY - .012F, -y});
        }
        return result.toArray(new float[0][]);
    }

    /**
     * A null room name becomes "" and falls through to wood, as do names like "diningroom" that
     * match neither pattern.
     */
    public static String finish(String room) {
        String r = room == null ? "" : room.toLowerCase(Locale.ROOT);
        if (CONCRETE_ROOM.matcher(r).matches()) return "concrete";
        if (TILED_ROOM.matcher(r).matches()) return "tiles";
        return "wood";
    }

    /**
     * Builds two triangles (corners 0,1,2 and 0,2,3) of a unit square centred on the origin at
     * height -0.008. Each of the six vertices has eight floats: position, texture coordinates from
     * 0 to 128, and normal (0, -1, 0), so the face points down. That makes 48 floats.
     */
    static float[] vertices() {
        final float[][] a = {{-0.5f, -0.008f, -0.5f, 0, 0}, {0.5f, -0.008f, -0.5f, 128, 0}, {0.5f, -0.008f, 0.5f, 128, 128}, {-0.5f, -0.008f, 0.5f, 0, 128}};
        float[] out = new float[48]; int k = 0;
        for (int i : new int[]{0, 1, 2, 0, 2, 3}) {
            for (float v : a[i]) out[k++] = v; out[k++] = 0; out[k++] = -1; out[k++] = 0;
        }
        return out;
    }

    public static float[] mappedVertices(float[] map, float x0, float y0, float x1, float y1) {
        float[] out = vertices();
        for (int i = 0; i < out.length; i += 8) {
            float x = x0 + (x1 - x0) * out[i + 3] / 128f;
            float y = y0 + (y1 - y0) * out[i + 4] / 128f;
            // Texture coordinates 0 and 128 first become x0/x1 and y0/y1, then are shifted by
            // map[4] or map[5] and divided by map[8] times map[9] or map[10].
            out[i + 3] = (x - map[4]) / (map[8] * map[9]);
            out[i + 4] = (y - map[5]) / (map[8] * map[10]);
        }
        return out;
    }

    /**
     * Handles the ceiling under square s for the room one level below, drawn at z. A motel canopy
     * is drawn alone. A void-hall ceiling may be drawn in addition to the steps after it.
     */
    public static void capture(Object s, float x, float y, float z, boolean[] deferred) {
        if (failed || s == null) return;
        try {
            validate();
            if (MotelCanopy.ceiling(s, ceilingSprite(s))) { emitCanopy(s, x, y, z, deferred); return; }
            captureVoidCeiling(s, x, y, z, deferred);
            boolean hasFloor = Pz.floor(s) != null;
            Object cell = Pz.cell(s); if (cell == null) return;
            Object d = Pz.grid(cell, Pz.x(s), Pz.y(s), Pz.z(s) - 1);
            // A square with an authored ceiling sprite draws wood under it, unless the level below
            // is a roof hall, or the room below is missing, a patio, or neither eligible nor named
            // "empty".
            if (authoredCeiling(s)) {
                if (roofHall(Pz.cell(s), Pz.x(s), Pz.y(s), Pz.z(s) - 1)) return;
                Object r = d == null ? null : Pz.room(d);
                // && binds tighter than ||, so the name test only matters for rooms that are not
                // eligible.
                if (r == null || OpenRooms.patio(d) || !eligible(r) && !"empty".equalsIgnoreCase(String.valueOf(Pz.roomName(r)))) return;
                emitFinish(d, r, x, y, z, deferred, false, ceilingSprite(s));
                return;
            }
            // Without an authored ceiling, s itself must be floored and the square below must be a
            // non-sewer, non-stair room square.
            if (!hasFloor || SewerWalls.isSewer(d)) return;
            Object r = d == null ? null : Pz.room(d); if (r == null) return;
            if (Pz.stairs(d)) return;
            emit(d, r, x, y, z, deferred);
        } catch (Exception e) {
            failed = true; System.err.println("[ViewpointInteriorSurfaces] Room ceiling rendering disabled: " + e); e.printStackTrace();
        }
    }

    /**
     * Handles the top of square s's own room, drawn one story above z. Sewers always get concrete
     * when floored above, and groceries are checked before the general rules.
     */
    public static void captureRoof(Object s, float x, float y, float z, boolean[] deferred) {
        if (failed || s == null) return;
        try {
            validate();
            Object room = Pz.room(s), cell = Pz.cell(s); if (cell == null) return;
            if (SewerWalls.isSewer(s)) {
                Object above = Pz.grid(cell, Pz.x(s), Pz.y(s), Pz.z(s) + 1);
                if (above != null && Pz.floor(above) != null) emitFinish(s, room, x, y, z + NativeRoofRooms.STORY, deferred, true);
                return;
            }
            if (room == null) return;
            if (groceryCeiling(s, room, cell)) { emit(s, room, x, y, z + NativeRoofRooms.STORY, deferred); return; }
            // A floorless square is kept only when its room has a floor elsewhere, so library
            // voids and partly floored rooms still get a ceiling.
            if (Pz.floor(s) == null && !roomHasFloor(room)) return;
            Object up = Pz.grid(cell, Pz.x(s), Pz.y(s), Pz.z(s) + 1);
            if (up != null) {
                if (Pz.floor(up) != null || Pz.stairs(up)) return;
                if (authoredCeiling(up)) return;
            }
            // An attic ceiling sprite takes priority; otherwise the room needs no mapped room
            // above and a roof found through roofBacked.
            Object sprite = atticCeiling(s);
            if (sprite != null) { emitFinish(s, room, x, y, z + NativeRoofRooms.STORY, deferred, false, sprite); return; }
            if (mappedUpperRoom(s, up) || !roofBacked(cell, room)) return;
            emit(s, room, x, y, z + NativeRoofRooms.STORY, deferred);
        } catch (Exception e) {
            failed = true; System.err.println("[ViewpointInteriorSurfaces] Roof ceiling rendering disabled: " + e); e.printStackTrace();
        }
    }

    private static void emit(Object s, Object room, float x, float y, float z, boolean[] deferred) throws Exception {
        emitFinish(s, room, x, y, z, deferred, false);
    }

    private static void emitFinish(Object s, Object room, float x, float y, float z, boolean[] deferred, boolean concrete) throws Exception {
        emitFinish(s, room, x, y, z, deferred, concrete, null);
    }

    /**
     * A non-null sprite only forces the wood finish: the shared wood image is still drawn, because
     * patio is false whenever sprite is set. Patio squares instead draw the underside of their own
     * floor sprite.
     */
    private static void emitFinish(Object s, Object room, float x, float y, float z, boolean[] deferred, boolean concrete,
                                   Object sprite) throws Exception {
        String finish = sprite != null ? "wood" : concrete ? "concrete" : finish(Pz.roomName(room));
        boolean patio = sprite == null && !concrete && OpenRooms.patio(s);
        Object floor = patio ? Pz.floor(s) : null;
        // On patios the floor sprite provides both the texture and, through floorUnderside, the
        // mesh shape.
        Object spr = sprite != null ? sprite : floor == null ? null : Pz.sprite(floor);
        Texture texture = patio ? spr == null ? null :
            Pz.texture(spr) : Pz.shared("media/textures/ViewpointSurface/ceiling_" + finish + ".png");
        // A missing or unloaded texture draws nothing and sets deferred[0] rather than failing.
        if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) { if (deferred != null) deferred[0] = true; return; }
        Object batch = Vp.batch(Pz.id(texture));
        int owner = Vp.owner(), lift = Vp.lift();
        // Patio meshes are keyed by sprite because each floor sprite has its own geometry; the
        // shared finishes key by texture.
        Object key = patio ? spr : texture;
        Object m = meshes.get(key);
        if (m == null) {
            if (patio) {
                float[] geometry = floorUnderside(Pz.data(Pz.mesh(spr, texture, null)));
                // When the floor mesh cannot be flipped, nothing is drawn or cached, so the same
                // work repeats on each call.
                if (geometry == null) return;
                m = Vp.mesh(geometry);
            } else {
                float[] map = Vp.mapping(texture);
                m = Vp.mesh(mappedVertices(map, map[0], map[1], map[2], map[3]));
            }
            meshes.put(key, m);
        }
        try {
            // Draws with owner taken from the current square with argument 3 and lift 0, restoring
            // the previous values in finally even if the draw throws.
            Vp.owner(Vp.ownerOf(Vp.square(), 3));
            Vp.lift(0);
            Vp.emit(batch, m, texture, x, y, z, 0);
        } finally {
            Vp.owner(owner); Vp.lift(lift);
        }
    }

    /**
     * Draws a motel canopy underside from the first "roofs_" sprite on the square, using the base
     * piece of that sprite's set. A missing roof sprite or base sprite draws nothing, and an
     * unready texture sets deferred[0].
     */
    private static void emitCanopy(Object s, float x, float y, float z, boolean[] deferred) throws Exception {
        String roof = null;
        for (int i = 0, n = Pz.objects(s).size(); i < n; i++) {
            Object sp = Pz.sprite(Pz.objects(s).get(i));
            if (sp == null) continue;
            String name = String.valueOf(Pz.name(sp));
            if (name.startsWith("roofs_")) { roof = name; break; }
        }
        if (roof == null) return;
        // Replaces everything after the last underscore with "0", so a name ending in "_12"
        // becomes the same prefix ending in "_0".
        String name = roof.substring(0, roof.lastIndexOf('_') + 1) + "0";
        Object sprite = Pz.named().get(name);
        if (sprite == null) return;
        Texture texture = Pz.texture(sprite);
        if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) {
            if (deferred != null) deferred[0] = true; return;
        }
        Object m = meshes.get(sprite);
        if (m == null) {
            m = Vp.mesh(roofVertices(name, Vp.mapping(texture))); meshes.put(sprite, m);
        }
        int owner = Vp.owner(), lift = Vp.lift();
        try {
            Vp.owner(Vp.ownerOf(Vp.square(), 3));
            Vp.lift(0); Vp.emit(Vp.batch(Pz.id(texture)), m, texture, x, y, z, 0);
        } finally { Vp.owner(owner); Vp.lift(lift); }
    }

    /**
     * Samples the roof piece's height at each quad corner to compute texture coordinates that
     * follow the sloped roof image, while keeping the flat positions. It throws when RoofLevels
     * has no piece for the name.
     */
    public static float[] roofVertices(String roofSprite, float[] map) throws Exception {
        Class<?> levels = Class.forName("viewpoint.world.RoofLevels");
        Method method = levels.getDeclaredMethod("piece", String.class); method.setAccessible(true);
        Object piece = method.invoke(null, roofSprite);
        if (piece == null) throw new IllegalArgumentException("No roof profile: " + roofSprite);
        Method height = piece.getClass().getMethod("height", float.class, float.class);
        float[] out = vertices();
        for (int i = 0; i < out.length; i += 8) {
            // Sampling is pulled inward: corner 0.5 becomes 0.484375.
            float rx = out[i] * 0.96875f, ry = out[i + 2] * 0.96875f;
            float h = (Float) height.invoke(piece, rx, ry);
            // Example: corner (-0.5, -0.5) gives iso 32, (0.5, -0.5) gives 63, and (0.5, 0.5) at
            // height 0 gives screenY 127.5.
            float iso = 32f * (rx - ry + 1f);
            float screenY = 112f + 16f * (rx + ry) - 39.191833f * h;
            out[i + 3] = iso * map[6] / (map[8] * map[9]);
            out[i + 4] = screenY * map[7] / (map[8] * map[10]);
        }
        return out;
    }

    /**
     * Turns a floor mesh into its underside. It returns null unless the data is whole triangles of
     * three 8-float vertices, and every vertex lies within the unit square at height near zero.
     * Example: 48 floats pass, 40 do not.
     */
    public static float[] floorUnderside(float[] floor) {
        if (floor == null || floor.length == 0 || floor.length % 24 != 0) return null;
        // Works on a copy so the floor mesh data passed in is not modified.
        float[] d = floor.clone();
        for (int i = 0; i < d.length; i += 8) {
            if (Math.abs(d[i]) > .501f || Math.abs(d[i + 2]) > .501f || Math.abs(d[i + 1]) > .001f) return null;
            d[i + 1] = -0.008f; d[i + 5] = 0; d[i + 6] = -1; d[i + 7] = 0;
        }
        // Swapping the second and third vertex of each triangle reverses its winding to match the
        // downward normal.
        for (int i = 0; i < d.length; i += 24) for (int j = 0; j < 8; j++) {
            float t = d[i + 8 + j]; d[i + 8 + j] = d[i + 16 + j]; d[i + 16 + j] = t;
        }
        return d;
    }
}
