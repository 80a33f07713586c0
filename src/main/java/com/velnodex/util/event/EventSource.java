package com.velnodex.util.event;

import java.util.Collection;

/**
 * Interface used by components to expose the event-listener
 * management operations, such as adding and removing listeners.
 *
 * @param <P> data type used to represent the event source data
 */
public interface EventSource<P>
{
    /**
     * Add all listeners within the collection to the internal list
     *
     * @param listeners Collection of event listeners
     */
    public void addAllListeners(Collection<EventListener<P>> listeners);

    /**
     * Add a listener to the event source
     *
     * @param listener EventListener provided by client
     */
    public void addListener(EventListener<P> listener);

    /**
     * Remove a listener from the event source
     *
     * @param listener EventListener used to remove
     */
    public void removeListener(EventListener<P> listener);

    /**
     * Remove all listeners from the event source
     *
     */
    public void removeAllListeners();
}
