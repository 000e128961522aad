/*
 * Scrolls one text item at a time leftwards across a clipped strip, drawn white with a one-pixel
 * black outline. init must run before rendering: it sets loop mode and starts the text at the
 * strip's right edge. Each postRender moves the text. Once the text has fully left the strip, the
 * next item is chosen by mode: 2 loops back to the first, 1 clears the list after the last, and 3
 * picks at random.
 */
package game.program.screen;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.engine.common.Rect;

public class MarqueeScreen extends ControlScreen {

    private Rect area = null;
    private Vector items = null;
    /**
     * Mode 1 plays the list once, 2 loops and 3 picks randomly; setMode must have run before mode
     * 3 is used, because it creates random.
     */
    private int mode;
    private int scrollX;
    /**
     * Frames per 4-pixel step: with 2, the text moves 4 px every other frame.
     */
    private int speed;
    private Random random = null;
    private int itemIndex;
    private final int kind = 2;

    public MarqueeScreen(Rect bounds, Vector newItems) {
        super(5);
        this.area = bounds;
        this.items = newItems;
    }

    public void init() {
        speed = 2;
        mode = 2;
        itemIndex = 0;
        scrollX = area.x + area.width;
    }

    public void setMode(int newMode) {
        this.mode = newMode;
        random = new Random();
        if (newMode == 3) {
            // items must be non-empty here, otherwise the modulo by zero throws
            // ArithmeticException.
            itemIndex = Math.abs(random.nextInt()) % items.size();
        }
    }

    public void setScrollX(int newScrollX) {
        scrollX = newScrollX;
    }

    public void addItem(String item) {
        items.addElement(item);
    }

    /**
     * Returns null for an empty list, which postRender treats as nothing to draw; a non-empty list
     * with an out-of-range index throws.
     */
    private String itemAt(int index) {
        if (items.size() != 0) {
            return (String) items.elementAt(index);
        } else {
            return null;
        }
    }

    public void postRender(Graphics g) {
        frameCount++;
        if (itemAt(itemIndex) == null) {
            return;
        }
        g.setClip(area.x, area.y, area.width, area.height);
        if (frameCount % speed == 0) {
            scrollX -= 4;
        }
        g.setColor(0x00000000);

        // Four black copies offset one pixel left, right, up and down form the outline, and the
        // white copy drawn last sits on top. Text is centered vertically: a 22 px strip with a 16
        // px font puts the text 3 px below area.y.
        g.drawString(itemAt(itemIndex), scrollX - 1,
                (area.y + ((area.height - g.getFont().getHeight()) / 2)),
                Graphics.TOP | Graphics.LEFT);

        g.drawString(itemAt(itemIndex), scrollX + 1,
                (area.y + ((area.height - g.getFont().getHeight()) / 2)),
                Graphics.TOP | Graphics.LEFT);

        g.drawString(itemAt(itemIndex), scrollX,
                (area.y + ((area.height - g.getFont().getHeight()) / 2 - 1)),
                Graphics.TOP | Graphics.LEFT);

        g.drawString(itemAt(itemIndex), scrollX,
                (area.y + ((area.height - g.getFont().getHeight()) / 2 + 1)),
                Graphics.TOP | Graphics.LEFT);

        g.setColor(0xFFFFFFFF);
        g.drawString(itemAt(itemIndex), scrollX,

                (area.y + ((area.height - g.getFont().getHeight()) / 2)),
                Graphics.TOP | Graphics.LEFT);
        // True once the text's right end has passed the strip's left edge; e.g. area.x 10 and 60
        // px of text switch items when scrollX drops below -50.
        if (scrollX < area.x - g.getFont().stringWidth(itemAt(itemIndex))) {
            if (mode != 3) {
                itemIndex++;
            } else {
                itemIndex = Math.abs(random.nextInt()) % items.size();
            }
            scrollX = (area.x + area.width);
            // Only the sequential modes can run past the end; in mode 1 the cleared list makes
            // later frames draw nothing.
            if (itemIndex > items.size() - 1) {
                if (mode == 2) {
                    itemIndex = 0;
                } else if (mode == 1) {
                    itemIndex = 0;
                    items.removeAllElements();
                }
            }
        }
    }
}
