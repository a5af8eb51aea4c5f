package tv.norladex.qttv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        long runMs = Long.getLong("start.seconds", 10L) * 1000L;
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

        List<long[]> keys = parseKeys(System.getProperty("start.keys", ""));
        long start = SystemClock.uptimeMillis();
        long realStart = System.nanoTime();
        long last = realStart;
        while (true) {
            long now = System.nanoTime();
            long elapsed = (now - realStart) / 1_000_000L;
            if (elapsed >= runMs || activity.isFinishing()) break;
            // The simulated clock follows the real one, so the player's threads and the main
            // looper see real time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            while (!keys.isEmpty() && SystemClock.uptimeMillis() - start >= keys.get(0)[0]) {
                int code = (int) keys.remove(0)[1];
                System.out.println("start: key " + KeyEvent.keyCodeToString(code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (png != null) savePng(activity.getWindow().getDecorView(), png);
        if (activity.isFinishing()) {
            System.out.println("start: finished resultCode=" + shadowOf(activity).getResultCode()
                    + " result=" + describe(shadowOf(activity).getResultIntent()));
        }
        controller.pause().stop().destroy();
    }

    static Bundle parseExtras(String spec) {
        Bundle b = new Bundle();
        String[] t = spec.trim().isEmpty() ? new String[0] : spec.trim().split("\\s+");
        for (int i = 0; i + 2 < t.length; i += 3) {
            String k = t[i + 1], v = t[i + 2];
            switch (t[i]) {
                case "--es": b.putString(k, v); break;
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
