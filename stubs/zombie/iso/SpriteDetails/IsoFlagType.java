// Stand-in for Project Zomboid's sprite flags: those the mod and the Viewpoint stand-in read.
package zombie.iso.SpriteDetails;

public enum IsoFlagType {
    WallN, WallW, WindowN, WindowW, DoorWallN, DoorWallW, HoppableN, HoppableW, solidfloor, stairsTN
}
