package com.mivorio.dev686881.app880142;

/**
 * How a remote track is played.
 */
public enum PlaybackMode {
    STREAM
}
