/*
 * Gives the rest of the package static, Object-typed accessors onto engine squares, cells, chunks,
 * rooms, room definitions, objects, sprites, property containers, textures and tile meshes. Most
 * accessors cast their argument and return a single getter or field. A mismatched argument
 * therefore fails with ClassCastException, and a null one usually with NullPointerException rather
 * than a null result. roomAt is the exception: it walks from the global world instance to its meta
 * grid and returns null if either is missing. Callers chain them, for example square to room to
 * building to rooms, or sprite to texture to mesh.
 */
package quavitix;

import java.util.List;
import java.util.Map;

import viewpoint.world.Facades;
import viewpoint.world.TileMesh;
import viewpoint.world.TileMeshes;

import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMetaGrid;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.RoomDef;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;
import zombie.iso.sprite.IsoSpriteManager;

// PZ engine values, behind one typed accessor each. Callers pass plain
// Object values; each accessor casts and dereferences, nothing more.
final class Pz {
    /**
     * No instances; every member is static.
     */
    private Pz() {}

    static IsoRoom room(Object square) {
        return ((IsoGridSquare) square).getRoom();
    }

    static IsoObject floor(Object square) {
        return ((IsoGridSquare) square).getFloor();
    }

    static List<IsoObject> objects(Object square) {
        return ((IsoGridSquare) square).getObjects();
    }

    static IsoCell cell(Object square) {
        return ((IsoGridSquare) square).getCell();
    }

    static boolean stairs(Object square) {
        return ((IsoGridSquare) square).HasStairs();
    }

    static long roomId(Object square) {
        return ((IsoGridSquare) square).getRoomID();
    }

    /**
     * x, y and z read public fields directly rather than going through getters.
     */
    static int x(Object square) {
        return ((IsoGridSquare) square).x;
    }

    static int y(Object square) {
        return ((IsoGridSquare) square).y;
    }

    static int z(Object square) {
        return ((IsoGridSquare) square).z;
    }

    /**
     * May return null for an unloaded or absent square; SewerWalls passes the result straight to a
     * null-checking helper.
     */
    static IsoGridSquare grid(Object cell, int x, int y, int z) {
        return ((IsoCell) cell).getGridSquare(x, y, z);
    }

    static IsoGridSquare chunkSquare(Object chunk, int x, int y, int z) {
        return ((IsoChunk) chunk).getGridSquare(x, y, z);
    }

    static int chunkX(Object chunk) {
        return ((IsoChunk) chunk).wx;
    }

    static int chunkY(Object chunk) {
        return ((IsoChunk) chunk).wy;
    }

    static List<IsoGridSquare> squares(Object room) {
        return ((IsoRoom) room).getSquares();
    }

    static String roomName(Object room) {
        return ((IsoRoom) room).getName();
    }

    static IsoBuilding building(Object room) {
        return ((IsoRoom) room).getBuilding();
    }

    /**
     * Returns the building's own list field, not a copy, so changes made through it are changes to
     * the building.
     */
    static List<IsoRoom> rooms(Object building) {
        return ((IsoBuilding) building).rooms;
    }

    static IsoRoom isoRoom(Object def) {
        return ((RoomDef) def).getIsoRoom();
    }

    static RoomDef roomDef(Object square) {
        return ((IsoGridSquare) square).getRoomDef();
    }

    static String defName(Object def) {
        return ((RoomDef) def).getName();
    }

    /**
     * Returned as a plain Object rather than a typed building, unlike building(room).
     */
    static Object defBuilding(Object def) {
        return ((RoomDef) def).getBuilding();
    }

    static List<RoomDef.RoomRect> rects(Object def) {
        return ((RoomDef) def).getRects();
    }

