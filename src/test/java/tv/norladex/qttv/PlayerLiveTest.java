/*
 * These tests exercise NativePlayerActivity's live-channel behaviour under Robolectric, against
 * the local HTTP server that StandInTest starts for each test. Most tests open the activity with a
 * live bundle and drive it in real time through StartApp.runRealTime until a condition holds or
 * the time runs out. They then check what the server logged in its received list and what the
 * window shows. One test drives TimeshiftSource against its own HTTP server, and one drives
 * LiveHandover with a counting host. Activity tests pause and stop their controller before
 * tearDown stops the server.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The live TV job of the player: session, timeshift recording, upstream loss, dead and refused channels. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLiveTest extends StandInTest {

    /**
     * Sums file sizes under dir recursively, so growth shows the timeshift spool is still being
     * written. listFiles returns null for a missing directory, which counts as 0.
     */
    private static long recordedBytes(File dir) {
        long n = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            n += files[i].isDirectory() ? recordedBytes(files[i]) : files[i].length();
        }
        return n;
    }

    @Test
    public void aChannelPlaysFromItsRecordingAndAPauseLeavesItBehindLive() throws Exception {
        // Taken before the activity opens, so the tune minute can be compared with the bar's start
        // text later.
        long tunedAt = System.currentTimeMillis();
        ActivityController<NativePlayerActivity> c = open(live("ch-news", "news"));
        NativePlayerActivity a = c.get();
        // The condition checks for null first because the player may not exist yet. It waits up to
        // 6 s of real time for playback to start.
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> StartApp.player(a) != null && StartApp.player(a).isPlaying(), false);
        // The backend start call has to carry the channel uuid for the session to exist.
        assertTrue(received("/streams/start", "ch-news"));
        ExoPlayer p = StartApp.player(a);
        assertTrue(p.isPlaying());
        File spool = new File(a.getCacheDir(), "live-timeshift");
        long before = recordedBytes(spool);
        // This is the position at the moment of pausing, the reference for the resume check below.
        long pausedAt = p.getCurrentPosition();
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        // The condition never holds, so all 4 s pass while the picture is paused and the spool can
        // grow.
        StartApp.runRealTime(a, 4000, new ArrayList<>(), () -> false, false);
        // The recording goes on taking the channel while the picture is paused.
        assertTrue(recordedBytes(spool) > before);
        // With no programme times the bar starts at the tune, until the channel has run 30 min.
        Field curTime = NativePlayerActivity.class.getDeclaredField("mCurTime");
        // mCurTime is private and read by reflection, so renaming that field breaks this test.
        curTime.setAccessible(true);
        String barStart = ((TextView) curTime.get(a)).getText().toString();
        SimpleDateFormat clock = new SimpleDateFormat("h:mm a", Locale.US);
        // The current minute is also accepted, in case the clock rolled over to the next minute
        // during the run.
        assertTrue(barStart, barStart.equals(clock.format(new Date(tunedAt)))
                || barStart.equals(clock.format(new Date(System.currentTimeMillis()))));
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        StartApp.runRealTime(a, 1500, new ArrayList<>(), () -> false, false);
        long pos = StartApp.player(a).getCurrentPosition();
        // Play must resume from the paused point and not jump to live. For example, paused at 5000
        // ms, the position must fall in [5000, 7500).
        assertTrue("resumed at " + pos + " from " + pausedAt, pos >= pausedAt && pos < pausedAt + 2500);
        c.pause().stop();
        // After stop, the test waits up to 3 s for /streams/stop carrying the bundle's machine id
        // tv-1.
        StartApp.runRealTime(a, 3000, new ArrayList<>(), () -> received("/streams/stop", "tv-1"), false);
        assertTrue(received("/streams/stop", "tv-1"));
        c.destroy();
    }

    @Test
    public void theMultiviewPillHandsTheChannelToMultiview() throws Exception {
        Bundle b = live("ch-news", "news");
        // Without this extra there is no multiview pill, and the key presses below would land
        // elsewhere.
        b.putString("multiview_enabled", "1");
        ActivityController<NativePlayerActivity> c = open(b);
        NativePlayerActivity a = c.get();
        StartApp.runRealTime(a, 6000, new ArrayList<>(), () -> StartApp.player(a) != null && StartApp.player(a).isPlaying(), false);
        // The control row: cc, audio, speed, sync, stats, multiview.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN enters the control row at its first pill, and five RIGHTs reach the sixth,
        // multiview. Adding or reordering pills changes this count.
        for (int i = 0; i < 5; i++) key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.isFinishing());
        // The result intent is how the channel is handed back to the caller.
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("open_multiview", false));
        assertEquals("ch-news", result.getStringExtra("channel_uuid"));
        c.pause().stop();
    }

    @Test
    public void anHlsChannelPlaysStraightFromTheNetwork() throws Exception {
        Bundle b = live("ch-news", "news");
        // An .m3u8 URL makes the channel play as HLS from the network.
        b.putString("stream_url", base + "/live/alice/a1pass/news.m3u8");
        b.remove("cw_machine_id");
        ActivityController<NativePlayerActivity> c = open(b);
        NativePlayerActivity a = c.get();
        StartApp.runRealTime(a, 8000, new ArrayList<>(),
                () -> StartApp.player(a) != null && StartApp.player(a).getCurrentPosition() > 1000, false);
        assertTrue(StartApp.player(a).isPlaying());
        // The segment name comes from the server's HLS playlist, which names segments
        // <id>-seg<n>.ts.
        assertTrue(received("GET", "/news-seg0.ts"));
        // HLS playback must not create the timeshift spool directory at all.
        assertFalse(new File(a.getCacheDir(), "live-timeshift").exists());
        c.pause().stop().destroy();
    }

    @Test
    public void aDroppedConnectionIsHandedOverAndPlaysOn() throws Exception {
        ActivityController<NativePlayerActivity> c = open(live("ch-drop", "drop-news"));
        NativePlayerActivity a = c.get();
        // The provider ends each connection after about 6 s; the player goes on playing.
        StartApp.runRealTime(a, 20_000, new ArrayList<>(),
                () -> connects() >= 2 && StartApp.player(a) != null && StartApp.player(a).isPlaying()
                        && StartApp.player(a).getCurrentPosition() > 1000, false);
        assertTrue("connections " + connects(), connects() >= 2);
        assertTrue(StartApp.player(a).isPlaying());
        c.pause().stop().destroy();
    }

    @Test
    public void aReaderLeftBelowTheFloorGoesOnFromItWithoutRepeatingBytes() throws Exception {
        // A provider that sends 40 MiB at once, each 4-byte word holding its own offset.
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each int written is (m << 20) + position, which is that word's byte offset in the whole
        // body. For example, m = 1 at position 8 gives 1048584.
        provider.createContext("/", ex -> {
            // A length of 0 makes the JDK server send a chunked body of unknown length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                ByteBuffer mib = ByteBuffer.allocate(1 << 20);
                for (int m = 0; m < 40; m++) {
                    mib.clear();
                    while (mib.hasRemaining()) mib.putInt((m << 20) + mib.position());
                    out.write(mib.array());
                }
            }
        });
        provider.start();
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        TimeshiftSource ts = new TimeshiftSource(new File(cache, "spool"), 0,
                "http://127.0.0.1:" + provider.getAddress().getPort() + "/live.ts", "test", null, null,
                new LiveHistory(new File(cache, "history"), 0));
        ts.start();
        // Polls for up to 200 × 50 ms = 10 s, until the source stops recording at end of stream.
        for (int i = 0; i < 200 && ts.recording(); i++) Thread.sleep(50);
        provider.stop(0);
        // The whole body was recorded: 40 << 20 = 41943040 bytes.
        assertEquals(40 << 20, ts.writeHead());
        DataSource source = ts.factory().createDataSource();
        source.open(new DataSpec(Uri.parse("timeshift://live")));
        byte[] word = new byte[4];
        // The reader now sits at offset 4, inside the oldest chunk.
        source.read(word, 0, 4);
        // The first chunk is evicted under the reader: it goes on from the floor, word by word.
        assertTrue(ts.evictOldestChunk());
        source.read(word, 0, 4);
        // The next read must come from the floor, which the test expects at 32 MiB (33554432). It
        // must not come from the evicted bytes.
        assertEquals(32 << 20, ByteBuffer.wrap(word).getInt());
        source.read(word, 0, 4);
        // The following word is 4 bytes further on, so nothing is repeated or skipped after the
        // jump.
        assertEquals((32 << 20) + 4, ByteBuffer.wrap(word).getInt());
        ts.delete();
    }

    private long connects() {
        // Counts exact GET lines for the drop stream on the credentials in that path. A start
        // handing out other credentials would count 0.
        return server.received.stream().filter(r -> r.equals("GET /live/alice/a1pass/drop-news.ts")).count();
    }

    @Test
    public void deadRefusedAndHeldChannelsShowTheirCards() throws Exception {
        ActivityController<NativePlayerActivity> c = open(live("ch-dead", "dead-news"));
        View root = c.get().getWindow().getDecorView();
        // The dead id is redirected by the server to its black placeholder. The player must
        // recognise this and report DEAD_CHANNEL.
        StartApp.runRealTime(c.get(), 6000, new ArrayList<>(), () -> received("/client/playback-error", "DEAD_CHANNEL"), false);
        assertTrue(shows(root, "This channel is off the air"));
        assertTrue(received("/client/playback-error", "DEAD_CHANNEL"));
        c.pause().stop().destroy();

        // The provider refuses the line twice: one retry, then the login card.
        c = open(live("ch-refuse", "refuse-news"));
        View root2 = c.get().getWindow().getDecorView();
        StartApp.runRealTime(c.get(), 10_000, new ArrayList<>(), () -> shows(root2, "fewer streams"), false);
        assertTrue(shows(root2, "Your provider allows fewer streams at once"));
        // Exactly two GETs: the first attempt and one retry. A third attempt or none fails the
        // test.
        assertEquals(2, server.received.stream().filter(r -> r.startsWith("GET /live/alice/a1pass/refuse")).count());
        c.pause().stop().destroy();

        // Every line is held by another TV: the start answers "held", naming it, and nothing plays.
        hold("tv-2", "secret-2", "ch-sport", "ch-quiet", "ch-drop");
        c = open(live("ch-news", "news"));
        View root3 = c.get().getWindow().getDecorView();
        StartApp.runRealTime(c.get(), 4000, new ArrayList<>(), () -> shows(root3, "watching"), false);
        assertTrue(shows(root3, "Bedroom TV is watching"));
        // No provider request may be made for the news stream while every line is held.
        assertFalse(received("GET", "/news.ts"));
        c.pause().stop().destroy();
    }

    @Test
    public void handoversAreLimitedToThreeAMinute() {
        // The count is held in an array so the anonymous Host can increment it.
        int[] closes = {0};
        LiveHandover h = new LiveHandover(new Handler(Looper.getMainLooper()), 10, new LiveHandover.Host() {
            @Override public void closeLiveConnection() { closes[0]++; }
            @Override public void openLiveConnection() { }
        });
        for (int i = 0; i < 3; i++) {
            // Each successful begin closes the live connection once. cancel ends the handover
            // without reopening.
            assertTrue(h.begin());
            h.cancel();
        }
        // The fourth begin is refused and closes nothing, so the count stays at 3.
        assertFalse(h.begin());
        assertEquals(3, closes[0]);
    }
}
