// Stand-in for Project Zomboid's texture: a named image of a size, ready once loaded. Shared
// textures are image files under the working directory, the mod's folder.
package zombie.core.textures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Texture {
    private static final Map<String, Texture> shared = new HashMap<>();

    public final String name;
    private final int width;
    private final int height;
    /** False until the texture's image has loaded. */
    public boolean ready = true;
    private final TextureID id = new TextureID();

    public Texture(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** The texture of the image file at path, or null when there is no such file. */
    public static synchronized Texture getSharedTexture(String path) {
        Texture texture = shared.get(path);
        if (texture != null) return texture;
        File file = new File(path);
        if (!file.isFile()) return null;
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) return null;
            texture = new Texture(path, image.getWidth(), image.getHeight());
        } catch (IOException e) {
            return null;
        }
        shared.put(path, texture);
        return texture;
    }

    public boolean isReady() {
        return ready;
    }

    public TextureID getTextureId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthOrig() {
        return width;
    }

    public int getHeightOrig() {
        return height;
    }

    public float getOffsetX() {
        return 0;
    }

    public float getOffsetY() {
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
