package tv.norladex.qttv;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Goes back to live by closing the live connection, waiting {@code slotFreeMs}
 * and only then connecting again. The number of handovers is limited to a few
 * per time window.
 */
final class LiveHandover {

    /** How many handovers may start inside one {@link #WINDOW_MS}. */
    private static final int MAX_PER_WINDOW = 3;
    /**
     * The window is measured on elapsedRealtime, so it keeps counting through deep sleep and is
     * unaffected by wall-clock changes.
     */
    private static final long WINDOW_MS = 60_000;

    interface Host {
        void closeLiveConnection();
        void openLiveConnection();
    }

    private final Handler ui;
    private final long slotFreeMs;
    private final Host host;

    private final long[] recent = new long[MAX_PER_WINDOW];
    private int next;
    private boolean pending;
    private final Runnable open = this::open;

    LiveHandover(Handler ui, long slotFreeMs, Host host) {
        this.ui = ui;
        this.slotFreeMs = slotFreeMs;
        this.host = host;
    }

    /** Between closing the live connection and opening the next one. */
    boolean pending() { return pending; }

    /**
     * Close live now and connect it later. Reports false, and does nothing,
     * when the limit of handovers inside the window has already been reached.
     */
    boolean begin() {
        // A handover already under way counts as success; it neither closes again nor uses up
        // another slot.
        if (pending) return true;
        long now = SystemClock.elapsedRealtime();
        // recent is a ring of start times, and slot next holds the oldest of the last three. If
        // that start is under a minute old, a fourth start would break the limit. A zero marks a
        // slot that has never been used.
        if (recent[next] != 0 && now - recent[next] < WINDOW_MS) return false;
        recent[next] = now;
        next = (next + 1) % MAX_PER_WINDOW;
        pending = true;
        host.closeLiveConnection();
        ui.postDelayed(open, slotFreeMs);
        return true;
    }

    /**
     * This does not reopen the connection, and the slot that begin used stays counted.
     */
    void cancel() {
        pending = false;
        ui.removeCallbacks(open);
    }

    private void open() {
        pending = false;
        host.openLiveConnection();
    }
}
