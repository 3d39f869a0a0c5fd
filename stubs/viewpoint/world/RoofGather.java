// Stand-in for the Viewpoint renderer mod's roof gatherer: the gable artwork of a chunk level's
// cells, and a record of the gable faces emitted.
package viewpoint.world;

import java.util.ArrayList;
import java.util.List;

import zombie.core.textures.Texture;

public final class RoofGather {
    /** The artwork of each side of each cell, cell = y * 8 + x. */
    public static Texture[][] gableArt = new Texture[64][4];
    public static final List<Gable> gables = new ArrayList<>();

    private RoofGather() {}

    public static void emitGables(int cell, Object window, Object part, Object op, Texture[] faces) {
        gables.add(new Gable(cell, faces.clone()));
    }

    public record Gable(int cell, Texture[] faces) {}
}
