// Stand-in for Project Zomboid's cell: the loaded squares, by position.
package zombie.iso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IsoCell {
    private final Map<List<Integer>, IsoGridSquare> squares = new HashMap<>();

    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return squares.get(List.of(x, y, z));
    }

    /** The square at x, y, z, created when the cell has none there yet. */
    public IsoGridSquare createSquare(int x, int y, int z) {
        return squares.computeIfAbsent(List.of(x, y, z), key -> new IsoGridSquare(this, x, y, z));
    }
}
