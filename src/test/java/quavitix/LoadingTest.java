/*
 * Checks that the mod loads as ZombieBuddy loads it and that its shader reading leaves the source
 * intact. World's static initializer runs the loader once and captures what it prints on
 * System.err. The first test compares the patches applied with the @Patch classes found in the
 * main source folder.
 */
package quavitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.zed_0xff.zombie_buddy.Patch;
import viewpoint.platform.Shaders;

class LoadingTest {
    @Test
    void loaderAppliesEveryPatchAndValidationPasses() throws Exception {
        // Constructing a World forces its class initializer, which runs Loader.load, before
        // PATCHES and LOAD_LOG are read.
        new World();
        Set<String> applied = World.PATCHES.stream().map(Class::getSimpleName).collect(Collectors.toSet());
        Set<String> declared;
        // The path is relative to the working directory, so the test has to run from the project
        // root.
        try (var files = Files.list(Path.of("src/main/java/quavitix"))) {
            declared = files.map(file -> file.getFileName().toString().replace(".java", ""))
                    .filter(name -> {
                        try {
                            // Each source file name must match a loadable class; otherwise the
                            // lookup fails and the test fails with it.
                            return Class.forName("quavitix." + name).isAnnotationPresent(Patch.class);
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toSet());
        }
        // Eighteen @Patch classes are expected; adding or removing one means updating this count.
        assertEquals(18, declared.size());
        assertEquals(declared, applied);
        // The loader must print nothing to System.err during a clean load.
        assertEquals("", World.LOAD_LOG);
        Vp.check();
    }

    @Test
    void shaderSourceComesBackUnchanged(@TempDir Path dir) throws Exception {
        new World();
        Path shader = dir.resolve("world.frag");
        String source = "void main() { gl_FragColor = vec4(1.0); }\n";
        Files.writeString(shader, source);
        assertEquals(source, Shaders.read(shader.toString()));
    }
}
