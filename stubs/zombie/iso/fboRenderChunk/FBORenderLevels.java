// Stand-in for Project Zomboid's per-chunk render levels.
package zombie.iso.fboRenderChunk;

import zombie.iso.IsoChunk;

public class FBORenderLevels {
    private final IsoChunk chunk;

    public FBORenderLevels(IsoChunk chunk) {
        this.chunk = chunk;
    }

    public IsoChunk getChunk() {
        return chunk;
    }
}
