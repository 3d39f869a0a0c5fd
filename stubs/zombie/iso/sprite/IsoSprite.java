// Stand-in for Project Zomboid's sprite: a named tile with properties and one texture. A new
// sprite joins IsoSpriteManager's named map, as the game's loaded tiles do.
package zombie.iso.sprite;

import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;
import zombie.iso.IsoDirections;
import zombie.iso.IsoObject;

public class IsoSprite {
    private final String name;
    private final PropertyContainer properties = new PropertyContainer();
    public Texture texture;
    public boolean cutN;
    public boolean cutW;

    public IsoSprite(String name) {
        this.name = name;
        this.texture = new Texture(name, 64, 128);
        IsoSpriteManager.instance.getNamedMap().put(name, this);
    }

    public String getName() {
        return name;
    }

    public PropertyContainer getProperties() {
        return properties;
    }

    public Texture getTextureForCurrentFrame(IsoDirections dir) {
        return texture;
    }

    public Texture getTextureForCurrentFrame(IsoDirections dir, IsoObject object) {
        return texture;
    }

    @Override
    public String toString() {
        return name;
    }
}
