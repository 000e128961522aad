/*
 * Holds a rectangular clip (position and size) and a small item array; a new region starts at the
 * origin, unbounded. clear() replaces only the item array and keeps the bounds.
 */
package game.engine;

public class ClipRegion {
    private Object items[] = new Object[4];
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public ClipRegion() {
        setClip(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void clear() {
        items = new Object[4];
    }

    public void setClip(int x, int y, int width, int height) {
        if ((width >= 0) && (height >= 0)) {
            clipX = x;
            clipY = y;
            clipWidth = width;
            clipHeight = height;
        } else throw new IllegalArgumentException();
    }

}
