// Stand-in for the Viewpoint renderer mod's world mesher: gathers a chunk level square by square,
// hands walls to WallMesher and draws other objects flat, and records each emitted face in the
// current recipe instead of building GPU buffers.
package viewpoint.world;

import java.util.ArrayList;

import zombie.core.textures.Texture;
import zombie.core.textures.TextureID;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMetaGrid;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;

public final class WorldMesher {
    /** The visibility owner of the faces emitted next. */
    public static int owner;
    public static int lift;
    /** The index, y * 8 + x, of the chunk square being gathered. */
    public static int square;
    /** The recipe being gathered; the latest one once a gather is done. */
    public static Recipe recipe = new Recipe();
    private static IsoChunk chunk;

    private WorldMesher() {}

    public static Recipe.Batch batch(TextureID id) {
        return recipe.batches.computeIfAbsent(id, key -> new Recipe.Batch());
    }

    public static void emitFace(Recipe.Batch batch, TileMesh mesh, Texture texture, float x, float y, float z,
                                float normalX, float normalY, int lane, float top, int mask) {
        batch.faces.add(new Recipe.Face(texture, mesh, lane, x, y, z, normalX, normalY, top, mask, owner));
    }

    public static void emit(Recipe.Batch batch, TileMesh mesh, Texture texture, float x, float y, float z, int mask) {
        batch.faces.add(new Recipe.Face(texture, mesh, -1, x, y, z, 0, 0, 0, mask, owner));
    }

    /**
     * Where the texture sits in its tile's pixel space: x0, y0, x1, y1, offset x and y, pixel
     * scale x and y, overall scale, width, height.
     */
    public static float[] textureMapping(Texture texture) {
        float x = texture.getOffsetX(), y = texture.getOffsetY();
        float width = texture.getWidth(), height = texture.getHeight();
        return new float[] {x, y, x + width, y + height, x, y, 1, 1, 1, width, height};
    }

    public static Recipe gather(IsoChunk chunk, int level) {
        recipe = new Recipe();
        WorldMesher.chunk = chunk;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                IsoGridSquare at = chunk.getGridSquare(x, y, level);
                if (at == null) continue;
                square = y * 8 + x;
                boolean[] deferred = new boolean[1];
                square(at, at.x, at.y, level * TileMeshes.STOREY, deferred);
                recipe.deferred |= deferred[0];
            }
        }
        recipe.roof = roofWindow(chunk, level);
        return recipe;
    }

    /** Draws the square's objects: walls through WallMesher, anything else flat. */
    public static void square(IsoGridSquare at, float x, float y, float z, boolean[] deferred) {
        for (IsoObject object : new ArrayList<>(at.getObjects())) {
            IsoSprite sprite = object.getSprite();
            if (sprite == null) continue;
            Texture texture = sprite.getTextureForCurrentFrame(object.getDir(), object);
            TileMesh mesh = TileMeshes.get(sprite, texture, null);
            if (WallMesher.isWall(sprite)) {
                PackGather.object(chunk, object);
                WallMesher.wall(sprite, mesh, texture, at, x, y, z, deferred);
            } else if (!drawnElsewhere(at, object, sprite)) {
                if (texture == null || !texture.isReady()) deferred[0] = true;
                else emit(batch(texture.getTextureId()), mesh, texture, x, y, z, 0);
            }
        }
    }

    /** Whether another part draws this ceiling or floor object; Viewpoint's own answer is no. */
    public static boolean drawnElsewhere(IsoGridSquare at, IsoObject object, IsoSprite sprite) {
        return false;
    }

    /** Draws a sprite attached to a wall object on the wall's front face. */
    public static void overlay(IsoObject object, IsoSprite overlay, TileMesh mesh, Texture texture, IsoGridSquare at,
                               float x, float y, float z, boolean[] deferred) {
        drawOverlay(object, mesh, texture, 0, x, y, z, deferred);
    }

    /** As the other overlay, on the given lane of the wall. */
    public static void overlay(IsoObject object, IsoSprite overlay, TileMesh mesh, Texture texture, IsoGridSquare at,
                               int lane, float x, float y, float z, boolean[] deferred) {
        drawOverlay(object, mesh, texture, lane, x, y, z, deferred);
    }

    private static void drawOverlay(IsoObject object, TileMesh mesh, Texture texture, int lane,
                                    float x, float y, float z, boolean[] deferred) {
        if (texture == null || !texture.isReady()) {
            deferred[0] = true;
            return;
        }
        boolean north = WallMesher.north(object.getSprite());
        emitFace(batch(texture.getTextureId()), mesh, texture, x, y, z, north ? 0 : 1, north ? 1 : 0, lane, 0, 0);
    }

    /** The chunk's cells; flag 8 where a room is mapped on the level, 4 where one is below it. */
    private static RoofWindow roofWindow(IsoChunk chunk, int level) {
        IsoMetaGrid map = IsoWorld.instance.metaGrid;
        byte[] flags = new byte[64];
        for (int i = 0; i < 64; i++) {
            int x = chunk.wx * 8 + i % 8, y = chunk.wy * 8 + i / 8;
            flags[i] = (byte) ((map.getRoomAt(x, y, level) != null ? 8 : 0)
                    | (map.getRoomAt(x, y, level - 1) != null ? 4 : 0));
        }
        return new RoofWindow(8, 8, flags, new RoofWindow.Inner(0, 0, 0, 0));
    }
}
