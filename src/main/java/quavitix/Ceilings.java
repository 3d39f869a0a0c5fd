package quavitix;

/** Shader transform; currently returns the source unchanged. */
public final class Ceilings {
    /**
     * Ignores the shader's name; its source is returned unchanged.
     */
    public static String transform(String name, String source) { return source; }
}
