/*
 * Removes roof geometry that reaches into rooms and under canopies. After a chunk is gathered,
 * capture takes the chunk's roof window and stores a copy of its flags with bits cleared wherever
 * a roof hall lies, plus boxes for the canopy cells near the layer. Later, clip turns each cell
 * that still has a flag into a box one storey high and subtracts these boxes from the roof
 * triangles, then subtracts the canopy boxes. Both maps are weak-keyed by window. An exception in
 * either path sets the shared failed flag, and after that both paths do nothing.
 */
package quavitix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import viewpoint.world.RoofWindow;

import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;

public final class NativeRoofRooms {
    /**
     * Height of one storey in vertex units; every box spans one such band.
     */
    static final float STORY = 2.4494896F;
    /**
     * Padding that widens boxes and the cell search so that triangles lying exactly on a cell
     * border are still covered.
     */
    private static final float EDGE = 1.0E-4F;
    /**
     * Volatile so that a failure on one thread stops the other threads too; nothing here resets
     * it.
     */
    private static volatile boolean failed;
    private static final Map<Object, byte[]> snapshots = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Each row holds the six box bounds followed by the canopy axis at index 6.
     */
    private static final Map<Object, float[][]> canopyCuts = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Shift from a window column to the cell coordinate the vertices use; capture adds chunkX * 8
     * to it to get world cells.
     */
    private static int offsetX(Object w) {
        RoofWindow.Inner geometry = (RoofWindow.Inner)w;
        return geometry.originX() - geometry.x();
    }

    private static int offsetZ(Object w) {
        RoofWindow.Inner geometry = (RoofWindow.Inner)w;
        return geometry.originZ() - geometry.z();
    }

    /**
     * Both entry points call this first, so a failing Vp.check ends up in their catch blocks and
     * disables them.
     */
    public static void validate() throws Exception {
        Vp.check();
    }

