package com.velnodex.util;

/**
 * Constants used throughout the VAST package.
 */
public class Constant
{
    /**
     * The LOG Tag used by the logging endpoints
     */
    public static final String LOG_TAG = "YoUtil";

    /**
     * Debug flags used for verbose logging.
     */
    public static final int DEBUG_SERVER_INIT      = 0x00000001;
    /**
     * Each flag is a distinct bit, so several can be OR-ed together into DEBUG_FLAGS.
     */
    public static final int DEBUG_PROXY_INIT       = 0x00000002;
    public static final int DEBUG_VAST_POLLING     = 0x00000004;
    public static final int DEBUG_VMAP_POLLING     = 0x00000008;
    public static final int DEBUG_RAW_XML          = 0x00000010;
    public static final int DEBUG_REPORTS          = 0x00000020;
    public static final int DEBUG_ID3TAG           = 0x00000040;
    public static final int DEBUG_PARSING          = 0x00000080;
    public static final int DEBUG_HEARTBEAT_STATE  = 0x00000100;
    public static final int DEBUG_LIFECYCLE        = 0x00000200;
    public static final int DEBUG_FILLER           = 0x00000400;

    /**
     * 0x5 is DEBUG_SERVER_INIT (0x1) | DEBUG_VAST_POLLING (0x4). The field is not final, so it can
     * be changed at runtime.
     */
    public static int DEBUG_FLAGS = 0x000000005;
}
