/*
 * Carries the identity, stream address and optional pre-roll address of one episode, plus a
 * mutable pre-roll progress code. The service reads and updates that code as the pre-roll moves
 * from not played to playing to finished.
 */
package com.mirabex.tunekast3.models;

/**
 * The episode the service is pointed at. Preroll request: 0 none played yet, 4 the pre-roll plays,
 * 5 it has finished.
 */
public class EpisodeInfo {
    private final String episodeId;
    private final String episodeUrl;
    private final String preRollUrl;
    /**
     * Starts at 0, the int default, which matches the "none played yet" code.
     */
    private int prerollRequest;

    public EpisodeInfo(String episodeId, String episodeUrl, String preRollUrl) {
        this.episodeId = episodeId;
        this.episodeUrl = episodeUrl;
        this.preRollUrl = preRollUrl;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getEpisodeUrl() {
        return episodeUrl;
    }

    public String getPreRollUrl() {
        return preRollUrl;
    }

    public int getPrerollRequest() {
        return prerollRequest;
    }

    public void setPrerollRequest(int prerollRequest) {
        this.prerollRequest = prerollRequest;
    }
}
