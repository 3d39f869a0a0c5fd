// Stand-in for the Viewpoint renderer mod's wall mesher: draws a wall's front, back and end faces
// and its attached sprites, recording them in WorldMesher's recipe.
package viewpoint.world;

import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.RoomDef;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

public final class WallMesher {
    private WallMesher() {}

    public static boolean wall(IsoSprite sprite, TileMesh mesh, Texture texture, IsoGridSquare square,
                               float x, float y, float z, boolean[] deferred) {
        return draw(sprite, mesh, texture, square, x, y, z, false, deferred);
    }

    public static boolean wall(IsoSprite sprite, TileMesh mesh, Texture texture, IsoGridSquare square,
                               float x, float y, float z, boolean spans, boolean[] deferred) {
        return draw(sprite, mesh, texture, square, x, y, z, spans, deferred);
    }

    private static boolean draw(IsoSprite sprite, TileMesh mesh, Texture texture, IsoGridSquare square,
                                float x, float y, float z, boolean spans, boolean[] deferred) {
        if (texture == null || !texture.isReady()) {
            deferred[0] = true;
            return false;
        }
        boolean north = north(sprite);
        float normalX = north ? 0 : 1, normalY = north ? 1 : 0;
        Recipe.Batch batch = WorldMesher.batch(texture.getTextureId());
        WorldMesher.emitFace(batch, mesh, texture, x, y, z, normalX, normalY, 0, 0, 0);
        IsoCell cell = square.getCell();
        IsoGridSquare inner = cell.getGridSquare(square.x - (north ? 0 : 1), square.y - (north ? 1 : 0), square.z);
        back(sprite, mesh, texture, square, inner, roomAcross(square, inner, north ? 0 : -1, north ? -1 : 0, north ? 2 : 1),
                north, 0, spans, normalX, normalY, x, y, z, deferred);
        WorldMesher.emitFace(batch, mesh, texture, x, y, z, normalX, normalY, 2, 0, 0);
        for (IsoObject object : square.getObjects()) {
            if (object.getSprite() != sprite) continue;
            for (IsoSpriteInstance attached : object.getAttachedAnimSprite()) {
                WorldMesher.overlay(object, attached.parentSprite, mesh,
                        attached.parentSprite.getTextureForCurrentFrame(object.getDir(), object), square, x, y, z, deferred);
            }
        }
        return true;
    }

    /** The corner caps of a wall with both edges. */
    public static void emitCaps(Recipe.Batch batch, TileMesh mesh, Texture texture, float x, float y, float z) {
        batch.faces.add(new Recipe.Face(texture, mesh, 3, x, y, z, 0, 0, 0, 0, WorldMesher.owner));
    }

    /** The wall's back face, toward the inner square. */
    public static void back(IsoSprite sprite, TileMesh mesh, Texture texture, IsoGridSquare outer, IsoGridSquare inner,
                            RoomDef facing, boolean paired, int face, boolean spans,
                            float normalX, float normalY, float x, float y, float z, boolean[] deferred) {
        WorldMesher.emitFace(WorldMesher.batch(texture.getTextureId()), mesh, texture, x, y, z, normalX, normalY, 1, 0, 0);
    }

    /** The room def on the inner side of the border. */
    public static RoomDef roomAcross(IsoGridSquare outer, IsoGridSquare inner, int dx, int dy, int side) {
        return inner == null ? null : inner.getRoomDef();
    }

    static boolean isWall(IsoSprite sprite) {
        PropertyContainer properties = sprite.getProperties();
        return Facades.kindOf(sprite) >= 0 || sprite.cutN || sprite.cutW
                || properties.has(IsoFlagType.HoppableN) || properties.has(IsoFlagType.HoppableW);
    }

    /** Whether the wall stands on the north edge rather than the west. */
    static boolean north(IsoSprite sprite) {
        int kind = Facades.kindOf(sprite);
        return kind >= 0 ? kind % 2 == 1 : sprite.cutN || sprite.getProperties().has(IsoFlagType.HoppableN);
    }
}
