/*
 * Picks one artwork per axis for a cell in an 8x8 grid whose cells each carry four sides, falling
 * back to the given pair. The first failed check or lookup disables the class for good, and every
 * later call returns the fallback untouched.
 */
package quavitix;

/** Makes broad gable infill opt in only when its side planes share one artwork. */
public final class GableContinuity {
    private static boolean failed;

    public static void validate() throws Exception { Vp.check(); }

    public static Object[] facades(int cell, Object[] fallback) {
        if (failed || fallback == null) return fallback;
        try { validate(); return match(Vp.gableArt(), cell, fallback); }
        catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Gable infill continuity disabled: " + e);
            return fallback;
        }
    }

    public static Object[] match(Object[][] art, int cell, Object[] fallback) {
        Object[] result = fallback.clone();
        // Axis 0 reads sides 1 and 3, axis 1 reads sides 0 and 2. Sides are compared by reference,
        // and two differing artworks mark a conflict, which leaves that axis at its fallback.
        for (int axis = 0; axis < 2; axis++) {
            int first = axis == 0 ? 1 : 0;
            Object chosen = null; boolean conflict = false;
            for (int side = first; side < 4; side += 2) {
                Object candidate = art[cell][side];
                if (candidate == null) continue;
                if (chosen != null && chosen != candidate) conflict = true;
                chosen = candidate;
            }
            // With both own sides empty, scans up to three cells either way along the axis. For
            // cell 10 (x 2, y 1), axis 0 visits cells 2, 18, 26 and 34. Each neighbour counts
            // once, through its first non-null side.
            if (chosen == null) {
                int seen = 0;
                for (int step = -3; step <= 3; step++) {
                    if (step == 0) continue;
                    int x = cell % 8 + (axis == 1 ? step : 0), y = cell / 8 + (axis == 0 ? step : 0);
                    if (x < 0 || x > 7 || y < 0 || y > 7) continue;
                    for (int side = first; side < 4; side += 2) {
                        Object candidate = art[y * 8 + x][side];
                        if (candidate == null) continue;
                        if (chosen != null && chosen != candidate) conflict = true;
                        chosen = candidate; seen++;
                        break;
                    }
                }
                // A single matching neighbour is not enough evidence.
                if (seen < 2) chosen = null;
            }
            if (chosen != null && !conflict) result[axis] = chosen;
        }
        return result;
    }
}
