package game.engine.event;

/**
 * General event object.
 */
public class Event {
    /**
     * The code of this event.
     */
    private int code;
    /**
     * A value for this event.
     */
    private int value;
    /**
     * The object that generated this event.
     */
    private Object source = null;

    /**
     * Create a general event.
     *
     * @param value  The value of this event
     * @param source The source object that generated this event
     */
    public Event(int value, Object source) {
        this.code = 0;
        this.value = value;
        this.source = source;
    }

    /**
     * The two-argument constructor resets code to 0, so code must be assigned after it runs.
     */
    public Event(int code, int value, Object source) {
        this(value, source);
        this.code = code;
    }

    /**
     * @return The code of this event
     */
    public int getCode() {
        return this.code;
    }
}
