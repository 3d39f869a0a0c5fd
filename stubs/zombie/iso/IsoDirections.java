// Stand-in for Project Zomboid's facing directions.
package zombie.iso;

public enum IsoDirections {
    N
}
