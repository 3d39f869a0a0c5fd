/*
 * Declares a final class whose private constructor blocks instantiation.
 */
package quavitix;

public final class SurfaceProbe {
  private SurfaceProbe() {}
}
