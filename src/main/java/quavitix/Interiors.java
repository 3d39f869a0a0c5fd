package quavitix;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import zombie.iso.SpriteDetails.IsoFlagType;

/**
 * The interior side of walls and rooms: the per-thread scope of the wall being drawn, the back
 * faces it still owes, and the room surfaces that Viewpoint's facade choices take. After the first
 * failure every entry point hands back what Viewpoint chose.
 */
public final class Interiors {
    private static final String SIDING = "media/textures/ViewpointSurface/siding.png";
    // Stored in a room's finish slot when the room has no such surface.
    private static final Object NONE = new Object();

    private static volatile boolean failed;

    /** The wall being drawn on this thread, from begin to end. */
    private static final class Scope {
        boolean open;
        boolean wallMode;
        boolean trimmed;
        Object square;
        Object wall;
        boolean[] deferred;
        float x;
        float y;
        float z;
        // Edge faces of the wall still owed a back face: bit 0 is face 1, bit 1 face 2.
        int owed;
    }
    private static final ThreadLocal<Scope> scope = ThreadLocal.withInitial(Scope::new);

    /** Siding meshes keyed by source mesh, one slot per face. */
    private static final Map<Object, Object[]> sidings = new IdentityHashMap<>();

    private Interiors() {}

    public static void validate() {
        try {
            Vp.check();
        } catch (Exception e) {
            disable(e);
        }
    }

    public static void beginGather() {
        BuildingCache.beginGather();
        RoomCeilings.reset();
    }

    public static void endGather() {
        BuildingCache.endGather();
    }

    public static void wallMode(boolean spans) {
        scope.get().wallMode = spans;
    }

    public static boolean wallMode() {
        return scope.get().wallMode;
    }

    public static void begin(Object square, Object wall, boolean[] deferred) {
        Scope s = scope.get();
        s.open = true;
        s.trimmed = false;
        s.square = square;
        s.wall = wall;
        s.deferred = deferred;
        s.owed = edges(wall);
    }

    public static void position(float x, float y, float z) {
        Scope s = scope.get();
        s.x = x;
        s.y = y;
        s.z = z;
    }

    /** Closes this thread's scope; harmless when none is open. */
    public static void end() {
        Scope s = scope.get();
        s.open = false;
        s.square = null;
        s.wall = null;
        s.deferred = null;
        s.owed = 0;
    }

    /**
     * The replacement for a face about to be emitted: the room's own wall for the first back face
     * of an edge the scope's wall still owes, null for anything else. normalY is 1 for face 1.
     */
    public static Object[] front(float normalY, int lane) {
        Scope s = scope.get();
        if (failed || !s.open || lane != 1) return null;
        boolean southFace = normalY == 1.0F;
        int face = southFace ? 1 : 2;
        if ((s.owed & face) == 0) return null;
        s.owed &= ~face;
        try {
            return reverse(SolidWalls.interiorNeighbor(s.square, southFace), southFace);
        } catch (Exception e) {
            disable(e);
            return null;
        }
    }

    /** The structural face of the first wall on the square with an edge on the same face. */
    public static Object[] reverse(Object square, boolean southFace) throws Exception {
        if (square == null || Pz.room(square) == null) return null;
        int face = southFace ? 1 : 2;
        for (Object object : Pz.objects(square)) {
            Object sprite = Pz.sprite(object);
            if ((edges(sprite) & face) != 0) return structuralFace(sprite, southFace);
        }
        return null;
    }

