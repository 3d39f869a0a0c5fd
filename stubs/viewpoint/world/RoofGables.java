// Stand-in for the Viewpoint renderer mod's roof gables: a plain gable, one upright triangle.
package viewpoint.world;

import zombie.iso.IsoCell;

public final class RoofGables {
    private RoofGables() {}

    /** A gable's paint; the code itself here. */
    public static int colour(IsoCell cell, int x, int y, int z, int code) {
        return code;
    }

    /**
     * One triangle on the west edge of the chunk cell {x, z}, from the part's height to one unit
     * above it; 14 floats a vertex as RoofCook's, x and z negated.
     */
    public static float[] vertices(Object cell, RoofWindow window, Recipe.Op op) {
        int[] at = (int[]) cell;
        float x = -at[0], z = -at[1];
        return new float[] {
            x, op.height, z, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0,
            x, op.height, z - 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0,
            x, op.height + 1, z - 0.5f, 0.5f, 0, 1, 0, 0, 1, 1, 1, 1, 0, 0
        };
    }
}
