package tv.norladex.qttv;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// A resumable HTTP downloader for offline playback.
///
/// Jobs run one at a time on a single worker thread. Bytes are written to a
/// `.part` file next to the target and renamed on completion. A resume sends
/// `Range: bytes=<saved>-`: a `206` that starts at the saved offset resumes,
/// anything else starts over. Transient failures are retried with a capped
/// backoff; failures that retrying cannot change end the job.
public final class OfflineDownloader {
    /**
     * Log tag shared by every line this class writes.
     */
    static final String TAG = "NorladexDownload";

    // Mostly DownloadManager's values.
    static final int STATUS_QUEUED = 0;
    static final int STATUS_CONNECTING = 1;
    static final int STATUS_RUNNING = 2;
    static final int STATUS_PAUSED = 4;
    static final int STATUS_DONE = 8;
    static final int STATUS_FAILED = 16;

    static final int PAUSED_WAITING_TO_RETRY = 1;
    static final int PAUSED_WAITING_FOR_NETWORK = 2;
    static final int PAUSED_WAITING_FOR_WIFI = 3;

    // Extra reasons, in DownloadManager's error range.
    static final int ERROR_STORAGE = 1001;
    static final int ERROR_NETWORK = 1004;
    static final int ERROR_INSUFFICIENT_SPACE = 1006;
    // The provider returned a web page or something under 256 KiB where a
    // video should be.
    static final int ERROR_NOT_VIDEO = 1010;

    // Delays between retries of a transfer that made no progress.
    private static final long[] BACKOFF_MS = {5_000, 15_000, 30_000, 60_000, 120_000};
    /**
     * Recheck interval while waiting for a network or for Wi-Fi. Any notifyAll on LOCK cuts the
     * wait short.
     */
    private static final long NETWORK_POLL_MS = 5_000;

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int MAX_REDIRECTS = 5;
    // Free space kept on top of the bytes still to be downloaded.
    private static final long SPACE_MARGIN_BYTES = 64L << 20;
    // Anything this small is not a video.
    private static final long MIN_VIDEO_BYTES = 256L << 10;
    private static final String IPTV_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36";

    /**
     * Matches "bytes start-end/total" where total may be "*"; group 1 is the start and group 3 the
     * total.
     */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

    /// Guards the job map and the worker's state; also the monitor the worker
    /// waits on.
    private static final Object LOCK = new Object();
    /**
     * Insertion order is queue order. Finished and failed jobs stay here, so query can report
     * them, until cancel removes them.
     */
    private static final LinkedHashMap<String, Job> sJobs = new LinkedHashMap<>();
    private static Thread sWorker;
    private static Job sCurrent;
    /**
     * The connection in flight, published so another thread can disconnect it and unblock the
     * worker.
     */
    private static HttpURLConnection sConn;
    private static boolean sHeld;
    private static boolean sWifiOnly = true;
    private static Context sApp;

    private OfflineDownloader() {
    }

    /// Start (or keep) a download for the key. An active, queued or finished
    /// download for the key is left alone; a failed one is retried from the
    /// bytes already on disk.
    public static void submit(Context context, String key, String url, String fileName,
                              String title) {
        synchronized (LOCK) {
            init(context);
            Job job = sJobs.get(key);
            // submit never interrupts or requeues a job that has not failed.
            if (job != null && job.status != STATUS_FAILED) return;
            // Removing first moves a retried job to the end of the queue; put on an existing key
            // would keep its old position.
            sJobs.remove(key);
            sJobs.put(key, new Job(key, url, fileName, title));
            Log.i(TAG, key + " queued (" + sJobs.size() + " known)");
            // Wakes the worker if it is idle or sleeping in a pause.
            LOCK.notifyAll();
        }
    }