    /** {batch, mesh, texture} of the sprite's wall, cut for its opening; null until it is loaded. */
    public static Object[] structuralFace(Object sprite, boolean southFace) throws Exception {
        Object texture = Pz.texture(sprite);
        if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) return null;
        Object mesh = Pz.mesh(sprite, texture, null);
        String name = Pz.name(sprite);
        int kind = wallKind(sprite);
        int state = kind == 2 || kind == 3 ? 1 : kind == 4 || kind == 5 ? 2 : 0;
        mesh = WideWindows.index(name) >= 0 ? WideWindows.mesh(mesh, name) : LogOpenings.mesh(mesh, southFace, state);
        return new Object[] {Vp.batch(Pz.id(texture)), mesh, texture};
    }

    /** The mesh with the siding texture projected on it, one storey high; null until it is loaded. */
    public static Object[] siding(Object mesh, boolean southFace) throws Exception {
        Object texture = Pz.shared(SIDING);
        if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) return null;
        Object projected;
        synchronized (sidings) {
            Object[] faces = sidings.computeIfAbsent(mesh, key -> new Object[2]);
            int slot = southFace ? 0 : 1;
            if (faces[slot] == null) {
                float[] map = Vp.mapping(texture);
                float[] data = Pz.data(mesh).clone();
                for (int i = 0; i < data.length; i += 8) {
                    // Tile positions run -0.5..0.5 along the wall; v runs down from the storey top.
                    float along = (southFace ? data[i] : data[i + 2]) + 0.5F;
                    float down = 1.0F - data[i + 1] / NativeRoofRooms.STORY;
                    float x = map[0] + (map[2] - map[0]) * along;
                    float y = map[1] + (map[3] - map[1]) * down;
                    data[i + 3] = (x - map[4]) / (map[8] * map[9]);
                    data[i + 4] = (y - map[5]) / (map[8] * map[10]);
                }
                faces[slot] = Vp.mesh(data);
            }
            projected = faces[slot];
        }
        return new Object[] {Vp.batch(Pz.id(texture)), projected, texture};
    }

    public static int wallKind(Object sprite) {
        return sprite == null ? -1 : Pz.kind(sprite);
    }

    /** For sprites Facades leaves unclassified: bit 0 with cutN, bit 1 with cutW. */
    public static int solidMask(Object sprite) {
        if (sprite == null || wallKind(sprite) >= 0) return 0;
        return (Pz.cutN(sprite) ? 1 : 0) | (Pz.cutW(sprite) ? 2 : 0);
    }

    /** For sprites Facades leaves unclassified: the thin railings, bit 0 north and bit 1 west. */
    public static int trimMask(Object sprite) {
        if (sprite == null || wallKind(sprite) >= 0) return 0;
        Object properties = Pz.props(sprite);
        return (Pz.has(properties, IsoFlagType.HoppableN) ? 1 : 0) | (Pz.has(properties, IsoFlagType.HoppableW) ? 2 : 0);
    }

    /** The faces a sprite has an edge on: its solid mask, else the face of its wall kind. */
    static int edges(Object sprite) {
        int kind = wallKind(sprite);
        return kind >= 0 ? (kind % 2 == 1 ? 1 : 2) : solidMask(sprite);
    }

    /** Draws the detailing attached to the scope's wall, once per scope. */
    public static void finishTrim() {
        Scope s = scope.get();
        if (failed || !s.open || s.trimmed) return;
        s.trimmed = true;
        s.owed = 0;
        try {
            Object object = null;
            for (Object candidate : Pz.objects(s.square)) {
                if (Pz.sprite(candidate) == s.wall) {
                    object = candidate;
                    break;
                }
            }
            List<?> attached = object == null ? null : Pz.attached(object);
            if (attached == null) return;
            boolean inside = Pz.room(s.square) != null;
            int edges = edges(s.wall);
            for (Object instance : attached) {
                Object sprite = Pz.parent(instance);
                if (sprite == null || !String.valueOf(Pz.name(sprite)).startsWith("walls_detailing_")) continue;
                Object texture = Pz.texture(sprite, object);
                if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) {
                    if (s.deferred != null) s.deferred[0] = true;
                    continue;
                }
                Object mesh = Pz.mesh(sprite, texture, null);
                for (int face = 1; face <= 2; face++) {
                    if ((edges & face) == 0) continue;
                    if (inside) SolidWalls.emitInteriorTrim(mesh, texture, face == 1, s.x, s.y, s.z);
                    else SolidWalls.emitExteriorTrim(mesh, texture, face == 1, s.x, s.y, s.z);
                }
            }
        } catch (Exception e) {
            disable(e);
        }
    }

    /** Walls the fallback draws skip the pack, so that they reach WallMesher.wall. */
    public static boolean bypassPackedWall(Object object) {
        if (failed || object == null) return false;
        try {
            Object sprite = Pz.sprite(object);
            return sprite != null && (trimMask(sprite) != 0 || solidMask(sprite) != 0);
        } catch (Exception e) {
            disable(e);
            return false;
        }
    }

    public static Object mappedRoom(Object def, Object room) {
        if (room != null || def == null) return room;
        return Pz.isoRoom(def);
    }

    public static Object choose(Object square, boolean floor, int locked, Object result) {
        if (failed || square == null) return result;
        try {
            return chooseRoom(Pz.room(square), floor, locked, result);
        } catch (Exception e) {
            disable(e);
            return result;
        }
    }

    /** The room's own floor or wall sprite; result when the room has none. */
    public static Object chooseRoom(Object room, boolean floor, int locked, Object result) {
        if (failed || room == null) return result;
        try {
            BuildingCache.Entry entry = BuildingCache.of(Pz.building(room));
            Object[] finishes = entry == null ? new Object[2]
                : (Object[]) entry.finishes.computeIfAbsent(room, key -> new Object[2]);
            int slot = floor ? 0 : 1;
            Object found = finishes[slot];
            if (found == null) {
                found = surface(room, floor);
                finishes[slot] = found;
            }
            return found == NONE ? result : found;
        } catch (Exception e) {
            disable(e);
            return result;
        }
    }

    /** The first floor sprite, or plain or solid wall sprite, on the room's squares; else NONE. */
    private static Object surface(Object room, boolean floor) {
        for (Object square : Pz.squares(room)) {
            if (floor) {
                Object tile = Pz.floor(square);
                Object sprite = tile == null ? null : Pz.sprite(tile);
                if (sprite != null) return sprite;
                continue;
            }
            for (Object object : Pz.objects(square)) {
                Object sprite = Pz.sprite(object);
                if (sprite == null) continue;
                int kind = wallKind(sprite);
                if (kind == 0 || kind == 1 || solidMask(sprite) != 0) return sprite;
            }
        }
        return NONE;
    }

    public static int fill(Object plan, Object square, Object level, int filled) {
        if (failed || square == null) return filled;
        try {
            return fillRoom(plan, Pz.room(square), level, filled);
        } catch (Exception e) {
            disable(e);
            return filled;
        }
    }

    /** Nothing is filled in for a room that is open to the outside. */
    public static int fillRoom(Object plan, Object room, Object level, int filled) {
        if (failed || room == null) return filled;
        try {
            List<?> squares = Pz.squares(room);
            return !squares.isEmpty() && OpenRooms.patio(squares.get(0)) ? 0 : filled;
        } catch (Exception e) {
            disable(e);
            return filled;
        }
    }

    /** On a front office's frontage, the tile of the room behind it. */
    public static Object facade(Object square, boolean south, int state, Object result) {
        if (failed) return result;
        try {
            return MotelCanopy.frontage(square, south, state) ? Vp.roomTile(square, false, state) : result;
        } catch (Exception e) {
            disable(e);
            return result;
        }
    }

    private static void disable(Exception exception) {
        failed = true;
        System.err.println("[ViewpointInteriorSurfaces] Interior surfaces disabled: " + exception);
    }
}
