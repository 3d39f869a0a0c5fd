// Stand-in for the Viewpoint renderer mod's roof window: per cell of a chunk level, whether the
// storeys at and below the level are rooms.
package viewpoint.world;

public class RoofWindow {
    public final int width;
    public final int height;
    /** Bit 8: the storey above the cell is a room; bit 4: the storey below. */
    public final byte[] flags;
    public final Inner inner;

    public RoofWindow(int width, int height, byte[] flags, Inner inner) {
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.inner = inner;
    }

    /** Where the chunk sits in the window, and where the window's first cell sits. */
    public record Inner(int x, int z, int originX, int originZ) {}
}
