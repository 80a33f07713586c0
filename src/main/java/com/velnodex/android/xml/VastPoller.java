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
 * Class to wrap up polling of the XML document contained at a URL for adverts
 * Using this class enables the developer to abstract away the above capabilities from the main application logic.
 */

public class VastPoller implements EventSource<VastPayload>
{
    /**
     * Default poll interval in seconds. It is used after a failed poll and when a response has no
     * Retry-After header.
     */
    private static double POLL_SECS = 10;

    private boolean mPrefetchStatics;
    private boolean mPrefetchIFrames;
    private boolean mRunning;
    private EventSourceImpl<VastPayload> mEventSourceDelegate = new EventSourceImpl<VastPayload>();
    private UrlPoller mUrlPoller;
    private VastPayload mLastVastResponse;

    /**
     * Construct a new poller using a VAST url.
     *
     * @param vastUrl a VAST URL.
     */
    public VastPoller( String vastUrl, boolean prefetchStatics, boolean prefetchIFrames )
    {
        mPrefetchStatics = prefetchStatics;
        mPrefetchIFrames = prefetchIFrames;
        initialiseUrlPoller( vastUrl );
    }

    /**
     * Add listeners of type {@link EventListener}.
     *
     * @param listeners A listener collection.
     */
    public void addAllListeners( Collection<EventListener<VastPayload>> listeners )
    {
        mEventSourceDelegate.addAllListeners( listeners );
    }

    /**
     * Add a listener of type {@link EventListener}.
     *
     * @param listener A listener.
     */
    @Override
    public void addListener( EventListener<VastPayload> listener )
    {
        mEventSourceDelegate.addListener( listener );
    }

    /**
     * Create the poller for the given URL
     * @param vastUrl the URL to poll
     */
    private void initialiseUrlPoller( String vastUrl )
    {
        mUrlPoller = new UrlPoller( vastUrl, true );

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
     * This is called when we get a HTTP response after polling the VAST URL
     * @param response the HTTP response
     */
    protected void onSessionStateChange( YoHttpResponse response )
    {
        String pollMessage = "";
        // Only a running poller schedules its next poll here. A response handled while stopped is
        // still parsed below but schedules nothing.
        if (mRunning)
        {
	        // A non-200 response is not parsed. The next poll follows in POLL_SECS (10 s = 10000
	        // ms), and the stored payload and listeners are left as they were.
	        if( response.getStatus() != HttpURLConnection.HTTP_OK )
	        {
	            Log.d("YoAdManagement", "VastPoller.onSessionStateChange - Poll failed, poll again in: " + POLL_SECS + " secs" );
	            mUrlPoller.pollDelayed( ( int ) ( POLL_SECS * 1000 ) );
	            return;
	        }
	
	        String delayString = null;
	        Map<String, String> headers = response.getHeaders();
	        if( headers != null )
	            delayString = headers.get("Retry-After");
	        // Retry-After is read as seconds and may be fractional. For example, "2.5" gives a
	        // 2500 ms delay. With no header the 10 s default applies.
	        double delay = delayString == null ? POLL_SECS : Double.valueOf( delayString );
	        mUrlPoller.pollDelayed( ( int ) ( delay * 1000 ) );
	        pollMessage = ", poll again in: " + delay + " secs";
        }

        VastPayload vastResponse = VastParser.parse( response.getContent(), mPrefetchStatics, mPrefetchIFrames );
        // A null result clears the stored payload, so the next parsed payload is reported even if
        // it matches the one before.
        if( vastResponse == null )
        {
            Log.d("YoAdManagement", "VastPoller.onSessionStateChange - Poll complete, no VAST data" + pollMessage );
            mLastVastResponse = null;
        }
        else if( vastResponse.equals( mLastVastResponse ) )
        { // content unchanged, nothing to notify
            Log.d("YoAdManagement", "VastPoller.onSessionStateChange - Poll complete, VAST content unchanged" + pollMessage );
            return;
        }
        else
        { // new VAST info, notify listeners
            Log.d("YoAdManagement", "VastPoller.onSessionStateChange - Poll complete, new VAST data" + pollMessage );
            mLastVastResponse = vastResponse;
            mEventSourceDelegate.notify( vastResponse );
        }
    }

    /**
     * Remove all listeners of type {@link EventListener}.
     *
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
    public void removeListener( EventListener<VastPayload> listener )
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
        Log.v("YoAdManagement", "VastPoller.shutdown - Poller shutdown" );
    }

    /**
     * Starts the poller but does nothing if it is already running.
     */
    public synchronized void start()
    {
        // This issues one immediate poll. Later polls come only from the response handler, which
        // schedules the next one on every response while running.
        if( !mRunning )
        {
			mRunning = true;
	        mUrlPoller.poll();
	        Log.v("YoAdManagement", "VastPoller.start - Poller started" );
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
            Log.v("YoAdManagement", "VastPoller.stop - Poller stopped" );
        }
    }
}
