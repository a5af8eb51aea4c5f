/*
 * Polls a recording on the UI handler until it agrees to join after the previous one, then hands
 * both to the host exactly once. A new begin drops any earlier wait, and cancel stops polling.
 */
package tv.norladex.qttv;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Polls until {@code next} reports that it has joined after {@code prev}, or
 * the deadline passes, and then tells the host.
 */
final class RecordingJoin {

    static final long WAIT_WHILE_PLAYING_MS = 60_000;
    static final long WAIT_WHILE_STOPPED_MS = 3000;

    private static final long TICK_MS = 200;

    interface Host {
        void onJoined(TimeshiftSource prev, TimeshiftSource next);
    }

    private final Handler ui;
    private final Host host;

    private TimeshiftSource prev;
    private TimeshiftSource next;
    private long deadlineMs;

    private final Runnable tick = this::check;

    RecordingJoin(Handler ui, Host host) {
        this.ui = ui;
        this.host = host;
    }

    void begin(TimeshiftSource prev, TimeshiftSource next, long waitMs) {
        cancel();
        this.prev = prev;
        this.next = next;
        deadlineMs = SystemClock.elapsedRealtime() + waitMs;
        check();
    }

    void cancel() {
        ui.removeCallbacks(tick);
        prev = next = null;
    }

    private void check() {
        // A null next means the join was cancelled or already finished, so a stray tick does
        // nothing.
        if (next == null) return;
        boolean expired = SystemClock.elapsedRealtime() >= deadlineMs;
        // While joinAfter returns false, the check repeats every 200 ms, even past the deadline.
        if (!next.joinAfter(prev, expired)) {
            ui.postDelayed(tick, TICK_MS);
            return;
        }
        TimeshiftSource p = prev, n = next;
        // The fields are cleared before the callback, so a begin called from onJoined keeps its
        // new state.
        prev = next = null;
        host.onJoined(p, n);
    }
}
