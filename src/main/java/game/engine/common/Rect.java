package game.engine.common;

/**
 * Rectangular data model.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Creates a new rectangle.
     */
    public Rect() {
        this(0, 0, 0, 0);
    }

    /**
     * Clone constructor
     *
     * @param other A Rect instance that will be used as initial values for the
     *              created rectangle
     */
    public Rect(Rect other) {
        // Copies the four values, so later changes to other do not reach this rectangle. other
        // must not be null.
        this(other.x, other.y, other.width, other.height);
    }

    /**
     * Initialize constructor with x, y, width and height parameters
     */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Whether the point lies in this rectangle; the right and bottom edges are outside.
     */
    public boolean contains(int px, int py) {
        int w = this.width;
        int h = this.height;
        // The OR of two ints is negative when either one is, so this single test rejects a
        // negative width or a negative height.
        if ((w | h) < 0) {
            return false;
        }
        int myX = this.x;
        int myY = this.y;
        // A point left of or above the rectangle is rejected before the sums below are formed.
        if (px < myX || py < myY) {
            return false;
        }
        w += myX;
        h += myY;
        // w and h wrap around on overflow
        return (w < myX || w > px) && (h < myY || h > py);
    }

}
