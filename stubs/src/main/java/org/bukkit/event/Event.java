// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event;

/** Base of all events. Subclasses provide getHandlers(). */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** True when the event is fired off the main thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    /** Outcome of an event part that can be allowed, denied or left to the default. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
