package game.module.control.general;

import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.control.ControlModule;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.sprite.MarkerSprite;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Text-reading control module with scroller
 */
public class TextBox extends ControlModule {
    /**
     * Events go out as eventBase + 0 when the end of the text is confirmed, eventBase + 1 just
     * before a page turn, and eventBase + 3 from keys[6] or a corner tap.
     */
    public int eventBase = -10;

    private boolean enabled = true;
    private int textColor = 0xffffffff;
    private boolean nativeFont = true;
    private boolean scrollable = false;
    private Rect textArea = null;
    private Vector pages = new Vector();
    private String text = null;
    private int pageIndex = 0;
    private String lines[] = null;
    private int lineHeight = 0;
    private Font font = null;
    private int charInterval = 1;
    private int charStep = 1;
    private int showMode = 1;
    /**
     * -1 means the current page is fully shown and no reveal is running. 0 or more counts
     * characters (mode 0) or lines (mode 2) revealed so far.
     */
    private int showIndex = -1;
    private boolean autoScroll = false;
    private boolean scrollVisible = false;
    private boolean hasFinishEvent = false;
    private int finishEvent = 0;
    private MarkerSprite scroller = null;
    private long tick;

    /**
     * Create a text control.
     *
     * @param rect       The rectangle of the control
     * @param native_fnt Whether to draw the box and use the native font.
     * @param scrollable If true a scroll marker is shown.
     */
    public TextBox(Rect rect, boolean native_fnt, boolean scrollable) {
        this(rect, native_fnt, scrollable, null);
    }

    /**
     * Create a text control.
     *
     * @param rect       The rectangle of the control
     * @param native_fnt Whether to draw the box and use the native font.
     * @param scrollable If true a scroll marker is shown.
     * @param padding    The padding around the text (top, right, bottom, left).
     */
    public TextBox(Rect rect, boolean native_fnt, boolean scrollable, int[] padding) {
        super(rect);
        this.font = Font.getDefaultFont();
        this.nativeFont = native_fnt;
        this.scrollable = scrollable;
        if (scrollable) {
            // The marker sits 20 px in from the right edge and 4 px above the bottom. For example,
            // rect (0,200,240,80) with a marker height of 8 gives (220,268).
            scroller = new MarkerSprite(2);
            scroller.setPosition(rect.x + rect.width - 20, rect.y + rect.height - scroller.height - 4);
        }
        this.scrollVisible = scrollable;

        // Order is top, right, bottom, left. The native-font box gets 6 px on every side.
        if (padding == null) {
            if (native_fnt)
                padding = new int[]{6, 6, 6, 6};
            else padding = new int[]{0, 0, 0, 0};
        }
        // For example, rect (10,20,200,100) with 6 px padding gives a text area of (16,26,188,88).
        textArea = new Rect(rect.x + padding[3],
                rect.y + padding[0],
                rect.width - padding[3] - padding[1],
                rect.height - padding[0] - padding[2]);

        // Starts with a step of 1 character every frame, in page mode.
        reset();
    }

    /**
     * Hook events
     *
     * @param eventBase The textbox triggers the events eventBase,
     *                  eventBase + 1 and eventBase + 3
     */
    public void setEventBase(int eventBase) {
        this.eventBase = eventBase;
    }


    /**
     * When finish to read the content, hook this event
     *
     * @param finishEvent The event sent on confirm at the end of the text
     */
    public void setFinishEvent(int finishEvent) {
        this.finishEvent = finishEvent;
        hasFinishEvent = true;
    }

    /**
     * Set the show mode. Set it to 0 to reveal characters progressively,
     * 1 for page-based mode, 2 to reveal line by line.
     *
     * @param showMode The mode of this control.
     */
    public void setTextMode(int showMode) {
        // Switching modes restarts the reveal. Page mode always shows the whole page at once.
        if (showMode != this.showMode)
            showIndex = 0;
        if (showMode == 1)
            showIndex = -1;
        this.showMode = showMode;
    }

    /**
     * Sets the number of chars revealed per step.
     *
     * @param charStep The number of char the TextBox use when step up.
     */
    public void setCharStep(int charStep) {
        this.charStep = charStep;
    }

