package game.module.control;

import game.engine.GameView;
import game.engine.event.Event;

/**
 * A control module (sub-module) object may have a ControlListener attached to
 * listen to events triggered by the control module.
 *
 */
public interface ControlListener {
    /**
     * Handle an event
     *
     * @param e The event to handle
     */
    void handleEvent(Event e);

    /**
     * Return the canvas that this control listener should be bound to
     *
     * @return the GameView canvas
     */
    GameView getCanvas();

}
