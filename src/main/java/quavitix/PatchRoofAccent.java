package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

import viewpoint.world.TileMesh;

@Patch(className="viewpoint.world.TileMeshes", methodName="get")
public class PatchRoofAccent {
    /**
     * Lets RoofAccent clip the mesh returned for a roof accent sprite.
     */
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object sprite,
                            @Patch.Return(readOnly = false) TileMesh mesh) {
        mesh = (TileMesh)RoofAccent.replace(sprite, mesh);
    }
}