    /**
     * Obtain the number of pages in split texts.
     *
     * @return The number of pages.
     */
    public int getPageCount() {
        return this.pages.size();
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Move to next page. If this is the last page, do nothing.
     */
    public void nextPage() {
        // On the last page nothing changes. Otherwise the reveal restarts for the new page.
        if (this.pageIndex < this.pages.size() - 1) {
            this.pageIndex++;
            this.showIndex = (showMode == 1) ? -1 : 0;
        }
    }

    /**
     * Sets the number of frames between two reveal steps.
     *
     * @param frame The rate.
     */
    public void setCharInterval(int frame) {
        // Must be at least 1, because paint takes tick modulo this value.
        this.charInterval = frame;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void reset() {
        setCharInterval(1);
        setCharStep(1);
        setTextMode(1);
    }

    /**
     * Set the text to render.
     *
     * @param text The text; null is ignored
     */
    public void setText(String text) {
        // A null leaves the previous text and pages in place.
        if (text == null) return;

        // layoutPages only appends, so old pages must be cleared first.
        pages.removeAllElements();
        this.text = text;
        layoutPages();

    }

    /**
     * Split the text into pages of lines that fit the text area.
     */
    public void layoutPages() {
        // Requires text to be set. Always returns to the first page, whose reveal restarts.
        pageIndex = 0;
        showIndex = (showMode == 1) ? -1 : 0;

        Vector v = new Vector();
        int line = 0;
        int lastCut = 0;
        boolean full = false;
        // Each character extends the candidate line from lastCut. A newline ends the line and is
        // dropped. A character that makes the line too wide ends the line just before it.
        for (int i = 0; i < text.length(); i++) {
            String s = null;
            if (text.charAt(i) == '\n') {
                full = true;
                s = text.substring(lastCut, i);
                lastCut = i + 1;
            } else {
                s = text.substring(lastCut, i + 1);
                if (font.stringWidth(s) > textArea.getWidth()) {
                    full = true;
                    // This applies only to the line that fills the last row and reaches down to
                    // the marker's top. That line is cut back until its end lies left of the
                    // marker.
                    if (scrollable && ((line + 2) * (font.getHeight() + lineHeight)) - lineHeight > textArea.getHeight()
                            && (line + 1) * (font.getHeight() + lineHeight) + textArea.getY() - lineHeight > this.scroller.y) {
                        // Shorten the line so it ends before the scroll marker
                        int delta = -1;
                        String fitted;
                        do {
                            delta++;
                            fitted = this.text.substring(lastCut, i - delta);
                        } while (font.stringWidth(fitted) + textArea.getX() >= this.scroller.x);
                        // Keeps at least one character so the loop always advances.
                        i = Math.max(i - delta, lastCut + 1);
                    }
                    s = this.text.substring(lastCut, i);
                    lastCut = i;
                    // Undoes the loop increment so the character at i starts the next line.
                    i--;
                } else if (i == text.length() - 1) {
                    full = true;
                    s = text.substring(lastCut);
                }
            }

            if (full && s != null) {
                full = false;
                line++;

                // Spacing is not counted after the last line. With a font height of 12, a spacing
                // of 0 and an area height of 88, 7 lines (84) fit, and an 8th (96) starts a new
                // page.
                if (line * (font.getHeight() + lineHeight) - lineHeight > textArea.getHeight()) {
                    String[] tmp = new String[v.size()];
                    for (int j = 0; j < tmp.length; j++)
                        tmp[j] = (String) v.elementAt(j);

                    this.pages.addElement(tmp);

                    line = 0;
                    v.removeAllElements();
                    v.addElement(s);
                    line++;
                } else {
                    v.addElement(s);
                }
            }
        }

        // Flushes the remaining lines as the last page. Empty text produces no pages, and paint
        // then draws no text.
        if (v.size() > 0) {
            String[] tmp = new String[v.size()];
            for (int j = 0; j < tmp.length; j++)
                tmp[j] = (String) v.elementAt(j);

            this.pages.addElement(tmp);
        }
    }

    public void paint(Graphics g) {
        // Counts paint calls. Reveal steps happen when tick is a multiple of charInterval.
        tick++;
        // The box is drawn before the early return, so an empty box still shows.
        if (nativeFont) GraphicsUtil.drawPanel(g, bounds);

        if (scrollable && scrollVisible) {
            scroller.paint(g);

            // When closing, the marker is painted one last time and then hidden. process
            // turns it back on.
            if (closing) scrollVisible = false;
        }

        if (bounds == null || textArea == null || text == null || this.pages.size() == 0)
            return;

        g.setColor(textColor);
        this.lines = (String[]) this.pages.elementAt(pageIndex);

        if (showMode == 0 && showIndex >= 0) {
            if (tick % charInterval == 0) showIndex += charStep;

            if (showIndex > 0) {
                int x = 0;
                for (int i = 0; i < lines.length; i++) {
                    x += lines[i].length();

                    if (showIndex < x) {
                        if (nativeFont) {
                            g.drawString(lines[i].substring(0, lines[i].length() - (x - showIndex)),
                                    textArea.getX(), textArea.getY() + i * (lineHeight + font.getHeight()),
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            GraphicsUtil.drawText(g, lines[i].substring(0, lines[i].length() - (x - showIndex)),
                                    textArea.getX(), textArea.getY() + i * (lineHeight + font.getHeight()));
                        }

                        // Lines after the partly revealed one are not drawn this frame.
                        return;
                    } else {
                        if (nativeFont) {
                            g.drawString(lines[i], textArea.getX(),
                                    textArea.getY() + i * (lineHeight + font.getHeight()), Graphics.TOP | Graphics.LEFT);
                        } else {
                            GraphicsUtil.drawText(g, lines[i],
                                    textArea.getX(), textArea.getY() + i * (lineHeight + font.getHeight()));
                        }

                        // The last line is complete, so the page is marked as fully shown.
                        if (i == lines.length - 1) showIndex = -1;
                    }
                }
            }
        } else if (showMode == 2 && showIndex >= 0) {
            // showIndex counts lines. It ends at lines.length, so the loop never passes the last
            // line.
            if (tick % charInterval == 0) showIndex++;

            for (int i = 0; i < showIndex; i++) {
                if (nativeFont) {
                    g.drawString(lines[i], textArea.getX(),
                            textArea.getY() + i * (lineHeight + font.getHeight()),
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    GraphicsUtil.drawText(g, lines[i], textArea.getX(),
                            textArea.getY() + i * (lineHeight + font.getHeight()));
                }
            }

            if (showIndex >= lines.length) showIndex = -1;
        } else {
            // Any other state draws the whole page and marks the reveal as done.
            showIndex = -1;

            for (int i = 0; i < lines.length; i++) {
                if (nativeFont) {
                    g.drawString(lines[i], textArea.getX(),
                            textArea.getY() + i * (lineHeight + font.getHeight()), Graphics.TOP | Graphics.LEFT);
                } else
                    GraphicsUtil.drawText(g, lines[i], textArea.getX(), textArea.getY() + i * (lineHeight + font.getHeight()));
            }

            if (pageIndex < this.pages.size() - 1 && this.autoScroll) nextPage();
        }
    }

    public boolean isFinished() {
        return false;
    }

    public boolean isDismissable() {
        return false;
    }

    public void onKeyPressed(int keyCode) {

    }

    public void onKeyReleased(int keyCode) {
        if (!enabled) return;

        // A listener must be attached before any key or pointer input arrives.
        boolean[] keys = this.listener.getCanvas().getKeys();
        // A first confirm during a reveal only completes it. Later confirms turn pages or end the
        // text.
        if (keys[5] || keys[4]) {
            if (scrollable) {
                if (showIndex == -1) {
                    if (pageIndex < this.pages.size() - 1) {
                        // The event is sent before the page turns, so the handler still sees the
                        // old pageIndex.
                        listener.handleEvent(new Event(this.eventBase + 1, 0, this));
                        nextPage();
                    } else {
                        if (!hasFinishEvent) this.listener.handleEvent(new Event(eventBase + 0, 0, this));
                        else {
                            // With a finish event set, only keys[5] sends it. keys[4] still sends
                            // eventBase + 0.
                            if (keys[5])
                                listener.handleEvent(new Event(this.finishEvent + 0, 0, this));
                            else listener.handleEvent(new Event(this.eventBase + 0, 0, this));
                        }
                    }
                } else showIndex = -1;
            } else {
                if (!hasFinishEvent) listener.handleEvent(new Event(eventBase + 0, 0, this));
                else {
                    if (keys[5]) listener.handleEvent(new Event(finishEvent + 0, 0, this));
                    else listener.handleEvent(new Event(eventBase + 0, 0, this));
                }
            }
        }
        // Checked separately, so this event can follow a confirm event from the same release.
        if (keys[6]) listener.handleEvent(new Event(this.eventBase + 3, 0, this));
    }

    public void process(boolean[] keys, Graphics g) {
        // Only re-enables the scroll marker. Nothing is painted here.
        scrollVisible = true;
    }

    private boolean isInRect(int rx, int ry, int rw, int rh, int x, int y) {
        // All edges are inclusive. A width of 15 starting at 0 accepts x from 0 to 15.
        return (x >= rx && y >= ry) && (rx + rw >= x && ry + rh >= y);
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
        // When softKeySwap is 1, the roles of the bottom-left and bottom-right 15 px corners are
        // swapped.
        if (GameConfig.softKeySwap == 1) {

            if (isInRect(0, GameConfig.screenHeight - 15, 15, 15, x, y))
                listener.handleEvent(new Event(this.finishEvent + 0, 0, this));
            else if (isInRect(GameConfig.screenWidth - 15, GameConfig.screenHeight - 15, 15, 15, x, y))
                listener.handleEvent(new Event(eventBase + 3, 0, this));
        } else {
            if (isInRect(0, GameConfig.screenHeight - 15, 15, 15, x, y))
                listener.handleEvent(new Event(eventBase + 3, 0, this));
            else if (isInRect(GameConfig.screenWidth - 15, GameConfig.screenHeight - 15, 15, 15, x, y))
                listener.handleEvent(new Event(this.finishEvent + 0, 0, this));
        }
        // Every tap also acts as a confirm, wherever it lands, in addition to any corner event
        // above.
        if (showIndex == -1) {
            if (pageIndex < this.pages.size() - 1) {
                listener.handleEvent(new Event(this.eventBase + 1, 0, this));
                nextPage();
            } else this.listener.handleEvent(new Event(eventBase + 0, 0, this));
        } else showIndex = -1;
    }

    public void onPointerPressed(int x, int y) {
    }

}
