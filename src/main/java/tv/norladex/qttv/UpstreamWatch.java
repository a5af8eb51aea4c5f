package tv.norladex.qttv;

import android.os.Handler;
import android.util.Log;

/** Watches the upstream connection of a timeshift source by its bytes, and tells the listener
 *  when the connection ends or stays quiet for too long. Armed per source, disarmed per source. */
final class UpstreamWatch {

    static final long PAUSE_MS = 5_000;
    static final long REPLACE_LEAD_MS = 10_000;
    static final long DEAD_MS = 12_000;

    private static final String TAG = "norladex-upstream";
    private static final long TICK_MS = 1_000;
    private static final long PAUSE_WORTH_LOGGING_MS = 2_000;

    interface Runway {

        /** Milliseconds of picture left to play, or negative when unknown. */
        long runwayMs();
    }

    interface Listener {

        /** The upstream is lost. `ended` is true when the connection ended, false when it went
         *  quiet for too long. `reason` is for humans. */
        void onUpstreamLost(TimeshiftSource source, boolean ended, String reason);
    }

    private final Handler ui;

    private final Runway runway;

    private final Listener listener;

    /**
     * One Runnable instance, so removeCallbacks cancels the pending tick.
     */
    private final Runnable tick = this::check;

    private TimeshiftSource watched;

    private long pauseMs;

    UpstreamWatch(Handler ui, Runway runway, Listener listener) {
        this.ui = ui;
        this.runway = runway;
        this.listener = listener;
    }

    /** Starts watching `source` from now, replacing any source watched before. */
    void watch(TimeshiftSource source) {
        // Cancels the old tick chain so only one runs.
        stop();
        watched = source;
        pauseMs = 0;
        ui.postDelayed(tick, TICK_MS);
    }

    void stop() {
        ui.removeCallbacks(tick);
        watched = null;
    }

    private void check() {
        TimeshiftSource source = watched;
        if (source == null) {
            return;
        }
        long silent = source.upstreamIdleMs();
        // A negative idle time suppresses the "ended" report.
        if (!source.recording()) {
            // The source stopped recording: stop watching and report the end.
            stop();
            if (silent >= 0) {
                listener.onUpstreamLost(source, true, "connection ended");
            }
            return;
        }
        if (silent >= PAUSE_MS) {
            long runwayMs = runway.runwayMs();
            // After 5s of quiet, reports when under 10s of picture remains (unknown counts as
            // under), or after 12s regardless.
            if (runwayMs < REPLACE_LEAD_MS || silent >= DEAD_MS) {
                // Describe the situation and let the listener decide what to do about it.
                stop();
                listener.onUpstreamLost(source, false,
                        "quiet " + silent + "ms with "
                                + (runwayMs < 0 ? "unknown" : runwayMs + "ms") + " of picture left");
                return;
            }
        }
        // Silence shorter than the longest seen means bytes arrived and the pause is over.
        if (silent < pauseMs) {
            if (pauseMs >= PAUSE_WORTH_LOGGING_MS) {
                // A pause long enough to notice has ended.
                Log.i(TAG, "provider paused about " + pauseMs + "ms, then carried on");
            }
            pauseMs = 0;
        }
        // pauseMs holds the longest silence of the current pause, e.g. 3000 after ticks of 1000,
        // 2000, 3000.
        pauseMs = Math.max(pauseMs, silent);
        ui.postDelayed(tick, TICK_MS);
    }
}
