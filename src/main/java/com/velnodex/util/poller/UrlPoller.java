package com.velnodex.util.poller;

import com.velnodex.util.Constant;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.event.EventSourceImpl;
import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;
import com.velnodex.util.net.YoHttpResponse;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Poller of HTTP URLs.
 */
public class UrlPoller implements EventSource<YoHttpResponse>
{
    /**
     * <p>
     * The delegated event source holding the listeners.
     */
    private EventSourceImpl<YoHttpResponse> mEventSourceDelegate = new EventSourceImpl<YoHttpResponse>();

    /**
     * <p>
     * Irregular poll task future.
     */
    private Future<?> mIrregularFuture;

    /**
     * <p>
     * The last observed content.
     */
    private byte[] mLastContent;
    
    /**
     * <p>
     * Indicates whether notification occurs on no content change.
     */
    private boolean mNotifyOnNoChange;

    /**
     * <p>
     * The poll URL.
     */
    private String mPollUrl;
    
    /**
     * <p>
     * Repeated, regular poll task future.
     */
    private Future<?> mRegularFuture;
    
    /**
     * <p>
     * Indicates whether the poller is running.
     */
    private boolean mRunning;

    /**
     * <p>
     * The user agent.
     */
    private String mUserAgent;

    /**
     * <p>
     * The executor running the poll tasks.
     */
    private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * <p>
     * Parameterise the HTTP URL.
     *
     * @param pollUrl  The poll URL.
     */
    public UrlPoller( String pollUrl )
    {
        mPollUrl = pollUrl;
    }

    /**
     * <p>
     * Parameterise the HTTP URL and the no-change notification option.
     *
     * @param pollUrl          The poll URL.
     * @param notifyOnNoChange  The no-change notification option.
     */
    public UrlPoller( String pollUrl, boolean notifyOnNoChange )
    {
        this( pollUrl );
        mNotifyOnNoChange = notifyOnNoChange;
    }

    /**
     * <p>
     * Parameterise the HTTP URL and the user-agent.
     *
     * @param pollUrl    The poll URL.
     * @param userAgent  The user-agent.
     */
    public UrlPoller( String pollUrl, String userAgent )
    {
        mPollUrl   = pollUrl;
        mUserAgent = userAgent;
    }

    /**
     * <p>
     * Parameterise the HTTP URL, the user-agent and the no-change notification option.
     *
     * @param pollUrl          The poll URL.
     * @param userAgent         The user agent.
     * @param notifyOnNoChange  The no-change notification option.
     */
    public UrlPoller( String pollUrl, String userAgent, boolean notifyOnNoChange )
    {
        this( pollUrl, userAgent );
        mNotifyOnNoChange = notifyOnNoChange;
    }

    /**
     * <p>
     * Add all listeners.
     *
     * @param values  The collection of listeners to be added.
     */
    @Override
    public void addAllListeners( Collection<EventListener<YoHttpResponse>> values )
    {
        mEventSourceDelegate.addAllListeners( values );
    }

    /**
     * <p>
     * Add a listener.
     *
     * @param listener  The listener to receive change notification.
     */
    @Override
    public void addListener( EventListener<YoHttpResponse> listener )
    {
        mEventSourceDelegate.addListener( listener );
    }

    /**
     * <p>
     * Cancel all outstanding polls requests.
     */
    synchronized public void cancelAllPolls()
    {
        if( mRegularFuture != null )
        {
            // cancel(false) lets a poll already in progress finish; only later runs are prevented.
            mRegularFuture.cancel( false );
            mRegularFuture = null;
            mRunning = false;
        }
        
        if( mIrregularFuture != null )
        { 
            mIrregularFuture.cancel( false );
            mIrregularFuture = null;
        }
    }

    /**
     * <p>
     * Stop repeated polling.
     */
    synchronized public void cancelPollRepeat()
    {
        if( mRegularFuture == null )
        {
            YoLog.w( "YoUtil", "UrlPoller.cancelPollRepeat - No repeated poll, request ignored" );
            return;
        }

        mRegularFuture.cancel( false );
        mRegularFuture = null;
        mRunning = false;
    }

    /**
     * <p>
     * Accessor for the poll URL.
     * 
     * @return The poll URL.
     */
    public String getPollUrl()
    {
        return mPollUrl;
    }

    /**
     * <p>
     * Accessor for the user-agent.
     *
     * @return The user-agent.
     */
    String getUserAgent()
    {
        return mUserAgent;
    }

    /**
     * <p>
     * Determine whether the poller is currently running.
     * 
     * @return true if the polling is currently running, false otherwise.
     */
    public boolean isRunning()
    {
        return mRunning;
    }

