/*
 * WindowFrames builds a flattened replacement mesh, once for each of two sprite names, and caches
 * it. flatMesh calls a private static wall(boolean) factory, reads the float[] data of the mesh it
 * returns, keeps one side's triangles through flatten, and builds a new mesh of the same class.
 * Any exception sets failed for good, after which every call returns the fallback. The
 * synchronized flatMesh guards the cache, and the volatile flag lets the unsynchronized check in
 * mesh() see a failure.
 */
package quavitix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replaces the meshes of the two {@code walls_detailing_02} window surrounds
 * with a flattened copy of Viewpoint's wall mesh: only the faces on one side,
 * away from the centre plane, are kept.
 */
public final class WindowFrames {

    /**
     * Slot 1 holds the "_18" mesh, built from wall(true); slot 0 holds the "_19" mesh, from
     * wall(false).
     */
    private static final Object[] cache = new Object[2];
    private static volatile boolean failed;

    public static boolean supported(String name) {
        return "walls_detailing_02_18".equals(name) || "walls_detailing_02_19".equals(name);
    }

    public static Object mesh(Object sprite, Object fallback) {
        if (failed || sprite == null) return fallback;
        try {
            String name = Pz.name(sprite);
            return supported(name) ? flatMesh(name, fallback) : fallback;
        } catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Window surround flattening disabled: " + e);
            return fallback;
        }
    }

    private static synchronized Object flatMesh(String name, Object fallback) {
        if (failed) return fallback;
        try {
            // For example, "walls_detailing_02_18" gives slot 1, so wall(true) is called and
            // flatten runs with glass=true.
            int slot = name.endsWith("18") ? 1 : 0;
            if (cache[slot] != null) return cache[slot];
            Class<?> tileMeshes = Class.forName("viewpoint.world.TileMeshes");
            Method factory = tileMeshes.getDeclaredMethod("wall", boolean.class);
            factory.setAccessible(true);
            // A null receiver works because the factory is static.
            Object source = factory.invoke(null, slot == 1);
            Field dataField = source.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            float[] flat = flatten((float[]) dataField.get(source), slot == 1);
            Constructor<?> ctor = source.getClass().getDeclaredConstructor(float[].class);
            ctor.setAccessible(true);
            return cache[slot] = ctor.newInstance(flat);
        } catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Window surround flattening disabled: " + e);
            return fallback;
        }
    }

    public static float[] flatten(float[] data, boolean glass) {
        // Data is read as triangles of three 8-float vertices, 24 floats each.
        if (data.length % 24 != 0) throw new IllegalArgumentException("Unexpected frame mesh layout");
        List<float[]> out = new ArrayList<>();
        float exterior = 0.0f;
        int depthAxis = glass ? 7 : 5;
        int outAxis = glass ? 2 : 0;
        for (int base = 0; base < data.length; base += 24) {
            float depth = (data[base + depthAxis] + data[base + 8 + depthAxis] + data[base + 16 + depthAxis]) / 3.0f;
            // Triangles whose average depth lies within 0.9 of zero are dropped.
            if (Math.abs(depth) < 0.9f) continue;
            // The first kept triangle fixes the side. For example, depths of 1, 1 and 1 set
            // exterior to 1, and a later triangle averaging -1 is skipped.
            if (exterior == 0.0f) exterior = Math.signum(depth);
            if (exterior * depth < 0.0f) continue;
            for (int vertex = 0; vertex < 3; vertex++) {
                float[] a = Arrays.copyOfRange(data, base + vertex * 8, base + (vertex + 1) * 8);
                // Offset slightly along the outward axis.
                a[outAxis] += 0.003f * exterior;
                out.add(a);
            }
        }
        float[] flat = new float[out.size() * 8];
        for (int index = 0; index < out.size(); index++) {
            System.arraycopy(out.get(index), 0, flat, index * 8, 8);
        }
        return flat;
    }
}