    /// Stop a download and forget it, deleting its bytes. Holds no lock across
    /// file IO.
    public static void cancel(Context context, String key, String fileName) {
        boolean active = false;
        synchronized (LOCK) {
            init(context);
            Job job = sJobs.remove(key);
            // A removed job is never picked again. The flag matters only to a worker already
            // running it.
            if (job != null) job.cancelled = true;
            if (job != null && job == sCurrent) {
                active = true;
                // The worker's read fails, and its finally block then deletes the files.
                abortCurrent();
            }
        }
        if (active) {
            // The worker deletes the files after tearing down; this caller must
            // not.
            Log.i(TAG, key + " cancelled while transferring");
        } else {
            // The job was queued, done, failed or unknown, so no worker touches these files.
            deleteFiles(context, fileName);
            Log.i(TAG, key + " removed");
        }
    }

    /// Pause the transfer and hold the queue while something plays offline.
    public static void setHeld(Context context, boolean held) {
        synchronized (LOCK) {
            init(context);
            // Repeating the current value does not abort or log again.
            if (sHeld == held) return;
            sHeld = held;
            Log.i(TAG, held ? "held for playback" : "released after playback");
            // The worker stops. Its finally block puts the job back to QUEUED, and it resumes from
            // the .part file after release.
            if (held && sCurrent != null) abortCurrent();
            LOCK.notifyAll();
        }
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        synchronized (LOCK) {
            init(context);
            sWifiOnly = wifiOnly;
            // Lets a job paused on a metered network recheck at once.
            LOCK.notifyAll();
        }
    }

    /// "status;bytes;total;localPath;reason;detail", or empty when nothing is
    /// known for the key. total is -1 until the provider has advertised a
    /// length.
    public static String query(String key) {
        synchronized (LOCK) {
            Job job = sJobs.get(key);
            // Unknown and cancelled keys look the same to the caller.
            if (job == null) return "";
            return job.status + ";" + job.bytes + ";" + job.total + ";"
                    + job.path + ";" + job.reason + ";" + job.detail;
        }
    }

    public static String downloadsDir(Context context) {
        return dir(context).getAbsolutePath();
    }

    public static long freeBytes(Context context) {
        return dir(context).getParentFile().getUsableSpace();
    }

