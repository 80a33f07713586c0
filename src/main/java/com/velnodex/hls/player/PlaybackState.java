package com.velnodex.hls.player;

/**
 * An enumeration used in the PlaybackListener to identify the receiver player state.
 *
 */
public enum PlaybackState
{
    /**
     * Indicates that the player has stopped buffering.
     */
    BUFFERING_END,
    /**
     * Indicates that the player is buffering.
     */
    BUFFERING_START,
    /**
     * The player has entered an error state.
     */
    ERROR,
    /**
     * The player has reached the end of the stream.
     */
    FINISHED,
    /**
     * The player is initialising.
     */
    INITIALISING,
    /**
     * The player has paused.
     */
    PAUSED,
    /**
     * The player has started to play.
     */
    PLAYING,
    /**
     * The player has been released.
     */
    RELEASED,
    /**
     * The player has stopped the current stream, but may still be used.
     */
    STOPPED,
    /**
     * The player has updated playhead position.
     */
    PLAYHEAD_UPDATE
}
