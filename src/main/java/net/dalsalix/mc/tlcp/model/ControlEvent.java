package net.dalsalix.mc.tlcp.model;

/**
 * Tells the lock how a user interaction ended (layout: net.dalsalix.mc.tlcp.codec.ControlEventCodec).
 */
public class ControlEvent extends Entity
{
    /**
     * The ordinal is the wire value: reordering the constants changes the format.
     */
    public enum EventType
    {
        UserInteractionCompleted,
        UserInteractionCompletedUnauthorized,
        UserInteractionCompletedWithError
    }

    private final EventType eventType;

    public ControlEvent(EventType eventType)
    {
        this.eventType = eventType;
    }

    public EventType getEventType()
    {
        return eventType;
    }
}
