package tv.norladex.qttv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The README's start command: starts the app under Robolectric (Android's host here) as the
 * launcher or the Qt side does, runs the main looper in real time, prints the app's log, presses
 * keys at given times and saves a PNG of the window. Run through Maven, as the README shows:
 * <pre>
 *   -Dstart.seconds=N       how long to run (real seconds)
 *   -Dstart.png=PATH        where to save the window as a PNG at the end
 *   -Dstart.activity=NAME   MainActivity (default), or the activity the Qt side opens
 *   -Dstart.extras="..."    intent extras typed as am start types them: --es, --ez, --el, --ei
 *   -Dstart.keys="MS:KEY,…" keys to press at MS milliseconds, e.g. 3000:DPAD_CENTER,9000:BACK
 *   -Dstart.standin=PORT    first start the stand-in provider and backend (stubs/) on that port
 *   -Dstart.download="URL FILE"  in place of an activity, do the Qt side's part of a download:
 *                           OfflineDownloader.submit, then query's answer as it changes
 *   -Dstart.ops="MS:OP,…"   downloader calls at MS milliseconds: cancel, hold, release, wifi-only,
 *                           any-network
 * </pre>
 * The TV's decoders are the device's: Robolectric's stand-in codecs are registered for the sample
 * media's formats (H.264, AAC), passing the stream through, so ExoPlayer really loads, parses and
 * plays it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = StartApp.RealTimeAudioTrack.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        registerStandInCodecs();
        String standin = System.getProperty("start.standin");
        StandInServer server = standin == null ? null
                : new StandInServer(new File("stubs/media")).start(Integer.parseInt(standin));
        long runMs = Long.getLong("start.seconds", 10L) * 1000L;
        String download = System.getProperty("start.download");
        if (download != null) {
            download(download.trim().split("\\s+"), System.getProperty("start.ops", ""), runMs);
            if (server != null) server.stop();
            return;
        }
        String png = System.getProperty("start.png");
        String name = System.getProperty("start.activity", "MainActivity");
        Class<? extends Activity> cls =
                Class.forName("tv.norladex.qttv." + name).asSubclass(Activity.class);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (cls == MainActivity.class) intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.putExtras(parseExtras(System.getProperty("start.extras", "")));
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        // The window shows and takes focus, as on a device.
        controller.windowFocusChanged(true);

        runRealTime(activity, runMs, parseKeys(System.getProperty("start.keys", "")), () -> false, true);
        shadowOf(Looper.getMainLooper()).idle();
        if (png != null) savePng(activity.getWindow().getDecorView(), png);
        if (activity.isFinishing()) {
            System.out.println("start: finished resultCode=" + shadowOf(activity).getResultCode()
                    + " result=" + describe(shadowOf(activity).getResultIntent()));
            // A finishing player ends its own process in onDestroy, so it is only stopped here.
            controller.pause().stop();
        } else {
            controller.pause().stop().destroy();
        }
        // Requests the stop sent are let finish.
        runRealTime(activity, 2000, new ArrayList<>(), () -> false, false);
        if (server != null) server.stop();
    }

    /**
     * Runs the main looper in real time for up to runMs, or until the activity finishes or until()
     * holds, pressing each key at its time (ms from now).
     */
    static void runRealTime(Activity activity, long runMs, List<long[]> keys, BooleanSupplier until,
                            boolean printPositions) throws InterruptedException {
        long start = SystemClock.uptimeMillis();
        long realStart = System.nanoTime();
        long last = realStart;
        long nextPrint = 2000;
        CharSequence lastToast = ShadowToast.getTextOfLatestToast();
        while (true) {
            long now = System.nanoTime();
            long elapsed = (now - realStart) / 1_000_000L;
            // The simulated clock follows the real one, so the player's threads and the main
            // looper see real time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (elapsed >= runMs || until.getAsBoolean()
                    || (printPositions && activity.isFinishing())) break;
            while (!keys.isEmpty() && SystemClock.uptimeMillis() - start >= keys.get(0)[0]) {
                int code = (int) keys.remove(0)[1];
                System.out.println("start: key " + KeyEvent.keyCodeToString(code));
                press(activity, code);
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (printPositions && toast != null && !toast.equals(lastToast)) System.out.println("start: toast " + toast);
            lastToast = toast;
            if (printPositions && elapsed >= nextPrint) {
                printPosition(activity);
                nextPrint += 2000;
            }
            Thread.sleep(10);
        }
    }

    /**
     * The Qt side's part of an offline download: submit, then print query's answer each time it
     * changes, until the job ends or the time is up, making the given calls at their times.
     */
    static void download(String[] urlAndFile, String ops, long runMs) throws InterruptedException {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        String key = urlAndFile[1];
        OfflineDownloader.submit(app, key, urlAndFile[0], urlAndFile[1], urlAndFile[1]);
        System.out.println("start: downloads in " + OfflineDownloader.downloadsDir(app)
                + ", free " + OfflineDownloader.freeBytes(app));
        List<String> pending = new ArrayList<>();
        for (String op : ops.split(",")) if (!op.trim().isEmpty()) pending.add(op.trim());
        long start = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() - start < runMs) {
            long t = System.currentTimeMillis() - start;
            while (!pending.isEmpty() && t >= Long.parseLong(pending.get(0).split(":")[0])) {
                String op = pending.remove(0).split(":")[1];
                System.out.println("start: " + op);
                if (op.equals("cancel")) OfflineDownloader.cancel(app, key, urlAndFile[1]);
                else if (op.equals("hold")) OfflineDownloader.setHeld(app, true);
                else if (op.equals("release")) OfflineDownloader.setHeld(app, false);
                else OfflineDownloader.setWifiOnly(app, op.equals("wifi-only"));
            }
            String q = OfflineDownloader.query(key);
            if (!q.equals(last)) System.out.println("start: query " + key + " = " + q);
            last = q;
            // Done (8) or failed (16) ends the run once no call is left to make.
            if (pending.isEmpty() && (q.startsWith("8;") || q.startsWith("16;") || q.isEmpty())) break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        android.content.Intent service = shadowOf(app).getNextStartedService();
        if (service != null) System.out.println("start: download service started for \""
                + service.getStringExtra("title") + "\"");
    }

    /** Robolectric's stand-in decoders for the sample media: H.264 video and AAC audio. */
    static void registerStandInCodecs() {
        String[][] codecs = {{"standin.avc.decoder", "video/avc"}, {"standin.aac.decoder", "audio/mp4a-latm"}};
        for (String[] c : codecs) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, c[1]);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                    .newBuilder().setMediaFormat(format).setIsEncoder(false);
            if (c[1].startsWith("video")) {
                caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {
                        level(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline),
                        level(MediaCodecInfo.CodecProfileLevel.AVCProfileMain),
                        level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)})
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(c[0])
                    .setCapabilities(caps.build()).build());
            ShadowMediaCodec.addDecoder(c[0], new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
                    c[1].startsWith("video") ? (in, out) -> out.put(in) : new ToneDecoder()));
        }
    }

    /**
     * Robolectric's AudioTrack counts every frame written as played at once, so the audio clock,
     * which ExoPlayer plays to, would race ahead. This one plays frames at the track's sample rate
     * while it is playing, as the device's audio output does.
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long played;
        private long lastMs = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long written = super.getPlaybackHeadPosition();
            long now = SystemClock.elapsedRealtime();
            if (lastMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                played += (now - lastMs) * track.getSampleRate() / 1000;
            }
            lastMs = now;
            played = Math.min(played, written);
            return (int) played;
        }
    }

    /**
     * Stand-in AAC decoder: each access unit becomes one AAC frame's worth (1024 samples a
     * channel) of 16-bit PCM, a 440 Hz tone, so the audio clock runs as with real audio. It can't
     * decode AAC, so it plays each frame at a level derived from the frame's bytes, the same level
     * the stand-in backend reads a clip's frames at when it measures audio sync.
     */
    static final class ToneDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 2;
        private int rate = 44100;
        private double phase;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface,
                                 android.media.MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        }

        @Override
        public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            if (!in.hasRemaining()) return;
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            int level = StandInServer.toneLevel(frame);
            out.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 1024; i++) {
                short v = (short) (Math.sin(phase) * level);
                phase += 2 * Math.PI * 440 / rate;
                for (int c = 0; c < channels; c++) out.putShort(v);
            }
        }
    }

    private static MediaCodecInfo.CodecProfileLevel level(int profile) {
        MediaCodecInfo.CodecProfileLevel l = new MediaCodecInfo.CodecProfileLevel();
        l.profile = profile;
        l.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        return l;
    }

    /** One press of a key, down then up, stamped with the time now as a remote's are. */
    static void press(Activity activity, int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    /** The player's ExoPlayer, or null: the activity's own, read by reflection. */
    static androidx.media3.exoplayer.ExoPlayer player(Activity activity) {
        try {
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("mPlayer");
            f.setAccessible(true);
            return (androidx.media3.exoplayer.ExoPlayer) f.get(activity);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The player's position, so a run shows playback moving. */
    static void printPosition(Activity activity) {
        androidx.media3.exoplayer.ExoPlayer p = player(activity);
        if (p != null) {
            System.out.println("start: item " + p.getCurrentMediaItemIndex() + " position "
                    + p.getCurrentPosition() + "ms state " + p.getPlaybackState()
                    + (p.isPlaying() ? " playing" : ""));
        }
    }

    static Bundle parseExtras(String spec) {
        Bundle b = new Bundle();
        String[] t = spec.trim().isEmpty() ? new String[0] : spec.trim().split("\\s+");
        for (int i = 0; i + 2 < t.length; i += 3) {
            String k = t[i + 1], v = t[i + 2];
            switch (t[i]) {
                case "--es": b.putString(k, v.equals("\"\"") ? "" : v); break;
                case "--ez": b.putBoolean(k, Boolean.parseBoolean(v)); break;
                case "--el": b.putLong(k, Long.parseLong(v)); break;
                case "--ei": b.putInt(k, Integer.parseInt(v)); break;
                default: throw new IllegalArgumentException("unknown extra type " + t[i]);
            }
        }
        return b;
    }

    static List<long[]> parseKeys(String spec) {
        List<long[]> keys = new ArrayList<>();
        for (String k : spec.split(",")) {
            if (k.trim().isEmpty()) continue;
            String[] p = k.trim().split(":");
            keys.add(new long[] {Long.parseLong(p[0]), KeyEvent.keyCodeFromString("KEYCODE_" + p[1])});
        }
        keys.sort((a, b) -> Long.compare(a[0], b[0]));
        return keys;
    }

    static String describe(Intent result) {
        if (result == null || result.getExtras() == null) return "{}";
        StringBuilder sb = new StringBuilder("{");
        for (String k : result.getExtras().keySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(k).append('=').append(result.getExtras().get(k));
        }
        return sb.append('}').toString();
    }

    static void savePng(View decor, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: saved " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