    /**
     * Stores, per window, flags with roof-hall cells cleared, plus the canopy boxes. A snapshot is
     * kept only if some bit changed; otherwise clip reads the window's live flags. A recapture
     * drops what the window no longer has.
     */
    public static void capture(Object mesh, Object chunk, int layer) {
        if (failed || mesh == null || chunk == null) {
            return;
        }
        try {
            validate();
            // Meshes without a roof window return here and leave any stored entries untouched.
            Object w = Vp.roof(mesh);
            if (w == null) {
                return;
            }
            IsoWorld world = IsoWorld.instance;
            IsoCell cell = world == null ? null : world.getCell();
            if (cell == null) {
                return;
            }
            Object inner = Vp.windowInner(w);
            // Chunks are 8 cells wide; with chunkX 3 and offsetX 2, originX is 26, so column x = 1
            // tests world cell 27.
            int originX = Pz.chunkX(chunk) * 8 + offsetX(inner);
            int originY = Pz.chunkY(chunk) * 8 + offsetZ(inner);
            int width = Vp.windowWidth(w);
            int height = Vp.windowHeight(w);
            byte[] original = Vp.windowFlags(w);
            // Works on a copy because clip falls back to the window's live flags, which must stay
            // as they are.
            byte[] flags = original.clone();
            boolean trimmed = false;
            List<float[]> canopyCovers = new ArrayList<float[]>();
            for (int z = 0; z < height; ++z) {
                for (int x = 0; x < width; ++x) {
                    int i = z * width + x;
                    byte before = flags[i];
                    // bit 8 marks the storey above the cell, bit 4 the storey below
                    if ((before & 8) != 0 && RoomCeilings.roofHall(cell, originX + x, originY + z, layer)) {
                        flags[i] = (byte)(flags[i] & ~8);
                    }
                    // Bit 4 covers the storey below, so the hall test uses layer - 1.
                    if ((before & 4) != 0 && RoomCeilings.roofHall(cell, originX + x, originY + z, layer - 1)) {
                        flags[i] = (byte)(flags[i] & ~4);
                    }
                    trimmed |= (flags[i] != before);
                    // Scans levels from max(1, layer - 1) to layer + 1: layer 0 scans only level
                    // 1, and layer 3 scans levels 2 to 4.
                    for (int level = Math.max(1, layer - 1); level <= layer + 1; ++level) {
                        int axis = RoomCeilings.canopyAxis(cell, originX + x, originY + z, level);
                        if (axis >= 0) {
                            float[] b = box(x + offsetX(inner), z + offsetZ(inner), level * STORY, (level + 1) * STORY);
                            canopyCovers.add(new float[]{b[0], b[1], b[2], b[3], b[4], b[5], axis});
                        }
                    }
                }
            }
            // An unchanged copy is not stored, because clip reads the same bits from the live
            // flags.
            if (trimmed) {
                snapshots.put(w, flags);
            } else {
                snapshots.remove(w);
            }
            if (!canopyCovers.isEmpty()) {
                canopyCuts.put(w, canopyCovers.toArray(new float[0][]));
            } else {
                canopyCuts.remove(w);
            }
        }
        catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Roof occupancy snapshot disabled after error: " + e);
        }
    }

    /**
     * Gable parts go through the same clip as roof parts.
     */
    public static float[] clipGables(Object w, Object part, float[] vertices) {
        return clip(w, part, vertices);
    }

    /**
     * A triangle is cut by a cover only when all three of its vertices share one coordinate within
     * 1e-4: Z (index 2) for axis 1, X (index 0) for any other axis. The triangle therefore lies in
     * the plane the cover is meant to cut. The pieces are joined in input order, and the input
     * array is returned when nothing changed.
     */
    static float[] trimCanopy(float[] vertices, float[][] covers) {
        if (vertices == null || vertices.length % 42 != 0) {
            return vertices;
        }
        List<float[]> parts = new ArrayList<float[]>();
        int size = 0;
        // each triangle is three vertices of 14 floats
        for (int offset = 0; offset < vertices.length; offset += 42) {
            // Copies one triangle: three vertices of 14 floats each.
            float[] quad = Arrays.copyOfRange(vertices, offset, offset + 42);
            List<float[]> active = new ArrayList<float[]>();
            for (float[] cover : covers) {
                int axis = cover[6] == 1.0F ? 2 : 0;
                if (!(Math.abs(quad[axis] - quad[14 + axis]) < 1.0E-4F) || !(Math.abs(quad[axis] - quad[28 + axis]) < 1.0E-4F)) continue;
                active.add(cover);
            }
            float[] piece = active.isEmpty() ? quad : RoofInteriors.subtract(quad, active.toArray(new float[0][]));
            parts.add(piece);
            size += piece.length;
        }
        float[] out = new float[size];
        int at = 0;
        for (float[] piece : parts) {
            System.arraycopy(piece, 0, out, at, piece.length);
            at += piece.length;
        }
        return Arrays.equals(out, vertices) ? vertices : out;
    }

    /**
     * Triangles go through trim first, which cuts away room volumes, and then through trimCanopy.
     * Bad input, or a disabled state, returns the vertices unchanged.
     */
    public static float[] clip(Object w, Object part, float[] vertices) {
        if (failed || w == null || part == null || vertices == null || vertices.length == 0 || vertices.length % 42 != 0) {
            return vertices;
        }
        try {
            validate();
            Object inner = Vp.windowInner(w);
            int offsetX = offsetX(inner);
            int offsetZ = offsetZ(inner);
            // No snapshot means capture cleared nothing, so the live flags hold the same bits.
            byte[] flags = snapshots.get(w);
            if (flags == null) {
                flags = Vp.windowFlags(w);
            }
            // The part's opHeight is the base Y. Bit 8 boxes reach one storey above it, and bit 4
            // boxes one storey below.
            float[] trimmed = trim(vertices, flags, Vp.windowWidth(w), Vp.windowHeight(w), offsetX, offsetZ, Vp.opHeight(part));
            float[][] covers = canopyCuts.get(w);
            return covers == null ? trimmed : trimCanopy(trimmed, covers);
        }
        catch (Exception e) {
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] Native roof room clipping disabled after error: " + e);
            return vertices;
        }
    }

    /**
     * Only cells under the vertices' X/Z extent are visited. For example, a negated min X of 3.5
     * with offsetX 2 gives floor(3.4999) - 2 = 1 as the west column, clamped to the range 0 to
     * width - 1. The flags must hold width * height bytes, or the input is returned unchanged.
     */
    static float[] trim(float[] vertices, byte[] flags, int width, int height, int offsetX, int offsetZ, float baseY) {
        if (vertices.length == 0 || vertices.length % 42 != 0 || width <= 0 || height <= 0 || flags.length != width * height) {
            return vertices;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // Steps 14 floats at a time, one vertex per step. X and Z are negated to match the negated
        // axes in box.
        for (int offset = 0; offset < vertices.length; offset += 14) {
            minX = Math.min(minX, -vertices[offset]);
            maxX = Math.max(maxX, -vertices[offset]);
            minZ = Math.min(minZ, -vertices[offset + 2]);
            maxZ = Math.max(maxZ, -vertices[offset + 2]);
        }
        int west = Math.max(0, (int)Math.floor(minX - EDGE) - offsetX);
        int east = Math.min(width - 1, (int)Math.floor(maxX + EDGE) - offsetX);
        int north = Math.max(0, (int)Math.floor(minZ - EDGE) - offsetZ);
        int south = Math.min(height - 1, (int)Math.floor(maxZ + EDGE) - offsetZ);
        List<float[]> occupied = new ArrayList<float[]>();
        for (int z = north; z <= south; ++z) {
            for (int x = west; x <= east; ++x) {
                byte flag = flags[z * width + x];
                if ((flag & 8) != 0) {
                    occupied.add(box(x + offsetX, z + offsetZ, baseY, baseY + STORY));
                }
                if ((flag & 4) == 0) continue;
                occupied.add(box(x + offsetX, z + offsetZ, baseY - STORY, baseY));
            }
        }
        return occupied.isEmpty() ? vertices : RoofInteriors.subtract(vertices, occupied.toArray(new float[0][]));
    }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ}. Cell worldX 5 covers X from -6.0001 to
     * -4.9999. Y is raised 0.002 at the bottom and lowered 0.012 at the top.
     */
    private static float[] box(int worldX, int worldZ, float minY, float maxY) {
        return new float[]{-worldX - 1.0F - EDGE, minY + 0.002F, -worldZ - 1.0F - EDGE, -worldX + EDGE, maxY - 0.012F, -worldZ + EDGE};
    }
}
