/*
 * Immutable snapshot of a player's playback state, playhead in milliseconds and touched flag,
 * passed as event data; all fields are fixed at construction and read through plain getters.
 */
package com.velnodex.hls.player;

/**
 * The state a player reports through the event source given to a session.
 */
public class PlayerState
{
    /**
     * The playback state of the player.
     */
    private final PlaybackState mPlaybackState;

    /**
     * The playhead position in milliseconds.
     */
    private final long mPlaybackPosition;

    /**
     * Whether the state has already been acted upon.
     */
    private final boolean mTouched;

    /**
     * Create a player state.
     *
     * @param playbackState the playback state of the player
     * @param playbackPosition the playhead position in milliseconds
     * @param touched whether the state has already been acted upon
     */
    public PlayerState(PlaybackState playbackState, long playbackPosition, boolean touched)
    {
        mPlaybackState = playbackState;
        mPlaybackPosition = playbackPosition;
        // With no setter, marking a state as acted upon means creating a new PlayerState with
        // touched set to true.
        mTouched = touched;
    }

    public PlaybackState getPlaybackState()
    {
        return mPlaybackState;
    }

    public long getPlaybackPosition()
    {
        return mPlaybackPosition;
    }

    public boolean isTouched()
    {
        return mTouched;
    }
}
