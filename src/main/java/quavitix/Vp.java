/*
 * Vp resolves private Viewpoint types, methods, fields and one constructor by reflection, once,
 * while the class initialises, and turns each into a method handle. The static entry points then
 * call those handles with invokeExact, casting their Object arguments so the call site matches
 * each handle's type exactly. A member that fails to resolve does not throw during initialisation:
 * the first failure is kept in failure, and check() raises it, so callers should run check()
 * before any entry point. The optional overloads may each be null, and the static block records a
 * failure only when a required combination is missing.
 */
package quavitix;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import viewpoint.visibility.Owner;
import viewpoint.world.TileMesh;
import viewpoint.world.WorldMesher;

import zombie.core.textures.Texture;
import zombie.core.textures.TextureID;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.RoomDef;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;

/**
 * The entire dependency on Viewpoint's internals, confined to one class:
 * reflective lookups, plain method handles afterwards. {@link #check()}
 * throws if anything did not resolve.
 */
final class Vp {

    /** First resolution failure, surfaced by {@link #check()}. */
    private static Throwable failure;

    /**
     * Java runs static initialisers in textual order, so this must stay above every handle field
     * that uses it; otherwise the lookups would meet a null LOOKUP and each record a failure.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    /* ---- resolved types ---- */
    private static final Class<?> BATCH_TYPE = type("viewpoint.world.Recipe$Batch");
    /**
     * On a missing class, type() returns Object.class, so later lookups against it fail too;
     * fail() keeps only the first error, so check() reports the missing class rather than these
     * follow-on errors.
     */
    private static final Class<?> WALL_MESHER = type("viewpoint.world.WallMesher");
    private static final Class<?> FACADES = type("viewpoint.world.Facades");
    private static final Class<?> ROOF_WINDOW = type("viewpoint.world.RoofWindow");
    private static final Class<?> RECIPE = type("viewpoint.world.Recipe");
    /**
     * Used only for the OP_HEIGHT getter below.
     */
    private static final Class<?> OP = type("viewpoint.world.Recipe$Op");

    /* ---- private Viewpoint members, made reachable ---- */
    // (TextureID)->Batch, asType-erased to (TextureID)->Object.
    private static final MethodHandle BATCH = method(WorldMesher.class, "batch",
            MethodType.methodType(Object.class, TextureID.class), TextureID.class);

    // (Batch, TileMesh, Texture, float x5, int, float, int) -> void
    private static final MethodHandle EMIT_FACE = method(WorldMesher.class, "emitFace",
            MethodType.methodType(void.class, Object.class, TileMesh.class, Texture.class, float.class,
                    float.class, float.class, float.class, float.class, int.class, float.class, int.class),
            BATCH_TYPE, TileMesh.class, Texture.class, float.class, float.class, float.class,
            float.class, float.class, int.class, float.class, int.class);

    // (Batch, TileMesh, Texture, float x3, int) -> void
    private static final MethodHandle EMIT = method(WorldMesher.class, "emit",
            MethodType.methodType(void.class, Object.class, TileMesh.class, Texture.class, float.class,
                    float.class, float.class, int.class),
            BATCH_TYPE, TileMesh.class, Texture.class, float.class, float.class, float.class, int.class);

    // (Batch, TileMesh, Texture, float x3) -> void
    private static final MethodHandle CAPS = method(WALL_MESHER, "emitCaps",
            MethodType.methodType(void.class, Object.class, TileMesh.class, Texture.class, float.class,
                    float.class, float.class),
            BATCH_TYPE, TileMesh.class, Texture.class, float.class, float.class, float.class);

    /**
     * Two overloads of {@code back}: one without a RoomDef, one taking the
     * facing RoomDef. Whichever the loader found is used. Optional: which one
     * is bound is a runtime fact, not an install to refuse.
     */
    private static final MethodHandle BACK = optional(WALL_MESHER, "back", null,
            IsoSprite.class, TileMesh.class, Texture.class, IsoGridSquare.class, IsoGridSquare.class,
            boolean.class, int.class, float.class, float.class, float.class, float.class,
            float.class, boolean[].class);

    /**
     * Parameter order differs from BACK: the RoomDef follows the two squares, and an extra boolean
     * follows the int. Neither back handle is erased, so the back() wrappers must cast every
     * argument to exactly these types.
     */
    private static final MethodHandle BACK_ROOM = optional(WALL_MESHER, "back", null,
            IsoSprite.class, TileMesh.class, Texture.class, IsoGridSquare.class, IsoGridSquare.class,
            RoomDef.class, boolean.class, int.class, boolean.class,
            float.class, float.class, float.class, float.class, float.class, boolean[].class);

