// Stand-in for the Viewpoint renderer mod's recipe: what gathering one chunk level emitted, in
// one batch a texture, and the level's roof window.
package viewpoint.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zombie.core.textures.Texture;
import zombie.core.textures.TextureID;

public class Recipe {
    public RoofWindow roof;
    /** Set when something could not be drawn yet, such as a texture not loaded. */
    public boolean deferred;
    public final Map<TextureID, Batch> batches = new LinkedHashMap<>();

    /** Every face emitted, batch by batch. */
    public List<Face> faces() {
        List<Face> faces = new ArrayList<>();
        for (Batch batch : batches.values()) faces.addAll(batch.faces);
        return faces;
    }

    public static class Batch {
        public final List<Face> faces = new ArrayList<>();
    }

    /** A roof part of one level. */
    public static class Op {
        public final float height;

        public Op(float height) {
            this.height = height;
        }
    }

    /**
     * One emitted face. lane 0 is a wall's front, 1 its back, 2 its end, 3 its corner caps, and
     * -1 a flat piece such as a floor or ceiling; owner is WorldMesher.owner when it was emitted.
     */
    public record Face(Texture texture, TileMesh mesh, int lane, float x, float y, float z,
                       float normalX, float normalY, float top, int mask, int owner) {
        @Override
        public String toString() {
            return texture + " lane " + lane + " at (" + x + ", " + y + ", " + z + ")";
        }
    }
}
