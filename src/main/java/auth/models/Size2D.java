/*
 * Immutable width and height pair, both stored as doubles.
 */
package auth.models;

public final class Size2D {

    public final double width;

    public final double height;

    public Size2D(double d, double d2) {
        this.width = d;
        this.height = d2;
    }
}