    /* ---- optional members ----
     * At least one roomTile form must bind; roomAcross is required only
     * alongside the room-taking back. */
    private static final MethodHandle ROOM_ACROSS = optional(WALL_MESHER, "roomAcross", null,
            IsoGridSquare.class, IsoGridSquare.class, int.class, int.class, int.class);
    // roomTile by square.
    private static final MethodHandle ROOM_TILE = optional(FACADES, "roomTile", null,
            IsoGridSquare.class, boolean.class, int.class);
    // roomTile by room def and room.
    private static final MethodHandle ROOM_TILE_DEF = optional(FACADES, "roomTile", null,
            RoomDef.class, IsoRoom.class, boolean.class, int.class);

    /**
     * The erased type is null, so the handle keeps the method's declared return type; colour()
     * reads the result as int, and invokeExact throws WrongMethodTypeException at the call if that
     * type differs.
     */
    private static final MethodHandle COLOUR = method(type("viewpoint.world.RoofGables"),
            "colour", null, IsoCell.class, int.class, int.class, int.class, int.class);

    // new TileMesh(float[]) -> TileMesh
    private static final MethodHandle NEW_MESH = constructor();

    /* ---- ownership bookkeeping ---- */
    private static final MethodHandle GET_OWNER = getter(WorldMesher.class, "owner", null);
    /**
     * The wrappers call these getters and setters with no receiver and with int values, so
     * invokeExact only matches if each field is a static int.
     */
    private static final MethodHandle SET_OWNER = setter(WorldMesher.class, "owner");
    private static final MethodHandle GET_LIFT = getter(WorldMesher.class, "lift", null);
    private static final MethodHandle SET_LIFT = setter(WorldMesher.class, "lift");
    /**
     * Read the same way, with no receiver and as an int.
     */
    private static final MethodHandle GET_SQUARE = getter(WorldMesher.class, "square", null);

    // Fields read out of recipes, roof windows and ops, and RoofGather's gable art.
    private static final MethodHandle RECIPE_ROOF =
            getter(RECIPE, "roof", MethodType.methodType(Object.class, Object.class));
    /**
     * asType to (Object)int lets callers pass an untyped window; it inserts a cast to the
     * RoofWindow class, so a wrong object throws ClassCastException at the call.
     */
    private static final MethodHandle WINDOW_WIDTH =
            getter(ROOF_WINDOW, "width", MethodType.methodType(int.class, Object.class));
    private static final MethodHandle WINDOW_HEIGHT =
            getter(ROOF_WINDOW, "height", MethodType.methodType(int.class, Object.class));
    private static final MethodHandle WINDOW_FLAGS =
            getter(ROOF_WINDOW, "flags", MethodType.methodType(byte[].class, Object.class));
    private static final MethodHandle WINDOW_INNER =
            getter(ROOF_WINDOW, "inner", MethodType.methodType(Object.class, Object.class));
    private static final MethodHandle OP_HEIGHT =
            getter(OP, "height", MethodType.methodType(float.class, Object.class));
    /**
     * The erased type has no receiver, so this is read as a static field and cast to Object[][].
     */
    private static final MethodHandle GABLE_ART =
            getter(type("viewpoint.world.RoofGather"), "gableArt", MethodType.methodType(Object[][].class));

    static {
        // At least one back form and one roomTile form must bind; the room-taking
        // back also needs roomAcross.
        if (BACK == null && BACK_ROOM == null)
            fail(new NoSuchMethodException("viewpoint.world.WallMesher.back"));
        // A build with only the plain back may lack roomAcross; only the room-taking back makes it
        // required.
        if (BACK_ROOM != null && ROOM_ACROSS == null)
            fail(new NoSuchMethodException("viewpoint.world.WallMesher.roomAcross"));
        if (ROOM_TILE == null && ROOM_TILE_DEF == null)
            fail(new NoSuchMethodException("viewpoint.world.Facades.roomTile"));
    }

    private Vp() {}

    /**
     * Throws if any entry point failed to resolve.
     */
    static void check() throws Exception {
        // Only the first failure is reported. It is attached as the cause, so the original stack
        // trace survives.
        if (failure != null)
            throw new IllegalStateException("Viewpoint internals unavailable: " + failure, failure);
    }

    private static void fail(Throwable t) {
        // Later failures are usually consequences of the first, as with a missing class that
        // yields Object.class and then a missing method.
        if (failure == null)
            failure = t;
    }

