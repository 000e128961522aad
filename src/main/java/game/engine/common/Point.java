package game.engine.common;

/**
 * Point
 */
public class Point {
    public int x;
    public int y;

    /**
     * Constructor for Point.
     */
    public Point() {
        this(0, 0);
    }

    /**
     * Constructor for Point
     */
    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Copies the coordinates of another point.
     *
     * @param other The point to copy from
     */
    public void copyFrom(Point other) {
        set(other.x, other.y);
    }

    /**
     * Sets the location to the specified integers
     */
    public void set(int x, int y) {
        // set only forwards to setLocation, so an override of setLocation also changes set and
        // copyFrom.
        setLocation(x, y);
    }


    /**
     * Sets the location to the specified int data type arguments
     *
     * @param x int
     * @param y int
     */
    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Two Points are equal when both coordinates match. Any other object falls back to
     * Object.equals, which compares identity.
     */
    public boolean equals(Object compareTo) {
        if (compareTo instanceof Point) {
            Point tmp = (Point) compareTo;
            return (x == tmp.x && y == tmp.y);
        }
        return super.equals(compareTo);
    }

}
