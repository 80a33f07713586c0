package com.velnodex.util.event;

/**
 * Base-class used as the event container that the event source/listener
 * can communicate over.
 *
 * @param <P> data type used to represent the event source data
 */
public class Event<P>
{
    /**
     * The event payload data
     */
    private P mPayload;

    /**
     * Stays null when the event is built with the payload-only constructor.
     */
    private EventSource<P> mSource;

    /**
     * Create a new event using the supplied payload
     *
     * @param payload data representing the state that has
     *    changed on the object that raised the event.
     */
    public Event(P payload)
    {
        // No source is recorded here, so getSource returns null for this event.
        mPayload = payload;
    }

     /**
     * Create a new event using the supplied payload
     *
     * @param payload data representing the state that has
     *    changed on the object that raised the event.
     *
     * @param source the source of the notification.
     */
    public Event(P payload, EventSource<P> source)
    {
        mPayload = payload;
        mSource = source;
    }

    /**
     * Get the payload data from the event instance
     *
     * @return the payload data inserted to the event instance
     */
    public P getPayload() {
        return mPayload;
    }

    /**
     * Returns null unless the two-argument constructor supplied a source.
     */
    public EventSource<P> getSource()
    {
        return(mSource);
    }
}
