package com.velnodex.util.event;

/**
 * Interface implemented by components that receive the events raised
 * by an EventSource.
 *
 * @param <P> data type used to represent the event source data
 */
public interface EventListener<P>
{
    /**
     * Handle an event raised by the event source.
     *
     * @param event the event, wrapping the source data
     */
    public void handle(Event<P> event);
}