    private static Class<?> type(String name) {
        try {
            // Class.forName(String) loads and initialises the class through Vp's own class loader,
            // so Viewpoint's classes must be visible to it.
            return Class.forName(name);
        } catch (Throwable t) {
            fail(t);
            // Placeholder; check() already reports this.
            return Object.class;
        }
    }

    private static Method declared(Class<?> owner, String name, Class<?>... params)
            throws NoSuchMethodException {
        // getDeclaredMethod finds only members declared on that exact class, not inherited ones;
        // setAccessible opens private members and may throw under module rules, which the callers
        // catch as Throwable.
        Method m = owner.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    /** A bound-ready handle, optionally coerced to an erased form. Null on failure. */
    private static MethodHandle method(Class<?> owner, String name, MethodType erased, Class<?>... params) {
        try {
            // For a static method, unreflect yields a handle whose parameters are exactly params.
            // The erased types above have the same arity with no receiver slot, so asType would
            // fail unless batch, emitFace, emit and emitCaps are static.
            MethodHandle handle = LOOKUP.unreflect(declared(owner, name, params));
            // asType replaces the Batch parameter with Object and inserts a cast, so wrappers can
            // pass the batch without naming its type.
            return erased == null ? handle : handle.asType(erased);
        } catch (Throwable t) {
            fail(t);
            return null;
        }
    }
    /** As {@link #method}, for an overload this build may lack; does not record failure. */
    private static MethodHandle optional(Class<?> owner, String name, MethodType erased, Class<?>... params) {
        try {
            MethodHandle handle = LOOKUP.unreflect(declared(owner, name, params));
            return erased == null ? handle : handle.asType(erased);
        } catch (Throwable t) {
            // Unlike method(), nothing is recorded; the static block decides which absences are
            // fatal.
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static MethodHandle getter(Class<?> owner, String name, MethodType erased) {
        try {
            // For a static field the getter takes no arguments; for an instance field it takes the
            // receiver first, which is how the window and op readers receive their object.
            MethodHandle handle = LOOKUP.unreflectGetter(field(owner, name));
            return erased == null ? handle : handle.asType(erased);
        } catch (Throwable t) {
            fail(t);
            return null;
        }
    }

    private static MethodHandle setter(Class<?> owner, String name) {
        try {
            // There is no erasure here, so owner(int) and lift(int) match only if the field type
            // is exactly int.
            return LOOKUP.unreflectSetter(field(owner, name));
        } catch (Throwable t) {
            fail(t);
            return null;
        }
    }

    private static MethodHandle constructor() {
        try {
            // The private TileMesh(float[]) constructor is opened so mesh() can wrap new vertex
            // data.
            Constructor<?> ctor = TileMesh.class.getDeclaredConstructor(float[].class);
            ctor.setAccessible(true);
            return LOOKUP.unreflectConstructor(ctor);
        } catch (Throwable t) {
            fail(t);
            return null;
        }
    }

    /** An exact invocation throws whatever the target threw; keep the type recognisable. */
    private static RuntimeException rethrow(Throwable t) {
        // RuntimeExceptions are returned unchanged for the caller's throw, Errors are thrown
        // directly, and checked exceptions are wrapped. The `throw rethrow(t)` form also tells the
        // compiler the catch block ends there.
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new IllegalStateException(t);
    }

    /* ---- the entry points ---- */

    static Object batch(Object tid) {
        try {
            // The cast makes the call site (TextureID)Object, matching the erased handle; a
            // non-TextureID argument throws ClassCastException before the target runs.
            return BATCH.invokeExact((TextureID) tid);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void emitFace(Object b, Object mesh, Object tex, float x, float y, float z, float normalX,
                         float normalY, int lane, float top, int mask) {
        try {
            // Arguments go in the erased handle's exact order; the batch stays Object because
            // asType turned that slot into Object.
            EMIT_FACE.invokeExact(b, (TileMesh) mesh, (Texture) tex, x, y, z, normalX, normalY, lane, top, mask);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void emit(Object b, Object mesh, Object tex, float x, float y, float z, int mask) {
        try {
            EMIT.invokeExact(b, (TileMesh) mesh, (Texture) tex, x, y, z, mask);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void caps(Object b, Object mesh, Object tex, float x, float y, float z) {
        try {
            CAPS.invokeExact(b, (TileMesh) mesh, (Texture) tex, x, y, z);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Callers choose the back() overload by this. The overload whose handle is null throws a
     * NullPointerException, which rethrow passes through.
     */
    static boolean backWithRoom() {
        return BACK_ROOM != null;
    }

    static void back(Object model, Object mesh, Object tex, Object outer, Object inner, boolean paired,
                     int face, float normalX, float normalY, float x, float y, float z,
                     boolean[] deferred) {
        try {
            // Requires BACK to be bound, meaning backWithRoom() returned false or the plain
            // overload also exists.
            BACK.invokeExact((IsoSprite) model, (TileMesh) mesh, (Texture) tex, (IsoGridSquare) outer,
                    (IsoGridSquare) inner, paired, face, normalX, normalY, x, y, z, deferred);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The form taking the facing RoomDef. */
    static void back(Object model, Object mesh, Object tex, Object outer, Object inner,
            Object facing, boolean paired, int face, boolean spans,
            float normalX, float normalY, float x, float y, float z, boolean[] deferred) {
        try {
            // Requires BACK_ROOM; the static block guarantees roomAcross is also bound whenever
            // this one is.
            BACK_ROOM.invokeExact((IsoSprite) model, (TileMesh) mesh, (Texture) tex, (IsoGridSquare) outer,
                    (IsoGridSquare) inner, (RoomDef) facing, paired, face, spans,
                    normalX, normalY, x, y, z, deferred);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The room across the border. */
    static RoomDef roomAcross(Object outer, Object inner, int dx, int dy, int side) {
        try {
            // Returns whatever the target returns, including null; the cast only satisfies
            // invokeExact's return type.
            return (RoomDef) ROOM_ACROSS.invokeExact((IsoGridSquare) outer, (IsoGridSquare) inner, dx, dy, side);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The room tile sprite for a square. */
    static IsoSprite roomTile(Object square, boolean floor, int state) {
        try {
            // The square form wins when both are bound. If neither is, the static block has
            // already recorded a failure, and this call throws a NullPointerException.
            if (ROOM_TILE != null)
                return (IsoSprite) ROOM_TILE.invokeExact((IsoGridSquare) square, floor, state);
            // Otherwise resolve by the square's room def and room.
            return (IsoSprite) ROOM_TILE_DEF.invokeExact(Pz.roomDef(square), Pz.room(square),
                    floor, state);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int colour(Object cell, int x, int y, int z, int code) {
        try {
            // x, y, z and code are passed through unchanged to the static colour method.
            return (int) COLOUR.invokeExact((IsoCell) cell, x, y, z, code);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static TileMesh mesh(float[] data) {
        try {
            // Wraps data in a new TileMesh through the private constructor; WideWindows caches the
            // result per source mesh.
            return (TileMesh) NEW_MESH.invokeExact(data);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /* ---- ownership bookkeeping ---- */

    static int owner() {
        try {
            // Reads the current value of WorldMesher's static owner field.
            return (int) GET_OWNER.invokeExact();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void owner(int v) {
        try {
            // Writes the static owner field that owner() reads back.
            SET_OWNER.invokeExact(v);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int lift() {
        try {
            // Reads WorldMesher's static lift field.
            return (int) GET_LIFT.invokeExact();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void lift(int v) {
        try {
            // Writes the static lift field.
            SET_LIFT.invokeExact(v);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /* ---- recipe, window and roof readers ---- */

    static int square() {
        try {
            // Reads WorldMesher's static square field as an int.
            return (int) GET_SQUARE.invokeExact();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int ownerOf(int owner, int base) {
        // Owner and textureMapping are called directly, not through handles, so they bind when
        // this code links and are not covered by check().
        return Owner.of(owner, base);
    }

    static float[] mapping(Object texture) {
        return WorldMesher.textureMapping((Texture) texture);
    }

    static Object roof(Object recipe) {
        try {
            // Returns the recipe's roof field as an untyped Object.
            return RECIPE_ROOF.invokeExact(recipe);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int windowWidth(Object window) {
        try {
            // Reads the width field; a non-window object throws ClassCastException.
            return (int) WINDOW_WIDTH.invokeExact(window);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int windowHeight(Object window) {
        try {
            // Reads the height field in the same way.
            return (int) WINDOW_HEIGHT.invokeExact(window);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static byte[] windowFlags(Object window) {
        try {
            // Reads the flags field, a byte array.
            return (byte[]) WINDOW_FLAGS.invokeExact(window);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Object windowInner(Object window) {
        try {
            // Returns the inner field untyped.
            return WINDOW_INNER.invokeExact(window);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static float opHeight(Object op) {
        try {
            // Reads the op's height field as a float.
            return (float) OP_HEIGHT.invokeExact(op);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Object[][] gableArt() {
        try {
            // Reads the static gableArt field, with no receiver.
            return (Object[][]) GABLE_ART.invokeExact();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
