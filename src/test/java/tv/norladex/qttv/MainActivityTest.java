/*
 * Drives MainActivity through Robolectric on two launch paths. The stream_url and bench_label
 * extras are written to cache files, and a later launch with an empty stream_url removes both. A
 * launch with a saved Bundle inside the relaunch guard window, read from the norladex_recovery
 * preferences, makes the activity finish instead.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void freshStartWritesTheSentinelsAndAnEmptyExtraDeletesThem() throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("stream_url", "http://127.0.0.1:1/live.ts")
                .putExtra("bench_label", "bench-1");
        // setup runs create, start and resume, so the files are checked after the whole launch
        // sequence.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        File stream = new File(a.getCacheDir(), "test_stream_url");
        File bench = new File(a.getCacheDir(), "test_bench_label");
        assertEquals("http://127.0.0.1:1/live.ts", new String(Files.readAllBytes(stream.toPath())));
        assertEquals("bench-1", new String(Files.readAllBytes(bench.toPath())));
        assertFalse(a.isFinishing());

        // An empty stream_url clears both files, including the bench label this second intent
        // doesn't carry.
        Intent again = new Intent(app, MainActivity.class).putExtra("stream_url", "");
        Robolectric.buildActivity(MainActivity.class, again).setup();
        assertFalse(stream.exists());
        assertFalse(bench.exists());
    }

    @Test
    public void restoreInsideTheLoopGuardFinishesInsteadOfRelaunching() {
        // Storing the current elapsed realtime as the last relaunch puts this start inside the
        // guard window; commit writes synchronously, so the value is there before create reads it.
        app.getSharedPreferences("norladex_recovery", Context.MODE_PRIVATE).edit()
                .putLong("last_clean_relaunch_uptime_ms", SystemClock.elapsedRealtime()).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).create(new Bundle()).get();
        assertTrue(a.isFinishing());
    }
}
