/*
 * Builds the faces for wall tiles whose masks mark them solid or trim, and adds faces at stair
 * tops and canopy edges. render tries these in order: the canopy partition check, the garage
 * canopy panel, the trim mask and then the solid mask. The solid path emits a front face for each
 * marked edge and a back face, then either caps or a lane-2 face, and may recurse to draw a
 * structural wall across a stair gap. The static failed flag is set only when render catches an
 * exception; from then on, render and both capture methods return early. When a structural face or
 * its siding is not ready, the first element of the caller's deferred array is set to true and
 * nothing is drawn.
 */
package quavitix;

import java.util.List;
import java.util.regex.Pattern;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.sprite.IsoSprite;

public final class SolidWalls {
  /**
   * Because matches() must cover the whole name, only the three names ending in 32, 33 and 34
   * pass; a longer name with this prefix is rejected.
   */
  private static final Pattern GARAGE_PANEL = Pattern.compile("walls_garage_01_3[234]");

  /**
   * Set by render's exception handler and never cleared in this class, so after one failure the
   * solid-wall path stays off.
   */
  private static boolean failed;
  private static boolean announced;

  /**
   * Most methods here call this first; an exception from it propagates, and inside render that
   * exception sets the failed flag.
   */
  public static void validate() throws Exception {
    Vp.check();
  }

  /**
   * Reports whether any object's sprite on the square has a name exactly equal to wanted; a null
   * square counts as no match.
   */
  private static boolean tile(Object square, String wanted) throws Exception {
    if (square == null) return false;
    List<?> objects = Pz.objects(square);
    for (int i = 0; i < objects.size(); i++) {
      IsoSprite sprite = Pz.sprite(objects.get(i));
      if (sprite != null && wanted.equals(Pz.name(sprite))) return true;
    }
    return false;
  }

  // A stair top without its own wall edge gets a structural face. The run of
  // stair tiles must end at the matching roof-edge tiles, which rejects
  // ordinary stairs.
  public static void captureStairEnd(Object square, float x, float y, float z, boolean[] deferred) {
    if (square == null || failed) return;
    try {
      validate();
      // The square must carry the _58 stair tile and no edge on face 1. The squares at y + 1 and y
      // + 2 must then hold _57 and _56, so the three tiles form one run along y.
      if (!tile(square, "fixtures_stairs_01_58") || hasEdge(square, 1)) return;
      IsoCell cell = Pz.cell(square);
      if (cell == null) return;
      int ax = Pz.x(square);
      int ay = Pz.y(square);
      int az = Pz.z(square);
      if (!tile(Pz.grid(cell, ax, ay + 1, az), "fixtures_stairs_01_57") ||
          !tile(Pz.grid(cell, ax, ay + 2, az), "fixtures_stairs_01_56")) return;
      boolean cap = false;
      // Walks at most four squares along +x, passing over further _58 tiles. The first _82 roof
      // tile found decides the result by checking its own y + 1 and y + 2 neighbours for _81 and
      // _80. Example: _58 at x + 1 and _82 at x + 2 test only column x + 2, while any other tile
      // ends the walk with cap false.
      for (int step = 1; step <= 4; step++) {
        IsoGridSquare capSquare = Pz.grid(cell, ax + step, ay, az);
        if (tile(capSquare, "walls_exterior_roofs_09_82")) {
          cap = tile(Pz.grid(cell, ax + step, ay + 1, az), "walls_exterior_roofs_09_81") &&
            tile(Pz.grid(cell, ax + step, ay + 2, az), "walls_exterior_roofs_09_80");
          break;
        }
        if (!tile(capSquare, "fixtures_stairs_01_58")) break;
      }
      if (!cap) return;

      Object structure = Pz.named().get("walls_exterior_house_02_65");
      if (structure == null) return;
      Object[] face = Interiors.structuralFace(structure, true);
      if (face == null) {
        // A missing face is not an error: nothing is drawn and the caller is asked to retry
        // through deferred[0].
        if (deferred != null) deferred[0] = true;
        return;
      }
      // The owner is saved and written back in finally, so the three lane faces, all with normal
      // (0, 1), cannot leave a changed owner behind if one throws.
      int previous = Vp.owner();
      try {
        Vp.owner(Vp.ownerOf(Vp.square(), 1));
        for (int lane = 0; lane < 3; lane++) {
          Vp.emitFace(face[0], face[1], face[2], x, y, z, 0.0f, 1.0f, lane, 0.0f, 0);
        }
      } finally {
        Vp.owner(previous);
      }
    } catch (Exception exception) {
      System.err.println("[ViewpointInteriorSurfaces] Stair end recovery failed: " + exception);
    }
  }

