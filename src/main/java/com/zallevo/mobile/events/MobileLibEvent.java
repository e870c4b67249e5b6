package com.zallevo.mobile.events;

/**
 * Base class for all events raised by the {@code MobileLib}.
 */
public abstract class MobileLibEvent {

    /**
     * Casts the {@code MobileLibEvent} to the specified subclass type.
     *
     * @param eventType Class referencing the type of event.
     * @param <T>       Type of the {@code MobileLibEvent}.
     * @return The target instance as the target type. If the target instance type does not
     * match the target, {@code null} is returned.
     */
    public <T extends MobileLibEvent> T as(Class<T> eventType) {
        // Checking the type first lets a mismatch return null without throwing. The catch is
        // reached only if cast disagrees with isInstance.
        if (!eventType.isInstance(this)) {
            return null;
        }
        try {
            return eventType.cast(this);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Returns a value indicating whether the {@code MobileLibEvent} is of the specified type.
     *
     * @param eventType Class referencing the type of event.
     * @param <T>       Type of the {@code MobileLibEvent}.
     * @return Indicator whether the {@code MobileLibEvent} can be cast to the specified subclass.
     */
    public <T extends MobileLibEvent> boolean is(Class<T> eventType) {
        // Also true for subclasses, e.g. is(CommandExecutionEvent.class) is true for a
        // TriggerLockCommandEvent.
        return eventType.isInstance(this);
    }
}
