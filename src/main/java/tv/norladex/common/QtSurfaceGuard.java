package tv.norladex.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Surface-guard / display-change harness for Qt activities.
 *
 * App-specific values come from a {@link Host} given at construction time:
 *
 *   - "NorladexSurface" is the logcat tag for every line this class emits.
 *   - {@link Host#prefsName()} / {@link Host#component()} parameterise the
 *     recovery beacon's prefs file and its Sentry `component` tag.
 *
 * What lives here:
 *   - An in-memory timeline of surface/lifecycle events (dumped into the
 *     recovery beacon).
 *   - Hierarchy watching + widget tracking by class name (reflection only for
 *     the Qt app state).
 *   - A probe every 250 ms until a valid QtSurface exists, force-rebuilding once
 *     from probe#8 on if it arrives late.
 *   - Resume recovery (hide→show the QtSurface), foreground-teardown recovery,
 *     display-change discrimination, throttling, and the unrecoverable verdict,
 *     which is escalated to {@link Host#onSurfaceUnrecoverable}.
 *
 * The Qt app state (via reflected QtNative.getStateDetails()) is stamped on
 * every timeline line.
 */
public final class QtSurfaceGuard {

    /**
     * Logcat tag for every line emitted by this class.
     */
    public static final String ST = "NorladexSurface";

    public interface Host {
        /** Per-app SharedPreferences file for the durable recovery beacon. */
        String prefsName();
        /** Sentry beacon `component` tag. */
        String component();
        /**
         * Non-recoverable surface wedge: escalate to the host. Return true if the
         * host handled it. Return false to decline, in which case the guard
         * reports the recovery beacon live.
         */
        boolean onSurfaceUnrecoverable(String reason, String detail);
    }

    private final Activity mActivity;
    private final Host mHost;
    private final Handler mUi = new Handler(Looper.getMainLooper());

    private SurfaceView mQtSurface;
    private SurfaceView mHookedSurface;
    /**
     * Volatile: read from the surface callbacks as well as from lifecycle feeds.
     */
    private volatile boolean mResumed;
    private volatile boolean mRebuilding;
    private long mCreatedUptimeMs;
    private long mLastRecoverMs;
    /** Probe generation: only the newest probe arc keeps running. */
    private int mProbeGen;
    /**
     * Set once per probe arc when the late-binding rebuild fires; cleared by startSurfaceProbe.
     */
    private boolean mProbeKicked;
    private long mSurfaceChangedAtMs;
    private int mFocusGains;
    private int mStops;
    private int mHookTries;
    private int mLastModeW, mLastModeH;
    private DisplayManager mDisplayManager;
    private volatile String mLastDestroyStack;
    private boolean mEverHadSurface;
    private Field mQtStateField;
    private Method mQtGetStateDetails;

    /**
     * Oldest lines are evicted beyond this, bounding both memory and the persisted beacon.
     */
    private static final int TIMELINE_MAX = 120;
    /**
     * Probe counts, not milliseconds: each probe is 250 ms apart.
     */
    private static final int WARM_ESCALATE_PROBES = 16;
    private static final int COLD_ESCALATE_PROBES = 40;
    private final ArrayDeque<String> mTimeline = new ArrayDeque<>();
    /**
     * Weak keys let groups that leave the hierarchy be collected. add() returning false marks a
     * group that already has our listener.
     */
    private final Set<ViewGroup> mWatched =
            Collections.newSetFromMap(new WeakHashMap<ViewGroup, Boolean>());

    /** Display-change recovery, for the default display only. */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayChanged(int displayId) {
            // Secondary displays never trigger recovery.
            if (displayId != Display.DEFAULT_DISPLAY) return;
            recoverFromDisplayChange(displayId);
        }

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }
    };

    public QtSurfaceGuard(Activity activity, Host host) {
        mActivity = activity;
        mHost = host;
    }

    /* ------------------------- lifecycle feeds ----------------------------- */

    public void onCreate() {
        // Zero means onCreate was never fed; markRecovery then stores -1 for the time since
        // create.
        mCreatedUptimeMs = SystemClock.elapsedRealtime();
    }

    public void onResume() {
        mResumed = true;
        trace("onResume " + displaySnapshot());
        if (mDisplayManager == null)
            mDisplayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager != null)
            mDisplayManager.registerDisplayListener(mDisplayListener, null);
        watchHierarchy();
        ensureSurfaceHooked();
    }

    public void onPause() {
        mResumed = false;
        trace("onPause");
        if (mDisplayManager != null)
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
    }

    public void onStop() {
        ++mStops;
        trace("onStop");
    }

    public void onWindowFocusChanged(boolean focused) {
        trace("focus=" + focused + " " + displaySnapshot());
        if (!focused) return;
        ++mFocusGains;
        watchHierarchy();
        ensureSurfaceHooked();
        scheduleResumeSurfaceCheck();
        startSurfaceProbe();
    }

    public boolean everHadSurface() {
        return mEverHadSurface;
    }

    /* --------------------------- QtSurface find ---------------------------- */

    private SurfaceView findQtSurface() {
        // The cached view is reused while it is still attached. Otherwise the decor tree is
        // searched again, and the first attached SurfaceView in depth-first order is taken as the
        // QtSurface.
        if (mQtSurface != null && mQtSurface.isAttachedToWindow()) return mQtSurface;
        final View decor = mActivity.getWindow() != null
                ? mActivity.getWindow().getDecorView() : null;
        // Null when there is no window or no attached SurfaceView; the next call searches again.
        mQtSurface = firstAttachedSurfaceView(decor);
        return mQtSurface;
    }

    private SurfaceView firstAttachedSurfaceView(View v) {
        // Detached SurfaceViews are skipped, but their children are still searched.
        if (v instanceof SurfaceView && v.isAttachedToWindow()) {
            return (SurfaceView) v;
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i) {
                final SurfaceView found = firstAttachedSurfaceView(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean qtSurfaceValid() {
        final SurfaceView sv = findQtSurface();
        // Both the Surface object and its validity are checked; a holder can return a Surface that
        // is not valid.
        return sv != null && sv.getHolder().getSurface() != null
                && sv.getHolder().getSurface().isValid();
    }

    /* ----------------------- surface lifecycle hook ------------------------- */

    private void ensureSurfaceHooked() {
        final SurfaceView sv = findQtSurface();
        if (sv == null) {
            // Postfix increment: tries 0..23 each reschedule, giving 24 retries at 250 ms (about 6
            // s) before giving up.
            if (mHookTries++ < 24) {
                mUi.postDelayed(this::ensureSurfaceHooked, 250);
            } else {
                Log.w(ST, "QtSurface not found after retries");
            }
            return;
        }
        // Reset so that a later loss of the QtSurface gets the full retry budget again.
        mHookTries = 0;
        // One callback per SurfaceView; re-adding it to the same holder would duplicate every
        // event.
        if (sv == mHookedSurface) return;
        mHookedSurface = sv;
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mEverHadSurface = true;
                Log.w(ST, "surfaceCreated resumed=" + mResumed
                        + " focus=" + mActivity.hasWindowFocus()
                        + " t=" + SystemClock.elapsedRealtime());
                trace("surfaceCreated resumed=" + mResumed
                        + " focus=" + mActivity.hasWindowFocus());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                mSurfaceChangedAtMs = SystemClock.elapsedRealtime();
                Log.w(ST, "surfaceChanged " + width + "x" + height
                        + " t=" + mSurfaceChangedAtMs);
                trace("surfaceChanged " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                /* Only a teardown while we believe we are foreground is
                 * abnormal. */
                final boolean inForeground = mResumed && mActivity.hasWindowFocus();
                /* Capture who tore the surface down, as evidence for the
                 * recovery payload. */
                final String destroyStack = Log.getStackTraceString(
                        new Throwable("who destroyed the surface"));
                Log.w(ST, "surfaceDestroyed resumed=" + mResumed
                        + " focus=" + mActivity.hasWindowFocus()
                        + " rebuilding=" + mRebuilding
                        + " t=" + SystemClock.elapsedRealtime());
                Log.w(ST, "surfaceDestroyed CALL PATH:\n" + destroyStack);
                trace("surfaceDestroyed resumed=" + mResumed
                        + " focus=" + mActivity.hasWindowFocus()
                        + " rebuilding=" + mRebuilding);
                // A teardown caused by our own hide→show is ignored here; the rebuild confirms
                // itself.
                if (inForeground && !mRebuilding) {
                    mLastDestroyStack = destroyStack;
                    recoverFromForegroundTeardown();
                }
            }
        });
        /* The surface may already be live when the hook is installed. */
        if (qtSurfaceValid()) mEverHadSurface = true;
        Log.w(ST, "surface trace hooked on live QtSurface " + surfaceState(sv));
    }

    /* ------------------------- recovery paths ------------------------------ */

    private void scheduleResumeSurfaceCheck() {
        /* 400 ms after focus gain: if a QtSurface exists but has no valid
         * surface, rebuild it; if none exists yet, the probe decides. */
        mUi.postDelayed(() -> {
            // Before any surface has existed, a cold start is left entirely to the probe.
            if (!mActivity.hasWindowFocus() || !mEverHadSurface) {
                return;
            }
            ensureSurfaceHooked();
            final SurfaceView sv = findQtSurface();
            if (sv == null) {
                trace("resume+400ms: no QtSurface yet (probe arbitrates)");
                return;
            }
            // A valid surface needs no rebuild.
            if (qtSurfaceValid()) return;
            Log.w(ST, "resume: live QtSurface has no surface — rebuilding "
                    + surfaceState(sv));
            rebuildSurfaceInPlace("resume: live surface invalid",
                    "everHadSurface=" + mEverHadSurface);
        }, 400);
    }

    private void recoverFromForegroundTeardown() {
        Log.w(ST, "surfaceDestroyed: ABNORMAL foreground teardown — recovery armed");
        trace("foreground teardown — recovery armed");
        mUi.postDelayed(() -> {
            // Runs 600 ms after the teardown. If focus has been lost, the teardown is no longer
            // treated as a foreground wedge.
            if (!mActivity.hasWindowFocus()) {
                return;
            }
            if (qtSurfaceValid()) {
                Log.w(ST, "foreground teardown: surface recovered on its own");
                return;
            }
            Log.w(ST, "foreground teardown: surface still invalid — rebuilding");
            rebuildSurfaceInPlace("foreground surface teardown",
                    "destroyStack=" + mLastDestroyStack);
        }, 600);
    }

    private void recoverFromDisplayChange(int displayId) {
        logDisplayMode(displayId);
        trace("displayChanged " + displaySnapshot());
        // On a handset, a display change that keeps the physical resolution is
        // treated as a refresh-rate/state event and skips the rebuild; every
        // other case rebuilds the surface.
        if (isHandset() && !displayResolutionChanged(displayId)) {
            Log.w(ST, "display change id=" + displayId + " (handset: refresh-rate only, "
                    + "surface intact — no rebuild)");
            return;
        }
        rebuildSurfaceInPlace("display change id=" + displayId,
                "handset=" + isHandset() + " lastMode=" + mLastModeW + "x" + mLastModeH);
    }

    /**
     * Whether the physical resolution of the display changed since we last
     * looked; stores the new resolution as the baseline. Reports a change when
     * the mode cannot be read.
     */
    private boolean displayResolutionChanged(int displayId) {
        try {
            final Display d = mDisplayManager != null
                    ? mDisplayManager.getDisplay(displayId) : null;
            // An unreadable display counts as a change, so a rebuild follows.
            if (d == null) return true;
            final Display.Mode m = d.getMode();
            final int w = m.getPhysicalWidth();
            final int h = m.getPhysicalHeight();
            // The baseline starts at 0x0, so the first read after construction always reports a
            // change.
            final boolean changed = (w != mLastModeW || h != mLastModeH);
            mLastModeW = w;
            mLastModeH = h;
            return changed;
        } catch (Throwable t) {
            return true; // cannot read the mode → assume real to stay safe
        }
    }

    private void startSurfaceProbe() {
        // Bumping the generation makes every older probe arc stop at its next tick. Only the arc
        // started here may fire the late-binding rebuild again.
        final int gen = ++mProbeGen;
        mProbeKicked = false;
        probeSurfaces(gen, 0);
    }

    private void probeSurfaces(final int gen, final int probe) {
        // Superseded arc: stop without rescheduling.
        if (gen != mProbeGen) {
            return;
        }
        final StringBuilder desc = new StringBuilder();
        final int[] surfaces = {0};
        final boolean[] valid = {false};
        describeAllSurfaceViews(
                mActivity.getWindow() != null ? mActivity.getWindow().getDecorView() : null,
                desc, surfaces, valid);
        Log.w(ST, "probe#" + probe + " surfaces=" + surfaces[0]
                + (surfaces[0] == 0 ? " (none)" : desc.toString()));
        // Only sampled probes go into the bounded timeline, so a long invalid stretch cannot push
        // out older lines. Every probe still goes to logcat.
        if (!valid[0] && (probe == 0 || probe == 4 || probe == 8 || probe == 16
                || probe == 32)) {
            trace("probe#" + probe + " surfaces=" + surfaces[0] + desc);
        }
        if (valid[0]) {
            /* Late binding: the first valid QtSurface appeared well after the
             * focus gain. A rebuild (hide→show) makes Qt rebind to the current
             * surface. Fires once per probe arc. */
            if (probe >= 8 && !mProbeKicked) {
                mProbeKicked = true;
                Log.w(ST, "QtSurface appeared late (probe#" + probe
                        + ") — forcing a rebuild so Qt binds + renders (anti-black-screen)");
                rebuildSurfaceInPlace("late cold-start surface",
                        "probe=" + probe
                                + " focusGain=" + mFocusGains
                                + " stops=" + mStops
                                + " surfaces=" + surfaces[0]
                                + desc + " " + displaySnapshot() + " " + memSnapshot());
                mUi.postDelayed(() -> probeSurfaces(gen, probe + 1), 250);
            }
            return;
        }
        /* No valid surface after the probe budget (shorter once a surface has
         * existed): escalate to the host while in the foreground. */
        if (probe >= (mEverHadSurface ? WARM_ESCALATE_PROBES : COLD_ESCALATE_PROBES)) {
            // Without focus the arc ends here with no escalation and no further probe.
            if (mActivity.hasWindowFocus()) {
                final String reason = mEverHadSurface
                        ? "resume: Qt did not recreate its QtSurface (~4s of probes)"
                        : "no valid QtSurface after ~10s in the foreground";
                final String detail = "everHadSurface=" + mEverHadSurface
                        + " focusGain=" + mFocusGains
                        + " stops=" + mStops
                        + " " + displaySnapshot() + " " + memSnapshot();
                trace("UNRECOVERABLE: " + reason);
                // Persisted before the host is asked, so that if the host declines,
                // reportRecoveryLive finds a pending marker to send.
                markRecovery(reason, "unrecoverable", detail, SystemClock.elapsedRealtime());
                Log.e(ST, "surface unrecoverable: " + reason);
                if (mHost.onSurfaceUnrecoverable(reason, detail)) {
                    return;
                }
                reportRecoveryLive(reason, "unrecoverable", "declined");
            }
            return;
        }
        mUi.postDelayed(() -> probeSurfaces(gen, probe + 1), 250);
    }

    private void describeAllSurfaceViews(View v, StringBuilder out,
                                         int[] count, boolean[] anyValid) {
        if (v instanceof SurfaceView) {
            final SurfaceView sv = (SurfaceView) v;
            final Surface s = sv.getHolder().getSurface();
            if (s != null && s.isValid()) anyValid[0] = true;
            ++count[0];
            out.append(' ').append(describeView(sv));
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i) {
                describeAllSurfaceViews(g.getChildAt(i), out, count, anyValid);
            }
        }
    }

    /* ------------------------- surface rebuild ----------------------------- */

    private void rebuildSurfaceInPlace(final String reason, final String detail) {
        final long now = SystemClock.elapsedRealtime();
        // At most one rebuild per 2500 ms, and zero means no rebuild has run yet. The stamp is
        // taken before the QtSurface lookup, so a call that finds no QtSurface also starts a
        // throttle window.
        if (mLastRecoverMs != 0L && now - mLastRecoverMs < 2500) {
            Log.w(ST, "surface rebuild (" + reason + "): throttled ("
                    + (now - mLastRecoverMs) + "ms ago)");
            return;
        }
        mLastRecoverMs = now;
        final SurfaceView sv = findQtSurface();
        if (sv == null) {
            /* Not necessarily fatal: do not escalate here — only the probe
             * decides whether a missing surface is a wedge. */
            Log.w(ST, "no QtSurface at rebuild (" + reason + ") — probe arbitrates escalation");
            trace("rebuild(" + reason + "): no QtSurface — probe arbitrates");
            if (mActivity.hasWindowFocus()) {
                // Restarting the probe supersedes any running arc. The arc then decides whether
                // the missing surface escalates.
                startSurfaceProbe();
            }
            return;
        }
        Log.w(ST, "rebuild START (" + reason + ") " + surfaceState(sv));
        trace("rebuild start (" + reason + ") " + surfaceState(sv));
        // Stamped with the rebuild's start, which confirmRebuild matches the beacon against.
        markRecovery(reason, "in_place",
                (detail != null ? detail + " " : "") + surfaceState(sv), now);
        // Set before hiding the view so that the surfaceDestroyed caused by our own GONE is not
        // mistaken for a foreground teardown. It stays set until 600 ms after the re-show, about
        // 950 ms in all.
        mRebuilding = true;
        // The hide, re-show and confirm all run on the main looper: GONE now, VISIBLE 350 ms
        // later, confirm 600 ms after that.
        mUi.post(() -> {
            sv.setVisibility(View.GONE);
            mUi.postDelayed(() -> {
                sv.setVisibility(View.VISIBLE);
                sv.requestLayout();
                Log.w(ST, "rebuild: re-shown -> " + surfaceState(sv));
                mUi.postDelayed(() -> {
                    mRebuilding = false;
                    // The pre-throttle time is passed as the start, so surfaceChanged and the
                    // beacon stamp are compared against it.
                    confirmRebuild(reason, now);
                }, 600);
            }, 350);
        });
    }

    /**
     * Report whether the rebuild that just ran actually healed: a valid
     * QtSurface AND a fresh surfaceChanged since the rebuild started. A valid
     * surface without a fresh surfaceChanged is reported as valid_no_repaint.
     */
    private void confirmRebuild(String reason, long rebuildStartMs) {
        final boolean valid = qtSurfaceValid();
        // Strictly newer than the rebuild start, so a surfaceChanged from before this rebuild does
        // not count as a rebind.
        final boolean rebound = mSurfaceChangedAtMs > rebuildStartMs;
        final String outcome;
        if (!valid) {
            outcome = "still_invalid";
        } else if (rebound) {
            outcome = "recovered";
        } else {
            outcome = "valid_no_repaint";
        }
        Log.w(ST, "rebuild CONFIRM (" + reason + ") outcome=" + outcome
                + " valid=" + valid
                + " rebound=" + rebound + " " + surfaceState(findQtSurface()));
        trace("rebuild confirm (" + reason + ") outcome=" + outcome);
        updateRecoveryOutcome(rebuildStartMs, outcome);
        reportRecoveryLive(reason, "in_place", outcome);
    }

    /**
     * Send the pending recovery beacon to Sentry right away. The markRecovery()
     * beacon stays as the persistent payload until the send succeeds.
     */
    private void reportRecoveryLive(String reason, String method, String outcome) {
        try {
            final SharedPreferences prefs = mActivity.getSharedPreferences(mHost.prefsName(),
                    Context.MODE_PRIVATE);
            // Nothing is sent unless a marker is pending, so a beacon that was already sent, or
            // never written, produces no duplicate event.
            if (!prefs.getBoolean("recovery_pending", false)) return;
            final String detail = prefs.getString("recovery_detail", "");
            // -1 means the time since create was unknown when the beacon was written.
            final long sinceCreate = prefs.getLong("recovery_since_create_ms", -1);
            final String timeline = prefs.getString("recovery_timeline", "");
            final String component = mHost.component();
            Sentry.captureMessage("recovered from render-surface wedge (" + method + ")",
                    scope -> {
                        scope.setLevel(SentryLevel.WARNING);
                        scope.setTag("component", component);
                        scope.setTag("reason", reason);
                        scope.setTag("method", method);
                        scope.setTag("outcome", outcome);
                        scope.setExtra("detail", detail);
                        scope.setExtra("since_create_ms", String.valueOf(sinceCreate));
                        scope.setExtra("timeline", timeline);
                    });
            // Consume only after a successful send: if captureMessage throws
            // the marker stays.
            prefs.edit().remove("recovery_pending").commit();
        } catch (Throwable t) {
            Log.w(ST, "live recovery beacon failed (marker relay will report): " + t);
        }
    }

    /** Patch the just-written recovery beacon with the confirm verdict. */
    private void updateRecoveryOutcome(long rebuildStartMs, String outcome) {
        try {
            final SharedPreferences prefs = mActivity.getSharedPreferences(mHost.prefsName(),
                    Context.MODE_PRIVATE);
            if (!prefs.getBoolean("recovery_pending", false)) return;
            // Patch only the beacon whose recovery_at_ms equals this rebuild's start time; a
            // beacon with any other stamp is left as it is.
            if (prefs.getLong("recovery_at_ms", -1L) != rebuildStartMs) return;
            prefs.edit().putString("recovery_outcome", outcome).commit();
        } catch (Throwable t) {
            Log.w(ST, "updateRecoveryOutcome failed: " + t);
        }
    }

    /** Persist evidence that a surface recovery (or escalation) just happened. */
    private void markRecovery(String reason, String method, String detail, long now) {
        try {
            mActivity.getSharedPreferences(mHost.prefsName(), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("recovery_pending", true)
                    .putString("recovery_reason", reason)
                    .putString("recovery_method", method)
                    .putString("recovery_detail", detail != null ? detail : "")
                    .putString("recovery_timeline", timelineDump())
                    .remove("recovery_outcome")
                    .putLong("recovery_at_ms", now)
                    .putLong("recovery_since_create_ms",
                            mCreatedUptimeMs != 0 ? now - mCreatedUptimeMs : -1)
                    .commit();
        } catch (Throwable t) {
            Log.w(ST, "markRecovery failed: " + t);
        }
    }

    /* ------------------------- in-memory timeline --------------------------- */

    /**
     * Append one timestamped line to the in-memory timeline (bounded to
     * TIMELINE_MAX lines). Every line is also written to logcat.
     */
    public synchronized void trace(String msg) {
        // Each line is prefixed with elapsed-realtime ms and "q" plus the Qt state, or "q?" when
        // the state can't be read.
        final String line = SystemClock.elapsedRealtime() + " q" + qtAppState() + " " + msg;
        // Bounded to TIMELINE_MAX lines: the oldest line is dropped before the new one is
        // appended.
        if (mTimeline.size() >= TIMELINE_MAX) {
            mTimeline.removeFirst();
        }
        mTimeline.addLast(line);
        Log.w(ST, "TL " + line);
    }

    public synchronized String timelineDump() {
        final StringBuilder sb = new StringBuilder();
        for (final String line : mTimeline) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Current Qt app state via reflection (the numeric mapping is Qt's).
     * Returns "?" if it cannot be read.
     */
    private String qtAppState() {
        try {
            // Reflection handles are cached after the first successful lookup. On failure they
            // stay null, so the lookup is retried on the next call.
            if (mQtGetStateDetails == null) {
                final Class<?> qtNative = Class.forName("org.qtproject.qt.android.QtNative");
                mQtGetStateDetails = qtNative.getDeclaredMethod("getStateDetails");
                mQtGetStateDetails.setAccessible(true);
            }
            final Object details = mQtGetStateDetails.invoke(null);
            if (mQtStateField == null) {
                mQtStateField = details.getClass().getDeclaredField("state");
                mQtStateField.setAccessible(true);
            }
            // getInt reads the state as an int; any failure falls through to "?".
            return String.valueOf(mQtStateField.getInt(details));
        } catch (Throwable t) {
            return "?";
        }
    }

    /* ----------------- widget tracking (class-name based) ------------------- */

    private void watchHierarchy() {
        final View root = mActivity.getWindow() != null
                ? mActivity.getWindow().getDecorView() : null;
        if (root instanceof ViewGroup) watchGroup((ViewGroup) root);
    }

    private void watchGroup(final ViewGroup group) {
        // setOnHierarchyChangeListener replaces any previous listener, so it is installed only
        // once per group. The descent still runs to pick up child groups added while nothing was
        // listening.
        if (!mWatched.add(group)) {
            /* Already watched — still descend into child groups. */
            for (int i = 0; i < group.getChildCount(); ++i) {
                if (group.getChildAt(i) instanceof ViewGroup) {
                    watchGroup((ViewGroup) group.getChildAt(i));
                }
            }
            return;
        }
        group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                trace("view+ " + describeView(child) + " in " + describeView(parent));
                // Groups added later get watched as they arrive, including their existing
                // children.
                if (child instanceof ViewGroup) watchGroup((ViewGroup) child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                trace("view- " + describeView(child) + " from " + describeView(parent));
            }
        });
        for (int i = 0; i < group.getChildCount(); ++i) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                watchGroup((ViewGroup) group.getChildAt(i));
            }
        }
    }

    private static String describeView(View v) {
        if (v == null) return "null";
        String s = v.getClass().getSimpleName();
        if (v instanceof SurfaceView) {
            final Surface surface = ((SurfaceView) v).getHolder().getSurface();
            s += "[valid=" + (surface != null && surface.isValid()) + "]";
        }
        return s;
    }

    /* ------------------------------ diagnostics ----------------------------- */

    private String surfaceState(SurfaceView sv) {
        if (sv == null) return "[sv=null]";
        try {
            final Surface s = sv.getHolder().getSurface();
            final boolean valid = s != null && s.isValid();
            return "[vis=" + sv.getVisibility()
                    + " attached=" + sv.isAttachedToWindow()
                    + " shown=" + sv.isShown()
                    + " size=" + sv.getWidth() + "x" + sv.getHeight()
                    + " hasParent=" + (sv.getParent() != null)
                    + " surfaceValid=" + valid + "]";
        } catch (Throwable t) {
            return "[surfaceState err: " + t + "]";
        }
    }

    public String displaySnapshot() {
        try {
            final Display d = mDisplayManager != null ? mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (d == null) return "[display n/a]";
            final Display.Mode m = d.getMode();
            return "[display state=" + d.getState()
                    + " " + m.getPhysicalWidth() + "x" + m.getPhysicalHeight()
                    + "@" + Math.round(d.getRefreshRate()) + "Hz]";
        } catch (Throwable t) {
            return "[display n/a]";
        }
    }

    public String memSnapshot() {
        try {
            final Runtime rt = Runtime.getRuntime();
            // Bytes to MiB (1048576 = 1024 × 1024); for example 52428800 bytes gives 50.
            final long heapUsedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
            final long heapMaxMb = rt.maxMemory() / 1048576L;
            final ActivityManager am = (ActivityManager) mActivity
                    .getSystemService(Context.ACTIVITY_SERVICE);
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // Without the service, MemoryInfo keeps its defaults, so sysAvail reports 0.
            if (am != null) {
                am.getMemoryInfo(mi);
            }
            return "[heap " + heapUsedMb + "/" + heapMaxMb + "MB"
                    + " sysAvail=" + (mi.availMem / 1048576L) + "MB"
                    + " sysLow=" + mi.lowMemory + "]";
        } catch (Throwable t) {
            return "[mem n/a]";
        }
    }

    private void logDisplayMode(int displayId) {
        try {
            final Display d = mDisplayManager != null ? mDisplayManager.getDisplay(displayId) : null;
            if (d != null) {
                final Display.Mode m = d.getMode();
                Log.w(ST, "onDisplayChanged id=" + displayId
                        + " mode=" + m.getPhysicalWidth() + "x" + m.getPhysicalHeight()
                        + " @" + d.getRefreshRate() + "Hz"
                        + " state=" + d.getState()
                        + " t=" + SystemClock.elapsedRealtime());
            }
        } catch (Throwable t) { /* diagnostics only */ }
    }

    /**
     * Anything that is not in TV mode (per {@link UiModeManager#getCurrentModeType()})
     * counts as a handset, including when the UiModeManager is unavailable.
     */
    private boolean isHandset() {
        final UiModeManager um = (UiModeManager) mActivity.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as a handset, which means some display changes skip the
        // rebuild.
        return um == null || um.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
