// Stand-in for the Viewpoint renderer mod's visibility owners: a square's side as one number.
package viewpoint.visibility;

public final class Owner {
    private Owner() {}

    public static int of(int square, int side) {
        return square * 4 + side;
    }
}
