/*
 * Holds three flags that the audio service's controllers read and set. Nothing here ties the flags
 * to each other, so callers must keep them consistent as the pre-roll and breaking-news steps
 * begin and end.
 */
package com.mirabex.tunekast3.controllers;

/**
 * What the audio service is in the middle of: the pre-roll ad before the stream, breaking news.
 */
public class StateController {
    private boolean processingPreRollAudio;
    private boolean audioAdPlayed;
    private boolean processingBreakingNews;

    public boolean isProcessingPreRollAudio() {
        return processingPreRollAudio;
    }

    /**
     * Package-private, like the breaking-news setter: only classes in the controllers package can
     * change these two flags, while anyone can read them.
     */
    void setProcessingPreRollAudio(boolean processingPreRollAudio) {
        this.processingPreRollAudio = processingPreRollAudio;
    }

    boolean isAudioAdPlayed() {
        return audioAdPlayed;
    }

    public void setAudioAdPlayed(boolean audioAdPlayed) {
        this.audioAdPlayed = audioAdPlayed;
    }

    public boolean isProcessingBreakingNews() {
        return processingBreakingNews;
    }

    void setProcessingBreakingNews(boolean processingBreakingNews) {
        this.processingBreakingNews = processingBreakingNews;
    }
}
