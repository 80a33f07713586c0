package com.velnodex.android.xml;

import android.util.Log;

import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.event.EventSourceImpl;
import com.velnodex.util.net.YoHttpResponse;
import com.velnodex.util.poller.UrlPoller;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * Class to wrap up polling of a VMAP document and the parsing of its content.
 * Using this class enables the developer to abstract away the above capabilities from the main application logic.
 */

public class VmapPoller implements EventSource<VmapPayload>
{
    /**
     * Default poll interval in seconds. It is used for the repeating schedule, after a failed
     * poll, and when a response has no Retry-After header.
     */
    private static double POLL_SECS = 10;

    private boolean mRunning;
    private EventSourceImpl<VmapPayload> mEventSourceDelegate = new EventSourceImpl<VmapPayload>();
    private UrlPoller mUrlPoller;
    private VmapPayload mLastVmapResponse;

    /**
     * Construct a new poller using a VMAP url.
     *
     * @param vmapUrl a VMAP URL.
     */
    public VmapPoller( String vmapUrl )
    {
        initialiseUrlPoller( vmapUrl );
    }

    /**
     * Add listeners of type {@link EventListener}.
     *
     * @param listeners A listener collection.
     */
    public void addAllListeners( Collection<EventListener<VmapPayload>> listeners )
    {
        mEventSourceDelegate.addAllListeners( listeners );
    }

    /**
     * Add a listener of type {@link EventListener}.
     *
     * @param listener A listener.
     */
    @Override
    public void addListener( EventListener<VmapPayload> listener )
    {
        mEventSourceDelegate.addListener( listener );
    }

    /**
     * Create the poller for the given URL
     * @param vmapUrl the URL to poll
     */
    private void initialiseUrlPoller( String vmapUrl )
    {
        mUrlPoller = new UrlPoller( vmapUrl, true );
        Log.i("YoAdManagement", "VmapPoller.initialiseUrlPoller - url: " + vmapUrl );

        // Every HTTP response from the UrlPoller is handled by onSessionStateChange.
        EventListener<YoHttpResponse> listener = new EventListener<YoHttpResponse>() {
            @Override
            public void handle( Event<YoHttpResponse> event )
            {
                onSessionStateChange( event.getPayload() );
            }
        };

        mUrlPoller.addListener( listener );
    }

    /**
     * Is this poller started
     * 
     * @return true if the poller is running
     */
    public boolean isRunning()
    {
        return mRunning;
    }

    /**
     * This is called when we get a HTTP response after polling the VMAP URL
     * @param response the HTTP response
     */
    protected void onSessionStateChange( YoHttpResponse response )
    {
        String pollMessage = "";
        // Only a running poller schedules a further poll here. A response handled while stopped is
        // still parsed below but schedules nothing.
        if (mRunning)
        {
	        // A non-200 response is not parsed. Another poll follows in POLL_SECS (10 s = 10000
	        // ms), and the stored payload and listeners are left as they were.
	        if( response.getStatus() != HttpURLConnection.HTTP_OK )
	        {
	            Log.d("YoAdManagement", "VmapPoller.onSessionStateChange - Poll failed, poll again in: " + POLL_SECS + " secs" );
	            mUrlPoller.pollDelayed( ( int ) ( POLL_SECS * 1000 ) );
	            return;
	        }

	        String delayString = null;
	        Map<String, String> headers = response.getHeaders();
	        if( headers != null )
	            delayString = headers.get( "Retry-After" );
	        // Retry-After is read as seconds and may be fractional. For example, "2.5" gives a
	        // 2500 ms delay. With no header the 10 s default applies.
	        double delay = delayString == null ? POLL_SECS : Double.valueOf( delayString );
	        mUrlPoller.pollDelayed( ( int ) ( delay * 1000 ) );
	        pollMessage = ", poll again in: " + delay + " secs";
        }

        // The whole response body is written to the debug log on every poll.
        Log.d("YoAdManagement", "VmapPoller.onSessionStateChange - VMAP data: " + new String( response.getContent() ) );
        VmapPayload vmapResponse = VmapParser.parse( response.getContent() );

        // A null result clears the stored payload, so the next parsed payload is reported even if
        // it matches the one before.
        if( vmapResponse == null )
        {
            Log.d("YoAdManagement", "VmapPoller.onSessionStateChange - Poll complete, no VMAP data" + pollMessage );
            mLastVmapResponse = null;
        }
        else if( vmapResponse.equals( mLastVmapResponse ) )
        { // content unchanged, nothing to notify
            Log.d("YoAdManagement", "VmapPoller.onSessionStateChange - Poll complete, VMAP content unchanged" + pollMessage );
            return;
        }
        else
        { // new VMAP info, notify listeners
            Log.d("YoAdManagement", "VmapPoller.onSessionStateChange - Poll complete, new VMAP data" + pollMessage );
            mLastVmapResponse = vmapResponse;
            mEventSourceDelegate.notify( vmapResponse );
        }
    }

    /**
     * Remove all listeners of type {@link EventListener}.
     */
    public void removeAllListeners()
    {
        mEventSourceDelegate.removeAllListeners();
    }

    /**
     * Remove a listener of type {@link EventListener}.
     *
     * @param listener A listener.
     */
    public void removeListener( EventListener<VmapPayload> listener )
    {
        mEventSourceDelegate.removeListener( listener );
    }

    /**
     * Shutdown the poller. This method should be called on exit.
     * Stops polling and then shuts down the underlying {@link UrlPoller}.
     */
    public void shutdown()
    {
        // Pending polls are cancelled before the underlying UrlPoller is shut down.
        stop();
        mUrlPoller.shutdown();
        Log.v("YoAdManagement", "VmapPoller.shutdown - Poller shutdown" );
    }

    /**
     * Starts repeated polling but does nothing if the poller is already running.
     */
    public synchronized void start()
    {
        if( !mRunning )
        {
            mRunning = true;
            // Both arguments are POLL_SECS in milliseconds: 10 * 1000 = 10000. Each response also
            // schedules a delayed poll through pollDelayed, on top of this repeating schedule.
            int interval = (int) (POLL_SECS * 1000);
            mUrlPoller.pollRepeated(interval, interval);
            Log.v("YoAdManagement", "VmapPoller.start - Poller started" );
        }
    }

    /**
     * Stops the poller, cancelling any pending polls
     */
    public synchronized void stop()
    {
        if( mRunning )
        {
            mUrlPoller.cancelAllPolls();
            mRunning = false;
            Log.v("YoAdManagement", "VmapPoller.stop - Poller stopped" );
        }
    }
}
