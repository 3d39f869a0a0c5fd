// Stand-in for the Viewpoint renderer mod's roof cook: a plain roof part, one slope over a cell.
package viewpoint.world;

public final class RoofCook {
    private RoofCook() {}

    /**
     * Two triangles over the chunk cell {x, z}, rising one unit from the cell's south edge at the
     * part's height to its north edge; 14 floats a vertex: x, y, z (x and z negated), u, v, normal,
     * colour, texture.
     */
    public static float[] vertices(Object cell, RoofWindow window, Recipe.Op op) {
        int[] at = (int[]) cell;
        float[][] corners = new float[4][];
        int[][] offsets = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int corner = 0; corner < 4; corner++) {
            int dx = offsets[corner][0], dz = offsets[corner][1];
            corners[corner] = new float[] {-(at[0] + dx), op.height + 1 - dz, -(at[1] + dz), dx, dz,
                0, 1, 0, 1, 1, 1, 1, 0, 0};
        }
        float[] data = new float[84];
        int i = 0;
        for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
            System.arraycopy(corners[corner], 0, data, i, 14);
            i += 14;
        }
        return data;
    }
}
