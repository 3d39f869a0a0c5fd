package quavitix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import me.zed_0xff.zombie_buddy.Loader;
import viewpoint.world.Recipe;
import viewpoint.world.WorldMesher;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.RoomDef;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

/** The mod, loaded once as ZombieBuddy loads it, and a fresh small world for each test. */
final class World {
    static final float STORY = 2.4494896F;
    static final List<Class<?>> PATCHES;
    /** What the mod printed while it loaded. */
    static final String LOAD_LOG;

    static {
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            PATCHES = Loader.load(Path.of("."));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        } finally {
            System.setErr(original);
        }
        LOAD_LOG = log.toString();
    }

    final IsoCell cell;
    final IsoBuilding house = new IsoBuilding();
    final IsoChunk chunk;

    World() {
        IsoWorld.instance = new IsoWorld();
        cell = IsoWorld.instance.getCell();
        chunk = new IsoChunk(cell, 0, 0);
        WorldMesher.recipe = new Recipe();
    }

    IsoGridSquare at(int x, int y, int z) {
        return cell.createSquare(x, y, z);
    }

    /** A room def of the map, with no live room. */
    RoomDef mapped(String name, int z, int x, int y, int w, int h) {
        RoomDef def = new RoomDef(name, z, house);
        def.getRects().add(new RoomDef.RoomRect(x, y, w, h));
        IsoWorld.instance.metaGrid.rooms.add(def);
        return def;
    }

    /** A live room over a mapped def, each square floored. */
    IsoRoom room(String name, int z, int x, int y, int w, int h) {
        IsoRoom room = new IsoRoom(mapped(name, z, x, y, w, h));
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                room.addSquare(at(i, j, z));
                floor(i, j, z);
            }
        }
        return room;
    }

    /** A one-square room walled on all four edges. */
    IsoRoom closed(String name, int x, int y, int z) {
        IsoRoom room = room(name, z, x, y, 1, 1);
        put(at(x, y, z), solid("walls_exterior_house_01_3", true, true));
        put(at(x, y + 1, z), solid("walls_exterior_house_01_1", true, false));
        put(at(x + 1, y, z), solid("walls_exterior_house_01_0", false, true));
        return room;
    }

    IsoObject floor(int x, int y, int z) {
        return put(at(x, y, z), sprite("floors_interior_tilesandwood_01_0", IsoFlagType.solidfloor));
    }

    /**
     * A motel canopy: a roof hall over (2, 2) and (2, 3) on level 1, ceilings above (2, 2), and a
     * motel reception below (2, 3). The canopy's axis at (2, 2, 1) is 0.
     */
    IsoRoom motel() {
        mapped("hall", 1, 2, 2, 1, 2);
        put(at(2, 2, 2), sprite("ceilings_01_0"));
        return room("motelreception", 0, 2, 3, 1, 1);
    }

    /** Gathers the chunk level as Viewpoint does. */
    Recipe gather(int level) {
        return WorldMesher.gather(chunk, level);
    }

    static IsoSprite sprite(String name, IsoFlagType... flags) {
        IsoSprite sprite = new IsoSprite(name);
        for (IsoFlagType flag : flags) sprite.getProperties().set(flag);
        return sprite;
    }

    /** A wall sprite Viewpoint leaves unclassified, cut on the given edges. */
    static IsoSprite solid(String name, boolean north, boolean west) {
        IsoSprite sprite = sprite(name);
        sprite.cutN = north;
        sprite.cutW = west;
        return sprite;
    }

    static IsoObject put(IsoGridSquare square, IsoSprite sprite, IsoSprite... attached) {
        IsoObject object = new IsoObject(square, sprite);
        for (IsoSprite overlay : attached) object.getAttachedAnimSprite().add(new IsoSpriteInstance(overlay));
        return object;
    }

    /** The faces recorded since the world was made, of the texture with this name. */
    static List<Recipe.Face> faces(String texture) {
        return WorldMesher.recipe.faces().stream()
                .filter(face -> face.texture().name.equals(texture)).collect(Collectors.toList());
    }

    /** What the run printed on System.err. */
    static String errors(Runnable run) {
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setErr(original);
        }
        return out.toString();
    }

    /** Lets a part that a test disabled on purpose work again. */
    static void restore(Class<?> part) throws Exception {
        Field failed = part.getDeclaredField("failed");
        failed.setAccessible(true);
        failed.setBoolean(null, false);
    }
}
