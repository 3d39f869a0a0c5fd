/*
 * Builds log wall variants from a shared base mesh according to a state code. State 2 is handed to
 * DoorTrim, so both classes cache under the same key object. Any state other than 1 or 2 returns
 * the base unchanged. State 1 clips the mesh like the door trim, but it removes a slanted diagonal
 * band from the middle strip, keeping the pieces on either side.
 */
package quavitix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Derives log wall/door variants from the shared wall mesh. */
public final class LogOpenings {
    private static final Map<Object, Object[]> cache = new IdentityHashMap<>();

    /**
     * Synchronized for the shared identity map. Each base gets a lazily built pair, exterior in
     * slot 0 and interior in slot 1, and the pair is never evicted. The interior flag picks the
     * east plane set in clip.
     */
    public static synchronized Object mesh(Object base, boolean interior, int state) throws Exception {
        if (state == 2) return DoorTrim.mesh(base, interior);
        if (state != 1) return base;
        Object[] pair = cache.computeIfAbsent(base, x -> new Object[2]);
        int index = interior ? 1 : 0;
        if (pair[index] != null) return pair[index];
        return pair[index] = Vp.mesh(clip(Pz.data(base), interior));
    }

    public static float[] clip(float[] source, boolean eastEntrance) {
        // Each triangle is three vertices of eight floats.
        if (source.length % 24 != 0) throw new IllegalArgumentException("Unexpected wall mesh stride");
        float outer = eastEntrance ? 37.0f : 7.5f;
        float inner = eastEntrance ? 55.5f : 26.0f;
        float leftNormal = eastEntrance ? -0.5f : 0.5f;
        float depthCenter = eastEntrance ? 8.5f : 39.5f;
        float widthCenter = eastEntrance ? 44.0f : 75.0f;
        List<float[]> output = new ArrayList<>();
        for (int i = 0; i < source.length; i += 24) {
            List<float[]> triangle = new ArrayList<>();
            for (int v = 0; v < 3; v++) triangle.add(Arrays.copyOfRange(source, i + v * 8, i + v * 8 + 8));
            emit(output, half(triangle, -1.0f, 0.0f, outer));
            emit(output, half(triangle, 1.0f, 0.0f, -inner));
            // The middle strip is outer <= c3 <= inner; with the west set that is 7.5 to 26.
            List<float[]> middle = half(half(triangle, 1.0f, 0.0f, -outer), -1.0f, 0.0f, inner);
            // The two pieces lie on either side of two parallel lines. With the west set at c3 =
            // 10, the middle keeps c4 <= 34.5 and c4 >= 70 and drops everything between.
            emit(output, half(middle, -leftNormal, -1.0f, depthCenter));
            emit(output, half(middle, leftNormal, 1.0f, -widthCenter));
        }
        float[] result = new float[output.size() * 8];
        for (int i = 0; i < output.size(); i++) System.arraycopy(output.get(i), 0, result, i * 8, 8);
        return result;
    }

    /**
     * Clips a convex polygon to nx*v[3] + ny*v[4] + d >= 0. At each sign change along an edge, a
     * vertex interpolated over all eight components is inserted. Vertices on the line survive, and
     * an empty input stays empty.
     */
    private static List<float[]> half(List<float[]> polygon, float nx, float ny, float d) {
        List<float[]> output = new ArrayList<>();
        if (polygon.isEmpty()) return output;
        float[] previous = polygon.get(polygon.size() - 1);
        float pd = nx * previous[3] + ny * previous[4] + d;
        for (float[] current : polygon) {
            float cd = nx * current[3] + ny * current[4] + d;
            if ((cd >= 0) != (pd >= 0)) {
                float ratio = pd / (pd - cd);
                float[] intersection = new float[8];
                for (int j = 0; j < 8; j++) intersection[j] = previous[j] + ratio * (current[j] - previous[j]);
                output.add(intersection);
            }
            if (cd >= 0) output.add(current);
            previous = current;
            pd = cd;
        }
        return output;
    }

    /**
     * Fans from vertex 0; polygons with fewer than three vertices produce no triangles.
     */
    private static void emit(List<float[]> output, List<float[]> polygon) {
        for (int i = 1; i + 1 < polygon.size(); i++) {
            output.add(polygon.get(0)); output.add(polygon.get(i)); output.add(polygon.get(i + 1));
        }
    }
}
