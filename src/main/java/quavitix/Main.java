/*
 * Runs Interiors.validate as the program's only action.
 */
package quavitix;

public class Main {
    public static void main(String[] args) {
        Interiors.validate();
    }
}
