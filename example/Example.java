// The host's part, and no more: loads the mod as ZombieBuddy does (through its stand-in), builds a
// small house from the Project Zomboid stand-ins, gathers its chunk levels through Viewpoint's
// patched mesher (a stand-in too) and prints every face the mesher recorded.
import java.nio.file.Path;

import me.zed_0xff.zombie_buddy.Loader;
import viewpoint.world.Recipe;
import viewpoint.world.WorldMesher;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.RoomDef;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

public final class Example {
    private static final IsoCell cell = IsoWorld.instance.getCell();

    public static void main(String[] args) throws Exception {
        Loader.load(Path.of("."));
        // A bedroom, one row deep, north of a kitchen; a floor above both.
        IsoBuilding house = new IsoBuilding();
        room(house, "bedroom", 2, 2, 3, 1);
        room(house, "kitchen", 2, 3, 3, 2);
        IsoSprite floor = sprite("floors_interior_tilesandwood_01_0", IsoFlagType.solidfloor);
        IsoSprite bedroomWall = sprite("walls_interior_house_02_1", IsoFlagType.WallN);
        IsoSprite kitchenWall = sprite("walls_interior_house_01_1", IsoFlagType.WallN);
        // Outer walls that Viewpoint cannot classify: the mod's solid fallback draws them.
        IsoSprite westWall = new IsoSprite("walls_exterior_house_01_0");
        westWall.cutW = true;
        IsoSprite northWall = new IsoSprite("walls_exterior_house_01_1");
        northWall.cutN = true;
        for (int x = 2; x <= 4; x++) {
            for (int y = 2; y <= 4; y++) {
                new IsoObject(cell.createSquare(x, y, 0), floor);
                new IsoObject(cell.createSquare(x, y, 1), floor);
            }
            new IsoObject(cell.createSquare(x, 2, 0), bedroomWall);
            new IsoObject(cell.createSquare(x, 3, 0), kitchenWall);
            new IsoObject(cell.createSquare(x, 5, 0), northWall);
            new IsoObject(cell.createSquare(2, x, 0), westWall);
            IsoObject east = new IsoObject(cell.createSquare(5, x, 0), westWall);
            if (x == 3) east.getAttachedAnimSprite().add(new IsoSpriteInstance(new IsoSprite("overlay_grime_wall_01_0")));
        }
        IsoChunk chunk = new IsoChunk(cell, 0, 0);
        for (int level = 0; level <= 1; level++) {
            Recipe recipe = WorldMesher.gather(chunk, level);
            System.out.println("Level " + level + ":");
            for (Recipe.Face face : recipe.faces()) System.out.println("  " + face);
        }
    }

    private static void room(IsoBuilding building, String name, int x, int y, int w, int h) {
        RoomDef def = new RoomDef(name, 0, building);
        def.getRects().add(new RoomDef.RoomRect(x, y, w, h));
        IsoWorld.instance.metaGrid.rooms.add(def);
        IsoRoom room = new IsoRoom(def);
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) room.addSquare(cell.createSquare(i, j, 0));
        }
    }

    private static IsoSprite sprite(String name, IsoFlagType flag) {
        IsoSprite sprite = new IsoSprite(name);
        sprite.getProperties().set(flag);
        return sprite;
    }
}
