package tv.norladex.qttv;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Append-only playback journal: timestamped lines written asynchronously,
 * on a dedicated background thread, to filesDir/support/player-journal.log.
 * Past {@code MAX_BYTES} the file is moved to a single ".1" backup.
 */
final class PlayerJournal {
    private static final String TAG = "norladex-journal";
    /**
     * 1 MiB, that is 1,048,576 bytes.
     */
    private static final long MAX_BYTES = 1024 * 1024;

    /**
     * One thread, so lines reach the file in the order log() queued them.
     */
    private static final ExecutorService sWriter =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);   // must never keep a dying process alive
                return t;
            });

    private static volatile File sFile;

    private PlayerJournal() {
    }

    static File file(Context ctx) {
        return new File(new File(ctx.getFilesDir(), "support"),
                "player-journal.log");
    }

    /** Anchor the file; a no-op once set. */
    static void open(Context ctx) {
        if (sFile == null) sFile = file(ctx.getApplicationContext());
    }

    /** Queue one line; never blocks, a no-op before the first open(). */
    static void log(String line) {
        File f = sFile;
        if (f == null || line == null) return;
        // The time is taken when log() is called, not when the line is written. Newlines are
        // flattened so every entry stays on one line.
        String stamped = stamp() + "  " + line.replace('\n', ' ') + "\n";
        try {
            sWriter.execute(() -> append(f, stamped));
        } catch (Exception e) {
            // executor shut down: nowhere left to write
        }
    }

    /** Wait up to the timeout for queued lines to reach disk. */
    static void drain(long timeoutMillis) {
        try {
            // An empty task queued behind every earlier line. On a single thread, its completion
            // means those lines were written.
            sWriter.submit(() -> {
            }).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // best effort
        }
    }

    private static void append(File f, String stamped) {
        try {
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            // Checked before writing, so the file can pass MAX_BYTES by one line. Rotation
            // replaces any earlier ".1".
            if (f.length() > MAX_BYTES) {
                // keep one older file
                File older = new File(f.getPath() + ".1");
                older.delete();
                f.renameTo(older);
            }
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write(stamped.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "journal write failed: " + e);
        }
    }

    private static String stamp() {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe and log() may
        // be called from any thread.
        SimpleDateFormat f = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
