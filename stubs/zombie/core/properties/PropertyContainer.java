// Stand-in for Project Zomboid's sprite property container: named values and flags.
package zombie.core.properties;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import zombie.iso.SpriteDetails.IsoFlagType;

/**
 * Stores keyed string values and a flag set; has checks either.
 */
public class PropertyContainer {
    private final Map<String, String> values = new HashMap<>();
    private final EnumSet<IsoFlagType> flags = EnumSet.noneOf(IsoFlagType.class);

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public boolean has(IsoFlagType flag) {
        return flags.contains(flag);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void set(IsoFlagType flag) {
        flags.add(flag);
    }
}
