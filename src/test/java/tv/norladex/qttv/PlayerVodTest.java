package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The VOD and playlist jobs of the player, against the stand-in provider and backend. */
@RunWith(RobolectricTestRunner.class)
public class PlayerVodTest extends StandInTest {

    @Test
    public void aVodItemPlaysFromItsResumePointAndBackHandsThePositionBack() throws Exception {
        // The guide URL carries bob's line; the session hands out alice's, and the player
        // swaps the credentials in. The token has expired, so the progress post renews it.
        ActivityController<NativePlayerActivity> c = open(extras(
                base + "/movie/bob/b2pass/sample.mp4?vod", "expired-token"));
        NativePlayerActivity a = c.get();
        StartApp.runRealTime(a, 3000, new ArrayList<>(), () -> false, false);
        assertTrue(received("GET", "/movie/alice/a1pass/sample.mp4"));
        assertFalse(received("GET", "/movie/bob/"));
        // The first BACK hides the controls that are still up; the second leaves.
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        c.pause().stop();
        long pos = shadowOf(a).getResultIntent().getLongExtra("resume_position_ms", -1);
        assertTrue("position " + pos, pos > 30_500 && pos < 40_000);
        assertEquals(48_000, shadowOf(a).getResultIntent().getLongExtra("duration_ms", -1));
        StartApp.runRealTime(a, 5000, new ArrayList<>(), () -> received("/watch-events", "progress"), false);
        assertTrue(received("/devices/token", "tv-1"));
        assertTrue(received("/watch-events", "\"kind\":\"progress\""));
        assertTrue(received("/streams/stop", "tv-1"));
    }

    @Test
    public void aPlaylistMovesOnToItsNextItem() throws Exception {
        File list = new File(RuntimeEnvironment.getApplication().getCacheDir(), "playlist.json");
        Files.write(list.toPath(), ("{\"urls\":[\"" + base + "/series/alice/a1pass/sample.mp4\",\""
                + base + "/series/alice/a1pass/sample.mp4\"],\"titles\":[\"Episode 1\",\"Episode 2\"],"
                + "\"cwItems\":[{\"entry_key\":\"t1:s1e1\",\"season\":1,\"episode\":1},"
                + "{\"entry_key\":\"t1:s1e2\",\"season\":1,\"episode\":2}]}").getBytes(StandardCharsets.UTF_8));
        Bundle b = extras(null, "valid-token");
        b.remove("cw_items");
        b.putString("playlist_file", list.getPath());
        b.putLong("resume_position_ms", 45_000);
        ActivityController<NativePlayerActivity> c = open(b);
        NativePlayerActivity a = c.get();
        View root = a.getWindow().getDecorView();
        StartApp.runRealTime(a, 12_000, new ArrayList<>(), () -> shows(root, "Episode 2"), false);
        assertTrue(shows(root, "Episode 2"));
        // The up-next card names Episode 2 while Episode 1 still has its last seconds to play, so
        // the finish event may take a few seconds more.
        StartApp.runRealTime(a, 10_000, new ArrayList<>(), () -> received("/watch-events", "s1e1"), false);
        assertTrue(received("/watch-events", "\"entry_key\":\"t1:s1e1\",\"season\":1,\"episode\":1,\"kind\":\"finish\""));
        c.pause().stop().destroy();
    }

    @Test
    public void aRefusedLineShowsTheLoginCardAndAMissingTitleTheProviderCard() throws Exception {
        // Unknown credentials: the provider refuses with 403, so the login is in use.
        Bundle b = extras(base + "/movie/mallory/nopass/sample.mp4", "valid-token");
        b.remove("cw_machine_id");
        ActivityController<NativePlayerActivity> c = open(b);
        NativePlayerActivity a = c.get();
        View root = a.getWindow().getDecorView();
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> received("/client/playback-error", ""), false);
        assertTrue(shows(root, "Your provider allows fewer streams at once"));
        assertTrue(received("/client/playback-error", "\"error_code\""));
        c.pause().stop().destroy();

        // A file the provider doesn't have (404) is a missing encode: the title card.
        ActivityController<NativePlayerActivity> c2 = open(extras(base + "/movie/alice/a1pass/missing.mp4", "valid-token"));
        View root2 = c2.get().getWindow().getDecorView();
        StartApp.runRealTime(c2.get(), 6000, new ArrayList<>(), () -> shows(root2, "won't play"), false);
        assertTrue(shows(root2, "This title won't play right now"));
        c2.pause().stop().destroy();
    }

    @Test
    public void aWatchEventTheBackendCannotTakeIsQueuedForQt() throws Exception {
        File queue = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cw-queue.jsonl");
        Bundle b = extras(base + "/movie/alice/a1pass/sample.mp4", "expired-token");
        b.remove("cw_device_secret");   // no renewal possible
        b.putString("cw_queue_file", queue.getPath());
        b.putLong("resume_position_ms", 31_000);
        ActivityController<NativePlayerActivity> c = open(b);
        StartApp.runRealTime(c.get(), 2000, new ArrayList<>(), () -> false, false);
        c.pause().stop();
        StartApp.runRealTime(c.get(), 5000, new ArrayList<>(), queue::exists, false);
        String queued = new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8);
        assertTrue(queued, queued.contains("\"entry_key\":\"m603\"") && queued.contains("progress"));
        c.destroy();
    }
}
