/*
 * Tests MultiviewActivity against the local test server using inherited helpers (base, server,
 * hold, received, shows, key). openGrid writes a handoff JSON of chosen channels plus a picker
 * list into the cache dir, launches with watch-event credentials and gives the window focus. Each
 * test then advances the main looper in real time with StartApp.runRealTime until a condition
 * holds. The number of "GET /live/" requests shows how many tiles connected, and request bodies
 * posted to /streams/multiview and /streams/heartbeat show what the grid reported.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The multiview job: the grid from the handoff file against the stand-in backend and provider. */
@RunWith(RobolectricTestRunner.class)
public class MultiviewTest extends StandInTest {

    /**
     * The picker lists four channels in two groups; ch-quiet, named Tennis, follows Sport in the
     * Sport group, which the picker test relies on.
     */
    private ActivityController<MultiviewActivity> openGrid(String... channels) throws Exception {
        File handoff = new File(RuntimeEnvironment.getApplication().getCacheDir(), "multiview.json");
        // The varargs become the "channels" array, e.g. ["ch-news","ch-sport"], ahead of the fixed
        // picker list.
        Files.write(handoff.toPath(), ("{\"channels\":" + new JSONArray(java.util.Arrays.asList(channels))
                + ",\"picker\":[{\"uuid\":\"ch-news\",\"name\":\"News\",\"group\":\"News\"},"
                + "{\"uuid\":\"ch-sport\",\"name\":\"Sport\",\"group\":\"Sport\"},"
                + "{\"uuid\":\"ch-quiet\",\"name\":\"Tennis\",\"group\":\"Sport\"},"
                + "{\"uuid\":\"ch-drop\",\"name\":\"Late\",\"group\":\"News\"}]}").getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiviewActivity.class)
                .putExtra("multiview_file", handoff.getPath())
                .putExtra("cw_url", base + "/api/watch-events")
                .putExtra("cw_machine_id", "tv-1")
                .putExtra("cw_device_secret", "secret-1")
                .putExtra("audio_mode", "auto");
        ActivityController<MultiviewActivity> c = Robolectric.buildActivity(MultiviewActivity.class, intent).setup();
        c.windowFocusChanged(true);
        return c;
    }

    /**
     * Counts every live-stream request the server has logged since the test began, so a reconnect
     * would raise it too.
     */
    private long liveConnects() {
        return server.received.stream().filter(r -> r.startsWith("GET /live/")).count();
    }

