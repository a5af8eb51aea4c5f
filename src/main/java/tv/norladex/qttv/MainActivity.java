package tv.norladex.qttv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;

import org.qtproject.qt.android.bindings.QtActivity;

import tv.norladex.common.QtSurfaceGuard;

/**
 * Main Qt activity. Surface-recovery logic lives in common/ QtSurfaceGuard;
 * this activity forwards the lifecycle to it, logs the lifecycle, and
 * provides the loop-guarded cold relaunch used when the surface can't be
 * recovered.
 */
public class MainActivity extends QtActivity {

    private static final String ALLOWED_PACKAGE = "tv.norladex.qttv";

    // ── Recovery guards ─────────────────────────────────────────────────────
    private QtSurfaceGuard mSurfaceGuard;
    static final String PLAYER_PREFS  = "norladex_player_prefs";
    private static final String RECOVERY_PREFS = "norladex_recovery";
    private static final String K_LAST_RELAUNCH = "last_clean_relaunch_uptime_ms";
    /**
     * Minimum gap between relaunches, measured on the uptime clock.
     */
    private static final long   RELAUNCH_MIN_INTERVAL_MS = 30 * 1000L;

    private final QtSurfaceGuard.Host mSurfaceHost = new QtSurfaceGuard.Host() {
        @Override public String prefsName() { return PLAYER_PREFS; }
        @Override public String component() { return "norladex-tv"; }
        // Returns false only when the loop guard suppressed the relaunch.
        @Override public boolean onSurfaceUnrecoverable(String path, String reason) {
            return relaunchClean(path);
        }
    };

