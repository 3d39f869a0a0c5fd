// Stand-in for Project Zomboid's sprite instance: a sprite attached to an object.
package zombie.iso.sprite;

public class IsoSpriteInstance {
    public IsoSprite parentSprite;

    public IsoSpriteInstance(IsoSprite parentSprite) {
        this.parentSprite = parentSprite;
    }
}
