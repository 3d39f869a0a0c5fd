/*
 * Cuts a wall mesh down to the pieces around a doorway and memoizes the result per door and side.
 * Each triangle is clipped against half-planes over vertex components 3 and 4. The strips outside
 * the band between the outer and inner values are kept whole. The band keeps only the part on one
 * side of a slanted head line. The clipped polygons are fanned back into triangles.
 */
package quavitix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Clips a wall mesh down to the pieces around a doorway opening. */
public final class DoorTrim {
    private static final Map<Object, Object[]> cache = new IdentityHashMap<>();

    /**
     * Synchronized because the identity map is shared. Slot 0 holds the exterior variant and slot
     * 1 the interior one, and entries are never evicted. If clipping or Vp.mesh throws, the slot
     * stays null and is retried on the next call.
     */
    public static synchronized Object mesh(Object door, boolean interior) throws Exception {
        Object[] pair = cache.computeIfAbsent(door, x -> new Object[2]);
        int index = interior ? 1 : 0;
        if (pair[index] != null) return pair[index];
        return pair[index] = Vp.mesh(clip(Pz.data(door), interior));
    }

    public static float[] clip(float[] source, boolean eastEntrance) {
        // A triangle is 24 floats, three vertices of eight each.
        if (source.length % 24 != 0) throw new IllegalArgumentException("Unexpected wall mesh stride");
        float outer = eastEntrance ? 35.0f : 4.0f;
        float inner = eastEntrance ? 59.0f : 28.0f;
        float side = eastEntrance ? 0.5f : -0.5f;
        float head = eastEntrance ? 5.0f : 36.0f;
        List<float[]> output = new ArrayList<>();
        for (int i = 0; i < source.length; i += 24) {
            List<float[]> triangle = new ArrayList<>();
            for (int v = 0; v < 3; v++) triangle.add(Arrays.copyOfRange(source, i + v * 8, i + v * 8 + 8));
            emit(output, half(triangle, -1.0f, 0.0f, outer));
            emit(output, half(triangle, 1.0f, 0.0f, -inner));
            triangle = half(half(triangle, 1.0f, 0.0f, -outer), -1.0f, 0.0f, inner);
            // In the west plane set, the band is 4 <= c3 <= 28, and this keeps c4 <= 36 - 0.5*c3:
            // for example c4 <= 34 at c3 = 4.
            triangle = half(triangle, side, -1.0f, head);
            emit(output, triangle);
        }
        float[] result = new float[output.size() * 8];
        for (int i = 0; i < output.size(); i++) System.arraycopy(output.get(i), 0, result, i * 8, 8);
        return result;
    }

    /**
     * Clips a convex polygon to nx*v[3] + ny*v[4] + d >= 0, edge by edge. Where the sign flips,
     * all eight components are interpolated: pd = 2 and cd = -2 give ratio 0.5, the midpoint.
     * Vertices on the line are kept.
     */
    private static List<float[]> half(List<float[]> polygon, float nx, float ny, float d) {
        List<float[]> output = new ArrayList<>();
        if (polygon.isEmpty()) return output;
        float[] previous = polygon.get(polygon.size() - 1);
        float pd = nx * previous[3] + ny * previous[4] + d;
        for (float[] current : polygon) {
            float cd = nx * current[3] + ny * current[4] + d;
            if ((pd >= 0) != (cd >= 0)) {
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
     * Fans from the first vertex, so a polygon with fewer than three vertices adds nothing.
     */
    private static void emit(List<float[]> output, List<float[]> polygon) {
        for (int i = 1; i + 1 < polygon.size(); i++) {
            output.add(polygon.get(0)); output.add(polygon.get(i)); output.add(polygon.get(i + 1));
        }
    }
}