    @Test
    public void threeChannelsPlayInTheLayoutsRectsAndTheHeartbeatReportsThem() throws Exception {
        ActivityController<MultiviewActivity> c = openGrid("ch-news", "ch-sport", "ch-drop");
        MultiviewActivity a = c.get();
        // Waits up to 6 s of real time for three tiles to connect.
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> liveConnects() >= 3, false);
        // The channels are reported in slot order.
        assertTrue(received("/streams/multiview", "[\"ch-news\",\"ch-sport\",\"ch-drop\"]"));
        assertEquals(3, liveConnects());
        // The content view's first child holds the tiles as its first children, slot 0 first.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            SurfaceView tile = (SurfaceView) root.getChildAt(i);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tile.getLayoutParams();
            // Each tile's margins and size must match the rect MultiviewLayout computes for slot i
            // of 3 in the root's size.
            Rect want = MultiviewLayout.rectFor(i, 3, root.getWidth(), root.getHeight());
            assertEquals(want, new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height));
        }
        StartApp.runRealTime(a, 3000, new ArrayList<>(), () -> false, false);
        // A minute later the heartbeat reports every slot. The minute passes at once here, so a
        // tile may read it as a stall: live either way.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StartApp.runRealTime(a, 3000, new ArrayList<>(), () -> received("/streams/heartbeat", "slot"), false);
        for (int i = 0; i < 3; i++) {
            // Either state is accepted for each slot, since the jump can look like a stall.
            assertTrue(received("/streams/heartbeat", "{\"slot\":" + i + ",\"state\":\"playing\"}")
                    || received("/streams/heartbeat", "{\"slot\":" + i + ",\"state\":\"stalled\"}"));
        }
        c.pause().stop();
    }

    @Test
    public void aSlotLeftUnfilledSaysWhy() throws Exception {
        // With device tv-2 holding a stream, one of the three slots isn't granted: its tile names
        // the watching TV and only two live connections open.
        hold("tv-2", "secret-2", "ch-quiet");
        ActivityController<MultiviewActivity> c = openGrid("ch-news", "ch-sport", "ch-drop");
        View root = c.get().getWindow().getDecorView();
        StartApp.runRealTime(c.get(), 5000, new ArrayList<>(), () -> shows(root, "is watching") && liveConnects() >= 2, false);
        assertTrue(shows(root, "Bedroom TV is watching"));
        assertEquals(2, liveConnects());
        c.pause().stop();
    }

    @Test
    public void focusMovesAndThePickerReplacesATilesChannel() throws Exception {
        ActivityController<MultiviewActivity> c = openGrid("ch-news", "ch-sport");
        MultiviewActivity a = c.get();
        View root = a.getWindow().getDecorView();
        StartApp.runRealTime(a, 5000, new ArrayList<>(), () -> liveConnects() >= 2, false);
        // OK presses closer than 400 ms together count once, from the start too.
        StartApp.runRealTime(a, 1000, new ArrayList<>(), () -> false, false);
        // Right moves focus to the second tile: OK opens its menu, headed with its channel.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The second tile has focus after Right; the 1 s wait before keeps this OK outside the 400
        // ms window.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        StartApp.runRealTime(a, 500, new ArrayList<>(), () -> false, false);
        assertTrue(shows(root, "Change game") && shows(root, "Sport"));
        // Full screen, Change game; the picker opens on Sport's group, where Tennis is next.
        StartApp.runRealTime(a, 500, new ArrayList<>(), () -> false, false);
        // Down from Full screen to Change game, then OK opens the picker.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        StartApp.runRealTime(a, 500, new ArrayList<>(), () -> false, false);
        // OK on Sport's group, which the picker opens on, enters it.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        StartApp.runRealTime(a, 500, new ArrayList<>(), () -> false, false);
        // Down from Sport to Tennis (ch-quiet), and OK puts it in slot 1.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        StartApp.runRealTime(a, 3000, new ArrayList<>(), () -> received("/streams/multiview", "ch-quiet"), false);
        // Slot 0 keeps ch-news; slot 1 now holds ch-quiet.
        assertTrue(received("/streams/multiview", "[\"ch-news\",\"ch-quiet\"]"));
        // Back finishes the activity with the current channels and a decoder cap of 4 in its
        // result intent.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("[\"ch-news\",\"ch-quiet\"]", result.getStringExtra("multiview_channels"));
        assertEquals(4, result.getIntExtra("multiview_decoder_cap", -1));
        c.pause().stop();
    }

    @Test
    public void aRefusalAfterAnEarlierGameClosesIsReportedAtTheTilesNewPlace() throws Exception {
        // The server refuses ch-refuse's live request with 403, which slot 2's heartbeat reports
        // with the status code.
        ActivityController<MultiviewActivity> c = openGrid("ch-news", "ch-sport", "ch-refuse");
        MultiviewActivity a = c.get();
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> received("/streams/heartbeat", "{\"slot\":2,\"state\":\"refused\""), false);
        assertTrue(received("/streams/heartbeat", "{\"slot\":2,\"state\":\"refused\",\"http\":403}"));
        // The first tile's menu: Full screen, Change game, Add a game, Mute all, Close this game.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        StartApp.runRealTime(a, 500, new ArrayList<>(), () -> false, false);
        // Four Downs from Full screen reach Close this game, the fifth entry.
        for (int i = 0; i < 4; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Closing slot 0 shifts ch-sport and ch-refuse down one place, so the refusal now appears
        // under slot 1.
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> received("/streams/heartbeat", "{\"slot\":1,\"state\":\"refused\""), false);
        assertTrue(received("/streams/multiview", "[\"ch-sport\",\"ch-refuse\"]"));
        assertTrue(received("/streams/heartbeat", "{\"slot\":1,\"state\":\"refused\",\"http\":403}"));
        c.pause().stop();
    }

    @Test
    public void leavingBeforeTheGridArrivesFreesItAndReturningIssuesItAgain() throws Exception {
        ActivityController<MultiviewActivity> c;
        // Left at once, while the stand-in still holds the grid's request.
        synchronized (server) {
            c = openGrid("ch-news", "ch-sport");
            c.pause().stop();
        }
        // Leaving early must send a stop for tv-1 and open no live stream.
        StartApp.runRealTime(c.get(), 3000, new ArrayList<>(), () -> received("/streams/stop", "tv-1"), false);
        assertTrue(received("/streams/stop", "tv-1"));
        assertEquals(0, liveConnects());
        // Restarting the same activity must request the grid again and connect both tiles.
        c.start().resume();
        StartApp.runRealTime(c.get(), 6000, new ArrayList<>(), () -> liveConnects() >= 2, false);
        assertEquals(2, liveConnects());
        c.pause().stop();
    }
}
