package tv.norladex.qttv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {

    private static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f, 0.5f};

    /** How a source change was triggered. */
    private enum SourceSwitch { MANUAL, AUTO_STEP, FAILOVER }

    // ---- Views ----
    private ExoPlayer mPlayer;

    private View mOverlay;
    private TextView mTitleView;
    private TextView mSubView;
    private TextView mDescView;
    private ImageView mArtView;
    private TextView mStatsView;
    private View mSrcPicker;
    private View mUpNext;
    private int mUpNextSel;   // 0 = play next, 1 = cancel

    // ---- Playlist state ----
    private boolean mPlaylist;
    private String[] mPlTitles;
    private String[] mPlSubs;
    private String[] mPlDescs;
    private int[] mPlActiveSource;

    private boolean mErrorShown;

    private final String[] PILL_IDS = {"cc", "audio", "sources", "speed", "sync", "stats", "multiview"};
    private int mFocusedPill;
    private boolean mInControls;
    private int mSpeedIdx;
    private String mSpeedLabel = "";
    private boolean mOpenMultiview = false;

    private final Handler mUi = new Handler(Looper.getMainLooper());
    private final Runnable mHideRun = this::hideOverlay;

    private String mSwitchChannelUuid;

    private int mSrcSel;              // cursor index in the picker
    private boolean mSrcOpen;
    private String mPickerKind = "";

    private long mLastStepMs;
    private long mLastUpStepMs;
    private long mLastRebufferMs;
    private boolean[] mLadderBlocked;

    private long mUpgradeWaitMs = 90000L;
    private int mRebufferCount;

    /** Weak network: step down one rung. */
    private void maybeAutoStepDown() {
        // Each guard below skips the step: a pinned source, a ladder blocked for this item, an
        // empty current audio language, or no unparsable source list. A missing active-source
        // entry counts as rung 0.
        if (!mPlaylist) return;
        int item = curItem();
        if (pinnedSource(item) >= 0) return;
        if (mLadderBlocked != null && item < mLadderBlocked.length
                && mLadderBlocked[item]) return;
        if (currentAudioLang().isEmpty()) return;
        JSONArray srcs = parseSources(item);
        if (srcs == null) return;
        int active = (mPlActiveSource != null && item < mPlActiveSource.length)
                ? mPlActiveSource[item] : 0;
        // adjacentRung returns a negative index when there is no lower rung, so the lowest source
        // simply stays.
        int next = adjacentRung(srcs, active, true);
        if (next < 0) return;
        Log.i("norladex-player", "auto-quality: weak stream, stepping DOWN " + next + "/" + srcs.length());
        // Stamped so that maybeAutoStepUp waits a full mUpgradeWaitMs after this drop before
        // trying to climb back.
        mLastStepMs = SystemClock.elapsedRealtime();
        applySource(item, next, SourceSwitch.AUTO_STEP);
        Toast.makeText(this, "Slow connection — switching to a lower-quality source",
                Toast.LENGTH_SHORT).show();
        // Cleared after the switch so rebuffers counted on the old source don't trigger another
        // step on the new one.
        mRebufferCount = 0;
    }

    /** Healthy network: step up one rung once no rebuffer or step happened for the upgrade wait. */
    private void maybeAutoStepUp() {
        if (!mPlaylist || mPlayer == null) return;
        int item = curItem();
        if (pinnedSource(item) >= 0) return;
        if (mLadderBlocked != null && item < mLadderBlocked.length
                && mLadderBlocked[item]) return;
        if (currentAudioLang().isEmpty()) return;
        JSONArray srcs = parseSources(item);
        if (srcs == null) return;
        int active = (mPlActiveSource != null && item < mPlActiveSource.length)
                ? mPlActiveSource[item] : 0;
        int next = adjacentRung(srcs, active, false);
        if (next < 0) return;
        long nowSteps = SystemClock.elapsedRealtime();
        // Both clocks must be quiet. With the default 90000 ms wait, a rebuffer or step 60 s ago
        // still blocks the climb for another 30 s.
        if (nowSteps - mLastRebufferMs < mUpgradeWaitMs) return;
        if (nowSteps - mLastStepMs < mUpgradeWaitMs) return;
        Log.i("norladex-player", "auto-quality: network healthy, stepping UP " + next + "/" + srcs.length());
        mLastStepMs = nowSteps;
        mLastUpStepMs = nowSteps;
        applySource(item, next, SourceSwitch.AUTO_STEP);
        // Once the new rung has nothing above it, the wait goes back to its 90000 ms default.
        if (adjacentRung(srcs, next, false) < 0)
            mUpgradeWaitMs = 90000L;
    }

    // ---- Metadata application for one item ----

    private void applyItemMeta(int i) {
        if (mArtView != null) {
            mArtView.setVisibility(View.GONE);
            loadArt();
        }
        // The title is only replaced for an index inside the array, so an out-of-range item keeps
        // the previous title.
        if (mPlTitles != null && i >= 0 && i < mPlTitles.length) {
            if (mTitleView != null) {
                mTitleView.setText(mPlTitles[i]);
            }
        }
        if (mSubView != null) {
            String s = (mPlSubs != null && i < mPlSubs.length)
                    ? mPlSubs[i]
                    : null;
            mSubView.setText(s != null ? s : "");
            // A null or empty subtitle hides the view instead of leaving a blank line.
            mSubView.setVisibility((s != null && !s.isEmpty())
                    ? View.VISIBLE : View.GONE);
        }
        if (mDescView != null) {
            String s = (mPlDescs != null && i < mPlDescs.length)
                    ? mPlDescs[i]
                    : null;
            mDescView.setText(s != null ? s : "");
            mDescView.setVisibility((s != null && !s.isEmpty())
                    ? View.VISIBLE : View.GONE);
        }
    }

    private boolean mIsLive;
    private String mChannelName;

    private boolean mAlsoOnAsked;
    private String[] mAlsoOnUuid;
    private String[] mAlsoOnName;
    private String mAlsoOnTitle;
    private long mAlsoOnStart;
    private long mAlsoOnStop;
    private long mAlsoOnOpenedMs;   // grace stamp: the picker ignores input for a beat after appearing

    private void parseSchedule(String json) {
        if (json == null || json.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(json);
            int n = arr.length();
            if (n == 0) return;
            long[] starts = new long[n];
            long[] stops = new long[n];
            String[] titles = new String[n];
            String[] descs = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject o = arr.getJSONObject(i);
                // optLong gives 0 for a missing key, so such an entry never matches the current
                // time in maybeAdvanceProgram.
                starts[i] = o.optLong("start");
                stops[i] = o.optLong("stop");
                titles[i] = o.optString("title");
                descs[i] = o.optString("description");
            }
            // The fields are only assigned after every entry has parsed, so one malformed entry
            // keeps the previous schedule whole.
            mSchedStart = starts;
            mSchedStop = stops;
            mSchedTitle = titles;
            mSchedDesc = descs;
        } catch (Exception e) {
            Log.w("norladex-player", "live schedule unreadable \u2014 overlay will hold the tune-in programme", e);
        }
    }

    private void parseAlsoOn(String json) {
        if (json == null || json.isEmpty() || !mIsLive) return;
        try {
            JSONArray arr = new JSONArray(json);
            int n = arr.length();
            if (n == 0) return;
            String[] uuids = new String[n];
            String[] names = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject o = arr.getJSONObject(i);
                uuids[i] = o.optString("uuid");
                names[i] = o.optString("name");
            }
            mAlsoOnUuid = uuids;
            mAlsoOnName = names;
            // Snapshots the programme that is on now. maybeOfferAlsoOn compares mAlsoOnStart with
            // the live programme, so the offer lapses once the schedule advances.
            mAlsoOnTitle = mTitle;
            mAlsoOnStart = mProgramStart;
            mAlsoOnStop = mProgramStop;
        } catch (Exception e) {
            Log.w("norladex-player", "also-on list unreadable \u2014 no switch offer this session", e);
        }
    }

    private String alsoOnSkipKey() {
        // The key is the trimmed, lower-cased title, so "News " and "news" share one "don't ask
        // again" choice.
        return "also_on_skip:" + (mAlsoOnTitle == null ? "" : mAlsoOnTitle.trim().toLowerCase());
    }

    private void maybeOfferAlsoOn(boolean channelDown) {
        // The offer is made at most once until mAlsoOnAsked is cleared again in alsoOnActivate.
        if (!mIsLive || mAlsoOnUuid == null || mAlsoOnAsked) return;
        if (mProgramStart != mAlsoOnStart) return;
        // Times are epoch seconds, matching the schedule. A stop of 0 disables the expiry check.
        if (mAlsoOnStop > 0 && System.currentTimeMillis() / 1000 >= mAlsoOnStop) return;
        // A channel-down offer may appear over the error panel. A buffering offer may not.
        if (mSrcOpen || stillWatchingShown() || (mErrorShown && !channelDown)) return;
        if (getSharedPreferences("norladex_player_prefs", 0).getBoolean(alsoOnSkipKey(), false)) return;
        mAlsoOnAsked = true;
        Log.i("norladex-player", "also-on: offering " + mAlsoOnUuid.length
                + " other channel(s) for '" + mAlsoOnTitle + "' ("
                + (channelDown ? "channel down" : "buffering") + ")");
        String who = channelNameOr("This channel");
        int n = mAlsoOnUuid.length;
        mAlsoOnOpenedMs = SystemClock.elapsedRealtime();
        if (channelDown && mSrcPicker != null) {
            // Raises the picker above its sibling views so it is drawn over whatever else is
            // showing when the channel is down.
            mSrcPicker.bringToFront();
        }
        // There are n + 2 rows: the n channels, then row n and row n + 1 handled in
        // alsoOnActivate. The cursor starts on row n, not on a channel.
        openPicker("alsoon", n + 2, n,
                mAlsoOnTitle + " is also on",
                channelDown ? who + " isn't coming through. Switch to one of these?"
                        : who + " keeps buffering. Switch to one of these?");
    }

    private String channelNameOr(String fallback) {
        return (mChannelName != null && !mChannelName.isEmpty()) ? mChannelName : fallback;
    }

    private static String shortTitle(String t) {
        if (t == null) {
            t = "";
        } else if (t.length() > 40) {
            // Titles over 40 chars keep the first 39, trimmed, plus "…". A 50-char title becomes
            // at most 40 chars.
            t = t.substring(0, 39).trim() + "…";
        }
        return t;
    }

    private void alsoOnActivate(int idx) {
        // Presses in the first 700 ms after the picker opened are ignored, so a key still held
        // from before can't pick a row.
        if (SystemClock.elapsedRealtime() - mAlsoOnOpenedMs < 700) return;
        int n = (mAlsoOnUuid == null) ? 0 : mAlsoOnUuid.length;
        if (idx < n) {
            Log.i("norladex-player", "also-on: switching to " + mAlsoOnName[idx]);
            // Only the target is recorded here. The activity then finishes and the switch is left
            // to whatever reads mSwitchChannelUuid.
            mSwitchChannelUuid = mAlsoOnUuid[idx];
            finish();
            return;
        }
        // Row n + 1 stores the per-title skip flag, so this programme is never offered again.
        if (idx == n + 1) {
            getSharedPreferences("norladex_player_prefs", 0).edit()
                    .putBoolean(alsoOnSkipKey(), true).apply();
        }
        hidePicker();
        // Row n with the error showing re-arms the offer and retries the current channel.
        if (idx == n && mErrorShown) {
            mAlsoOnAsked = false;
            resetLiveReconnect();
            retryPlayback();
        }
    }

    private long mProgramStart;
    private long mProgramStop;
    private String mTitle;
    private String mSubtitle;
    private String mDescription;

    private long[] mSchedStart;
    private long[] mSchedStop;
    private String[] mSchedTitle;
    private String[] mSchedDesc;

    private void maybeAdvanceProgram() {
        if (!mIsLive || mSchedStart == null) return;
        long now = System.currentTimeMillis() / 1000;
        // The schedule is only searched once the current programme's stop time has passed.
        if (now < mProgramStop) return;
        int n = mSchedStart.length;
        for (int i = 0; i < n; i++) {
            // Intervals are half-open, [start, stop), and the first entry that contains now wins.
            // If none does, the expired programme stays on screen.
            if (mSchedStart[i] > now || now >= mSchedStop[i]) continue;
            if (mSchedStart[i] != mProgramStart)
                applyProgram(mSchedStart[i], mSchedStop[i], mSchedTitle[i], mSchedDesc[i]);
            return;
        }
    }

    private void applyProgram(long start, long stop, String title, String desc) {
        mProgramStart = start;
        mProgramStop = stop;
        mTitle = title;
        // The subtitle is always the time range, so it is made visible even when the description
        // is hidden.
        mSubtitle = fmtClock(start) + " \u2013 " + fmtClock(stop);
        mDescription = desc != null ? desc : "";
        if (mTitleView != null) mTitleView.setText(mTitle);
        if (mSubView != null) { mSubView.setText(mSubtitle); mSubView.setVisibility(View.VISIBLE); }
        if (mDescView != null) { mDescView.setText(mDescription); mDescView.setVisibility(mDescription.isEmpty() ? View.GONE : View.VISIBLE); }
    }

    // ---- Small utils ----

    private static class TrackRef {
        Format format;
        TrackGroup group;
        int index;
        boolean selected;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            noteUserInput();
            // Only the first event of an auto-repeat is journalled, so a held key logs one line.
            if (event.getRepeatCount() == 0)
                PlayerJournal.log("key " + KeyEvent.keyCodeToString(code).replace("KEYCODE_", ""));
        }
        boolean panelOpen = mErrorShown || mSrcOpen
                || stillWatchingShown()
                || (mUpNext != null && mUpNext.getVisibility() == View.VISIBLE);
        // Keys pass to default dispatch only when no panel is up and the key isn't a player key.
        // Otherwise every key-down goes to onKeyDown and the key-up is consumed.
        if (!panelOpen && !isPlayerKey(code)) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return onKeyDown(code, event);
        }
        return true; // swallow the UP
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handlers run in precedence order: error panel, picker, still-watching, up-next, Back,
        // media keys, control row, then plain D-pad. While the error shows, every key is swallowed
        // except an open also-on picker, which must stay navigable.
        if (mErrorShown && !(mSrcOpen && "alsoon".equals(mPickerKind))) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    resetLiveReconnect();
                    retryPlayback();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    finishWithResult();
                    return true;
                default:
                    return true;
            }
        }
        if (mSrcOpen) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    mSrcSel = Math.max(0, mSrcSel - 1);
                    refreshPicker();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // The cursor is clamped to [0, pickerRowCount() - 1]. Moving past either end
                    // stays put.
                    mSrcSel = Math.min(pickerRowCount() - 1, mSrcSel + 1);
                    refreshPicker();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    pickerActivate();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    hidePicker();
                    return true;
                default:
                    return true;
            }
        }
        if (stillWatchingShown()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    dismissStillWatching();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    finishWithResult();
                    return true;
                default:
                    return true;
            }
        }
        if (mUpNext != null && mUpNext.getVisibility() == View.VISIBLE) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mUpNextSel = 0;
                    refreshUpNext();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mUpNextSel = 1;
                    refreshUpNext();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (mUpNextSel == 0) advanceToNext();
                    else cancelUpNext();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    cancelUpNext();
                    return true;
                default:
                    return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mOverlay != null && mOverlay.getVisibility() == View.VISIBLE) {
                mInControls = false;
                refreshPills();
                hideOverlay();
            } else {
                finishWithResult();
            }
            return true;
        }
        // Media keys act regardless of overlay/controller focus
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                setPlaying(true);
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                setPlaying(false);
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePause();
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                finishWithResult();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (hasNextItem()) {
                    advanceToNext();
                    return true;
                }
                // Without a next item the key falls through to the handlers below.
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (hasPrevItem()) {
                    goToPrevious();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                showOverlay();
                // Seeking reacts only to the first press, not to auto-repeat, so holding the key
                // doesn't pile up seek steps.
                if (event.getRepeatCount() == 0) accumulateSeek(-1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                showOverlay();
                if (event.getRepeatCount() == 0) accumulateSeek(+1);
                return true;
            case KeyEvent.KEYCODE_CAPTIONS:
                showOverlay();
                showCcPicker();
                return true;
        }

        if (mInControls) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mFocusedPill = stepPill(mFocusedPill, -1);
                    refreshPills();
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mFocusedPill = stepPill(mFocusedPill, +1);
                    refreshPills();
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    mInControls = false;
                    refreshPills();
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    activatePill();
                    showOverlay();
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showOverlay();
                if (event.getRepeatCount() == 0) accumulateSeek(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showOverlay();
                if (event.getRepeatCount() == 0) accumulateSeek(+1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                togglePause();
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DPAD_DOWN enters the control row on its first pill. DPAD_UP leaves it.
                mInControls = true;
                mFocusedPill = 0;
                refreshPills();
                showOverlay();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // ---- Touch ----

    private boolean mInTouchDispatch;
    private boolean mHandset;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // On handsets a touch doesn't show the overlay here. onSurfaceTap toggles it instead, so a
        // tap that hides the overlay isn't undone at once.
        if (mHandset && mInTouchDispatch) return;
        showOverlay();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Activity.dispatchTouchEvent calls onUserInteraction on touch-down. The flag is true for
        // exactly that call, and finally clears it even if dispatch throws.
        mInTouchDispatch = true;
        try { return super.dispatchTouchEvent(ev); }
        finally { mInTouchDispatch = false; }
    }

    private void onSurfaceTap() {
        noteUserInput();
        if (mErrorShown || mSrcOpen || stillWatchingShown()
                || (mUpNext != null && mUpNext.getVisibility() == View.VISIBLE)) return;
        if (mOverlay != null && mOverlay.getVisibility() == View.VISIBLE) {
            // Cancels the pending auto-hide so it can't run after a later showOverlay.
            mUi.removeCallbacks(mHideRun);
            hideOverlay();
        } else {
            showOverlay();
        }
    }

    // ---- Controller ----

    private void activatePill() {
        // mFocusedPill indexes PILL_IDS, so the array order is the on-screen focus order.
        switch (PILL_IDS[mFocusedPill]) {
            case "cc":
                showCcPicker();
                break;
            case "audio":
                showAudioPicker();
                break;
            case "sources":
                showSourcePicker();
                break;
            case "speed":
                cycleSpeed();
                break;
            case "sync":
                showSyncPicker();
                break;
            case "stats":
                toggleStats();
                break;
            case "multiview":
                // Set before finishWithResult so the multiview request is part of the result.
                mOpenMultiview = true;
                finishWithResult();
                break;
            default:
                break;
        }
        refreshPills();
    }

    private void cycleSpeed() {
        // The cycle runs 1 → 1.25 → 1.5 → 2 → 0.5 and back to 1. At 1× the label shows the word
        // "Speed", otherwise the trimmed value followed by ×.
        mSpeedIdx = (mSpeedIdx + 1) % SPEEDS.length;
        float s = SPEEDS[mSpeedIdx];
        if (mPlayer != null) {
            mPlayer.setPlaybackParameters(new PlaybackParameters(s));
        }
        mSpeedLabel = (s == 1f) ? "Speed" : trimFloat(s) + "\u00d7";
    }

    private void toggleStats() {
        if (mStatsView == null) return;
        boolean show = mStatsView.getVisibility() != View.VISIBLE;
        // The text is built only when the panel opens, so it is a snapshot and is not refreshed
        // here.
        if (show) mStatsView.setText(buildStats());
        mStatsView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private List<TrackRef> collectTracks(int type) {
        List<TrackRef> out = new ArrayList<>();
        ExoPlayer p = mPlayer;
        if (p == null) return out;
        for (Tracks.Group g : p.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                // Unsupported tracks are skipped. TrackRef.index stays the index within its group,
                // not within this list.
                if (!g.isTrackSupported(i)) continue;
                TrackRef t = new TrackRef();
                t.group = g.getMediaTrackGroup();
                t.index = i;
                t.format = g.getTrackFormat(i);
                t.selected = g.isTrackSelected(i);
                out.add(t);
            }
        }
        return out;
    }

    private static String langOf(Format f) {
        if (f.language != null && !f.language.isEmpty())
            return f.language.toUpperCase(Locale.US);
        if (f.label != null && !f.label.isEmpty())
            return f.label;
        return "";
    }

}