    /// Remove a download made with the old DownloadManager, by its id.
    public static void forgetLegacy(Context context, long downloadId) {
        try {
            DownloadManager manager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) manager.remove(downloadId);
        } catch (Throwable t) {
            Log.w(TAG, "legacy remove of " + downloadId + " failed: " + t);
        }
    }

    private static void init(Context context) {
        // The application context is kept so no shorter-lived context is held by this static
        // field.
        if (sApp == null) sApp = context.getApplicationContext();
        // The worker is started once and never replaced. Callers hold LOCK, so only one thread is
        // ever created.
        if (sWorker != null) return;
        sWorker = new Thread(OfflineDownloader::workLoop, "norladex-download");
        sWorker.setDaemon(true);
        sWorker.start();
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), "downloads");
    }

    private static void deleteFiles(Context context, String fileName) {
        if (fileName == null || fileName.isEmpty()) return;
        File dir = dir(context);
        //noinspection ResultOfMethodCallIgnored
        new File(dir, fileName).delete();
        //noinspection ResultOfMethodCallIgnored
        new File(dir, fileName + ".part").delete();
    }

    /// Tear down the current transfer: unblocks a thread stuck in read().
    private static void abortCurrent() {
        HttpURLConnection conn = sConn;
        if (conn != null) conn.disconnect();
        // Also wakes a worker sleeping in pause(), so it rechecks stopRequested without waiting
        // out the delay.
        LOCK.notifyAll();
    }

    /// True when the current job must stop, checked from the worker thread
    /// outside LOCK.
    private static boolean stopRequested(Job job) {
        synchronized (LOCK) {
            // sHeld is not volatile, so the lock is what makes a change from another thread
            // visible here.
            return job.cancelled || sHeld;
        }
    }

    // --- worker --------------------------------------------------------------

    private static void workLoop() {
        while (true) {
            Job job;
            synchronized (LOCK) {
                while (true) {
                    // While held, no job is started even if some are queued.
                    job = sHeld ? null : nextQueued();
                    if (job != null) break;
                    // Runs on every idle wake-up as well as on the first.
                    DownloadService.stop(sApp);
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Set under the same lock that picked the job, so a cancel either finds it current
                // or removes it before it starts.
                sCurrent = job;
            }
            DownloadService.start(sApp, job.title);
            PowerManager.WakeLock wakeLock = acquireWakeLock();
            try {
                run(job);
            } catch (Throwable t) {
                Log.e(TAG, job.key + " transfer crashed", t);
                // An unexpected exception ends the job as failed rather than leaving it queued to
                // crash again.
                fail(job, ERROR_STORAGE, "crash: " + t);
            } finally {
                if (wakeLock != null) wakeLock.release();
                synchronized (LOCK) {
                    sCurrent = null;
                    // Cleared under the lock: from here on a cancel deletes the files itself.
                    sConn = null;
                    if (job.cancelled) {
                        // cancel left deleting the files to this thread because the job was
                        // current.
                        deleteFiles(sApp, job.fileName);
                    } else if (job.status != STATUS_DONE && job.status != STATUS_FAILED) {
                        // Held with bytes on disk: waits again on the next
                        // pass, resuming from those bytes.
                        job.status = STATUS_QUEUED;
                        job.reason = 0;
                    }
                }
            }
        }
    }

    private static Job nextQueued() {
        for (Job job : sJobs.values()) {
            if (job.status == STATUS_QUEUED) return job;
        }
        return null;
    }

    private static PowerManager.WakeLock acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) sApp.getSystemService(Context.POWER_SERVICE);
            // Keeps the CPU up during the transfer, for at most six hours.
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "norladex:download");
            wl.setReferenceCounted(false);
            // 6 h = 21,600,000 ms. Non-reference-counted, so the single release in the worker
            // frees it.
            wl.acquire(6 * 60 * 60 * 1000L);
            return wl;
        } catch (Throwable t) {
            Log.w(TAG, "no wake lock: " + t);
            return null;
        }
    }

    private static void run(Job job) {
        File dir = dir(sApp);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            fail(job, ERROR_STORAGE, "cannot create " + dir);
            return;
        }
        File part = new File(dir, job.fileName + ".part");
        File target = new File(dir, job.fileName);
        // Resumes from whatever a previous run left in the .part file.
        job.bytes = part.length();
        Log.i(TAG, job.key + " starting" + (job.bytes > 0 ? " from byte " + job.bytes : "")
                + ", free " + mb(dir.getUsableSpace()));

        long startedAt = SystemClock.elapsedRealtime();
        long startBytes = job.bytes;
        // attempt counts every connection for the logs. retries counts only consecutive failures
        // that added no bytes.
        int attempt = 0;
        int retries = 0;

        while (true) {
            // Checked again after every network wait and every backoff.
            if (stopRequested(job)) return;

            int wait = networkWait();
            if (wait != 0) {
                // Logs only when the wait reason changes, not on every 5 s poll.
                if (job.status != STATUS_PAUSED || job.reason != wait) {
                    Log.i(TAG, job.key + (wait == PAUSED_WAITING_FOR_WIFI
                            ? " waiting for Wi-Fi (metered network)" : " waiting for a network"));
                }
                job.status = STATUS_PAUSED;
                job.reason = wait;
                pause(NETWORK_POLL_MS);
                continue;
            }

            long before = job.bytes;
            attempt++;
            try {
                boolean done = transfer(job, part, attempt);
                // Status is left as it was; the worker's finally block requeues the job or deletes
                // its files.
                if (!done) return;  // cancelled or held
                complete(job, part, target, startedAt, startBytes);
                return;
            } catch (Fatal f) {
                // A file that cannot be served whole is deleted, not resumed.
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                fail(job, f.reason, f.getMessage());
                return;
            } catch (IOException e) {
                // A disconnect from cancel or hold surfaces as an IOException. It ends the run
                // without counting as a retry.
                if (stopRequested(job)) return;
                // Any new bytes reset the backoff, so a slow but progressing stream is never given
                // up on.
                if (job.bytes > before) retries = 0;
                String detail = describe(e);
                if (retries >= BACKOFF_MS.length) {
                    fail(job, ERROR_NETWORK, detail + " (gave up after " + attempt
                            + " attempts)");
                    return;
                }
                long backoff = BACKOFF_MS[retries];
                retries++;
                Log.w(TAG, job.key + " attempt " + attempt + " interrupted at " + job.bytes
                        + "/" + job.total + ": " + detail + "; retrying in " + backoff / 1_000
                        + "s");
                job.status = STATUS_PAUSED;
                job.reason = PAUSED_WAITING_TO_RETRY;
                job.detail = detail;
                pause(backoff);
            }
        }
    }

    /// One connection's worth of bytes. Returns true when Content-Length bytes
    /// have been written (or the stream ended cleanly), false when a Stop
    /// interrupted it, and throws IOException for anything worth retrying or
    /// Fatal for anything that must not be retried or resumed.
    private static boolean transfer(Job job, File part, int attempt)
            throws IOException, Fatal {
        // Taken from the file, not job.bytes, so a .part deleted on the previous attempt restarts
        // from 0.
        long from = part.length();
        job.bytes = from;
        job.status = STATUS_CONNECTING;
        HttpURLConnection conn = open(job, from);
        try {
            int code = conn.getResponseCode();
            String type = conn.getContentType();
            String range = conn.getHeaderField("Content-Range");
            long advertised = conn.getContentLengthLong();  // -1 when absent
            Log.i(TAG, job.key + " attempt " + attempt + ": HTTP " + code
                    + " host=" + conn.getURL().getHost()
                    + " type=" + type
                    + " length=" + advertised
                    + (from > 0 ? " from=" + from + " range=" + range : "")
                    + " accept-ranges=" + conn.getHeaderField("Accept-Ranges"));

            if (code == 416 && from > 0) {
                // The resume point is exactly the file: complete only when the
                // advertised total agrees.
                long total = rangeTotal(range);
                if (total == from) {
                    job.total = total;
                    return true;
                }
                Log.w(TAG, job.key + " range " + from + " not satisfiable (total "
                        + total + "); starting over");
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                // The .part is gone, so the retry asks for the whole file.
                throw new IOException("range not satisfiable");
            }
            // Timeout, rate limit and server errors are worth another try.
            if (code == 408 || code == 429 || code >= 500) {
                throw new IOException("HTTP " + code);
            }
            if (code >= 400) {
                // Other client errors are not retried.
                throw new Fatal(code, "HTTP " + code);
            }
            // Leaves other 1xx and 2xx codes, and a 3xx with no Location, which open() returns as
            // is.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new Fatal(ERROR_NETWORK, "HTTP " + code);
            }

            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // Only a 206 whose range starts exactly where we are is a
                // resume; a disagreeing range means unknown bytes and a
                // silently corrupted file.
                Matcher m = range != null ? CONTENT_RANGE.matcher(range) : null;
                // The start must equal the bytes on disk; find() tolerates text around the range.
                if (m == null || !m.find() || Long.parseLong(m.group(1)) != from) {
                    Log.w(TAG, job.key + " asked from " + from + ", got range " + range
                            + "; starting over");
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                    throw new IOException("unexpected Content-Range " + range);
                }
                // For a 206, Content-Length is only the remaining part. The total in the range
                // replaces it, so later checks see the whole file size.
                advertised = "*".equals(m.group(3)) ? -1 : Long.parseLong(m.group(3));
            } else if (from > 0) {
                // Provider ignored the Range header: the body is the whole
                // file from byte 0.
                Log.w(TAG, job.key + " provider ignored the range; starting over");
                // copy() then truncates the .part instead of appending.
                from = 0;
            }

            if (type != null && type.toLowerCase().startsWith("text/")) {
                throw new Fatal(ERROR_NOT_VIDEO, "content-type " + type);
            }
            // For a resume this is the whole file's length, not the remainder.
            if (advertised >= 0 && advertised < MIN_VIDEO_BYTES) {
                throw new Fatal(ERROR_NOT_VIDEO, "only " + advertised + " bytes");
            }

            long free = part.getParentFile().getUsableSpace();
            // With no known length the space check is skipped; running out then surfaces as a
            // write failure.
            if (advertised > 0) {
                // For example, a 1,000,000,000-byte total resumed at 400,000,000 needs 600,000,000
                // bytes plus the 64 MiB margin free.
                long needed = advertised - from;
                if (free < needed + SPACE_MARGIN_BYTES) {
                    throw new Fatal(ERROR_INSUFFICIENT_SPACE, "needs " + mb(needed)
                            + ", free " + mb(free));
                }
            }

            job.total = advertised;
            job.bytes = from;
            job.status = STATUS_RUNNING;
            job.reason = 0;
            job.detail = "";

            // Appends exactly when resuming at a verified offset.
            copy(job, conn.getInputStream(), part, from > 0);
            if (stopRequested(job)) return false;
            // job.bytes has grown, so run() resets the backoff before the next attempt.
            if (advertised >= 0 && job.bytes != advertised) {
                // The stream ended early: the next attempt resumes from here.
                throw new IOException("stream ended at " + job.bytes + " of " + advertised);
            }
            return true;
        } finally {
            // Also closes the connection that open() published in sConn.
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(Job job, long from) throws IOException {
        URL url = new URL(job.url);
        // hop 0 is the first request. Up to five redirects are followed, and a sixth 3xx throws.
        for (int hop = 0; ; hop++) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so every hop gets the timeouts, headers and Range,
            // and is published for abort.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", IPTV_UA);
            // gzip causes the content-length to mismatch the downloaded file
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (from > 0) conn.setRequestProperty("Range", "bytes=" + from + "-");
            // Checked under LOCK together with publishing sConn: a stop that arrived earlier is
            // seen here, and a later one can disconnect this connection.
            synchronized (LOCK) {
                if (job.cancelled || sHeld) {
                    conn.disconnect();
                    throw new IOException("stopped");
                }
                sConn = conn;
            }
            // Connects and blocks. A disconnect from abortCurrent unblocks it with an IOException.
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code < 300 || code >= 400 || location == null) return conn;
            conn.disconnect();
            if (hop >= MAX_REDIRECTS) throw new IOException("too many redirects");
            // A relative Location is resolved against the current URL.
            url = new URL(url, location);
        }
    }

    private static void copy(Job job, InputStream in, File part, boolean append)
            throws IOException, Fatal {
        byte[] buf = new byte[256 << 10];
        // Only the first chunk of a fresh download is sniffed; appended bytes continue data
        // already accepted.
        boolean verified = append;  // trust bytes already on disk
        FileOutputStream out;
        try {
            out = new FileOutputStream(part, append);
        } catch (IOException e) {
            throw new Fatal(ERROR_STORAGE, "cannot open " + part + ": " + e.getMessage());
        }
        try {
            while (true) {
                int n = in.read(buf);
                // End of stream returns normally. The caller decides from the byte count whether
                // the file is complete.
                if (n <= 0) return;
                if (!verified) {
                    // A body that starts like a web page or a denial text is
                    // not video.
                    String head = new String(buf, 0, Math.min(n, 512),
                            StandardCharsets.ISO_8859_1).trim().toLowerCase();
                    if (head.startsWith("<") || head.contains("<html")
                            || head.contains("connection denied")) {
                        throw new Fatal(ERROR_NOT_VIDEO, "body is a web page, not video");
                    }
                    verified = true;
                }
                try {
                    out.write(buf, 0, n);
                } catch (IOException e) {
                    String msg = String.valueOf(e.getMessage());
                    // Running out of space is recognized only from the exception message text.
                    throw new Fatal(msg.contains("ENOSPC") ? ERROR_INSUFFICIENT_SPACE
                            : ERROR_STORAGE, "write failed: " + msg);
                }
                // Counted only after a successful write, so job.bytes tracks the .part length.
                job.bytes += n;
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void complete(Job job, File part, File target, long startedAt, long startBytes) {
        //noinspection ResultOfMethodCallIgnored
        target.delete();
        if (!part.renameTo(target)) {
            fail(job, ERROR_STORAGE, "cannot rename " + part.getName());
            return;
        }
        long size = target.length();
        // An unknown total (-1) skips this check, and the file is flagged unverified below.
        if (job.total >= 0 && size != job.total) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            fail(job, ERROR_STORAGE, "saved " + size + " of " + job.total + " bytes");
            return;
        }
        // At least 1 s, so the rate never divides by zero. For example, 600,000,000 new bytes in
        // 300 s gives 16,000 kbps.
        long elapsed = Math.max(1, (SystemClock.elapsedRealtime() - startedAt) / 1_000);
        Log.i(TAG, job.key + " done: " + size + " bytes"
                + (job.total < 0 ? " (size unverified: no length from provider)" : "")
                + " in " + elapsed + "s, " + ((size - startBytes) * 8 / 1_000 / elapsed)
                + " kbps");
        // Path and detail are written before status, and query reads status first, so a query that
        // sees DONE also sees the path.
        job.path = target.getAbsolutePath();
        job.detail = job.total < 0 ? "size unverified" : "";
        job.reason = 0;
        // The worker deletes the files if the job was cancelled meanwhile.
        job.status = STATUS_DONE;
    }

    /**
     * Leaves the .part file in place unless the caller deleted it, so a later submit resumes from
     * it.
     */
    private static void fail(Job job, int reason, String detail) {
        Log.e(TAG, job.key + " failed (" + reason + "): " + detail
                + " at " + job.bytes + "/" + job.total);
        job.reason = reason;
        job.detail = detail;
        job.status = STATUS_FAILED;
    }

    private static void pause(long ms) {
        synchronized (LOCK) {
            try {
                // Returns early on any notifyAll on LOCK. An interrupt is ignored and only
                // shortens the wait.
                LOCK.wait(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /// 0 when the current network can be used now.
    private static int networkWait() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager the network is treated as usable.
            if (cm == null) return 0;
            android.net.Network active = cm.getActiveNetwork();
            if (active == null) return PAUSED_WAITING_FOR_NETWORK;
            boolean wifiOnly;
            synchronized (LOCK) {
                wifiOnly = sWifiOnly;
            }
            if (wifiOnly && cm.isActiveNetworkMetered()) {
                return PAUSED_WAITING_FOR_WIFI;
            }
            return 0;
        } catch (Throwable t) {
            // Never wedge the queue on a probe failure.
            return 0;
        }
    }

    // --- helpers ---------------------------------------------------------------

    /// The total length from a Content-Range such as "bytes 0-0/12345"; -1 when
    /// it carries no usable total ("bytes 0-0/*", unparseable).
    private static long rangeTotal(String range) {
        if (range == null) return -1;
        // The last slash, so only the total after it is parsed.
        int slash = range.lastIndexOf('/');
        if (slash < 0) return -1;
        try {
            return Long.parseLong(range.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String describe(IOException e) {
        String msg = e.getMessage();
        return e.getClass().getSimpleName() + (msg != null ? ": " + msg : "");
    }

    private static String mb(long bytes) {
        // Floors to whole MiB: 1,500,000 bytes prints "1MB".
        return (bytes / (1 << 20)) + "MB";
    }

    /**
     * Fields are written by the worker without LOCK and read by query under it, hence volatile.
     */
    private static final class Job {
        final String key;
        final String url;
        final String fileName;
        final String title;

        volatile int status = STATUS_QUEUED;
        volatile long bytes;
        // -1 until the provider advertises a Content-Length; such files are kept
        // and flagged unverified.
        volatile long total = -1;
        volatile boolean cancelled;
        volatile String path = "";
        volatile String detail = "";
        volatile int reason;

        Job(String key, String url, String fileName, String title) {
            this.key = key;
            this.url = url;
            this.fileName = fileName;
            this.title = title;
        }
    }

    /// A failure that retrying cannot change: a client error, a body that is
    /// not video, not enough space, a file that cannot be written.
    private static final class Fatal extends Exception {
        /**
         * Either an ERROR_* constant or the HTTP status code.
         */
        final int reason;

        Fatal(int reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
