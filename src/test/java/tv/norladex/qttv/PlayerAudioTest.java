/*
 * Plays media from the local server in NativePlayerActivity using the inherited extras, live and
 * open helpers. It checks audio-track choice by preferred language, switching through the audio
 * pill, manual sync offsets posted to the server, and the automatic sync fix measured against a
 * posted anchor. The static EDID check for bitstream audio is tested as well. Keys go one at a
 * time with 300 ms of looper time between them, and waits poll ExoPlayer state, server logs or the
 * latest toast.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The audio job: track and language, manual sync, the automatic A/V sync fix and its anchor. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAudioTest extends StandInTest {

    /**
     * Scans every audio group and returns the language of the first selected track, or null if no
     * audio track is selected.
     */
    private static String selectedAudio(ExoPlayer p) {
        for (Tracks.Group g : p.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i)) return g.getTrackFormat(i).language;
        }
        return null;
    }

    /**
     * Each press is followed by 300 ms of real time so it takes effect before the next.
     */
    private static void keys(NativePlayerActivity a, int... codes) throws InterruptedException {
        for (int code : codes) {
            key(a, code);
            StartApp.runRealTime(a, 300, new ArrayList<>(), () -> false, false);
        }
    }

    /** Into the control row, over to the sync pill (cc, audio, speed, sync), and open it. */
    private static final int[] SYNC_PILL = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER};

    @Test
    public void thePreferredLanguagePicksTheTrackAndTheAudioPillSwitchesIt() throws Exception {
        Bundle b = extras(base + "/movie/alice/a1pass/sample.mp4?audio", "valid-token");
        // "de,en" puts German first, so German is chosen although English is also present.
        b.putString("audio_lang", "de,en");
        ActivityController<NativePlayerActivity> c = open(b);
        NativePlayerActivity a = c.get();
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> StartApp.player(a) != null && StartApp.player(a).isPlaying(), false);
        assertEquals("de", selectedAudio(StartApp.player(a)));
        // The audio pill lists English and German, German active; up and OK picks English.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shows(a.getWindow().getDecorView(), "EN"));
        // Up moves from German to English, and OK selects it.
        keys(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        StartApp.runRealTime(a, 3000, new ArrayList<>(), () -> "en".equals(selectedAudio(StartApp.player(a))), false);
        assertEquals("en", selectedAudio(StartApp.player(a)));
        c.pause().stop().destroy();
    }

    @Test
    public void aSyncFixMeasuresAgainstTheChannelsAnchorAndAppliesTheOffset() throws Exception {
        // The channel's audio runs 300 ms late; this TV posts the reference capture as well.
        Bundle b = live("ch-skew", "skew-news");
        b.putString("anchor_url", base + "/api/audio-sync/anchors");
        b.putString("anchor_machine_id", "tv-1");
        b.putString("anchor_device_secret", "secret-1");
        ActivityController<NativePlayerActivity> c = open(b);
        NativePlayerActivity a = c.get();
        // Waits up to 25 s for this TV to post its reference capture; the empty string matches any
        // body.
        StartApp.runRealTime(a, 25_000, new ArrayList<>(), () -> received("/audio-sync/anchors", ""), false);
        assertTrue(received("/audio-sync/anchors", ""));
        keys(a, SYNC_PILL);
        // OK on the sync menu's first entry starts the automatic fix.
        keys(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // The clip goes up once 30 s of the channel are recorded.
        StartApp.runRealTime(a, 45_000, new ArrayList<>(),
                () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Audio sync fixed"), false);
        // The measured +300 ms equals the channel's lag and also becomes the current adjustment.
        assertEquals("Audio sync fixed (+300 ms)", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(a.getWindow().getDecorView(), "Current adjustment: +300 ms"));
        c.pause().stop().destroy();
    }

    @Test
    public void manualSyncReachesTheBackendAndAFailedFixLeavesItAsItWas() throws Exception {
        ActivityController<NativePlayerActivity> c = open(live("ch-news", "news"));
        NativePlayerActivity a = c.get();
        View root = a.getWindow().getDecorView();
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> StartApp.player(a) != null && StartApp.player(a).isPlaying(), false);
        keys(a, SYNC_PILL);
        // "Audio later +50 ms", sent once the presses settle.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Offsets are stored under machine id and channel, "tv-1|ch-news".
        StartApp.runRealTime(a, 4000, new ArrayList<>(), () -> server.manualOffsets.containsKey("tv-1|ch-news"), false);
        assertEquals(Integer.valueOf(50), server.manualOffsets.get("tv-1|ch-news"));
        // No TV has posted a reference for this channel: the job fails and the sync stays.
        keys(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        StartApp.runRealTime(a, 4000, new ArrayList<>(),
                () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Couldn't measure"), false);
        assertEquals("Couldn't measure this channel. Use Earlier/Later below.", ShadowToast.getTextOfLatestToast());
        // The failed fix leaves the earlier +50 ms in place.
        assertTrue(shows(root, "Current adjustment: +50 ms"));
        c.pause().stop().destroy();
    }

    @Test
    public void edidCapsAcceptDolbyOnlyWhenAnAudioLineNamesEac3() {
        // The enhanced format named on its own audio line is accepted, and a CRLF line end still
        // matches.
        assertTrue(NativePlayerActivity.edidAcceptsDolbyBitstream("CodingType MaxChannels SamplingFreq\nPCM, 2 ch\nDolby Digital+, 8 ch\r\n"));
        // DD+ named only in the header line doesn't count, nor does plain AC-3; null gives false.
        assertFalse(NativePlayerActivity.edidAcceptsDolbyBitstream("CodingType: DD+ listed in the header only\nPCM, 2 ch\nAC-3, 6 ch"));
        assertFalse(NativePlayerActivity.edidAcceptsDolbyBitstream(null));
    }
}
