package tv.norladex.qttv;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Live-TV timeshift: tap the upstream IPTV stream once and mirror it to a
 * spool on disk while ExoPlayer reads byte ranges out of the same spool.
 *
 * <p>The spool is segmented into fixed-size chunk files so eviction is a
 * file delete, never a rewrite.
 *
 * <p>{@link #start} is non-blocking: the player may pull from the
 * {@link #factory()} before the first byte lands; reads wait for bytes.
 */
final class TimeshiftSource {

    private static final String TAG = "norladex-timeshift";

    private static final int CHUNK_BYTES = 32 * 1024 * 1024;

    // Largest overlap (in ms) between two recordings that is still trusted as comparable.
    private static final long MAX_OVERLAP_MS = 120000L;

    /** Fired (on the recorder thread) with the status code when the provider answers 4xx. */
    interface RefusedListener { void onRefused(int statusCode); }

    /** Other recordings, evicted first when the budget is exceeded. */
    private final LiveHistory history;

    /** This recording's spool directory; also its trash unit. */
    private final File dir;
    /** Ceiling for the bytes retained on disk (writeHead - floor). */
    private final long budgetBytes;
    /** Fired when the provider redirects to a dead-channel placeholder feed; recording stops. */
    private final Runnable onDeadChannelFeed;
    /** Fired when the provider answers 4xx; recording stops. */
    private final RefusedListener onProviderRefused;
    private final String url;
    private final String userAgent;

    // Absolute offset of the next byte to write. File offsets are
    // never wrapped, never rewritten.
    private volatile long writeHead;
    // Oldest byte still on disk: chunks below it are deleted.
    private volatile long floor;

    private volatile boolean running;
    private volatile HttpURLConnection upstream;
    private boolean joined;
    private Thread recorder;

    private RandomAccessFile curOut;
    /** Byte where THIS recording starts playing, set by a join so footage the previous recording already showed isn't replayed. */
    private volatile long playStart;
    /** Keyframe PTS at {@link #playStart}, frozen at the join; -1 when playing from the first byte. */
    private volatile long playStartPts = -1;
    /** Unix ms when the first bytes of this recording arrived. */
    private volatile long epochMs;
    private boolean claimed;
    /** Process time (elapsedRealtime) when the recorder started. */
    private volatile long startedAtMs;
    private long recordStartMs = -1;
    private long lastIndexMs = -1;
    private final ArrayList<File> chunks = new ArrayList<>();
    // The chunk curOut writes to.
    private int curChunkIndex = -1;
    // MPEG-TS PTS clock: maps byte offsets to presentation time
    // and finds key frames — the join math's only inputs.
    private final TsVideoClock clock = new TsVideoClock();
    // (ms since the first byte, byte offset) per ~250ms of record — the
    // scrubber's time↔byte map, built at write time.
    private final ArrayList<long[]> index = new ArrayList<>();
    // Guards the index and chunk list; readAt waits on it for new bytes.
    private final Object lock = new Object();

    // Delivery gauge: kbit/s over the last ~2s window.
    private volatile long deliveryKbps = -1;
    // elapsedRealtime ms of the last received byte.
    private volatile long lastByteAtMs = -1;

    // --- diagnostics: WHY a recording produced no bytes ---
    private volatile boolean tcpConnected = false;
    // Non-null after recording ends with zero bytes delivered — the root cause.
    private volatile String noBytesCause = null;

    TimeshiftSource(File dir, long budgetBytes,
            String url, String userAgent, Runnable onDeadChannelFeed,
            RefusedListener onProviderRefused, LiveHistory history) {
        this.dir = dir;
        this.history = history;
        // The budget is never below 64 MiB, which is two 32 MiB chunks. A request for 10 MiB
        // becomes 64 MiB.
        this.budgetBytes = Math.max(64L * 1024 * 1024, budgetBytes);
        this.url = url;
        this.userAgent = userAgent;
        this.onDeadChannelFeed = onDeadChannelFeed;
        this.onProviderRefused = onProviderRefused;
    }

    void start() {
        dir.mkdirs();
        running = true;
        startedAtMs = SystemClock.elapsedRealtime();
        recorder = new Thread(this::record, "timeshift-recorder");
        recorder.setDaemon(true);
        recorder.start();
    }

    /** Stop recording: wake readers, interrupt the recorder, drop the upstream connection and close the open chunk. */
    void stop() {
        running = false;
        // Wake readers blocked in readAt first so they see running == false and return -1.
        synchronized (lock) { lock.notifyAll(); }
        if (recorder != null) recorder.interrupt();
        HttpURLConnection conn = upstream;
        // Disconnect on its own thread so stop() returns without waiting for the connection to
        // close.
        if (conn != null) new Thread(conn::disconnect, "timeshift-close").start();
        synchronized (lock) {
            try { if (curOut != null) curOut.close(); } catch (IOException e) { /* best effort */ }
            curOut = null;
        }
    }

    /** Stop recording and delete its spool. */
    void delete() {
        stop();
        deleteRecursively(dir);
    }

    long epochMs() { return epochMs; }
    boolean claimed() { return claimed; }
    void claim() { claimed = true; }
    long startedAtMs() { return startedAtMs; }
    boolean recording() { return running; }
    long playStart() { return playStart; }
    /** The PTS at {@link #playStart}; the first recorded PTS when playing from the first byte. */
    long playStartPts() {
        // settle(0) leaves playStartPts at -1, so a join from the first byte falls back to the
        // first PTS the clock saw.
        return playStart > 0 ? playStartPts : clock.firstPts();
    }
    long lastPts() { return clock.lastPts(); }

    /**
     * Join this recording after the previous one: start at the first
     * keyframe past the previous recording's last frame, so footage it
     * already showed isn't replayed. Returns false while the decision has
     * to wait for more video, unless force settles on playing from the
     * first byte.
     */
    boolean joinAfter(TimeshiftSource prev, boolean force) {
        // The join is decided once. Later calls return true without re-evaluating, even if more
        // video has arrived.
        if (joined) return true;
        long prevLastPts = prev != null ? prev.clock.lastPts() : -1;
        long firstPts = clock.firstPts();
        if (prevLastPts == -1) {
            return settle(0, "no timestamps in the last recording");
        }
        if (firstPts == -1) {
            // Without force, return false so the caller retries once video arrives. With force,
            // settle on the first byte.
            return force && settle(0, "no video from the new connection yet");
        }
        // 90kHz PTS ticks to ms
        long overlapMs = TsVideoClock.ptsDelta(prevLastPts, firstPts) / TsVideoClock.TICKS_PER_MS;
        if (overlapMs < 0) {
            return settle(0, "new connection starts " + -overlapMs + "ms after the last one ended");
        }
        if (overlapMs > MAX_OVERLAP_MS) {
            return settle(0, "timestamps not comparable (" + overlapMs + "ms apart)");
        }
        long keyframe = clock.keyframeAfter(prevLastPts);
        if (keyframe == -1) {
            return force && settle(0, "new connection never passed the last frame; replaying " + overlapMs + "ms");
        }
        return settle(keyframe, "skipping " + overlapMs + "ms already shown, joining "
                + TsVideoClock.ptsDelta(clock.keyframePtsAt(keyframe), prevLastPts) / TsVideoClock.TICKS_PER_MS
                + "ms after the last frame");
    }

    /** Freeze the playback origin at byte0 (0 = from the first byte) and log why. */
    private boolean settle(long byte0, String why) {
        // Write playStartPts before the volatile playStart. A reader that sees the new playStart
        // then also sees its matching PTS.
        playStartPts = byte0 > 0 ? clock.keyframePtsAt(byte0) : -1;
        playStart = byte0;
        joined = true;
        Log.i(TAG, "join " + dir.getName() + " at byte " + byte0 + ": " + why);
        return true;
    }

    long retainedBytes() { return writeHead - floor; }
    long writeHead() { return writeHead; }
    /** First byte this spool can still serve. */
    long floor() { return floor; }

    long deliveryKbps() { return deliveryKbps; }

    /** Millis since the last byte arrived from upstream; -1 before any byte. */
    long upstreamIdleMs() {
        long last = lastByteAtMs;
        return last < 0 ? -1 : SystemClock.elapsedRealtime() - last;
    }

    /** True once the connection to the provider was established — separates "provider
     * unreachable" from "accepted then muted". */
    boolean tcpConnected() { return tcpConnected; }
    long recordedBytes() { return writeHead; }
    /** Non-null after a zero-byte recording — the root cause. */
    String noBytesCause() { return noBytesCause; }

    /**
     * Map a time (ms from this spool's first byte — the same domain as
     * minTimeMs/maxTimeMs) to a byte through the ~250ms index,
     * interpolating linearly between landmarks and clamping to
     * [floor, writeHead].
     */
    long byteForTimeMs(long timeMs) {
        synchronized (lock) {
            // With no bytes indexed yet, every time maps to floor.
            if (index.isEmpty()) return floor;
            // Last landmark at or before timeMs; the index is
            // time-ordered, so binary search by its own elapsed time.
            int lo = 0, hi = index.size() - 1, best = 0;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (index.get(mid)[0] <= timeMs) { best = mid; lo = mid + 1; }
                else hi = mid - 1;
            }
            long[] a = index.get(best);
            long byteOff = a[1];
            if (best + 1 < index.size()) {
                long[] b = index.get(best + 1);
                long span = b[0] - a[0];
                if (span > 0 && timeMs > a[0]) {
                    // Interpolate by time between the two landmarks. For example, a = (1000ms,
                    // 500000), b = (1250ms, 600000) and timeMs = 1100 give 500000 + 100000 * 100 /
                    // 250 = 540000. The double math keeps the byte-span × ms product from
                    // overflowing a long.
                    byteOff += (long) ((double) (b[1] - a[1]) * (timeMs - a[0]) / span);
                }
            }
            if (byteOff < floor) byteOff = floor;
            if (byteOff > writeHead) byteOff = writeHead;
            return byteOff;
        }
    }

    /** Oldest moment the spool can still serve: the first landmark whose byte survived eviction. */
    long minTimeMs() {
        synchronized (lock) {
            for (long[] e : index) {
                if (e[1] >= floor) return e[0];
            }
            // When every landmark's byte has been evicted, report the newest landmark's time.
            return index.isEmpty() ? 0 : index.get(index.size() - 1)[0];
        }
    }

    /** Freshest recorded moment (ms from the first byte). */
    long maxTimeMs() {
        synchronized (lock) {
            // Before any landmark exists, report 0.
            return lastIndexMs < 0 ? 0 : lastIndexMs;
        }
    }

    /** [start,end) byte range covering the last 'tailMs' of index time, at most fallbackLookbackBytes long, with start snapped up to a TS packet boundary. Null when nothing is recorded. */
    long[] recentRange(long tailMs, long fallbackLookbackBytes) {
        long end = writeHead;
        long spanMs = maxTimeMs();
        // Return null when no time is indexed or every recorded byte has been evicted.
        if (spanMs <= 0 || end <= floor) return null;
        long start = byteForTimeMs(Math.max(0, spanMs - tailMs));
        // Limit the look-back to fallbackLookbackBytes from the live edge, whatever the index
        // says.
        start = Math.max(start, end - fallbackLookbackBytes);
        start = Math.max(start, floor);
        // Round start up to the next 188-byte MPEG-TS packet boundary so the range begins on a
        // packet. For example, 1000 becomes 1128 because 1000 % 188 = 60 and 188 - 60 = 128. The
        // outer % 188 leaves an exact multiple such as 1128 unchanged.
        start += (188 - start % 188) % 188;
        return start < end ? new long[] { start, end } : null;
    }

    /** Stream raw spool bytes [from, to) to out. Throws IOException mid-copy if eviction overtakes or the recorder stops. Blocks on live-edge exactly like readAt. */
    void copyRange(long from, long to, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long pos = from;
        while (pos < to) {
            // Checked here because readAt would otherwise jump silently to floor and splice a gap
            // into the copy.
            if (pos < floor) throw new IOException("clip evicted mid-copy");
            long[] at = { pos };
            int n = readAt(at, buf, 0, (int) Math.min(buf.length, to - pos));
            // Eviction overtook the copy between the check above and the read.
            if (at[0] != pos) throw new IOException("clip evicted mid-copy");
            // readAt returns -1 only once the recording has ended or the thread is interrupted.
            if (n < 0) throw new IOException("recorder stopped mid-copy");
            out.write(buf, 0, n);
            pos += n;
        }
    }

    DataSource.Factory factory() {
        return () -> new Source(this);
    }

    /** Upstream read until EOF/error; appends everything and reports. */
    private void record() {
        HttpURLConnection conn = null;
        String upstreamError = null;
        int httpCode = -1;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            upstream = conn;
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.connect();
            tcpConnected = true;
            httpCode = conn.getResponseCode();
            if (httpCode < 200 || httpCode >= 300) {
                if (httpCode >= 400 && httpCode < 500 && onProviderRefused != null) {
                    // Clear running before returning so finally does not treat this refusal as a
                    // zero-byte failure; noBytesCause stays null.
                    running = false;
                    onProviderRefused.onRefused(httpCode);
                    return;
                }
                throw new IOException("provider answered " + httpCode);
            }

            // Provider-placeholder check: a dead channel may be answered
            // with 200 and a redirect to a placeholder feed, so the final
            // URL is the only classifier.
            String finalUrl = conn.getURL() != null ? conn.getURL().toString() : null;
            if (ProviderPlaceholder.isDeadChannelFeed(finalUrl)) {
                // Terminal: the recorder exits and the callback is told.
                Log.w(TAG, "provider substituted a dead-channel placeholder: "
                        + finalUrl);
                // As with a 4xx refusal, clearing running first keeps noBytesCause null for a
                // placeholder feed.
                running = false;
                if (onDeadChannelFeed != null) onDeadChannelFeed.run();
                return;
            }

            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                // 2s averaging window for the delivery gauge.
                long rateWindowStart = SystemClock.elapsedRealtime();
                long rateWindowBytes = 0;
                while (running && (n = in.read(buf)) != -1) {
                    // Feed the PTS clock before append, because append advances writeHead. The
                    // clock must see this buffer's starting offset, not its end.
                    clock.feed(buf, 0, n, writeHead);
                    append(buf, n);
                    lastByteAtMs = SystemClock.elapsedRealtime();
                    rateWindowBytes += n;
                    long span = lastByteAtMs - rateWindowStart;
                    if (span >= 2000) {
                        // Bytes × 8 / ms equals kbit/s. For example, 500000 bytes in 2000ms is
                        // 2000 kbit/s.
                        deliveryKbps = span > 0 ? rateWindowBytes * 8 / span : -1;
                        rateWindowStart = SystemClock.elapsedRealtime();
                        rateWindowBytes = 0;
                    }
                }
            }
        } catch (Exception e) {
            upstreamError = e.getClass().getSimpleName() + ": "
                    + e.getMessage();
            if (running) {
                Log.w(TAG, "recorder ended: " + e + " (http=" + httpCode
                        + ", recorded=" + writeHead + "B)");
            }
        } finally {
            // Only a recording still running when it ended with no bytes
            // is a failure worth diagnosing; a stop() already cleared running.
            boolean wasRunning = running;
            running = false;
            if (conn != null) conn.disconnect();
            upstream = null;
            synchronized (lock) { lock.notifyAll(); }
            // Only a recording that was still running and ended with zero bytes gets a cause
            // recorded. A stop() clears running first, so a stopped recording records none.
            if (wasRunning && writeHead == 0) {
                noBytesCause = "http=" + httpCode + " tcp="
                        + (tcpConnected ? "connected" : "never") + " error="
                        + (upstreamError != null ? upstreamError : "none");
                Log.e(TAG, "recorder produced NO bytes (" + noBytesCause + ")"
                        + " — live playback will fail as CONTAINER_MALFORMED");
            }
        }
    }

    /** Writes bytes into the current chunk, rolling to a fresh file at CHUNK_BYTES boundaries. */
    private void append(byte[] buf, int n) throws IOException {
        int off = 0;
        while (off < n) {
            // Reopen only when there is no open chunk or the head has moved into a different chunk.
            int want = (int) (writeHead / CHUNK_BYTES);
            if (curOut == null || want != curChunkIndex) {
                openChunk(want);
            }
            // Bytes left in the current chunk. For example, a writeHead 100 bytes short of a 32
            // MiB boundary leaves room for 100, and the rest goes to the next chunk on the next
            // pass.
            int room = CHUNK_BYTES - (int) (writeHead % CHUNK_BYTES);
            int w = Math.min(room, n - off);
            curOut.write(buf, off, w);
            off += w;
            synchronized (lock) {
                writeHead += w;
                // Close the chunk only when full; the next pass opens the next.
                if (writeHead % CHUNK_BYTES == 0) {
                    curOut.close();
                    curOut = null;
                }
                evictIfNeeded();
                long nowMs = SystemClock.elapsedRealtime();
                // The first write sets the time origin, so index times count from the first byte,
                // not from start().
                if (recordStartMs < 0) {
                    recordStartMs = nowMs;
                    epochMs = System.currentTimeMillis();
                }
                long rel = nowMs - recordStartMs;
                // A landmark is added at most every 250ms. The first one is (0, writeHead after
                // the first write), not byte 0.
                if (lastIndexMs < 0 || rel - lastIndexMs >= 250) {
                    index.add(new long[] { rel, writeHead });
                    lastIndexMs = rel;
                }
                lock.notifyAll();
            }
        }
    }

    private void openChunk(int index) throws IOException {
        curOut = new RandomAccessFile(new File(dir, "c" + index + ".ts"), "rw");
        curChunkIndex = index;
        synchronized (lock) {
            while (chunks.size() <= index) chunks.add(null);
            chunks.set(index, new File(dir, "c" + index + ".ts"));
        }
    }

    /**
     * Delete the oldest spool chunk, advancing floor past it (at most to
     * writeHead). Returns false once the recording has no evictable bytes
     * left.
     */
    boolean evictOldestChunk() {
        synchronized (lock) {
            int idx = (int) (floor / CHUNK_BYTES);
            File f = idx < chunks.size() ? chunks.get(idx) : null;
            if (f != null) { f.delete(); chunks.set(idx, null); }
            // Capped at writeHead so floor never passes the write position. A false return means
            // this spool has nothing left to evict.
            floor = Math.min((idx + 1) * (long) CHUNK_BYTES, writeHead);
            return floor < writeHead;
        }
    }

    private void evictIfNeeded() {
        // Other recordings go before this spool.
        for (long others = history.bytesExcept(this);
                others > 0
                && others + writeHead - floor > budgetBytes
                && history.evictOldest(this);
                others = history.bytesExcept(this)) { /* re-measure after each */ }
        long idx = floor / CHUNK_BYTES;
        // Stops before curChunkIndex, so the chunk being written is never deleted. Retained bytes
        // can therefore stay above budgetBytes by up to one chunk.
        while (writeHead - floor > budgetBytes && idx < curChunkIndex) {
            File f = idx < chunks.size() ? chunks.get((int) idx) : null;
            // Never the chunk curOut is writing.
            if (f != null) { f.delete(); chunks.set((int) idx, null); }
            idx++;
            floor = idx * (long) CHUNK_BYTES;
        }
    }

    /** Blocks (via lock wait) until the byte arrives or the recording ends; positions below floor read from floor, and at[0] moves there. Returns -1 at the end or when interrupted. */
    private int readAt(long[] at, byte[] buf, int off, int len)
            throws IOException {
        long pos = at[0];
        File f;
        long inChunk;
        int toRead;
        synchronized (lock) {
            // The timed wait makes readers recheck running even without a notify. stop() and the
            // recorder's exit also notifyAll so readers wake immediately.
            while (running && pos >= writeHead) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            // A read below floor is moved up to floor, so evicted bytes are skipped rather than
            // failing the read.
            if (pos < floor) {
                pos = at[0] = floor;
            }
            if (pos >= writeHead) {
                return -1;
            }
            int want = (int) (pos / CHUNK_BYTES);
            f = want < chunks.size() ? chunks.get(want) : null;
            // The chunk was evicted after floor was checked; report end of input.
            if (f == null) {
                return -1;
            }
            inChunk = pos % CHUNK_BYTES;
            toRead = (int) Math.min(len,
                    Math.min((want + 1L) * CHUNK_BYTES, writeHead) - pos);
        }
        if (toRead <= 0) return 0;
        int r;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(inChunk);
            r = raf.read(buf, off, toRead);
        }
        return r;
    }

    static void deleteRecursively(File dirOrFile) {
        File[] kids = dirOrFile.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        dirOrFile.delete();
    }

    /** ExoPlayer DataSource reading the spool from {@link #playStart} on. */
    static final class Source extends BaseDataSource {
        private final TimeshiftSource ts;
        private Uri uri;
        // The read position, held where readAt can move it up to the floor.
        private final long[] pos = new long[1];
        private boolean open;

        Source(TimeshiftSource ts) {
            super(false);
            this.ts = ts;
        }

        @Override
        public long open(DataSpec spec) {
            uri = spec.uri;
            // DataSpec positions are relative to playStart, so position 0 is the join point.
            pos[0] = ts.playStart() + spec.position;
            open = true;
            transferInitializing(spec);
            transferStarted(spec);
            // Live data has no end.
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (len == 0) return 0;
            int r = ts.readAt(pos, buf, off, len);
            // -1 from readAt means the recording ended, the read was interrupted, or the chunk was
            // evicted.
            if (r == -1) return C.RESULT_END_OF_INPUT;
            // Continues from where readAt read, past any bytes evicted below the floor.
            pos[0] += r;
            bytesTransferred(r);
            return r;
        }

        @Override public Uri getUri() { return uri; }

        @Override public void close() {
            if (open) { open = false; transferEnded(); }
        }
    }
}