  /**
   * Returns true once it has taken over the wall. It returns false after an earlier failure, when
   * both masks are zero, or on an exception. The position is stored before the failed check so it
   * stays current even on that early return.
   */
  public static boolean render(Object wall, Object mesh, Object texture, Object square, float x, float y, float z, boolean[] deferred) {
    Interiors.position(x, y, z);
    if (failed) return false;
    try {
      if (MotelCanopy.partition(square, wall)) {
        Interiors.end();
        return true;
      }
      if (renderCanopy(wall, square, x, y, z, deferred)) return true;
      int trim = Interiors.trimMask(wall);
      // A non-zero trim mask is handled entirely by renderTrim, so a tile is never treated as trim
      // and solid at once.
      if (trim != 0) return renderTrim(trim, mesh, texture, square, x, y, z);
      int mask = Interiors.solidMask(wall);
      if (mask == 0) return false;
      validate();
      Object batch = Vp.batch(Pz.id(texture));
      // Bit 0 (mask 1) is the face with normal (0, 1) and its neighbour sits at y - 1; bit 1 (mask
      // 2) has normal (1, 0) and its neighbour sits at x - 1.
      for (int edge = 0; edge < 2; edge++) {
        if ((mask & (1 << edge)) != 0) {
          boolean southFace = edge == 0;
          float normalX = southFace ? 0.0f : 1.0f;
          float normalY = southFace ? 1.0f : 0.0f;
          Vp.owner(Vp.ownerOf(Vp.square(), southFace ? 1 : 2));
          Vp.emitFace(batch, mesh, texture, x, y, z, normalX, normalY, 0, 0.0f, 0);
          IsoCell cell = Pz.cell(square);
          IsoGridSquare neighbor = cell == null ? null :
            Pz.grid(cell, Pz.x(square) - (southFace ? 0 : 1), Pz.y(square) - (southFace ? 1 : 0), Pz.z(square));
          // Lane 1 gets the reversed face from the neighbour when there is one. Otherwise
          // backWithRoom picks one of the two back overloads, and the longer one is also given the
          // room found across the edge and the wall mode.
          Object[] reversed = Interiors.reverse(neighbor, southFace);
          if (reversed != null) Vp.emitFace(reversed[0], reversed[1], reversed[2], x, y, z, normalX, normalY, 1, 0.0f, 0);
          else if (!Vp.backWithRoom()) Vp.back(wall, mesh, texture, square, neighbor, southFace, 0, normalX, normalY, x, y, z, deferred);
          else Vp.back(wall, mesh, texture, square, neighbor, Vp.roomAcross(square, neighbor, southFace ? 0 : -1, southFace ? -1 : 0, southFace ? 2 : 1), southFace, 0, Interiors.wallMode(), normalX, normalY, x, y, z, deferred);
        }
      }
      // Mask 3 (both edges) gets caps with the owner reset to -1. A single edge gets one more face
      // on lane 2 with that edge's normal, so mask 2 gives normal (1, 0).
      if (mask == 3) {
        Vp.owner(-1);
        Vp.caps(batch, mesh, texture, x, y, z);
      } else {
        Vp.emitFace(batch, mesh, texture, x, y, z, mask == 1 ? 0.0f : 1.0f, mask == 1 ? 1.0f : 0.0f, 2, 0.0f, 0);
      }
      // Only single-edge masks can yield a stair-gap wall, and its face is chosen with mask 2
      // passed as true.
      Object stairs = stairGap(square, mask);
      if (stairs != null) {
        Object[] face = Interiors.structuralFace(stairs, mask == 2);
        if (face == null) {
          if (deferred != null) deferred[0] = true;
        } else {
          try {
            Interiors.begin(square, stairs, deferred);
            render(stairs, face[1], face[2], square, x, y, z, deferred);
            Interiors.finishTrim();
          } finally {
            Interiors.end();
            Interiors.begin(square, wall, deferred);
            Interiors.position(x, y, z);
          }
        }
      }
      return true;
    } catch (Exception exception) {
      // Any exception turns off this whole fallback and returns false for the current wall.
      failed = true;
      System.err.println("[ViewpointInteriorSurfaces] Solid-wall fallback disabled: " + exception);
      exception.printStackTrace();
      return false;
    }
  }

