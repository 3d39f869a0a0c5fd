// Stand-in for the Viewpoint renderer mod's roof levels: the height profile of a roof tile.
package viewpoint.world;

public final class RoofLevels {
    private RoofLevels() {}

    /** A roof tile's profile; every roofs_ tile is one plain slope here. */
    public static Piece piece(String name) {
        return name != null && name.startsWith("roofs_") ? new Piece() : null;
    }

    public static class Piece {
        /** The height above the level at tile position x, z (-0.5..0.5): rising to the north. */
        public float height(float x, float z) {
            return 0.5f - z;
        }
    }
}
