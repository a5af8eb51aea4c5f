/*
 * Opens a title in NativePlayerActivity against the local server and drives the CC pill by key.
 * The pill's search should fetch a subtitle, show it at its time, and move it through the timing
 * menu. The result intent should return the enabled flag, per-title offsets capped at 200 and
 * timing anchors. A title without subtitles and an unreachable service each end in a specific
 * toast.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The captions job: the CC pill finds a title's subtitles, shows them shifted, and hands the timing back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCaptionsTest extends StandInTest {

    /**
     * CC opens the menu, two Downs reach the find entry, and OK runs the search.
     */
    private static final int[] FIND = {KeyEvent.KEYCODE_CAPTIONS, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER};

    /**
     * Keys go without pauses between them.
     */
    private static void keys(NativePlayerActivity a, int... codes) {
        for (int code : codes) key(a, code);
    }

    /** Waits until the item plays, so the picker lists its tracks. */
    private static void untilPlaying(NativePlayerActivity a) throws InterruptedException {
        // Polls up to 6 s of real time until the player exists, plays and is past 30,300 ms.
        StartApp.runRealTime(a, 6000, new ArrayList<>(),
                () -> StartApp.player(a) != null && StartApp.player(a).isPlaying() && pos(a) > 30_300, false);
    }

    private static long pos(NativePlayerActivity a) {
        return StartApp.player(a) == null ? 0 : StartApp.player(a).getCurrentPosition();
    }

    @Test
    public void foundSubtitlesShowAtTheirTimesShiftedAndTheTimingIsHandedBack() throws Exception {
        Bundle b = extras(base + "/movie/alice/a1pass/sample.mp4?cc", "valid-token");
        JSONObject offsets = new JSONObject();
        // Seeds 200 other titles, m1000 to m1199, at 500 ms each, so adding m603 goes over the
        // cap.
        for (int i = 0; i < 200; i++) offsets.put("m" + (1000 + i), 500);
        b.putString("cc_offsets", offsets.toString());
        ActivityController<NativePlayerActivity> c = open(b);
        NativePlayerActivity a = c.get();
        View root = a.getWindow().getDecorView();
        untilPlaying(a);
        keys(a, FIND);
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> shows(root, "Fetched line one"), false);
        assertTrue(received("/subtitles", "m603-en"));
        long shownAt = pos(a);
        // The fetched line for m603-en must appear between 31 s and 34 s of playback.
        assertTrue("shown at " + shownAt, shownAt >= 31_000 && shownAt < 34_000);
        // Size & timing, then "later" four times: +2 s.
        keys(a, KeyEvent.KEYCODE_CAPTIONS, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_BACK);
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> pos(a) >= 34_300, false);
        long late = pos(a);
        // Shifted 2 s later, the line is still up between 34.3 s and 35.7 s.
        assertTrue("at " + late, late < 35_700 && shows(root, "Fetched line one"));
        // Backing out finishes the activity, which leaves its result intent.
        keys(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("1", result.getStringExtra("cc_enabled"));
        JSONObject handed = new JSONObject(result.getStringExtra("cc_offsets"));
        // m603's handed-back offset is the 2000 ms set above.
        assertEquals(2000, handed.getInt("m603"));
        // Two hundred titles at most: the oldest gave way.
        assertEquals(200, handed.length());
        // 200 seeded plus m603 makes 201, so m1000, seeded first, was dropped.
        assertFalse(handed.has("m1000"));
        JSONArray anchors = new JSONObject(result.getStringExtra("cc_anchors")).getJSONArray("m603");
        // The first anchor's second value carries the 2000 ms offset.
        assertEquals(2000, anchors.getJSONArray(0).getLong(1));
        c.pause().stop();
    }

    @Test
    public void aTitleWithNoneAndAnUnreachableServiceSaySo() throws Exception {
        Bundle b = extras(base + "/movie/alice/a1pass/sample.mp4?none", "valid-token");
        // m999 has tmdb id 999, for which the server returns no subtitles.
        b.putString("cw_items", "[{\"entry_key\":\"m999\",\"tmdb_id\":999}]");
        ActivityController<NativePlayerActivity> c = open(b);
        untilPlaying(c.get());
        keys(c.get(), FIND);
        StartApp.runRealTime(c.get(), 4000, new ArrayList<>(),
                () -> "No subtitles found for this title.".equals(ShadowToast.getTextOfLatestToast()), false);
        assertEquals("No subtitles found for this title.", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        Bundle down = extras(base + "/movie/alice/a1pass/sample.mp4?down", "valid-token");
        // Nothing listens on port 1 of loopback, so the subtitle request cannot connect.
        down.putString("cw_url", "http://127.0.0.1:1/api/watch-events");
        ActivityController<NativePlayerActivity> c2 = open(down);
        untilPlaying(c2.get());
        keys(c2.get(), FIND);
        StartApp.runRealTime(c2.get(), 4000, new ArrayList<>(),
                () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Couldn't reach"), false);
        assertEquals("Couldn't reach the subtitle service. Try again in a moment.", ShadowToast.getTextOfLatestToast());
        c2.pause().stop().destroy();
    }
}