    /**
     * <p>
     * Issue a one-shot poll.
     */
    synchronized public void poll()
    {
        // All tasks share one thread, so polls never overlap and mLastContent is touched by that
        // thread only.
        mExecutor.execute( new PollTask() );
    }
    
    /**
     * <p>
     * Schedule a single-shot, delayed poll.
     *
     * @param delayMillis  The delay before the poll.
     */
    synchronized public void pollDelayed( int delayMillis )
    {
        // Only one delayed poll can be pending; the running task clears mIrregularFuture, after
        // which another can be scheduled.
        if( mIrregularFuture != null )
        {
            YoLog.w( "YoUtil", "UrlPoller.pollDelayed - Poll already scheduled, request ignored" );
            return;
        }

        mIrregularFuture = mExecutor.schedule( new PollTask(), delayMillis, TimeUnit.MILLISECONDS );
    }
    
    /**
     * <p>
     * Schedule a repeated poll.
     *
     * @param delayMillis  The phase delay.
     * @param pollMillis   The poll period.
     */
    synchronized public void pollRepeated( int delayMillis, int pollMillis )
    {
        if( mRegularFuture != null )
        {
            YoLog.w( "YoUtil", "UrlPoller.pollRepeated - Already polling repeatedly, request ignored" );
            return;
        }

        // At a fixed rate, runs start every pollMillis from the first; an overrunning poll delays
        // the next but never runs alongside it. An exception escaping run() would stop all later
        // runs.
        mRegularFuture = mExecutor.scheduleAtFixedRate( new PollTask(), delayMillis, pollMillis, TimeUnit.MILLISECONDS );
        mRunning = true;
    }

    /**
     * <p>
     * Removes all listeners.
     */
    @Override
    public void removeAllListeners()
    {
        mEventSourceDelegate.removeAllListeners();
    }

    /**
     * <p>
     * Removes a listener.
     *
     * @param listener  The listener to be removed.
     */
    @Override
    public void removeListener( EventListener<YoHttpResponse> listener )
    {
        mEventSourceDelegate.removeListener( listener );
    }

    /**
     * <p>
     * Shutdown the poller.
     */
    synchronized public void shutdown()
    {
        // Polls are cancelled before the executor stops. The executor is not recreated, so a
        // poller that has been shut down cannot poll again.
        removeAllListeners();
        cancelAllPolls();
        mExecutor.shutdown();
        mExecutor = null;
        YoLog.d( Constant.DEBUG_LIFECYCLE, "YoUtil", "UrlPoller.shutdown - Poller shutdown" );
    }

    /**
     * <p>
     * HTTP poll task.
     */
    private class PollTask implements Runnable
    {
        /**
         * <p>
         * Fetch the poll URL and notify if appropriate.
         */
        @Override
        public void run()
        {
            try
            {
                YoLog.d( Constant.DEBUG_LIFECYCLE, "YoUtil", "PollTask.run - Poll commencing for URL: " + mPollUrl );
                // Cleared first so pollDelayed may schedule again. Regular and one-shot runs clear
                // it too.
                mIrregularFuture = null;

                // No client or timeouts are given, so each poll creates and closes its own client
                // and uses the shared cookie store.
                YoHttpRequest request  = new YoHttpRequest( mPollUrl, mUserAgent );
                YoHttpResponse response = new YoHttpResponse();
                HttpUtils.getAll( request, response );

                // A non-200 status is only logged; listeners still get the failed response unless
                // the no-change check below suppresses it.
                if( response.getStatus() != HttpURLConnection.HTTP_OK )
                {
                    YoLog.w( "YoUtil", "PollTask.run - Failed to read location ]" + mPollUrl + "[" );
                }

                if( mNotifyOnNoChange == false )
                {
                    byte[] content = response.getContent();
                    // Arrays.equals treats two nulls as equal, so repeated failures, or a first
                    // poll with no body, are not reported; only a change in bytes notifies.
                    if( Arrays.equals( content, mLastContent ) )
                    {
                        YoLog.d( Constant.DEBUG_LIFECYCLE, "YoUtil", "PollTask.run - Poll complete, content unchanged" );
                        return;
                    }
                    
                    // Kept only for comparison; with mNotifyOnNoChange set it is never updated and
                    // every poll notifies.
                    mLastContent = content;
                }

                mEventSourceDelegate.notify( response );
            }
            catch( Throwable t )
            {
                // Catching everything keeps a repeated schedule alive after an error in the
                // request or in a listener.
                YoLog.e( "YoUtil", "PollTask.run - Poll failed", t );
            }
        }
    }
}
