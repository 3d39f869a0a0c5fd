// Stand-in for Project Zomboid's world: the map of rooms and the loaded cell.
package zombie.iso;

public class IsoWorld {
    public static IsoWorld instance = new IsoWorld();

    public IsoMetaGrid metaGrid = new IsoMetaGrid();
    public IsoCell cell = new IsoCell();

    public IsoCell getCell() {
        return cell;
    }
}
