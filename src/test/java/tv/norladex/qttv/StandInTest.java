/*
 * This abstract base class is shared by the player tests. Before each test it registers the codecs
 * through StartApp and starts StandInServer on a free port, and it stops the server afterwards.
 * Its helpers build the extras bundle the player is opened with and open the activity with window
 * focus. Other helpers search the server's received log and look for text in the visible view
 * tree. hold posts a multiview grid for another device so that lines are taken. @Config fixes a
 * landscape television screen and shadows audio output with StartApp.RealTimeAudioTrack.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import standin.StandInServer;

/** The stand-in provider and backend, the stand-in codecs, and the player as the Qt side opens it. */
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = StartApp.RealTimeAudioTrack.class)
abstract class StandInTest {

    /**
     * A fresh server per test. Backend entries in received read "path body"; provider entries read
     * "GET path".
     */
    StandInServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        StartApp.registerStandInCodecs();
        // Port 0 lets the OS pick a free port. base can only be read after start, once the port is
        // known.
        server = new StandInServer(new File("stubs/media")).start(0);
        base = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Bundle extras(String streamUrl, String token) {
        Bundle b = new Bundle();
        b.putString("stream_url", streamUrl);
        b.putString("title", "Sample");
        b.putString("cw_url", base + "/api/watch-events");
        b.putString("cw_token", token);
        b.putString("cw_machine_id", "tv-1");
        b.putString("cw_device_secret", "secret-1");
        b.putString("cw_items", "[{\"entry_key\":\"m603\",\"tmdb_id\":603}]");
        // Opens VOD at 30 s unless a test overrides it.
        b.putLong("resume_position_ms", 30_000);
        return b;
    }

    /** The player opened on a live channel, as the Qt side opens it. */
    Bundle live(String uuid, String id) {
        Bundle b = extras(base + "/live/alice/a1pass/" + id + ".ts", "valid-token");
        // Live opens carry no continue-watching items and no resume point.
        b.remove("cw_items");
        b.remove("resume_position_ms");
        b.putBoolean("is_live", true);
        b.putString("channel_uuid", uuid);
        b.putString("channel_name", "News");
        return b;
    }

    ActivityController<NativePlayerActivity> open(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativePlayerActivity.class);
        intent.putExtras(extras);
        ActivityController<NativePlayerActivity> c = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        // Robolectric's setup does not give the window focus, so it is granted here as a device
        // would after resume.
        c.windowFocusChanged(true);
        return c;
    }

    boolean received(String prefix, String part) {
        // The first entry with this prefix that contains part wins. An empty part matches any
        // entry with the prefix.
        for (String r : server.received) if (r.startsWith(prefix) && r.contains(part)) return true;
        return false;
    }

    static boolean shows(View v, String text) {
        // Any view that is not VISIBLE hides its whole subtree, because recursion stops here. Text
        // matches as a substring.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Another TV takes provider lines: a multiview grid of these channels. */
    void hold(String machine, String secret, String... channels) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/api/streams/multiview").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("machine_id", machine).put("device_secret", secret)
                    .put("channel_uuids", new JSONArray(Arrays.asList(channels))).toString().getBytes("UTF-8"));
        }
        // The test fails unless the server accepts the grid.
        assertEquals(200, conn.getResponseCode());
    }

    static void key(Activity a, int code) {
        StartApp.press(a, code);
    }

}
