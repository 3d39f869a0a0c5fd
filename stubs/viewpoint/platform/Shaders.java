// Stand-in for the Viewpoint renderer mod's shader loader: reads a shader's source file.
package viewpoint.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Shaders {
    private Shaders() {}

    public static String read(String name) throws IOException {
        return Files.readString(Path.of(name));
    }
}
