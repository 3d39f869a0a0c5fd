package quavitix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts the openings of wide window tiles out of their meshes.
 *
 * <p>{@link #index} reports -1 for sprites that are not wide window tiles,
 * and {@link #mesh} then hands back the original mesh unchanged.
 */
public final class WideWindows {

    /**
     * Keyed by mesh identity; each value holds ten slots, one per tile 104 to 113. Guarded by the
     * lock of mesh(), and entries are never removed.
     */
    private static final Map<Object, Object[]> cache = new IdentityHashMap<>();

    /** The wide window tile index (104 to 113) for a sprite name, or -1. */
    public static int index(String name) {
        if ("location_hospitality_sunstarmotel_01_20".equals(name)) return 112;
        if ("location_hospitality_sunstarmotel_01_21".equals(name)) return 113;
        if ("walls_interior_house_06_14".equals(name)
                || "location_hospitality_sunstarmotel_01_22".equals(name)) {
            return 110;
        }
        if ("walls_interior_house_06_15".equals(name)
                || "location_hospitality_sunstarmotel_01_23".equals(name)) {
            return 111;
        }
        if (name == null || !name.startsWith("walls_interior_house_11_")) return -1;
        try {
            // The number after the last underscore, e.g. "walls_interior_house_11_105" gives 105;
            // only 104 to 109 count.
            int tile = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
            return tile >= 104 && tile <= 109 ? tile : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * The clipped mesh for a wide window tile, cached per source mesh and tile.
     */
    public static synchronized Object mesh(Object original, String name) throws Exception {
        int tile = index(name);
        if (tile < 104) return original;
        Object[] clipped = cache.computeIfAbsent(original, key -> new Object[10]);
        // Tile 104 maps to slot 0, 113 to slot 9.
        int slot = tile - 104;
        if (clipped[slot] != null) return clipped[slot];
        return clipped[slot] = Vp.mesh(clip(Pz.data(original), tile));
    }

    /**
     * Cuts the tile's opening out of a triangle mesh.
     *
     * <p>Each triangle is clipped on vertex components 3 and 4: the parts left
     * and right of the opening's span are kept, and within the span the parts
     * beyond its two sloped bounds. Clipped pieces are re-emitted as fans.
     */
    public static float[] clip(float[] quads, int tile) {
        // Anything outside 104 to 113, or not whole triangles of three 8-float vertices, comes
        // back as the same array, uncopied.
        if (tile < 104 || tile > 113 || quads.length % 24 != 0) return quads;
        // South tiles are 110, 111 and the odd ones 105, 107 and 109.
        boolean south = tile == 110 || tile == 111 || tile < 110 && tile % 2 == 1;
        // Pairs share a slot: 104/105 are 0, 106/107 are 1, 108/109 are 2. For example, south tile
        // 107 gets a span of 38 to 62. Tiles from 110 get slot 3 or 4, which the adjustments below
        // ignore.
        int slot = (tile - 104) / 2;

        float frontIn = south ? 30 : 0;
        float frontOut = south ? 62 : 32;
        if (slot == 1) frontIn += 8;
        if (slot == 2) frontOut -= 8;

        float staggerOut = south ? -0.5f : 0.5f;
        float staggerIn = south ? -10.5f : 21, staggerFarFace = south ? 47.5f : 78.5f;

        // These replace the span and bounds set above. staggerOut still follows south, so 110/111
        // slope at -0.5 and 112/113 at 0.5.
        if (tile >= 110) {
            frontIn = tile == 110 ? 34 : 30;
            frontOut = tile == 110 ? 62 : 58;
            staggerIn = 8;
            staggerFarFace = 43;
        }
        if (tile >= 112) {
            frontIn = tile == 112 ? 7 : 0;
            frontOut = tile == 112 ? 32 : 25;
            staggerIn = 39;
            staggerFarFace = 74;
        }

        List<float[]> out = new ArrayList<>();
        for (int base = 0; base < quads.length; base += 24) {
            List<float[]> v = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                v.add(Arrays.copyOfRange(quads, base + i * 8, base + i * 8 + 8));
            }
            // Keeps component 3 at most frontIn, then at least frontOut.
            append(out, side(v, -1, 0, frontIn));
            append(out, side(v, 1, 0, -frontOut));

            // Within the span, keeps component 4 at most staggerIn - staggerOut*c3, or at least
            // staggerFarFace - staggerOut*c3. For tile 104 at component 3 = 0, the range 21 to
            // 78.5 is dropped; at 32, the range 5 to 62.5.
            List<float[]> depth = side(v, 1, 0, -frontIn);
            depth = side(depth, -1, 0, frontOut);
            append(out, side(depth, -staggerOut, -1, staggerIn));
            append(out, side(depth, staggerOut, 1, -staggerFarFace));
        }

        float[] result = new float[out.size() * 8];
        for (int i = 0; i < out.size(); i++) System.arraycopy(out.get(i), 0, result, i * 8, 8);
        return result;
    }

    private static List<float[]> side(List<float[]> polygon, float nx, float ny, float d) {
        List<float[]> out = new ArrayList<>();
        if (polygon.isEmpty()) return out;
        float[] prev = polygon.get(polygon.size() - 1);
        float prevDist = nx * prev[3] + ny * prev[4] + d;
        for (float[] cur : polygon) {
            float curDist = nx * cur[3] + ny * cur[4] + d;
            if (curDist >= 0 != prevDist >= 0) {
                // The signs differ, so the denominator is never zero. All eight components are
                // interpolated, not only the clip axes.
                float t = prevDist / (prevDist - curDist);
                float[] crossing = new float[8];
                for (int k = 0; k < 8; k++) crossing[k] = prev[k] + t * (cur[k] - prev[k]);
                out.add(crossing);
            }
            if (curDist >= 0) out.add(cur);
            prev = cur;
            prevDist = curDist;
        }
        return out;
    }

    private static void append(List<float[]> into, List<float[]> fan) {
        // Fewer than three vertices emit nothing. A fan from vertex 0 is valid because clipping a
        // triangle by half-planes leaves it convex.
        for (int i = 1; i + 1 < fan.size(); i++) {
            into.add(fan.get(0));
            into.add(fan.get(i));
            into.add(fan.get(i + 1));
        }
    }
}
