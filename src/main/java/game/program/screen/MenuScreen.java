/*
 * Draws a vertical list of strings on a panel with a marker sprite beside the selected row, and
 * reports choices to a listener screen as events. Rows are spaced evenly over the area height.
 * Keys or pointer position change the selection, wrapping at both ends, and updateLayout keeps the
 * marker on the chosen row. Confirming sends event code 110 and backing out sends 120, each with
 * this menu as the source, so the listener reads getSelected. init must run before painting or
 * input, because it creates the marker and computes the spacing.
 */
package game.program.screen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.engine.common.Rect;
import game.engine.event.Event;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.sprite.MarkerSprite;

public class MenuScreen extends ControlScreen {

    private String[] items = null;
    private Rect area = null;
    private MarkerSprite cursor = null;
    /**
     * Gap between one row's text and the next, not the full row pitch; the pitch is rowHeight plus
     * the font height.
     */
    private int rowHeight;
    private int selected;
    private int columnX;
    private ProgramScreen listener = null;
    private Font font = Font.getDefaultFont();
    private int layout = 0; // 0: left aligned; 1: centered

    public MenuScreen(Rect bounds, String[] menuItems,
            ProgramScreen listener) {
        super(4);
        this.area = bounds;
        this.items = menuItems;
        this.listener = listener;
    }

    public MenuScreen(Rect bounds, String[] menuItems, int layout,
            ProgramScreen listener) {
        super(4);
        this.area = bounds;
        this.items = menuItems;
        this.listener = listener;
        this.layout = layout;
    }

    /**
     * Both layouts place the marker the same way: 2 px below the row's text top, which is area.y +
     * 5 + index × pitch. The x position set in init is kept.
     */
    private void updateLayout(int index) {
        if (layout == 0) {
            cursor.y = area.y + 5 + rowHeight * index
                    + font.getHeight() * index + 2;
        } else if (layout == 1) {
            cursor.y = area.y + 5 + rowHeight * index
                    + font.getHeight() * index + 2;
        }
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int newSelected) {
        selected = newSelected;
        updateLayout(selected);
    }

    public void init() {
        // Column offset comes from this menu's config entry 0; it places the text in layout 0 and
        // the marker in both layouts.
        columnX = lookupValue(0);
        cursor = new MarkerSprite(1);
        selected = 0;
        // Splits the area minus 6 px of padding evenly among the rows. Example: height 96, 3 items
        // and a 14 px font give 90 / 3 = 30 pitch, so rowHeight is 16 and rows start at area.y +
        // 5, + 35 and + 65. An empty items array divides by zero.
        rowHeight = (area.height - 6) / items.length - font.getHeight();

        if (layout == 0) {
            // Both branches put the marker at area.y + 7, level with the first row, and 2 px left
            // of the text column.
            cursor.setPosition(area.x + columnX - cursor.width - 2,
                    area.y + 5 + 2);
        } else if (layout == 1) {
            cursor.setPosition(area.x + columnX - cursor.width - 2,
                    area.y + 7);
        }
    }

    public void postRender(Graphics g) {
        GraphicsUtil.drawPanel(g, area);
        g.setColor(0xFFFFFF);
        if (layout == 0) {
            for (int i = 0; i < items.length; i++) {
                g.drawString(items[i], area.x + columnX,
                        area.y + 5 + rowHeight * i + font.getHeight() * i,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else if (layout == 1) {
            for (int i = 0; i < items.length; i++) {
                // Centered rows are aligned on the middle of the screen width rather than the
                // middle of the area.
                g.drawString(items[i], GameConfig.screenWidth / 2,
                        area.y + 5 + rowHeight * i + font.getHeight() * i,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        cursor.paint(g);
    }

    public void process(boolean[] keys, Graphics g) {
        super.process(keys, g);

        // keys[0] moves up and keys[1] moves down; stepping past either end wraps to the other.
        if (keys[0] || keys[1]) {
            selected += keys[0] ? -1 : 1;
            if (selected < 0) {
                selected = items.length - 1;
            } else if (selected > items.length - 1) {
                selected = 0;
            }
            updateLayout(selected);
        } else if ((keys[4] || keys[5])) {
            if (listener != null) {
                listener.handleEvent(new Event(110, 0, this));
            }
        }

        canvas.beginFrame();
    }

    public boolean handleBack(boolean scanned[]) {
        // Event 120 is sent only when the superclass reports a back action, and true is returned
        // either way.
        if (super.handleBack(scanned)) {
            listener.handleEvent(new Event(120, 0, this));
        }
        return true;
    }

    public void onPointerPress(int x, int y) {
        if (area.contains(x, y)) {
            // Maps y to a row by counting whole pitches from the top of the area, ignoring the 5
            // px top padding: with pitch 30, y = area.y + 40 gives row 1. A point in the bottom
            // padding can yield items.length, which wraps to 0.
            selected = (y - area.y) / (rowHeight + font.getHeight());
            if (selected < 0) {
                selected = items.length - 1;
            } else if (selected > items.length - 1) {
                selected = 0;
            }
            updateLayout(selected);
        }
    }

    public void onPointerRelease(int x, int y) {
        if (area.contains(x, y)) {
            selected = (y - area.y) / (rowHeight + font.getHeight());
            if (selected < 0) {
                selected = items.length - 1;
            } else if (selected > items.length - 1) {
                selected = 0;
            }
            updateLayout(selected);
            // Raising keys[4] lets the next process call confirm the row just tapped; a release
            // outside the area raises keys[6] instead.
            canvas.keys[4] = true;
        } else {
            canvas.keys[6] = true;
        }
    }

    public void onPointerDrag(int x, int y) {
        if (area.contains(x, y)) {
            selected = (y - area.y) / (rowHeight + font.getHeight());
            if (selected < 0) {
                selected = items.length - 1;
            } else if (selected > items.length - 1) {
                selected = 0;
            }
            updateLayout(selected);
        }
    }
}
