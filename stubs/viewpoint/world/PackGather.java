// Stand-in for the Viewpoint renderer mod's pack gatherer: records the wall objects packed per chunk.
package viewpoint.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zombie.iso.IsoChunk;
import zombie.iso.IsoObject;

public final class PackGather {
    public static final Map<IsoChunk, List<IsoObject>> packs = new HashMap<>();

    private PackGather() {}

    public static void object(IsoChunk chunk, IsoObject object) {
        packs.computeIfAbsent(chunk, key -> new ArrayList<>()).add(object);
    }
}
