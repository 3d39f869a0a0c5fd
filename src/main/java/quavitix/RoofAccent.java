/*
 * Clips the part of one roof-accent tile mesh that lies below Y=0, working on the mesh object only
 * through reflection. replace reads the sprite name through a public getName method and pulls the
 * mesh's declared data float array. It runs clip on that array, and only when clip returns a
 * different array does it build a fresh mesh of the same class through its float[] constructor.
 * clip never writes into its input, so the original mesh object is left as it was.
 */
package quavitix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RoofAccent {
    /**
     * Only meshes whose sprite is named roofs_accents_01_45 are clipped. Any other name,
     * a null argument or a reflection failure returns mesh unchanged.
     */
    public static Object replace(Object sprite, Object mesh) {
        if (sprite == null || mesh == null) {
            return mesh;
        }
        try {
            // getMethod finds public methods only, so a sprite without a public getName lands in
            // the catch and gets its mesh back.
            Object name = sprite.getClass().getMethod("getName").invoke(sprite);
            if (!"roofs_accents_01_45".equals(name)) {
                return mesh;
            }
            // getDeclaredField searches the mesh's own class only; a data field declared on a
            // superclass also ends in the fallback.
            Field dataField = mesh.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            float[] original = (float[]) dataField.get(mesh);
            float[] clipped = clip(original);
            // Identity test: clip hands back its input when the length is not a multiple of 24 or
            // no Y is negative, so nothing needs rebuilding.
            if (clipped == original) {
                return mesh;
            }
            Constructor<?> constructor = mesh.getClass().getDeclaredConstructor(float[].class);
            constructor.setAccessible(true);
            return constructor.newInstance(clipped);
        } catch (ReflectiveOperationException ignored) {
            // Fall back to the unclipped mesh.
            return mesh;
        }
    }

    // Clips each triangle (three 8-float vertices) to the Y=0 plane,
    // keeping only the part with Y >= 0.
    public static float[] clip(float[] data) {
        // 24 floats are three vertices of eight floats each; a ragged array is returned as is.
        if (data == null || data.length % 24 != 0) {
            return data;
        }
        boolean below = false;
        // Index 1 of each 8-float vertex is Y, so starting at 1 and stepping by 8 visits Y values
        // only.
        for (int i = 1; i < data.length; i += 8) {
            below |= data[i] < 0.0F;
        }
        if (!below) {
            return data;
        }
        List<float[]> result = new ArrayList<>();
        for (int base = 0; base < data.length; base += 24) {
            List<float[]> kept = new ArrayList<>();
            // Starting with the third vertex as previous makes the first edge tested the closing
            // edge from vertex 2 back to vertex 0.
            float[] previous = Arrays.copyOfRange(data, base + 16, base + 24);
            for (int i = 0; i < 3; i++) {
                float[] current = Arrays.copyOfRange(data, base + i * 8, base + i * 8 + 8);
                boolean previousInside = previous[1] >= 0.0F;
                boolean currentInside = current[1] >= 0.0F;
                if (previousInside != currentInside) {
                    // Example: previous Y = -1 and current Y = 3 give t = 1/4, so all eight floats
                    // move a quarter of the way; Y is then forced to exactly 0 to avoid rounding
                    // drift.
                    float t = -previous[1] / (current[1] - previous[1]);
                    float[] clippedVertex = new float[8];
                    for (int a = 0; a < 8; a++) {
                        clippedVertex[a] = previous[a] + t * (current[a] - previous[a]);
                    }
                    clippedVertex[1] = 0.0F;
                    kept.add(clippedVertex);
                }
                if (currentInside) {
                    kept.add(current);
                }
                previous = current;
            }
            // Fan-triangulates the kept polygon from its first vertex; fewer than three vertices
            // emit nothing, so a triangle wholly below Y=0 disappears, and four give two
            // triangles.
            for (int a = 1; a + 1 < kept.size(); a++) {
                result.add(kept.get(0));
                result.add(kept.get(a));
                result.add(kept.get(a + 1));
            }
        }
        float[] out = new float[result.size() * 8];
        for (int i = 0; i < result.size(); i++) {
            System.arraycopy(result.get(i), 0, out, i * 8, 8);
        }
        return out;
    }
}
