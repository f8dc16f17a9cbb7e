package com.mirabex.media;

/**
 * Stand-in for the media library's player service, which no registry serves: only the extra key
 * that the buffering broadcasts carry.
 */
public class MediaPlayerService {
    public static final String BUFFER_PERCENT = "BUFFER_PERCENT";
}