  /**
   * Takes over garage panels 32, 33 and 34 only where canopyAxis is non-negative; other walls
   * return false and go on to the trim and solid paths.
   */
  private static boolean renderCanopy(Object wall, Object square, float x, float y, float z, boolean[] deferred) throws Exception {
    if (square == null) return false;
    validate();
    String name = String.valueOf(Pz.name(wall));
    if (!GARAGE_PANEL.matcher(name).matches()) return false;
    int axis = RoomCeilings.canopyAxis(Pz.cell(square), Pz.x(square), Pz.y(square), Pz.z(square));
    if (axis < 0) return false;
    // Finish the ordinary interior shell before the canopy panel is queued.
    Interiors.end();

    // Panel 34 faces both axes; 33 and 32 only the matching one.
    boolean southFace = axis == 0;
    boolean slatFinish = name.endsWith("34") ||
      name.endsWith(southFace ? "33" : "32");
    if (slatFinish) {
      emitPanel(wall, southFace, x, y, z, deferred,
        MotelCanopy.paint(square, southFace));
    }
    // True is returned even when no panel was drawn, so a panel on the other axis is hidden: _32
    // with axis 0 draws nothing but still returns true.
    return true;
  }

  /**
   * Needs both the structural face of the wall and the siding built from element 1 of that face.
   * If either is missing, it sets deferred[0] and emits nothing; otherwise it draws three lanes
   * with the given paint and restores the owner afterwards.
   */
  private static void emitPanel(Object structure, boolean southFace,
      float x, float y, float z, boolean[] deferred, float paint) throws Exception {
    Object[] structural = Interiors.structuralFace(structure, southFace);
    if (structural == null) {
      if (deferred != null) deferred[0] = true;
      return;
    }
    Object[] siding = Interiors.siding(structural[1], southFace);
    if (siding == null) {
      if (deferred != null) deferred[0] = true;
      return;
    }
    int previous = Vp.owner();
    try {
      Vp.owner(Vp.ownerOf(Vp.square(), southFace ? 1 : 2));
      for (int lane = 0; lane < 3; lane++) {
        Vp.emitFace(siding[0], siding[1], siding[2], x, y, z,
          southFace ? 0.0f : 1.0f, southFace ? 1.0f : 0.0f, lane, paint, 0);
      }
    } finally {
      Vp.owner(previous);
    }
  }

  /**
   * Works on the story above a square that has a room and a floor and that roofHall accepts. For
   * each of the two faces it looks back along -y or -x for a garage panel to draw as that
   * boundary. Exceptions are logged without setting failed.
   */
  public static void captureCanopyBoundary(Object square, float x, float y, float z, boolean[] deferred) {
    if (square == null || failed) return;
    try {
      validate();
      if (Pz.room(square) == null || Pz.floor(square) == null) return;
      IsoCell cell = Pz.cell(square);
      int ax = Pz.x(square);
      int ay = Pz.y(square);
      int az = Pz.z(square) + 1;
      if (!RoomCeilings.roofHall(cell, ax, ay, az)) return;

      for (int side = 0; side < 2; side++) {
        boolean southFace = side == 0;
        int px = southFace ? 0 : 1;
        int py = southFace ? 1 : 0;
        // A face is handled only when canopyAxis one step back equals this side's index (0 for the
        // y face, 1 for the x face) and the square above has no edge on that face yet.
        if (RoomCeilings.canopyAxis(cell, ax - px, ay - py, az) != side ||
            hasEdge(Pz.grid(cell, ax, ay, az),
              southFace ? 1 : 2)) continue;
        IsoSprite structure = null;
        // Searches at most six squares back and takes the first matching panel: _33 or _34 for the
        // y face, _32 or _34 for the x face. Empty grid positions are skipped and do not end the
        // search.
        for (int distance = 1; distance <= 6 && structure == null; distance++) {
          IsoGridSquare source = Pz.grid(cell, ax - px * distance, ay - py * distance, az);
          if (source == null) continue;
          List<?> objects = Pz.objects(source);
          for (int j = 0; j < objects.size(); j++) {
            IsoSprite sprite = Pz.sprite(objects.get(j));
            if (sprite == null) continue;
            String candidate = String.valueOf(Pz.name(sprite));
            if (candidate.equals(southFace ? "walls_garage_01_33" : "walls_garage_01_32") ||
                candidate.equals("walls_garage_01_34")) {
              structure = sprite;
              break;
            }
          }
        }
        if (structure == null) continue;
        Interiors.end();
        // The panel is placed one STORY above the given z, matching az.
        emitPanel(structure, southFace, x, y, z + NativeRoofRooms.STORY, deferred,
          MotelCanopy.paint(square, southFace));
      }
    } catch (Exception exception) {
      System.err.println("[ViewpointInteriorSurfaces] Canopy boundary recovery failed: " + exception);
    }
  }

