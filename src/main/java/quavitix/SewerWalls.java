/*
 * Adds sewer side-wall faces beside below-ground floor squares. isSewer is a standalone, throwing
 * classifier; capture does not call it and makes its own checks. capture looks at the neighbour
 * one step along +y and the one along +x, and for each that holds a TrueSewers_bloc object it
 * emits the matching location_sewer_01 wall through Vp.emitFace. A missing sprite or unready
 * texture sets pending[0] in place of emitting, and any exception sets a static flag that turns
 * capture off for good.
 */
package quavitix;

import java.util.List;

import viewpoint.world.TileMesh;

import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;

// True Sewers compatibility: emits the location_sewer_01 side walls on
// underground floor squares next to TrueSewers_bloc marker squares.
public final class SewerWalls {
    /**
     * Set on the first exception in capture and never cleared.
     */
    private static boolean failed;

    public static void validate() throws Exception {
        Vp.check();
    }

    public static boolean isSewer(Object square) throws Exception {
        if (square == null) return false;
        validate();
        if (Pz.z(square) >= 0 || Pz.floor(square) == null) return false;
        // Without the marker sprite registered, nothing is treated as sewer.
        if (!Pz.named().containsKey("TrueSewers_bloc")) return false;
        long roomId = Pz.roomId(square);
        // Room IDs -2 and -5 count as sewer; otherwise the room name decides.
        if (roomId == -2L || roomId == -5L) return true;
        IsoRoom room = Pz.room(square);
        String name = room == null ? null : Pz.roomName(room);
        // Calling equals on the constants makes a null room or name simply false.
        return "sewer".equals(name) || "sewerroom".equals(name);
    }

    /**
     * A null square, such as an absent neighbour, is not a blocker.
     */
    private static boolean blocker(Object square) throws Exception {
        if (square == null) return false;
        List<?> objects = Pz.objects(square);
        for (int i = 0; i < objects.size(); i++) {
            IsoSprite sprite = Pz.sprite(objects.get(i));
            if (sprite != null && "TrueSewers_bloc".equals(Pz.name(sprite))) return true;
        }
        return false;
    }

    public static void capture(Object square, float x0, float y0, float z,
                               boolean[] pending) {
        if (square == null || failed) return;
        try {
            validate();
            // A square that itself holds the marker gets no walls.
            if (Pz.z(square) >= 0 || Pz.floor(square) == null || blocker(square)) return;
            IsoCell cell = Pz.cell(square);
            if (cell == null) return;
            int x = Pz.x(square), y = Pz.y(square), gz = Pz.z(square);
            for (int edge = 0; edge < 2; edge++) {
                boolean north = edge == 0;
                // Edge 0 checks y+1 and edge 1 checks x+1; for square (10, 20) that is (10, 21),
                // then (11, 20).
                Object side = Pz.grid(cell, x + (north ? 0 : 1),
                        y + (north ? 1 : 0), gz);
                if (!blocker(side)) continue;
                Object sprite = Pz.named().get(north
                        ? "location_sewer_01_1" : "location_sewer_01_0");
                if (sprite == null) {
                    // pending is a one-element out-parameter; a null or empty array would throw
                    // here and disable capture.
                    pending[0] = true;
                    continue;
                }
                Texture texture = Pz.texture(sprite);
                if (texture == null || !Pz.ready(texture) || Pz.id(texture) == null) {
                    pending[0] = true;
                    continue;
                }
                // No sprite instance is passed for these walls.
                TileMesh mesh = Pz.mesh(sprite, texture, null);
                Object batch = Vp.batch(Pz.id(texture));
                // Saved before the overrides so the finally block can restore them.
                int owner = Vp.owner();
                int lift = Vp.lift();
                try {
                    // Emit with the current square's owner at level 0 and no lift,
                    // restoring both afterwards.
                    Vp.owner(Vp.ownerOf(Vp.square(), 0));
                    Vp.lift(0);
                    // The wall sits at y0 + 1 when north, otherwise at x0 + 1.
                    Vp.emitFace(batch, mesh, texture, x0 + (north ? 0 : 1),
                            y0 + (north ? 1 : 0), z,
                            north ? 0.0F : 1.0F, north ? 1.0F : 0.0F,
                            1, 0.0F, 0);
                } finally {
                    // Runs even if emitFace throws, before the outer catch disables capture.
                    Vp.owner(owner);
                    Vp.lift(lift);
                }
            }
        } catch (Exception e) {
            // Disables capture for the rest of the run and prints the stack trace once.
            failed = true;
            System.err.println("[ViewpointInteriorSurfaces] True Sewers wall compatibility disabled: " + e);
            e.printStackTrace();
        }
    }
}
