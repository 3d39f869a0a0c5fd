// Stand-in for Project Zomboid's chunk: an 8 by 8 window onto the cell's squares.
package zombie.iso;

public class IsoChunk {
    public final int wx;
    public final int wy;
    private final IsoCell cell;

    public IsoChunk(IsoCell cell, int wx, int wy) {
        this.cell = cell;
        this.wx = wx;
        this.wy = wy;
    }

    /** x and y are in chunk coordinates, 0 to 7. */
    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return x < 0 || y < 0 || x > 7 || y > 7 ? null : cell.getGridSquare(wx * 8 + x, wy * 8 + y, z);
    }
}