  /**
   * Finds an existing solid wall to carry across the edge of a roomless, floored tile above level
   * 0 when the tile behind it is a roomed stairwell with stairs below. Mask 2 maps to face 1 with
   * offsets along y, and mask 1 maps to face 2 with offsets along x. Any other mask, or any failed
   * check, returns null.
   */
  public static Object stairGap(Object roomTile, int mask) throws Exception {
    validate();
    if (mask != 1 && mask != 2) return null;
    if (Pz.room(roomTile) != null || Pz.floor(roomTile) == null || Pz.z(roomTile) <= 0) return null;
    IsoCell cell = Pz.cell(roomTile);
    if (cell == null) return null;
    boolean southFace = mask == 2;
    int face = southFace ? 1 : 2;
    int x = Pz.x(roomTile);
    int y = Pz.y(roomTile);
    int level = Pz.z(roomTile);
    if (hasEdge(roomTile, face)) return null;
    IsoGridSquare stair = Pz.grid(cell, x - (southFace ? 0 : 1), y - (southFace ? 1 : 0), level);
    // The stair square needs a room but no floor, and the square one level below it must report
    // stairs.
    if (stair == null || Pz.room(stair) == null || Pz.floor(stair) != null) return null;
    IsoGridSquare support = Pz.grid(cell, x - (southFace ? 0 : 1), y - (southFace ? 1 : 0), level - 1);
    if (support == null || !Pz.stairs(support)) return null;

    // Both side squares, across from the stair offset, must have a solid edge on the same face.
    // Example: mask 2 at (5, 5, 1) checks the stair at (5, 4, 1), the stairs at (5, 4, 0), and the
    // sides at (4, 5) and (6, 5).
    IsoGridSquare west = Pz.grid(cell, x - (southFace ? 1 : 0), y - (southFace ? 0 : 1), level);
    IsoGridSquare east = Pz.grid(cell, x + (southFace ? 1 : 0), y + (southFace ? 0 : 1), level);
    Object westWall = solidEdge(west, face);
    Object eastWall = solidEdge(east, face);
    if (westWall == null || eastWall == null) return null;
    // The east wall is chosen if its solidMask equals face exactly, otherwise the west wall on the
    // same test; a wall solid on both faces (mask 3) is never returned.
    return Interiors.solidMask(eastWall) == face ? eastWall :
      (Interiors.solidMask(westWall) == face ? westWall : null);
  }

  /**
   * Returns the first sprite whose solidMask shares a bit with face, or null.
   */
  private static Object solidEdge(Object square, int face) throws Exception {
    if (square == null) return null;
    List<?> objects = Pz.objects(square);
    for (int i = 0; i < objects.size(); i++) {
      IsoSprite sprite = Pz.sprite(objects.get(i));
      if (sprite != null && (Interiors.solidMask(sprite) & face) != 0) return sprite;
    }
    return null;
  }

