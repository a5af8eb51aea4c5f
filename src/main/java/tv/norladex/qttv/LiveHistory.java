package tv.norladex.qttv;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything the timeline has recorded, in order, sharing one byte budget.
 */
final class LiveHistory {

    /**
     * Largest gap, in milliseconds, between the last timestamps of neighbouring
     * recordings that is still counted as added runway.
     */
    private static final long MAX_ADDED_MS = 600_000;

    private final File dir;
    private final long budgetBytes;

    /**
     * Copy-on-write lets evictOldest and clear remove entries while iterating, because each loop
     * walks a snapshot.
     */
    private final List<TimeshiftSource> recordings = new CopyOnWriteArrayList<>();
    private int nextId = 0;

    LiveHistory(File dir, long budgetBytes) {
        this.dir = dir;
        this.budgetBytes = budgetBytes;
    }

    TimeshiftSource startRecording(String host, String screen, Runnable onAttached,
            TimeshiftSource.RefusedListener onRefused) {
        TimeshiftSource recording = new TimeshiftSource(
                new File(dir, "r" + (nextId++)), budgetBytes, host, screen, onAttached, onRefused, this);
        recordings.add(recording);
        recording.start();
        return recording;
    }

    /** Stops the recording and drops it unless it has been claimed. */
    void finishRecording(TimeshiftSource recording) {
        recording.stop();
        // A claimed recording stays in the list and on disk.
        if (!recording.claimed()) {
            recordings.remove(recording);
            recording.delete();
        }
    }

    List<TimeshiftSource> recordings() { return recordings; }

    TimeshiftSource before(TimeshiftSource recording) {
        int index = recordings.indexOf(recording);
        return index > 0 ? recordings.get(index - 1) : null;
    }

    TimeshiftSource after(TimeshiftSource recording) {
        int index = recordings.indexOf(recording);
        // A recording that is not in the list is treated as coming before all of them, so the
        // newest one is returned.
        if (index < 0) return recordings.isEmpty() ? null : recordings.get(recordings.size() - 1);
        return index + 1 < recordings.size() ? recordings.get(index + 1) : null;
    }

    /**
     * Milliseconds from the play start of {@code from} to its last timestamp,
     * minus {@code addPtsMs}, plus the gaps between the last timestamps of the
     * recordings that follow it. Returns -1 when {@code from} has no timestamps yet.
     */
    long runwayMs(TimeshiftSource from, long addPtsMs) {
        long seekPts = from.playStartPts();
        long lastPts = from.lastPts();
        if (seekPts == -1 || lastPts == -1) return -1;
        // PTS ticks at 90 kHz, so dividing by 90 gives milliseconds. For example, 450000 ticks is
        // 5000 ms.
        long ms = TsVideoClock.ptsDelta(lastPts, seekPts) / TsVideoClock.TICKS_PER_MS - addPtsMs;

        TimeshiftSource towards = from;
        int index = recordings.indexOf(from);
        // When from is not in the list, index is -1 and no gaps are added.
        for (int i = index + 1; index >= 0 && i < recordings.size(); i++) {
            TimeshiftSource commit = recordings.get(i);
            if (commit.lastPts() != -1 && towards.lastPts() != -1) {
                long add = TsVideoClock.ptsDelta(commit.lastPts(), towards.lastPts()) / TsVideoClock.TICKS_PER_MS;
                // Gaps that are zero, negative or at least ten minutes add nothing.
                if (add > 0 && add < MAX_ADDED_MS) ms += add;
            }
            towards = commit;
        }
        // addPtsMs can exceed the runway, so the result never goes below zero.
        return Math.max(0, ms);
    }

    /** Bytes retained by every recording other than {@code not}. */
    long bytesExcept(TimeshiftSource not) {
        long sum = 0;
        for (TimeshiftSource recording : recordings) {
            if (recording != not) sum += recording.retainedBytes();
        }
        return sum;
    }

    /**
     * Frees space by evicting the oldest chunk of the first recording other than
     * {@code protect}; a recording with nothing left to evict is removed.
     */
    boolean evictOldest(TimeshiftSource protect) {
        for (TimeshiftSource recording : recordings) {
            if (recording == protect) continue;
            // A call frees one chunk or one recording. It returns false only when nothing but
            // protect remains.
            if (recording.evictOldestChunk()) return true;
            recordings.remove(recording);
            recording.delete();
            return true;
        }
        return false;
    }

    /** Deletes every recording. */
    void clear() {
        for (TimeshiftSource recording : recordings) recording.delete();
        recordings.clear();
    }
}