    static final String LT = "NorladexLifecycle";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored after a background process kill: clean-relaunch once
            // (loop-guarded); if the guard suppresses it, finish instead.
            Log.w(LT, "tv onCreate (RESTORE after background process kill) t="
                    + android.os.SystemClock.elapsedRealtime());
            // When the guard allows the relaunch, relaunchClean() ends the process and never
            // returns normally. The fall-through below runs only when the guard suppresses it.
            if (relaunchClean("onCreate RESTORE after background process kill")) return;
            // Activity requires super.onCreate() before finishing. Passing null keeps the
            // superclass from restoring the killed instance's state. mSurfaceGuard stays null on
            // this path, so later callbacks must null-check it.
            super.onCreate(null);
            finishAndRemoveTask();
            return;
        }

        Log.w(LT, "tv onCreate (fresh start) t="
                + android.os.SystemClock.elapsedRealtime());

        // Fresh start: set up the surface guard before Qt creates its surface.
        mSurfaceGuard = new QtSurfaceGuard(this, mSurfaceHost);
        mSurfaceGuard.onCreate();
        trace("onCreate (fresh)");

        // Deep-link test support: intent extras → file sentinels in the cache
        // dir. A missing/empty extra deletes the sentinel.
        captureTestStreamFromIntent(getIntent());
        // Both sentinels are written or deleted before super.onCreate(), so the files are already
        // in place when the superclass runs.
        captureSentinel(getIntent(), "bench_label", "test_bench_label");

        super.onCreate(savedInstanceState);

        // Sanity check the right flavor is running.
        if (!ALLOWED_PACKAGE.equals(getPackageName())) {
            // This check runs after super.onCreate(), so finishAndRemoveTask() acts on a fully
            // created activity.
            Log.e("norladex-tv", "Refusing to start: this is the Qt POC, package id must be tv.norladex.qttv (got " + getPackageName() + ")");
            finishAndRemoveTask();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Anything not in television UI mode is locked to portrait.
        if (isHandset()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Hide system bars.
        applyImmersive();
    }

    private void captureTestStreamFromIntent(Intent intent) {
        // A null intent leaves any existing stream sentinel untouched. captureSentinel() deletes
        // its file in the same case.
        if (intent == null) return;
        String streamUrl = intent.getStringExtra("stream_url");
        File sentinel = new File(getCacheDir(), "test_stream_url");
        if (streamUrl != null && !streamUrl.isEmpty()) {
            // FileWriter truncates, so the file holds only the latest value.
            try (FileWriter writer = new FileWriter(sentinel)) {
                writer.write(streamUrl);
                Log.i("norladex-tv", "Test runner deep-link: stream_url=" + streamUrl);
            } catch (Exception e) {
                Log.e("norladex-tv", "Failed to write test-stream sentinel: " + e.getMessage());
            }
            return;
        }
        // The return value is ignored, and a missing file is fine.
        sentinel.delete();
    }

    private void captureSentinel(Intent intent, String extra, String fileName) {
        File sentinel = new File(getCacheDir(), fileName);
        String value = intent == null ? null : intent.getStringExtra(extra);
        if (value != null && !value.isEmpty()) {
            try (FileWriter writer = new FileWriter(sentinel)) {
                writer.write(value);
            } catch (Exception e) {
                Log.e("norladex-tv", "Failed to write sentinel " + fileName + ": " + e.getMessage());
            }
            return;
        }
        sentinel.delete();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(LT, "tv onStart");
        trace("onStart");
    }

    @Override
    protected void onStop() {
        Log.w(LT, "tv onStop (backgrounded — e.g. player Activity / screen off) " + memSnapshot());
        // The guard is notified before super.onStop(), while the activity is still started.
        if (mSurfaceGuard != null) mSurfaceGuard.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.w(LT, "tv onDestroy finishing=" + isFinishing() + " changingConfig=" + isChangingConfigurations() + " " + memSnapshot());
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(LT, "tv onTrimMemory level=" + level + " " + memSnapshot());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(LT, "tv onLowMemory " + memSnapshot());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.w(LT, "tv onSaveInstanceState (system intends to recreate)");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the HDR bits of colorMode are compared, so the wide-gamut bits do not affect the
        // result.
        boolean hdr = (newConfig.colorMode & Configuration.COLOR_MODE_HDR_MASK) == Configuration.COLOR_MODE_HDR_YES;
        boolean wideGamut = (newConfig.colorMode & Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_MASK)
                == Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_YES;
        Log.w(LT, "tv onConfigurationChanged absorbed hdr=" + hdr + " wideGamut=" + wideGamut
                + " density=" + newConfig.densityDpi
                + " size=" + newConfig.screenWidthDp + "x" + newConfig.screenHeightDp + "dp");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w(LT, "tv onWindowFocusChanged hasFocus=" + hasFocus);
        // The guard traces the focus change with the display state, and on a gain starts its
        // surface probe and resume check.
        if (mSurfaceGuard != null) mSurfaceGuard.onWindowFocusChanged(hasFocus);

        // Re-hide the system bars on focus gain.
        if (hasFocus) applyImmersive();
    }

    // ── loop-guarded cold relaunch ───────────────────────────────────────────
    // Suppressed if the previous relaunch was less than 30 s ago (uptime), so
    // a relaunch loop is impossible. Returns false when suppressed.
    private boolean relaunchClean(String reason) {
        android.content.SharedPreferences p = getSharedPreferences(RECOVERY_PREFS, MODE_PRIVATE);
        long now = android.os.SystemClock.elapsedRealtime();
        long last = p.getLong(K_LAST_RELAUNCH, 0L);
        // A zero value means no relaunch has been recorded. elapsedRealtime() restarts at boot, so
        // a stored value above now is stale and never suppresses. Example: last=100000, now=120000
        // gives 20000 ms, which is under 30000, so the relaunch is suppressed.
        if (last != 0L && now >= last && (now - last) < RELAUNCH_MIN_INTERVAL_MS) {
            Log.e(QtSurfaceGuard.ST, "clean-relaunch SUPPRESSED by loop guard ("
                + (now - last) + "ms since last) — staying up to avoid a boot loop; reason=" + reason);
            return false;
        }
        // commit() (synchronous disk write) — apply() is async and the process
        // exit below may race it, losing the timestamp and defeating the
        // anti-boot-loop guard.
        p.edit().putLong(K_LAST_RELAUNCH, now).commit();
        Log.w(QtSurfaceGuard.ST, "clean-relaunch: " + reason);
        Intent relaunch =
            getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launcher intent, the process still exits below without restarting.
        if (relaunch != null) {
            // NEW_TASK|CLEAR_TASK replaces the existing task, so the relaunch does not stack on
            // the old activity.
            relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(relaunch);
        }
        // Ending the whole process makes the relaunch start cold instead of reusing this process's
        // Qt state.
        Runtime.getRuntime().exit(0);
        return true;
    }

    // Thin wrappers over the shared QtSurfaceGuard diagnostics; safe before
    // the guard exists.
    private void trace(String phase) {
        // mSurfaceGuard is null on the restore path and before onCreate() creates it.
        if (mSurfaceGuard != null) mSurfaceGuard.trace(phase);
    }

    private String displaySnapshot() {
        return mSurfaceGuard != null ? mSurfaceGuard.displaySnapshot() : "[display n/a]";
    }

    private String memSnapshot() {
        return mSurfaceGuard != null ? mSurfaceGuard.memSnapshot() : "[mem n/a]";
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(LT, "tv onResume");
        if (mSurfaceGuard != null) mSurfaceGuard.onResume();
    }

    @Override
    protected void onPause() {
        Log.w(LT, "tv onPause");
        if (mSurfaceGuard != null) mSurfaceGuard.onPause();
        super.onPause();
    }

    // ===================================================================
    // Detect if the running device is a handset (like Pixel) vs. a TV
    // (like Fire TV).
    // ===================================================================
    private boolean isHandset() {
        android.app.UiModeManager uim = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
        // A missing UiModeManager is treated as a handset.
        return uim == null || uim.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Hide status + navigation bars (transient on swipe). Uses the
     *  WindowInsetsController on API 30+, legacy SystemUI flags below that. */
    private void applyImmersive() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Lets content draw under the hidden bars instead of being inset by them.
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController wic =
                getWindow().getInsetsController();
            if (wic != null) {
                wic.hide(android.view.WindowInsets.Type.statusBars()
                    | android.view.WindowInsets.Type.navigationBars());
                wic.setSystemBarsBehavior(
                    android.view.WindowInsetsController
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
