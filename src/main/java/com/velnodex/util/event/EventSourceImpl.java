package com.velnodex.util.event;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Default implementation of the EventSource interface
 *
 * This class is used as a default implementation of the EventListener
 * notification control and listener management methods
 *
 * @param <P> data type used to represent the event source data
 *
 */
public class EventSourceImpl<P> implements EventSource<P>
{
    /**
     * The collection of event listeners
     */
    private Collection<EventListener<P>> mListeners;

    /**
     * Default constructor initialises internal data
     * structures.
     */
    public EventSourceImpl()
    {
        // Labeling the list as a CopyOnWrite array indicates it will be thread safe
        mListeners = new CopyOnWriteArraySet<EventListener<P>>();
    }

    /**
     * Add all listeners within the collection to the internal list
     *
     * @param listeners Collection of event listeners
     */
    public void addAllListeners(Collection<EventListener<P>> listeners)
    {
       // Listeners already present are not added again, because the backing collection is a set.
       mListeners.addAll(listeners);
    }

    /**
     * Add a listener to the event source
     *
     * @param listener EventListener provided by client
     */
    public void addListener(EventListener<P> listener)
    {
        // Registering the same listener twice has no effect, so it is still notified only once per
        // event.
        mListeners.add(listener);
    }

    /**
     * Notify all registered listeners that there might be some data
     * they are interested in.
     *
     * @param event used to wrap event source data when dispatched
     */
    public void notify(Event<P> event)
    {
        // Iteration walks a snapshot, so listeners added or removed during dispatch, even from
        // handle, only affect later events. An exception from handle stops delivery to the
        // remaining listeners.
        for(EventListener<P> l : mListeners) l.handle(event);
    }

    /**
     * Notify all registered listeners that there might be some data
     * they are interested in.
     *
     * @param payload used to wrap event source data when dispatched
     */
    public void notify(P payload)
    {
        // Passes this instance as the source, so listeners can tell which source raised the event.
        notify(payload, this);
    }

    /**
     * Notify all registered listeners that there might be some data
     * they are interested in.
     *
     * @param payload used to wrap event source data when dispatched
     * @param source the object that originated the notification.
     */
    public void notify(P payload, EventSource<P> source)
    {
        // One Event instance is shared by every listener in this dispatch.
        notify(new Event<P>(payload, source));
    }

    /**
     * Remove all listeners to the event source
     *
     */
    public void removeAllListeners()
    {
        mListeners.clear();
    }

    /**
     * Remove a listener from the event source
     *
     * @param listener EventListener to be removed from the internal list
     */
    public void removeListener(EventListener<P> listener)
    {
        // Removing a listener that was never added is a no-op.
        mListeners.remove(listener);
    }
}
