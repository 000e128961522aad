package game.module.control;

import game.engine.Sprite;
import game.engine.common.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * This is a sub-module of the general engine. A control module is an interactive
 * control, for example a menu list, a picture selector, etc... This control may
 * have a listener attached to it.
 */
public abstract class ControlModule extends Sprite {

    /**
     * The mode of operation of this control.
     */
    protected int mode = 0;
    /**
     * Indicates if this control is active or not.
     */
    protected boolean active = false;
    /**
     * True if this control is in closing mode.
     */
    protected boolean closing = false;
    /**
     * The ControlListener listening to events triggered by this control
     */
    protected ControlListener listener;

    protected Rect bounds = null;

    /**
     * Create a ControlModule
     *
     * @param bounds A Rectangle that specifies the location and size of the new panel
     */
    public ControlModule(Rect bounds) {
        // The Sprite is sized from bounds and then placed at its corner. bounds must not be null.
        super(bounds.getWidth(), bounds.getHeight());
        this.x = bounds.getX();
        this.y = bounds.getY();
        // Keeps the caller's Rect itself, not a copy, so later changes to that object are seen
        // through bounds.
        this.bounds = bounds;
    }

    /**
     * Empty by default. Subclasses override it.
     */
    public void process(boolean[] keys, Graphics g) {
    }

    /**
     * Attach a ControlListener to this control.
     *
     * @param listener The listener to attach
     */
    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Indicates whether the control is finished.
     *
     * @return True if the control is finished, false otherwise.
     */
    public abstract boolean isFinished();

    /**
     * Indicates whether the control can be dismissed.
     *
     * @return True if the control can be dismissed, false otherwise.
     */
    public abstract boolean isDismissable();

    /**
     * Handle key-pressed events.
     *
     * @param keyCode The code of the key pressed.
     */
    public void onKeyPressed(int keyCode) {
    }

    /**
     * Handle key-released events.
     *
     * @param keyCode The code of the key released.
     */
    public void onKeyReleased(int keyCode) {
    }

    /**
     * Handle pointer-dragged events
     */
    public void onPointerDragged(int x, int y) {
    }

    /**
     * Pointer handlers are empty here. A subclass overrides only the ones it needs.
     */
    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    /**
     * Activate this control module.
     */
    public void activate() {
        active = true;
    }

    /**
     * Deactivate this control module.
     */
    public void deactivate() {
        active = false;
    }

    /**
     * Close this control module (start the closing operations).
     */
    public void close() {
        // Only sets the flag. Each subclass decides what closing does. TextBox, for example, hides
        // its scroll marker after one more paint.
        closing = true;
    }

    /**
     * Change mode for this control module. Each subclass may have a number of
     * possible modes.
     *
     * @param newMode The mode the control module should switch to.
     */
    public void setMode(int newMode) {
        // No range check is made. What each value means is up to the subclass.
        this.mode = newMode;
    }

    /**
     * Return the current mode for this control module.
     *
     * @return The current mode of this control module.
     */
    public int getMode() {
        return this.mode;
    }

}
