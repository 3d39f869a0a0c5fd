package quavitix;

import java.util.List;

/**
 * Grime overlays on both faces of a wall, where Viewpoint draws them on one. After the first
 * failure render hands every overlay back to Viewpoint and capture draws nothing.
 */
public final class Grime {
    private static volatile boolean failed;

    private Grime() {}

    private static boolean grime(Object sprite) {
        return sprite != null && String.valueOf(Pz.name(sprite)).startsWith("overlay_grime");
    }

    /**
     * Draws a grime overlay of a wall object on the wall's faces: both for lane 0, else the given
     * lane. True when drawn here, so Viewpoint's one-sided overlay is skipped.
     */
    public static boolean render(Object object, Object sprite, Object mesh, Object texture, int lane,
                                 float x, float y, float z, boolean[] deferred) {
        if (failed || object == null || !grime(sprite)) return false;
        try {
            int mask = Interiors.edges(Pz.sprite(object));
            if (mask == 0) return false;
            if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) {
                if (deferred != null) deferred[0] = true;
                return true;
            }
            if (lane == 0) SolidWalls.emitGrime(mesh, texture, mask, x, y, z);
            else SolidWalls.emitGrimeFace(mesh, texture, mask, x, y, z, lane);
            return true;
        } catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Wall grime disabled: " + e);
            return false;
        }
    }

    /**
     * The grime of the walls the solid fallback drew on this square: Viewpoint skipped those walls
     * and their overlays.
     */
    public static void capture(Object square, float x, float y, float z, boolean[] deferred) {
        if (failed || square == null) return;
        try {
            for (Object object : Pz.objects(square)) {
                Object wall = Pz.sprite(object);
                int mask = Interiors.solidMask(wall);
                List<?> attached = mask == 0 ? null : Pz.attached(object);
                if (attached == null) continue;
                for (Object instance : attached) {
                    Object sprite = Pz.parent(instance);
                    if (!grime(sprite)) continue;
                    Object texture = Pz.texture(sprite, object);
                    if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) {
                        if (deferred != null) deferred[0] = true;
                        continue;
                    }
                    SolidWalls.emitGrime(Pz.mesh(wall, texture, null), texture, mask, x, y, z);
                }
            }
        } catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Wall grime disabled: " + e);
        }
    }
}
