/*
 * Interface the engine calls to report a call's statistics, in three forms.
 */
package com.zalrebex.zangi.core.wrapper;

/** Receives the engine's call statistics. */
public interface StatisticListener {
    void updateStatistic(int rx, int tx, double av, double loss, double jitter, int lost, int rtt);

    void updateBCStatistic(int boundleCount, int bytesIn, int bytesOut);

    /**
     * The value arrives as text, with a flag for video.
     */
    void updateP2PStatistic(String value, boolean isVideo);
}
