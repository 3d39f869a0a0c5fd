package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

import viewpoint.world.TileMesh;

@Patch(className="viewpoint.world.TileMeshes", methodName="get")
public class PatchWindowFrameMesh {
    /**
     * Lets WindowFrames replace the mesh returned for a sprite.
     */
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object sprite,
                            @Patch.Return(readOnly = false) TileMesh mesh) {
        mesh = (TileMesh)WindowFrames.mesh(sprite, mesh);
    }
}
