package quavitix;

/** Ceiling transform; currently returns the square argument unchanged. */
public final class Ceilings {
    /**
     * Ignores recipe; the square argument is returned unchanged.
     */
    public static String transform(String recipe, String square) { return square; }
}
