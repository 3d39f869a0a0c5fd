/*
 * Cuts away the parts of roof triangles that fall inside axis-aligned room boxes. capture stores,
 * under the key that Vp.roof yields for a mesh, the box array from RoomCeilings.roofVolumes, and
 * clip later looks that key up and runs subtract when boxes exist. The map holds its keys weakly,
 * so entries go once a roof object is otherwise unreachable, and every map call is synchronized.
 * Any exception in capture sets a static flag that stops further captures for the rest of the run,
 * while clip keeps applying entries already stored.
 */
package quavitix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// Cuts room volumes out of roof meshes. The volumes are captured per roof
// object by capture() and applied by clip().
public final class RoofInteriors {
    /**
     * Values are arrays of boxes, each of six floats as subtract expects.
     */
    private static final Map<Object, float[][]> rooms =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set by a capture failure and never cleared.
     */
    private static boolean failed;

    public static void validate() throws Exception {
        Vp.check();
    }

    public static void capture(Object mesh) {
        if (failed || mesh == null) return;
        try {
            // Checked before every capture, so a failing check is caught below and turns capture
            // off.
            validate();
            Object roof = Vp.roof(mesh);
            if (roof == null) return;
            // An empty result drops an earlier entry for the same roof.
            float[][] volumes = RoomCeilings.roofVolumes();
            if (volumes.length > 0) rooms.put(roof, volumes);
            else rooms.remove(roof);
        } catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Roof room snapshot failed: " + e);
        }
    }

    public static float[] clip(Object roof, float[] data) {
        if (data == null || data.length == 0) return data;
        float[][] volumes = rooms.get(roof);
        return volumes == null ? data : subtract(data, volumes);
    }

    // Each triangle is 42 floats: three 14-float vertices. Each volume is
    // min x/y/z followed by max x/y/z; the parts of the triangles inside
    // a volume are removed.
    static float[] subtract(float[] data, float[][] volumes) {
        // A triangle is three vertices of 14 floats; any other length is returned untouched.
        if (data.length % 42 != 0) return data;
        // pieces stays null until some volume overlaps some triangle, so an untouched mesh comes
        // back as the same array with no copying.
        List<float[]> pieces = null;
        for (float[] volume : volumes) {
            if (pieces == null) {
                boolean hit = false;
                for (int p = 0; p < data.length; p += 42) {
                    if (overlap(data, p, volume)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) continue;
                pieces = new ArrayList<>();
                for (int p = 0; p < data.length; p += 42) {
                    pieces.add(Arrays.copyOfRange(data, p, p + 42));
                }
            }
            List<float[]> next = new ArrayList<>();
            for (float[] tri : pieces) {
                // Pieces whose bounding box misses this volume skip the plane clipping.
                if (!overlap(tri, 0, volume)) {
                    next.add(tri);
                    continue;
                }
                List<float[]> polygon = new ArrayList<>();
                for (int v = 0; v < 42; v += 14) {
                    polygon.add(Arrays.copyOfRange(tri, v, v + 14));
                }
                // Six half-space planes per box: for axes 0 to 2 the bound is the minimum and
                // vertices at or above it count as inside; for 3 to 5 it is the maximum and
                // vertices at or below it count as inside. The outside part is kept after each
                // plane, the inside part is clipped by the next plane, and whatever is inside all
                // six is dropped.
                for (int axis = 0; axis < 6 && !polygon.isEmpty(); axis++) {
                    int a = axis % 3;
                    float bound = volume[axis];
                    boolean upper = axis < 3;
                    List<float[]> keep = new ArrayList<>();
                    List<float[]> loop = new ArrayList<>();
                    float[] previous = polygon.get(polygon.size() - 1);
                    float previousDistance = distance(previous, a, bound, upper);
                    for (float[] current : polygon) {
                        float currentDistance = distance(current, a, bound, upper);
                        // Example: previousDistance 2 and currentDistance -2 give t = 2 / 4 = 0.5,
                        // the edge midpoint.
                        if ((previousDistance >= 0.0F) != (currentDistance >= 0.0F)) {
                            float t = previousDistance / (previousDistance - currentDistance);
                            float[] edge = new float[14];
                            // Only the first 12 floats are interpolated.
                            for (int i = 0; i < 12; i++) {
                                edge[i] = previous[i]
                                        + t * (current[i] - previous[i]);
                            }
                            edge[12] = previous[12]; // texture propagates
                            edge[13] = previous[13];
                            edge[a] = bound; // exact shared plane
                            // The cut vertex goes into both lists, so the kept and inside polygons
                            // share the exact edge.
                            keep.add(edge);
                            loop.add(edge);
                        }
                        if (currentDistance >= 0.0F) {
                            loop.add(current);
                        } else {
                            keep.add(current);
                        }
                        previous = current;
                        previousDistance = currentDistance;
                    }
                    polygon = loop;
                    // Both sides of a plane cut of a convex polygon stay convex, which makes the
                    // fan in triangulate valid.
                    triangulate(keep, next);
                }
            }
            pieces = next;
            // Once every piece is removed the remaining volumes cannot add anything back, so an
            // empty array is returned at once.
            if (pieces.isEmpty()) return new float[0];
        }
        if (pieces == null) return data;
        float[] out = new float[pieces.size() * 42];
        int o = 0;
        for (float[] tri : pieces) {
            System.arraycopy(tri, 0, out, o, 42);
            o += 42;
        }
        return out;
    }

    private static float distance(float[] vertex, int axis, float bound, boolean upper) {
        // Positive or zero means the vertex is on the inside of that plane.
        return upper ? vertex[axis] - bound : bound - vertex[axis];
    }

    private static boolean overlap(float[] data, int p, float[] volume) {
        for (int a = 0; a < 3; a++) {
            float min = Math.min(data[p + a], Math.min(
                    data[p + 14 + a], data[p + 28 + a]));
            float max = Math.max(data[p + a], Math.max(
                    data[p + 14 + a], data[p + 28 + a]));
            // Uses floats 0 to 2 of each vertex as position; strict comparisons mean a triangle
            // whose bounds only touch a box face counts as no overlap.
            if (max <= volume[a] || min >= volume[a + 3]) return false;
        }
        return true;
    }

    private static void triangulate(List<float[]> polygon, List<float[]> out) {
        for (int i = 1; i + 1 < polygon.size(); i++) {
            float[] a = polygon.get(0);
            float[] b = polygon.get(i);
            float[] c = polygon.get(i + 1);
            float abx = b[0] - a[0], aby = b[1] - a[1], abz = b[2] - a[2];
            float acx = c[0] - a[0], acy = c[1] - a[1], acz = c[2] - a[2];
            float cx = aby * acz - abz * acy;
            float cy = abz * acx - abx * acz;
            float cz = abx * acy - aby * acx;
            // Drops fan triangles whose squared cross product, four times the squared area, is
            // below 1e-12, such as those made from repeated cut vertices.
            if (cx * cx + cy * cy + cz * cz < 1.0E-12F) continue;
            float[] tri = new float[42];
            System.arraycopy(a, 0, tri, 0, 14);
            System.arraycopy(b, 0, tri, 14, 14);
            System.arraycopy(c, 0, tri, 28, 14);
            out.add(tri);
        }
    }
}
