package tv.norladex.qttv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.StandInServer;

/** The stand-in provider and backend, the stand-in codecs, and the player as the Qt side opens it. */
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = StartApp.RealTimeAudioTrack.class)
abstract class StandInTest {

    StandInServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        StartApp.registerStandInCodecs();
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
        b.putLong("resume_position_ms", 30_000);
        return b;
    }

    ActivityController<NativePlayerActivity> open(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativePlayerActivity.class);
        intent.putExtras(extras);
        ActivityController<NativePlayerActivity> c = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        c.windowFocusChanged(true);
        return c;
    }

    boolean received(String prefix, String part) {
        for (String r : server.received) if (r.startsWith(prefix) && r.contains(part)) return true;
        return false;
    }

    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

}
