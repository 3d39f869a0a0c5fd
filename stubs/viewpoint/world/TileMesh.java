// Stand-in for the Viewpoint renderer mod's tile mesh: triangles of 8 floats a vertex (position
// x, y, z; u, v in the tile's pixel space, 0..64 and 0..128; normal x, y, z).
package viewpoint.world;

public class TileMesh {
    public final float[] data;
    public final int vertCount;

    public TileMesh(float[] data) {
        this.data = data;
        this.vertCount = data.length / 8;
    }
}
