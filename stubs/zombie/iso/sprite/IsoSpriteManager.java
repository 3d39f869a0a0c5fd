// Stand-in for Project Zomboid's sprite manager: every loaded sprite by name.
package zombie.iso.sprite;

import java.util.HashMap;

public class IsoSpriteManager {
    public static final IsoSpriteManager instance = new IsoSpriteManager();

    private final HashMap<String, IsoSprite> named = new HashMap<>();

    public HashMap<String, IsoSprite> getNamedMap() {
        return named;
    }
}
