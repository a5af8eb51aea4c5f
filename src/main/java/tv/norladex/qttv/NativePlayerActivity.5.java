package tv.norladex.qttv;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {

    private ExoPlayer mPlayer;
    private int mAutoAdvances;
    private boolean mAwaitNewItem;
    private OutlinedTextView mCaptionView;
    private long mCurDurMs;
    private TextView mCurTime;
    private TextView mRemTime;
    private ScrubBar mScrub;
    private boolean mScrubbing;
    private long mPendingSeekMs;
    private long mFrozenEdgeMs;
    private TextView mHealthChip;
    private int mRebufferCount;

    private View mOverlay;
    private boolean mMultiviewEnabled = false;
    private final String[] PILL_IDS = { "cc", "audio", "sources", "speed", "sync", "stats", "multiview" };
    private boolean mPlaylist;
    private String[] mPlUrls;
    private String[] mPlTitles;
    private String[] mPlSubs;
    private String[] mPlDescs;
    private String[] mPlPosters;
    private String[] mPlSources;
    private int[] mPlSourceCount;
    private JSONArray mCwItems;
    private int mReportedIndex = -1;
    private volatile long mDeliveryKbps = -1;
    private final Runnable mClearWeak = () -> setWeakStream(false);
    private TextView[] mPills;
    private String mCcLabel = "", mAudioLabel = "", mSpeedLabel = "";
    private int mAudioSyncMs = 0;
    private boolean mInControls;
    private int mFocusedPill;
    private final Handler mUi = new Handler(Looper.getMainLooper());
    private final Runnable mHideRun = this::hideOverlay;

    private View mUpNext;
    private TextView mUpNextHeading;
    private TextView mUpNextTitle;
    private TextView mUpPlayNow;
    private TextView mUpWatch;
    private int mUpNextSel;
    private int mUpNextCountdown;
    private boolean mUpNextCanceled;

    private View mStillWatching;
    private TextView mStillWatchingBtn;

    private String mChannelUuid;
    private boolean mIsLive;
    private TimeshiftSource mTimeshift;
    private volatile boolean mWeakStream;
    private long mTuneEpochMs;
    private long mProgramStart, mProgramStop; // EPG: epoch seconds

    private void setWeakStream(boolean on) {
        mWeakStream = on;
        if (mHealthChip == null) return;
        if (on) {
            mHealthChip.setText("Your TV provider is sending this stream slowly right now");
            mHealthChip.setVisibility(View.VISIBLE);
            Log.w("norladex-player", "stream-health: WEAK provider stream — delivered≈" + mDeliveryKbps
                    + "kbps, rebuffers=" + mRebufferCount);
            postStreamHealth();
            // The chip is advisory: clear it again after 45 seconds.
            mUi.removeCallbacks(mClearWeak);
            // Removing before posting restarts the 45 s each time the stream is reported weak
            // again.
            mUi.postDelayed(mClearWeak, 45_000L);
        } else {
            mHealthChip.setVisibility(View.GONE);
            mUi.removeCallbacks(mClearWeak);
        }
    }
    private TextView makePill() {
        TextView ch = new TextView(this);
        // dp() already converts to pixels, so the size is given in PX units to avoid scaling it
        // twice.
        ch.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(21));
        ch.setGravity(Gravity.CENTER);
        ch.setPadding(dp(20), 0, dp(20), 0);
        ch.setTypeface(ch.getTypeface(), Typeface.BOLD);
        return ch;
    }

    private void refreshPills() {
        if (mPills == null) return;
        // Order must match PILL_IDS, because label i goes to pill i. There are 7 labels, so mPills
        // may hold at most 7 pills.
        String[] lbl = {
            mCcLabel.isEmpty() ? "CC" : "CC " + mCcLabel,
            mAudioLabel.isEmpty() ? "Audio" : "Audio " + mAudioLabel,
            "Sources",
            mSpeedLabel.isEmpty() ? "Speed" : mSpeedLabel,
            mAudioSyncMs == 0 ? "Sync" : "Sync " + (mAudioSyncMs > 0 ? "+" : "") + mAudioSyncMs,
            "Stats",
            "Add a game"
        };
        for (int i = 0; i < mPills.length; i++) {
            mPills[i].setText(lbl[i]);
            // Visibility is chosen by pill id, not position. Sources needs more than one source
            // for the current item.
            if (PILL_IDS[i].equals("sources"))
                mPills[i].setVisibility(currentSourceCount() > 1 ? View.VISIBLE : View.GONE);
            if (PILL_IDS[i].equals("multiview")) {
                boolean show = mMultiviewEnabled && mIsLive
                        && mChannelUuid != null && !mChannelUuid.isEmpty();
                mPills[i].setVisibility(show ? View.VISIBLE : View.GONE);
            }
            boolean focused = mInControls && mFocusedPill == i;
            // Each pill gets its own drawable because the focused pill uses a different color.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(26));
            bg.setColor(focused ? 0xFFF0539C : 0x1FFFFFFF);
            mPills[i].setBackground(bg);
            mPills[i].setTextColor(focused ? 0xFF000000 : 0xFFD7DBE2);
        }
    }

    // Overlay visibility.
    private void showOverlay() {
        // While the still-watching card is visible, the controls must not cover it.
        if (stillWatchingShown()) return;       // question owns the screen
        if (mOverlay != null) mOverlay.setVisibility(View.VISIBLE);
        placeCaptions(true);
        updateProgress();
        scheduleHide();
    }
    private void hideOverlay() {
        // The overlay never hides mid-scrub; the timer is simply restarted.
        if (mScrubbing) { scheduleHide(); return; }
        if (mOverlay != null) mOverlay.setVisibility(View.GONE);
        placeCaptions(false);
    }
    /** Controls up ⇒ captions move up so they can't be covered; they slide
     *  back when the overlay hides. */
    private void placeCaptions(boolean up) {
        if (mCaptionView != null)
            mCaptionView.setTranslationY(up ? -dp(400) : 0);
    }
    /**
     * Removing the pending hide first means each call restarts the full 4.5 s, instead of adding a
     * second timer.
     */
    private void scheduleHide() { mUi.removeCallbacks(mHideRun); mUi.postDelayed(mHideRun, 4500); }

    /** Live badge: a gray "‹ LIVE" instead of the red dot while playing
     *  behind the live edge. */
    private TextView mLiveBadge;
    private boolean mLiveBehind;
    private void setLiveBadgeBehind(boolean behind) {
        // Does nothing when the state is unchanged, so calls from every progress update cost
        // nothing.
        if (mLiveBadge == null || behind == mLiveBehind) return;
        mLiveBehind = behind;
        mLiveBadge.setText(behind ? "‹ LIVE" : "● LIVE");
        mLiveBadge.setTextColor(behind ? 0xFF9098A4 : 0xFFFF5470);
    }

    /** Scrub feedback: shows the pending offset and the target time. */
    private TextView mScrubReadout;
    private void showScrubReadout(long offsetMs, String atClock) {
        if (mScrubReadout == null) return;
        // The sign is written separately because fmt receives the absolute offset.
        mScrubReadout.setText((offsetMs < 0 ? "⏪ " : "⏩ ")
                + (offsetMs < 0 ? "−" : "+") + fmt(Math.abs(offsetMs))
                + "   →   " + atClock);
        mScrubReadout.setVisibility(View.VISIBLE);
    }
    private void hideScrubReadout() {
        if (mScrubReadout != null) mScrubReadout.setVisibility(View.GONE);
    }

    private void updateProgress() {
        if (mPlayer == null) return;
        maybeAdvanceProgram();
        if (mIsLive) {
            if (mTimeshift != null) mDeliveryKbps = mTimeshift.deliveryKbps();
            long nowWall = System.currentTimeMillis();
            // Before a tune time is known, position 0 is taken to be the current wall clock.
            long epoch = mTuneEpochMs > 0 ? mTuneEpochMs : nowWall; // position 0 ⇒ now
            long pos = livePositionMs();
            long edge = liveEdgeMs();
            if (edge <= 0) edge = mPlayer.getBufferedPosition(); // no timeshift info yet
            // While scrubbing, keep the edge where it was when scrubbing began.
            if (mScrubbing) {
                if (mFrozenEdgeMs > 0) edge = mFrozenEdgeMs;
            } else {
                // Recorded on every update that isn't scrubbing, so when scrubbing starts the
                // frozen value is the edge from the last update before it.
                mFrozenEdgeMs = edge;
            }

            // Program bounds from the EPG; otherwise a window of up to 30 minutes
            // ending at the live edge.
            long winStart, winEnd;
            if (mProgramStart > 0 && mProgramStop > mProgramStart) {
                // EPG times are in seconds; the window is in epoch milliseconds.
                winStart = mProgramStart * 1000L;
                winEnd = mProgramStop * 1000L;
            } else {
                long WINDOW = 30 * 60 * 1000L;
                // Without EPG bounds the window starts at tune time until the edge is more than 30
                // minutes in, then slides. With edge 10 min, winStart = epoch; with edge 45 min,
                // winStart = epoch + 15 min, so the bar spans 30 min ending at epoch + edge.
                winStart = Math.min(epoch, epoch + edge - WINDOW);
                winEnd = epoch + edge;
            }
            // At least 1 ms, so the fractions below never divide by zero when start and end
            // coincide.
            float winMs = Math.max(1f, winEnd - winStart);
            // The floor is a player position, so epoch is added to turn it into wall time before
            // taking its fraction of the window.
            float floorFrac = (liveFloorMs() + epoch - winStart) / winMs;
            // More than 30 s behind the edge counts as behind; smaller lags keep the red live
            // badge.
            boolean behindUi = edge - pos > 30_000;
            setLiveBadgeBehind(behindUi);
            // While scrubbing, the thumb shows where the seek would land (current position plus
            // pending offset), not where playback is.
            long virtualPos = mScrubbing ? clamp(pos + mPendingSeekMs) : pos;
            long curEpoch = epoch + virtualPos;
            mScrub.setLive(
                    clamp01(floorFrac),
                    clamp01((curEpoch - winStart) / winMs),
                    clamp01((epoch + edge - winStart) / winMs));
            // Live mode labels the bar ends with window start and end clock times instead of
            // elapsed and remaining time.
            mCurTime.setText(fmtClock(winStart / 1000));
            mRemTime.setText(fmtClock(winEnd / 1000));
            if (mScrubbing) showScrubReadout(mPendingSeekMs, fmtClock(curEpoch / 1000));
            else hideScrubReadout();
            return;
        }
        // An unknown duration comes back from ExoPlayer as a negative value; clamping makes it 0
        // so the fractions below fall back to 0.
        long dur = Math.max(0, mPlayer.getDuration());
        long pos = clamp(mPlayer.getCurrentPosition());
        // Right after an item change, the bar stays blank until the new item reports a duration,
        // so the old item's length is never shown against the new position.
        if (mAwaitNewItem) {
            if (dur <= 0) {                 // new item has no duration yet
                mCurDurMs = 0;
                mScrub.set(0f, -1f);
                mCurTime.setText(fmt(0));
                mRemTime.setText("");
                hideScrubReadout();
                return;
            }
            mAwaitNewItem = false;
        }
        mCurDurMs = dur;
        float frac = dur > 0 ? pos / (float) dur : 0f;

        if (mScrubbing) {
            // Live scrubbing: bar + times follow the pending position.
            long pend = clamp(pos + mPendingSeekMs);
            mScrub.set(frac, dur > 0 ? pend / (float) dur : 0f);
            mCurTime.setText(fmt(pend));
            // Clamped so the remaining time never shows a negative value at the end of the item.
            mRemTime.setText("-" + fmt(Math.max(0, dur - pend)));
            showScrubReadout(mPendingSeekMs, fmt(pend));
            return;
        }
        mScrub.set(frac, -1f);
        mCurTime.setText(fmt(pos));
        mRemTime.setText("-" + fmt(Math.max(0, dur - pos)));
        hideScrubReadout();

        // Up Next: playlist, a next item exists, not canceled, ≤12s left.
        if (mPlaylist && !mUpNextCanceled && hasNextItem() && dur > 12_000 && pos >= dur - 12_000) {
            showUpNext();
        }
    }

    private boolean hasNextItem() {
        // Uses the last reported index, not curItem(): while it is still -1 there is no next item.
        return mPlaylist && mPlUrls != null && mReportedIndex >= 0
                && mReportedIndex < mPlUrls.length - 1;
    }

    private boolean hasPrevItem() {
        return mPlaylist && mPlUrls != null && mReportedIndex > 0;
    }

    // ── Up Next (autoplay) overlay ─────────────────────────────────────
    private View buildUpNext() {
        FrameLayout card = new FrameLayout(this);
        mUpNext = card;
        card.setVisibility(View.GONE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEB000000);
        bg.setCornerRadius(dp(14));
        // At least 1 px, so the border doesn't vanish on low-density screens.
        bg.setStroke(Math.max(1, dp(1)), 0xFF2A2D34);
        card.setBackground(bg);
        card.setPadding(dp(24), dp(20), dp(24), dp(20));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        mUpNextHeading = label(21, 0xFF9098A4, true);
        col.addView(mUpNextHeading);

        mUpNextTitle = label(30, 0xFFFFFFFF, true);
        mUpNextTitle.setMaxLines(2);
        mUpNextTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(8);
        col.addView(mUpNextTitle, tp);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        mUpPlayNow = makeCardBtn("Play Now");
        mUpPlayNow.setOnClickListener(v -> { PlayerJournal.log("up next: Play Now"); advanceToNext(); });
        row.addView(mUpPlayNow);
        mUpWatch = makeCardBtn("Watch credits");
        mUpWatch.setOnClickListener(v -> cancelUpNext());
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.leftMargin = dp(16);
        row.addView(mUpWatch, wp);

        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(16);
        col.addView(row, rp);

        card.addView(col);
        FrameLayout.LayoutParams fp = frame(dp(480), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        fp.rightMargin = dp(48);
        fp.bottomMargin = dp(48);
        card.setLayoutParams(fp);
        return card;
    }

    private TextView makeCardBtn(String s) {
        TextView b = new TextView(this);
        b.setText(s);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(26));
        b.setTypeface(b.getTypeface(), Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(28), dp(12), dp(28), dp(12));
        return b;
    }

    private void showUpNext() {
        // Guard against repeat calls from the progress updates, which would otherwise reset the
        // countdown and selection every tick.
        if (mUpNext == null || mUpNext.getVisibility() == View.VISIBLE) return;
        mUpNextSel = 0;
        mUpNextCountdown = 10;
        mUpNext.setVisibility(View.VISIBLE);
        updateUpNext();
        refreshUpNext();
        // Removed before posting so there is never more than one pending tick.
        mUi.removeCallbacks(mUpNextTick);
        mUi.postDelayed(mUpNextTick, 1000);
    }

    private void hideUpNext() {
        if (mUpNext != null) mUpNext.setVisibility(View.GONE);
        mUi.removeCallbacks(mUpNextTick);
    }

    /** Watch credits: hide Up Next and keep it from coming back. */
    private void cancelUpNext() {
        // The flag keeps updateProgress from calling showUpNext again for this item.
        mUpNextCanceled = true;
        hideUpNext();
    }

    private void updateUpNext() {
        if (mUpNextHeading != null) {
            boolean playing = mPlayer != null && mPlayer.getPlayWhenReady()
                    && mPlayer.getPlaybackState() == Player.STATE_READY;
            // The seconds count is shown only while actually playing; when paused or buffering the
            // heading reads just "Up Next".
            mUpNextHeading.setText(playing ? "Up Next · in " + Math.max(0, mUpNextCountdown) + "s" : "Up Next");
        }
        int next = mReportedIndex + 1;
        // Titles are bounds-checked separately because the titles array can be shorter than urls,
        // or absent.
        String t = (mPlTitles != null && next >= 0 && next < mPlTitles.length)
                ? mPlTitles[next] : "";
        if (mUpNextTitle != null) mUpNextTitle.setText(t);
    }

    private void refreshUpNext() {
        styleCardBtn(mUpPlayNow, mUpNextSel == 0);
        styleCardBtn(mUpWatch, mUpNextSel == 1);
    }

    private void styleCardBtn(TextView b, boolean on) {
        if (b == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(on ? 0xFFDB2777 : 0xFF15161A);
        bg.setStroke(Math.max(1, dp(on ? 2 : 1)), on ? 0xFFDB2777 : 0xFF2A2D34);
        b.setBackground(bg);
        b.setTextColor(on ? 0xFF000000 : 0xFFFFFFFF);
    }

    private void advanceToNext() {
        hideUpNext();
        if (mPlayer != null && hasNextItem()) mPlayer.seekToNextMediaItem();
    }

    private void goToPrevious() {
        hideUpNext();
        if (mPlayer != null && hasPrevItem()) mPlayer.seekToPreviousMediaItem();
    }

    /** "Are you still watching?" card, shown after several unattended
     *  auto-advances. */
    private View buildStillWatching() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(56), dp(44), dp(56), dp(44));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(28));
        bg.setColor(0xF0151820);
        col.setBackground(bg);

        TextView heading = label(34, 0xFFFFFFFF, true);
        heading.setGravity(Gravity.CENTER);
        heading.setText("Are you still watching?");
        col.addView(heading);

        TextView sub = label(24, 0xFFD7DBE2, false);
        sub.setGravity(Gravity.CENTER);
        sub.setMaxWidth(dp(760));
        sub.setText("A few episodes have played without anyone touching the remote, so we paused here for you.");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(16);
        col.addView(sub, sp);

        mStillWatchingBtn = makeCardBtn("Keep watching");
        mStillWatchingBtn.setOnClickListener(v -> dismissStillWatching());
        styleCardBtn(mStillWatchingBtn, true);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(28);
        col.addView(mStillWatchingBtn, bp);

        TextView hint = label(20, 0xFF9098A4, true);
        hint.setGravity(Gravity.CENTER);
        hint.setText("Press OK to keep watching   ·   Back to stop");
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dp(20);
        col.addView(hint, hp);

        FrameLayout wrap = new FrameLayout(this);
        wrap.addView(col, frame(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        wrap.setVisibility(View.GONE);
        mStillWatching = wrap;
        return wrap;
    }

    private boolean stillWatchingShown() {
        return mStillWatching != null && mStillWatching.getVisibility() == View.VISIBLE;
    }

    /** After 3 unattended auto-advances, pause and ask. */
    private void noteAutoAdvance() {
        mAutoAdvances++;
        // Fires on the third unattended advance. It does nothing if the card is already up, so
        // later advances don't repeat the pause.
        if (mAutoAdvances < 3 || mPlayer == null || stillWatchingShown()) return;
        Log.i("norladex-player", "still watching? after " + mAutoAdvances + " unattended episodes");
        // Playback is paused before the card appears, so nothing plays on behind the question.
        mPlayer.setPlayWhenReady(false);
        hideUpNext();
        hideOverlay();
        mStillWatching.setVisibility(View.VISIBLE);
    }

    private void noteUserInput() { mAutoAdvances = 0; }

    private void dismissStillWatching() {
        if (mStillWatching != null) mStillWatching.setVisibility(View.GONE);
        // The count restarts from zero, so three more unattended advances are needed before the
        // card returns.
        mAutoAdvances = 0;
        if (mPlayer != null) mPlayer.setPlayWhenReady(true);
    }

    /** Index of the nearest visible pill in dir, or from if there is none. */
    private int stepPill(int from, int dir) {
        // Hidden pills (sources, multiview) are skipped. At either end the focus stays put instead
        // of wrapping.
        for (int i = from + dir; i >= 0 && i < mPills.length; i += dir)
            if (mPills[i].getVisibility() == View.VISIBLE) return i;
        return from;
    }

    /** Current playlist item: the player's index, else the last reported one. */
    private int curItem() {
        if (mPlayer != null) {
            int w = mPlayer.getCurrentMediaItemIndex();
            if (w >= 0) return w;
        }
        // With no player index and nothing reported yet, this falls back to item 0.
        return Math.max(0, mReportedIndex);
    }
    private int currentSourceCount() {
        // Outside a playlist the count is 0, which keeps the Sources pill hidden.
        if (!mPlaylist || mPlSourceCount == null) return 0;
        int cur = curItem();
        return cur >= 0 && cur < mPlSourceCount.length ? mPlSourceCount[cur] : 0;
    }
    /**
     * Malformed JSON counts as zero sources instead of failing.
     */
    private static int sourceArrayLength(String jsonStr) {
        if (jsonStr == null || jsonStr.isEmpty()) return 0;
        try { return new JSONArray(jsonStr).length(); } catch (Exception e) { return 0; }
    }

    /** Reads the playlist from a JSON file. true = loaded. */
    private boolean loadPlaylistFromFile(String path) {
        try {
            File f = new File(path);
            if (!f.isFile()) return false;
            JSONObject o = new JSONObject(readFileUtf8(f));
            mPlUrls = toStringArray(o.optJSONArray("urls"));
            // urls is the only required array. The others may be null, and each reader checks for
            // that.
            if (mPlUrls == null || mPlUrls.length == 0) return false;
            mPlTitles = toStringArray(o.optJSONArray("titles"));
            mPlSubs = toStringArray(o.optJSONArray("subtitles"));
            mPlDescs = toStringArray(o.optJSONArray("descriptions"));
            mPlPosters = toStringArray(o.optJSONArray("posters"));
            mPlSources = toStringArray(o.optJSONArray("sources"));
            mCwItems = o.optJSONArray("cwItems");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String[] toStringArray(JSONArray a) {
        if (a == null) return null;
        String[] out = new String[a.length()];
        // Missing entries become "", so the arrays line up index by index with urls.
        for (int i = 0; i < a.length(); i++) out[i] = a.optString(i, "");
        return out;
    }
}
