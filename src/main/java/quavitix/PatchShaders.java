/*
 * Passes each shader's source through Ceilings.transform, together with the shader's name, before
 * read returns it.
 */
package quavitix;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className="viewpoint.platform.Shaders", methodName="read")
public class PatchShaders {
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) String name,
                            @Patch.Return(readOnly = false) String source) {
        source = Ceilings.transform(name, source);
    }
}
