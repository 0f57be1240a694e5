/*
 * Polls a StatsProvider once per second through an Android Handler and pushes a multi-line text
 * summary of the returned PlayerStats to the attached view. start posts the first refresh at once,
 * and each handled message schedules the next one. The loop therefore runs until stop or pause
 * removes the pending message. resume restarts the loop only when a handler exists and nothing is
 * queued. createPlayerData builds the text and scales bit and byte counts with decimal units.
 */
package com.telrorix.player.presenter;

import android.os.Handler;
import android.os.Message;

import com.telrorix.player.entity.PlayerStats;
import com.telrorix.player.statistics.StatsProvider;

import java.text.DateFormat;
import java.util.Date;

public class DceStatsPresenter {

    public interface StatsView {

        void updateData(String data);
    }

    // Const

    private static final int STATS_REFRESH_MILLIS = 1000;

    // Members

    private StatsView view;
    private final StatsProvider provider;
    private Handler handler;

    // Ctor

    public DceStatsPresenter(StatsProvider provider) {

        this.provider = provider;
    }

    // Getters / Setters

    public void setView(StatsView view) {

        this.view = view;
    }

    // Actions

    public void start() {

        stop();

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (view != null)
                {
                    view.updateData(createPlayerData());
                }

                // The next refresh is scheduled even when no view is attached, so the loop keeps
                // running and the stats are simply not shown.
                handler.sendEmptyMessageDelayed(0, STATS_REFRESH_MILLIS);

                return true;
            }
        });

        // The first refresh is sent without delay, so the view is filled as soon as start runs
        // rather than a second later.
        handler.sendEmptyMessage(0);
    }

    private String createPlayerData() {

        PlayerStats stats = provider.getPlayerStats();

        String data = "Uri: " + stats.getUri();

        // Wall-clock milliseconds are formatted with the default locale's date and time style.
        data += "\n" + "Load time: " + DateFormat.getDateTimeInstance().format(new Date(stats.getLoadedTimeMs()));

        data += "\n\n" + "Download speed: " + formatBits(stats.getBitrateEstimate()) + "ps";
        data += "\n" + "Data downloaded: " + formatBytes(stats.getTotalBytes());

        // Milliseconds are cut to whole seconds by integer division, so 2999 ms shows as 2 s.
        data += "\n\n" + "Playback time: " + (stats.getPlaybackTime() / 1000) + " s";
        data += "\n" + "Frames dropped: " + stats.getDroppedFrames();

        data += "\n\n" + "Total buffered duration: " + (stats.getTotalBufferedDurationMs() / 1000) + " s";

        data += "\n\n" + "Player size: " + String.format("[%d, %d]", stats.getSurfaceWidth(), stats.getSurfaceHeight());
        data += "\n" + "Video size: " + String.format("[%d, %d]", stats.getVideoWidth(), stats.getVideoHeight());

        data += "\n\n" + "Last event time: " + DateFormat.getDateTimeInstance().format(new Date(stats.getLastEventTimeMs()));
        data += "\n";

        return data;
    }

    /**
     * Divides by powers of 1000 and uses strict greater-than, so exactly 1000 stays "1000 b" while
     * 1500 becomes "1.50 Kb". The caller appends "ps" to turn this into a rate.
     */
    private String formatBits(long bits) {

        if (bits > 1000L * 1000L * 1000L)
        {
            return String.format("%.2f Gb", bits / 1000.f / 1000.f / 1000.f);
        }
        else if (bits > 1000L * 1000L)
        {
            return String.format("%.2f Mb", bits / 1000.f / 1000.f);
        }
        else if (bits > 1000L)
        {
            return String.format("%.2f Kb", bits / 1000.f);
        }
        else
        {
            return String.format("%d b", bits);
        }
    }

    /**
     * Uses the same thresholds as formatBits with byte suffixes; for example, 2,500,000 becomes
     * "2.50 MB".
     */
    private String formatBytes(long bytes) {

        if (bytes > 1000L * 1000L * 1000L)
        {
            return String.format("%.2f GB", bytes / 1000.f / 1000.f / 1000.f);
        }
        else if (bytes > 1000L * 1000L)
        {
            return String.format("%.2f MB", bytes / 1000.f / 1000.f);
        }
        else if (bytes > 1000L)
        {
            return String.format("%.2f KB", bytes / 1000.f);
        }
        else
        {
            return String.format("%d B", bytes);
        }
    }

    public void stop() {

        if (handler != null)
        {
            handler.removeMessages(0);

            handler = null;
        }
    }

    public void pause() {

        if (handler != null)
        {
            handler.removeMessages(0);
        }
    }

    public void resume() {

        if (handler != null && !handler.hasMessages(0))
        {
            handler.sendEmptyMessage(0);
        }
    }

    public boolean isStarted() {

        return handler != null;
    }

    public boolean isRunning() {

        return handler != null && handler.hasMessages(0);
    }
}
