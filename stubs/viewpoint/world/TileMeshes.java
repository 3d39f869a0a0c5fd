// Stand-in for the Viewpoint renderer mod's tile meshes: a plain mesh a sprite kind. Walls get the
// shared wall slab, floors a flat tile, anything else an upright card of the whole sprite. Axes: x
// is the world's x, y is up, z is the world's y; a tile spans -0.5..0.5 and a storey 2.4494896.
package viewpoint.world;

import zombie.core.textures.Texture;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.sprite.IsoSprite;

public final class TileMeshes {
    static final float STOREY = 2.4494896f;
    private static final float HALF_THICKNESS = 0.02f;
    private static final TileMesh NORTH = new TileMesh(slab(true));
    private static final TileMesh WEST = new TileMesh(slab(false));
    private static final TileMesh FLOOR = new TileMesh(floor());
    private static final TileMesh CARD = new TileMesh(card());

    private TileMeshes() {}

    public static TileMesh get(IsoSprite sprite, Texture texture, IsoSprite instance) {
        if (WallMesher.isWall(sprite)) return wall(WallMesher.north(sprite));
        return sprite.getProperties().has(IsoFlagType.solidfloor) ? FLOOR : CARD;
    }

    /** The shared wall: on the north edge along x when north, else on the west edge along z. */
    public static TileMesh wall(boolean north) {
        return north ? NORTH : WEST;
    }

    /** Front and back faces of a thin slab; u runs 32..64 on the north edge, 0..32 on the west. */
    private static float[] slab(boolean north) {
        float[] data = new float[96];
        int at = 0;
        for (int side = 1; side >= -1; side -= 2) {
            float depth = -0.5f + side * HALF_THICKNESS;
            float[][] corners = new float[4][];
            for (int corner = 0; corner < 4; corner++) {
                float along = corner == 0 || corner == 3 ? -0.5f : 0.5f;
                float y = corner < 2 ? 0 : STOREY;
                float u = north ? 32 + 32 * (along + 0.5f) : 32 - 32 * (along + 0.5f);
                float v = 96 * (1 - y / STOREY) + 0.5f * (north ? u - 32 : 32 - u);
                corners[corner] = north
                        ? new float[] {along, y, depth, u, v, 0, 0, side}
                        : new float[] {depth, y, along, u, v, side, 0, 0};
            }
            at = quad(data, at, corners);
        }
        return data;
    }

    private static float[] floor() {
        float[][] corners = new float[4][];
        float[][] xz = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
        for (int corner = 0; corner < 4; corner++) {
            float x = xz[corner][0], z = xz[corner][1];
            corners[corner] = new float[] {x, 0, z, 32 * (x - z + 1), 112 + 16 * (x + z), 0, 1, 0};
        }
        float[] data = new float[48];
        quad(data, 0, corners);
        return data;
    }

    /** Upright through the tile's centre, facing the view; the sprite's foot, v 112, stands at y 0. */
    private static float[] card() {
        float[][] corners = new float[4][];
        float[][] uv = {{0, 128}, {64, 128}, {64, 0}, {0, 0}};
        for (int corner = 0; corner < 4; corner++) {
            float u = uv[corner][0], v = uv[corner][1];
            float across = u / 64 - 0.5f;
            corners[corner] = new float[] {across, (112 - v) / 96 * STOREY, -across, u, v, 0.7071f, 0, 0.7071f};
        }
        float[] data = new float[48];
        quad(data, 0, corners);
        return data;
    }

    private static int quad(float[] data, int at, float[][] corners) {
        for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
            System.arraycopy(corners[corner], 0, data, at, 8);
            at += 8;
        }
        return at;
    }
}
