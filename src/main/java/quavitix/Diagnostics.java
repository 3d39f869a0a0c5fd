/*
 * Declares two constant boolean switches, both false; the class cannot be instantiated.
 */
package quavitix;

/** Compile-time switches for diagnostics. */
public final class Diagnostics {
    public static final boolean ENABLED = false;

    public static final boolean STOCKROOM_PROBE = false;

    private Diagnostics() {}
}