    /**
     * Works from coordinates alone, with no square needed; a null world or meta grid gives null
     * instead of throwing.
     */
    static RoomDef roomAt(int x, int y, int z) {
        IsoWorld world = IsoWorld.instance;
        IsoMetaGrid metaGrid = world == null ? null : world.metaGrid;
        return metaGrid == null ? null : metaGrid.getRoomAt(x, y, z);
    }

    static IsoSprite sprite(Object object) {
        return ((IsoObject) object).getSprite();
    }

    // per-object attached sprite overlays
    static List<IsoSpriteInstance> attached(Object object) {
        return ((IsoObject) object).getAttachedAnimSprite();
    }

    static IsoGridSquare square(Object object) {
        return ((IsoObject) object).getSquare();
    }

    /**
     * Reads the public parentSprite field of a sprite instance.
     */
    static IsoSprite parent(Object instance) {
        return ((IsoSpriteInstance) instance).parentSprite;
    }

    static String name(Object sprite) {
        return ((IsoSprite) sprite).getName();
    }

    static PropertyContainer props(Object sprite) {
        return ((IsoSprite) sprite).getProperties();
    }

    /**
     * cutN and cutW expose the sprite's public boolean fields unchanged.
     */
    static boolean cutN(Object sprite) {
        return ((IsoSprite) sprite).cutN;
    }

    static boolean cutW(Object sprite) {
        return ((IsoSprite) sprite).cutW;
    }

    static int kind(Object sprite) {
        return Facades.kindOf((IsoSprite) sprite);
    }

    /**
     * Always asks for the north-facing frame, so it needs no owning object; the two-argument
     * overload uses the target object's own direction and passes the object along.
     */
    static Texture texture(Object sprite) {
        return ((IsoSprite) sprite).getTextureForCurrentFrame(IsoDirections.N);
    }

    static Texture texture(Object sprite, Object target) {
        IsoObject object = (IsoObject) target;
        return ((IsoSprite) sprite).getTextureForCurrentFrame(object.getDir(), object);
    }

    /**
     * The sprite manager's name map; SewerWalls uses it both as a presence test and for lookups.
     */
    static Map<String, IsoSprite> named() {
        return IsoSpriteManager.instance.getNamedMap();
    }

    static boolean has(Object container, String key) {
        return ((PropertyContainer) container).has(key);
    }

    static boolean has(Object container, IsoFlagType flag) {
        return ((PropertyContainer) container).has(flag);
    }

    static String get(Object container, String key) {
        return ((PropertyContainer) container).get(key);
    }

    /**
     * SewerWalls requires both ready() and a non-null id() before emitting a face.
     */
    static boolean ready(Object texture) {
        return ((Texture) texture).isReady();
    }

    static Object id(Object texture) {
        return ((Texture) texture).getTextureId();
    }

    static Texture shared(String name) {
        return Texture.getSharedTexture(name);
    }

    static int width(Object texture) {
        return ((Texture) texture).getWidth();
    }

    static int height(Object texture) {
        return ((Texture) texture).getHeight();
    }

    static int widthOrig(Object texture) {
        return ((Texture) texture).getWidthOrig();
    }

    static int heightOrig(Object texture) {
        return ((Texture) texture).getHeightOrig();
    }

    static float offsetX(Object texture) {
        return ((Texture) texture).getOffsetX();
    }

    static float offsetY(Object texture) {
        return ((Texture) texture).getOffsetY();
    }

    /**
     * The third argument is cast to IsoSprite, not IsoSpriteInstance; a null passes through the
     * cast unchanged, as SewerWalls relies on.
     */
    static TileMesh mesh(Object sprite, Object texture, Object instance) {
        return TileMeshes.get((IsoSprite) sprite, (Texture) texture, (IsoSprite) instance);
    }

    /**
     * vertices and data read the mesh's public fields, so callers see the mesh's own array.
     */
    static int vertices(Object mesh) {
        return ((TileMesh) mesh).vertCount;
    }

    static float[] data(Object mesh) {
        return ((TileMesh) mesh).data;
    }
}
