// Stand-in for Project Zomboid's GPU texture handle: one per loaded texture.
package zombie.core.textures;

public class TextureID {
    private static int next = 1;

    public final int id = next++;
}
