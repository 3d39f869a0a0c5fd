// Stand-in for Project Zomboid's world object: a sprite on a square, with attached sprites.
package zombie.iso;

import java.util.ArrayList;

import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

public class IsoObject {
    private final IsoGridSquare square;
    private final IsoSprite sprite;
    private final ArrayList<IsoSpriteInstance> attached = new ArrayList<>();

    /** Places a new object with this sprite on the square. */
    public IsoObject(IsoGridSquare square, IsoSprite sprite) {
        this.square = square;
        this.sprite = sprite;
        square.getObjects().add(this);
    }

    public IsoSprite getSprite() {
        return sprite;
    }

    public ArrayList<IsoSpriteInstance> getAttachedAnimSprite() {
        return attached;
    }

    public IsoGridSquare getSquare() {
        return square;
    }

    public IsoDirections getDir() {
        return IsoDirections.N;
    }
}