  /**
   * An edge counts if a sprite's solidMask shares the face bit or its wallKind is 0 to 5, where
   * odd kinds mean face 1 and even kinds face 2. So kind 3 matches face 1, kind 4 matches face 2,
   * and kind 6 or -1 matches neither.
   */
  private static boolean hasEdge(Object square, int face) throws Exception {
    if (square == null) return false;
    List<?> objects = Pz.objects(square);
    for (int i = 0; i < objects.size(); i++) {
      IsoSprite sprite = Pz.sprite(objects.get(i));
      if (sprite == null) continue;
      int kind = Interiors.wallKind(sprite);
      if ((Interiors.solidMask(sprite) & face) != 0 ||
          (kind >= 0 && kind < 6 && ((kind % 2 == 1) ? 1 : 2) == face)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Draws grime on lanes 0 and 1, which land on opposite sides of the wall plane.
   */
  public static void emitGrime(Object mesh, Object texture, int mask, float x, float y, float z) throws Exception {
    emitGrimeFace(mesh, texture, mask, x, y, z, 0);
    emitGrimeFace(mesh, texture, mask, x, y, z, 1);
  }

  public static void emitGrimeFace(Object mesh, Object texture, int mask, float x, float y, float z, int lane) throws Exception {
    validate();
    int previous = Vp.owner();
    try {
      Object batch = Vp.batch(Pz.id(texture));
      // Each lane is pushed slightly along the wall normal for depth ordering.
      for (int edge = 0; edge < 2; edge++) {
        if ((mask & (1 << edge)) != 0) {
          float normalX = edge == 0 ? 0.0f : 1.0f;
          float normalY = edge == 0 ? 1.0f : 0.0f;
          Vp.owner(Vp.ownerOf(Vp.square(), edge == 0 ? 1 : 2));
          // Lane 0 moves +0.014 along the normal and every other lane -0.014; for bit 0 only y
          // shifts.
          float offset = lane == 0 ? 0.014f : -0.014f;
          Vp.emitFace(batch, mesh, texture, x + normalX * offset,
            y + normalY * offset, z, normalX, normalY, lane, 0.0f,
            2);
        }
      }
    } finally {
      Vp.owner(previous);
    }
  }

  /**
   * Only lane 1 is drawn, shifted -0.012 along the normal.
   */
  public static void emitExteriorTrim(Object mesh, Object texture, boolean southFace, float x, float y, float z) throws Exception {
    emitExteriorTrimFace(mesh, texture, southFace, x, y, z, 1);
  }

  public static void emitExteriorTrimFace(Object mesh, Object texture, boolean southFace, float x, float y, float z, int lane) throws Exception {
    validate();
    int previous = Vp.owner();
    try {
      float normalX = southFace ? 0.0f : 1.0f;
      float normalY = southFace ? 1.0f : 0.0f;
      Vp.owner(Vp.ownerOf(Vp.square(), southFace ? 1 : 2));
      Object batch = Vp.batch(Pz.id(texture));
      float offset = lane == 0 ? 0.012f : -0.012f;
      Vp.emitFace(batch, mesh, texture, x + normalX * offset,
        y + normalY * offset, z, normalX, normalY, lane, 0.0f, 2);
    } finally {
      Vp.owner(previous);
    }
  }

  /**
   * Uses the same offset rule as render: (x, y - 1) for the southFace case and (x - 1, y)
   * otherwise, or null when the square has no cell.
   */
  public static Object interiorNeighbor(Object square, boolean southFace) throws Exception {
    validate();
    IsoCell cell = Pz.cell(square);
    return cell == null ? null :
      Pz.grid(cell, Pz.x(square) - (southFace ? 0 : 1), Pz.y(square) - (southFace ? 1 : 0), Pz.z(square));
  }

  public static void emitInteriorTrim(Object mesh, Object texture, boolean southFace, float x, float y, float z) throws Exception {
    validate();
    int previous = Vp.owner();
    try {
      // Trim sits just inside the wall plane.
      Vp.owner(Vp.ownerOf(Vp.square(), southFace ? 1 : 2));
      // The shift is 0.012 against the normal on lane 1, the same as emitExteriorTrimFace with
      // lane 1.
      Vp.emitFace(Vp.batch(Pz.id(texture)), mesh, texture, x - (southFace ? 0.0f : 0.012f),
        y - (southFace ? 0.012f : 0.0f), z, southFace ? 0.0f : 1.0f,
        southFace ? 1.0f : 0.0f, 1, 0.0f, 2);
    } finally {
      Vp.owner(previous);
    }
  }

  /**
   * Draws each marked edge twice, shifted +0.012 on lane 0 and -0.012 on lane 1 along its normal.
   * It then adds caps or a lane-2 face as in render's solid path, and it returns true on every
   * path that does not throw.
   */
  private static boolean renderTrim(int mask, Object mesh, Object texture, Object square, float x, float y, float z) throws Exception {
    validate();
    Object batch = Vp.batch(Pz.id(texture));
    for (int edge = 0; edge < 2; edge++) {
      if ((mask & (1 << edge)) == 0) continue;
      boolean southFace = edge == 0;
      float normalX = southFace ? 0.0f : 1.0f;
      float normalY = southFace ? 1.0f : 0.0f;
      Vp.owner(Vp.ownerOf(Vp.square(), southFace ? 1 : 2));
      Vp.emitFace(batch, mesh, texture, x + normalX * 0.012f,
        y + normalY * 0.012f, z, normalX, normalY, 0, 0.0f, 0);
      Vp.emitFace(batch, mesh, texture, x - normalX * 0.012f,
        y - normalY * 0.012f, z, normalX, normalY, 1, 0.0f, 0);
    }
    if (mask == 3) {
      Vp.owner(-1);
      Vp.caps(batch, mesh, texture, x, y, z);
    } else {
      Vp.emitFace(batch, mesh, texture, x, y,
        z, mask == 1 ? 0.0f : 1.0f, mask == 1 ? 1.0f : 0.0f,
        2, 0.0f, 0);
    }
    return true;
  }
}
