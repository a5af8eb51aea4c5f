package tv.norladex.qttv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativePlayerActivity extends android.app.Activity {
    private ExoPlayer mPlayer;
    private StreamsApi mStreams;
    private TextView mHealthChip;
    private ImageView mArtView;
    private View mOverlay;

    private final Handler mUi = new Handler(Looper.getMainLooper());
    private final ExecutorService mStreamsExec = Executors.newSingleThreadExecutor();
    // The open session's holder logins.
    private final List<String> mHolders = new ArrayList<>();
    private String mUrl;
    private String mGuideUrl; // the original guide-built URL
    private String[] mRestampFrom; // {origin, codeTail, secTail} of the guide creds
    private String[] mRestampTo; // same shape, of the recomposed creds
    private boolean mIsLive;
    private String mChannelUuid;
    private boolean mSessionOpen;
    private int mIssueSerial; // bumps per beginPlayback(); late start() answers are dropped
    private boolean mReconnectPending;
    // User-facing error state: one card at a time.
    private boolean mErrorShown;
    private boolean mDeadChannelShown;
    private View mErrorCard;
    private TextView mErrorTitle, mErrorBody, mErrorHint;

    // Progress poll, every 500 ms while playing.
    private final Runnable mPollRun =
            new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                    // The poll reschedules itself and stops only when mPollRun is removed from
                    // mUi.
                    mUi.postDelayed(this, 500L);
                }
            };

    private void showArt(String url, Bitmap bitmap) {
        // Only show the art if it still belongs to what is playing.
        if (mArtView != null && url.equals(artUrl())) {
            mArtView.setImageBitmap(bitmap);
            mArtView.setVisibility(View.VISIBLE);
        }
    }

    // Downloads an image and decodes it, halving the sample size until both sides fit under 512 px.
    private static Bitmap fetchBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setInstanceFollowRedirects(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only the header size, so the sample size can be picked before
            // any pixels are allocated.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            // Doubles the sample while halving once more would still leave a side at 512 or more.
            // For example, 2000x1500 stops at sample 2 and decodes to about 1000x750. Header
            // bounds of zero or less leave the sample at 1.
            while (bounds.outWidth / (sample * 2) >= 512 || bounds.outHeight / (sample * 2) >= 512) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            Log.i("norladex-player", "channel logo fetch failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static final String[] CC_SIZES = {"small", "medium", "large", "xlarge"};
    private static final int[] CC_SIZE_DP = {30, 38, 48, 60};
    private OutlinedTextView mCaptionView;
    private String mCcSize = "medium";
    private CaptionTimeline mCcTimeline;
    private String mCcTimelinePath;
    private final ExecutorService mSubsExec = Executors.newSingleThreadExecutor();
    private String[] mCaptionFile;
    private List<Cue> mCcShown = java.util.Collections.emptyList();

    private View buildCaptionView() {
        mCaptionView = new OutlinedTextView(this, 0xFF000000);
        mCaptionView.setTextColor(0xFFFFFFFF);
        mCaptionView.setGravity(Gravity.CENTER);
        mCaptionView.setShadowLayer(dp(2), 0f, dp(1), 0x99000000);
        mCaptionView.setPadding(dp(18), dp(6), dp(18), dp(8));
        applyCcSize();
        mCaptionView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(64);
        lp.leftMargin = lp.rightMargin = dp(160);
        mCaptionView.setLayoutParams(lp);
        return mCaptionView;
    }

    private void showCues(List<Cue> cues) {
        if (mCaptionView == null) return;
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        for (Cue cue : cues) {
            // Cues without text are skipped so they add no blank lines; the rest are joined one
            // per line.
            if (cue.text == null || cue.text.length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(cue.text);
        }
        mCaptionView.setText(sb);
        // An empty result hides the view rather than showing an empty padded box.
        mCaptionView.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private final Runnable mCcTick = this::tickFetchedCaptions;

    private void applyCcSize() {
        if (mCaptionView == null) return;
        int idx = ccSizeIndex(mCcSize);
        // An unknown size name gives index -1, which falls back to the first entry, "small".
        int sp = CC_SIZE_DP[Math.max(0, idx)];
        int px = dp(sp);
        mCaptionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px);
        // The outline scales with the text but never goes below 2 px. For example, at 90 px text
        // the outline is 10 px.
        mCaptionView.setOutlineWidth(Math.max(2f, px / 9f));
    }

    private static int ccSizeIndex(String size) {
        for (int i = 0; i < CC_SIZES.length; i++) if (CC_SIZES[i].equals(size)) return i;
        return -1;
    }

    private void updateFetchedCaptions(Tracks tracks) {
        int idx = curItem();
        String wantPath = null;
        // The fetched sidecar is the selected text track whose id carries "norladex-fetched-cc";
        // its cues are drawn here from the timeline of the current item's caption file.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                String id = group.getTrackFormat(i).id;
                if (group.isTrackSelected(i)
                        && id != null
                        && id.contains("norladex-fetched-cc")) {
                    if (mCaptionFile != null
                            && idx >= 0
                            && idx < mCaptionFile.length) {
                        wantPath = mCaptionFile[idx];
                    }
                }
            }
        }
        // Equal paths, including both null, mean the shown captions already match the selection.
        // Returning here avoids refetching on every tracks change.
        if (java.util.Objects.equals(wantPath, mCcTimelinePath)) return;
        // Clears the old timeline and cues before a new path loads, or when text is deselected.
        stopFetchedCaptions();
        if (wantPath == null) return;
        // The path is recorded before the fetch starts so the posted result can tell whether it is
        // still wanted.
        mCcTimelinePath = wantPath;
        loadCcTiming(idx);
        String path = wantPath;
        mSubsExec.execute(
                () -> {
                    CaptionTimeline tl = CaptionTimeline.load(path);
                    mUi.post(
                            () -> {
                                // A result for a path that was stopped or replaced while loading
                                // is discarded.
                                if (!path.equals(mCcTimelinePath)) return; // cleared/switched
                                if (tl == null) {
                                    Log.w(
                                            "norladex-player",
                                            "caption timeline failed to parse, drawing unshifted: " + path);
                                    mCcTimelinePath = null; // so a re-select retries the fetch
                                    return;
                                }
                                mCcTimeline = tl;
                                tickFetchedCaptions();
                            });
                });
    }

    private void tickFetchedCaptions() {
        // Clears any pending tick so a direct call and a scheduled one never both keep repeating.
        mUi.removeCallbacks(mCcTick);
        if (mPlayer == null || mCcTimeline == null) return;
        // Shift the player position by the caption offset, then look the cues up in microseconds.
        long posMs = mPlayer.getCurrentPosition();
        // Worked example: at 10000 ms with ccOffsetAt returning 1500, the lookup is at 8500 ms,
        // which is 8,500,000 µs.
        long sourceUs = (posMs - ccOffsetAt(posMs)) * 1000L;
        List<Cue> cues = mCcTimeline.at(sourceUs);
        // The view is redrawn only when the cue list changes; the lookup still runs every 100 ms.
        if (!cues.equals(mCcShown)) {
            mCcShown = cues;
            showCues(cues);
        }
        mUi.postDelayed(mCcTick, 100L);
    }

    private void stopFetchedCaptions() {
        mUi.removeCallbacks(mCcTick);
        mCcTimeline = null;
        mCcTimelinePath = null;
        mCcShown = java.util.Collections.emptyList();
        // Showing the empty list hides the caption view.
        showCues(mCcShown);
    }

    private View buildHealthChip() {
        mHealthChip = new TextView(this);
        mHealthChip.setTextColor(0xFFFFFFFF);
        mHealthChip.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(20));
        mHealthChip.setPadding(dp(20), dp(10), dp(20), dp(10));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dp(24));
        bg.setColor(0xCC1A1D24);
        mHealthChip.setBackground(bg);
        mHealthChip.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(40);
        mHealthChip.setLayoutParams(lp);
        return mHealthChip;
    }

    // Buffering indicator: a centered spinner + label, hidden until shown.
    private View mBufferingView;
    private TextView mBufferingLabel;
    private String mPendingBufferMsg;

    private View buildBuffering() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        ProgressBar bar = new ProgressBar(this);
        bar.setIndeterminate(true);
        bar.getIndeterminateDrawable().setColorFilter(0xFFDB2777, PorterDuff.Mode.SRC_IN);
        wrap.addView(bar, new LinearLayout.LayoutParams(dp(64), dp(64)));
        mBufferingLabel = label(24, 0xFFD7DBE2, false);
        mBufferingLabel.setGravity(Gravity.CENTER);
        mBufferingLabel.setText("Buffering…");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        wrap.addView(mBufferingLabel, lp);
        wrap.setVisibility(View.GONE);
        wrap.setLayoutParams(frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mBufferingView = wrap;
        return wrap;
    }

    private void showBuffering(String msg) {
        // A direct show cancels a delayed show that is still pending.
        mUi.removeCallbacks(mShowBufferingRun);
        if (mBufferingView == null) return;
        if (mBufferingLabel != null) mBufferingLabel.setText(msg);
        mBufferingView.setVisibility(View.VISIBLE);
    }

    private final Runnable mShowBufferingRun = () -> showBuffering(mPendingBufferMsg);

    // Shows the indicator only if buffering lasts longer than 450 ms.
    private void showBufferingDelayed(String msg) {
        mPendingBufferMsg = msg;
        // When the indicator is already visible, only the pending message changes; the shown label
        // keeps its text.
        if (mBufferingView == null || mBufferingView.getVisibility() == View.VISIBLE) return;
        mUi.removeCallbacks(mShowBufferingRun);
        mUi.postDelayed(mShowBufferingRun, 450);
    }

    /**
     * Cancels a pending delayed show, so buffering that ends within 450 ms never shows the
     * indicator.
     */
    private void hideBuffering() {
        mUi.removeCallbacks(mShowBufferingRun);
        if (mBufferingView != null) mBufferingView.setVisibility(View.GONE);
    }

    private View buildErrorCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(56), dp(44), dp(56), dp(44));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dp(28));
        bg.setColor(0xF0151820);
        card.setBackground(bg);
        mErrorTitle = label(34, 0xFFFFFFFF, true);
        mErrorTitle.setGravity(Gravity.CENTER);
        card.addView(mErrorTitle);
        mErrorBody = label(24, 0xFFD7DBE2, false);
        mErrorBody.setGravity(Gravity.CENTER);
        mErrorBody.setMaxWidth(dp(760));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(16);
        card.addView(mErrorBody, bp);
        mErrorHint = label(20, 0xFFDB2777, true);
        mErrorHint.setGravity(Gravity.CENTER);
        mErrorHint.setText("Press OK to try again   ·   "
                + "Back to go back");
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dp(28);
        card.addView(mErrorHint, hp);
        // Full-screen holder with the card centered in it.
        FrameLayout scrim = new FrameLayout(this);
        scrim.addView(card, frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        scrim.setVisibility(View.GONE);
        mErrorCard = scrim;
        return scrim;
    }

    // Map the ExoPlayer error code to plain-English copy: connection failures point at the
    // network, anything else at the provider.
    private void showPlaybackError(PlaybackException e) {
        // A null error is treated as unspecified, so it gets the live or title copy rather than
        // the network copy.
        int code = (e != null) ? e.errorCode : PlaybackException.ERROR_CODE_UNSPECIFIED;
        String title;
        String body;
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            title = "Can't reach your TV provider";
            body = "Check your internet connection and try again. If your connection is fine, your provider may be down right now.";
        } else if (mIsLive) {
            title = "This channel won't play right now";
            body = "Your TV provider isn't sending this channel at the moment. Try again in a little while, or pick another channel.";
        } else {
            title = "This title won't play right now";
            body = "Your TV provider isn't serving this title at the moment — this is on their end, not Norladex. Live TV may still work. "
                    + "Try again in a little while.";
        }
        showError(title, body, e);
    }

    private void showError(String title, String body, PlaybackException e) {
        showErrorCard(title, body, e);
        // Login errors use showLoginError instead, which shows the card without the
        // maybeOfferAlsoOn(true) step.
        maybeOfferAlsoOn(true);
    }

    private void showLoginError(String title, String body, PlaybackException e) {
        showErrorCard(title, body, e);
    }

    private void showLoginInUse(int code, PlaybackException e) {
        showLoginError(
                "Your provider allows fewer streams at once",
                whoIsWatching()
                        + " using your provider login right now, and it answered with error "
                        + code
                        + " for one more. Stop watching there, or add another login on tvapp.example to watch on more TVs at once.",
                e);
    }

    private void showErrorCard(String title, String body, PlaybackException e) {
        // The progress poll stops and the overlay, captions and health chip are hidden, so only
        // the card stays on screen.
        mErrorShown = true;
        hideBuffering();
        mUi.removeCallbacks(mPollRun);
        if (mOverlay != null) mOverlay.setVisibility(View.GONE);
        placeCaptions(false);
        if (mHealthChip != null) mHealthChip.setVisibility(View.GONE);
        if (mPlayer != null) {
            // A player error here is ignored so the card is still shown.
            try {
                mPlayer.setPlayWhenReady(false);
            } catch (Exception ignored) {
            }
        }
        if (mErrorTitle != null) mErrorTitle.setText(title);
        if (mErrorBody != null) mErrorBody.setText(body);
        if (mErrorCard != null) mErrorCard.setVisibility(View.VISIBLE);
        Log.w("norladex-player", "playback error shown to user: " + (e != null ? e.getErrorCodeName() : "startup"));
    }

    private void dismissError() {
        mErrorShown = false;
        if (mErrorCard != null) mErrorCard.setVisibility(View.GONE);
        // Removing before posting keeps exactly one poll loop running.
        mUi.removeCallbacks(mPollRun);
        mUi.post(mPollRun);
        showOverlay();
    }

    private void retryPlayback() {
        mReconnectPending = false;
        mErrorShown = false;
        mDeadChannelShown = false;
        if (mErrorCard != null) mErrorCard.setVisibility(View.GONE);
        // Releasing first is required, because beginPlayback() does nothing while mPlayer is
        // non-null.
        releasePlayer();
        beginPlayback();
        showOverlay();
    }

    // True when there is a server session to open/close for what is playing now.
    private boolean sessionApplies() {
        // With no configured StreamsApi there is never a session. Live needs a non-empty channel
        // uuid; VOD needs a guide URL of the cred shape.
        if (mStreams == null || !mStreams.configured()) return false;
        if (mIsLive) return mChannelUuid != null && !mChannelUuid.isEmpty();
        return streamCreds(mGuideUrl) != null;
    }

    // Splits a URL of the form scheme://origin/[...]/<codeTail>/<secTail>/<file> (4 or 5 path
    // segments after the scheme) into {origin, codeTail, secTail}; null when it has another shape.
    private static String[] streamCreds(String url) {
        if (url == null) return null;
        int scheme = url.indexOf("://");
        if (scheme < 0) return null;
        int tailStart = scheme + 3;
        // The -1 limit keeps trailing empty segments, so a trailing slash still counts toward the
        // 4 or 5 segments.
        String[] seg = url.substring(tailStart).split("/", -1);
        if (seg.length < 4 || seg.length > 5) return null;
        int origin = tailStart + seg[0].length();
        String codeTail = seg[seg.length - 3];
        String secTail = seg[seg.length - 2];
        if (seg[0].isEmpty() || codeTail.isEmpty() || secTail.isEmpty()) return null;
        return new String[] {url.substring(0, origin), codeTail, secTail};
    }

    // Where the URL carries the guide URL's creds, swap them for the session line's creds; the
    // rest of the path is kept. Anything unrecognized passes through.
    private String restamp(String url) {
        if (mRestampFrom == null || mRestampTo == null || url == null) return url;
        String[] cur = streamCreds(url);
        // All three parts must match the guide creds; a URL from any other origin or line is
        // returned unchanged.
        if (cur == null || !cur[0].equals(mRestampFrom[0]) || !cur[1].equals(mRestampFrom[1]) || !cur[2].equals(mRestampFrom[2])) return url;
        String tailStart = url.substring(url.indexOf("://") + 3);
        String[] seg = tailStart.split("/", -1);
        seg[seg.length - 3] = mRestampTo[1];
        seg[seg.length - 2] = mRestampTo[2];
        StringBuilder sb = new StringBuilder(mRestampTo[0]);
        // The loop starts at 1 because seg[0] is the host, which is replaced along with the scheme
        // by mRestampTo[0]. Everything after it, including the file segment, is copied as is.
        for (int i = 1; i < seg.length; i++) sb.append('/').append(seg[i]);
        return sb.toString();
    }

    // Open a server session for what is about to play (live by channel uuid, VOD by guide URL),
    // then start the player. With no session to open, or no answer from the server, the guide
    // URL plays without one.
    private void beginPlayback() {
        // A running player means playback has already begun; a second call does nothing.
        if (mPlayer != null) return;
        if (!sessionApplies()) {
            startPlayer();
            return;
        }
        // Each call takes a new serial. An answer that comes back after a later call, or after a
        // retry, no longer matches and is dropped.
        final int myGen = ++mIssueSerial;
        // Exactly one of uuid and guideUrl is set, depending on mIsLive.
        final String uuid = mIsLive ? mChannelUuid : null;
        final String guideUrl = !mIsLive ? mGuideUrl : null;
        mStreamsExec.execute(
                () -> {
                    StreamsApi.Start start = null;
                    String err = null;
                    try {
                        start = mStreams.start(uuid, guideUrl, 1500);
                    } catch (Exception e) {
                        err = e.toString();
                    }
                    final StreamsApi.Start s = start;
                    final String e = err;
                    mUi.post(
                            () -> {
                                // A finishing activity also drops the answer, so no player is
                                // started after the user has left.
                                if (myGen != mIssueSerial || isFinishing()) return;
                                // Guard: the player may already have started.
                                if (mPlayer != null) return;
                                // A null start means the call threw or gave nothing back, and the
                                // guide URL plays as is.
                                if (s == null) {
                                    Log.w(
                                            "norladex-player",
                                            "stream start: no answer ("
                                                    + e
                                                    + ") — playing the guide URL, no session");
                                    PlayerJournal.log("stream start: server did not answer, playing without a session");
                                    mSessionOpen = false;
                                    mUrl = mGuideUrl;
                                    // With no session there are no creds to swap, so restamp()
                                    // passes every URL through.
                                    mRestampFrom = mRestampTo = null;
                                    startPlayer();
                                    return;
                                }
                                if (!s.allowed) {
                                    Log.w("norladex-player", "stream start: not allowed (" + s.blockedReason + ")");
                                    PlayerJournal.log("stream start: not allowed (" + s.blockedReason + ")");
                                    // A blocked start shows the card and starts no player.
                                    showLoginError("Your subscription isn't active", "Sign in on tvapp.example to sort it out.", null);
                                    return;
                                }
                                // Holders are replaced before the "held" check so whoIsWatching()
                                // names the logins from this answer.
                                mHolders.clear();
                                mHolders.addAll(s.holders);
                                if ("held".equals(s.unfilled)) {
                                    Log.i("norladex-player", "stream start: held by " + mHolders);
                                    PlayerJournal.log("stream start: every login busy, held by " + mHolders);
                                    // A held start leaves no session open, so nothing is marked to
                                    // close later.
                                    mSessionOpen = false;
                                    showLoginError(whoIsWatching() + " watching", "Your provider login is in use. Try again when it's free, or add another login on tvapp.example to watch on both.", null);
                                    return;
                                }
                                mSessionOpen = true;
                                if (mIsLive) {
                                    // A missing stream URL in the answer falls back to the guide
                                    // URL, but the session still counts as open.
                                    mUrl = s.streamUrl != null ? s.streamUrl : mGuideUrl;
                                } else {
                                    // VOD plays the guide URL; restamp() swaps its creds for the
                                    // session's when both are recognizable.
                                    mUrl = mGuideUrl;
                                    mRestampFrom = streamCreds(mGuideUrl);
                                    mRestampTo = s.streamUrl != null ? streamCreds(s.streamUrl) : null;
                                    // Restamping needs both sides; if the session URL has another
                                    // shape, the pair is cleared together.
                                    if (mRestampTo == null) mRestampFrom = null;
                                }
                                Log.i(
                                        "norladex-player",
                                        "stream start: line="
                                                + s.lineId
                                                + (s.speculative ? " (speculative)" : "")
                                                + (s.streamUrl != null && !s.streamUrl.equals(mGuideUrl) ? " url=recomposed" : " url=guide")
                                                + " holders="
                                                + mHolders);
                                PlayerJournal.log("stream start: ok, line " + s.lineId + (s.speculative ? " (speculative)" : ""));
                                startPlayer();
                                // Removing before posting keeps a single heartbeat pending even
                                // when playback begins again.
                                mUi.removeCallbacks(mSessionHeartbeat);
                                mUi.postDelayed(mSessionHeartbeat, 60000L);
                            });
                });
    }

    private String whoIsWatching() {
        // The phrase ends in "are" or "is" so callers can append the rest of the sentence. With no
        // holders it names another TV in general.
        if (mHolders.size() > 1) return "Other TVs in your home are";
        return (mHolders.isEmpty() ? "Another TV in your home" : mHolders.get(0)) + " is";
    }
}
