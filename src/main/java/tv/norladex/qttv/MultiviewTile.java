package tv.norladex.qttv;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.Locale;

/**
 * One video window in the multiview wall: a surface, an overlay with focus ring, channel chip and
 * status card, and its own player. A tile that stops reports it to its listener; the controller
 * decides what happens next.
 */
final class MultiviewTile {

    interface Listener {
        /** The window showed its first frame. */
        void onFirstFrame(MultiviewTile tile);

        /** The provider refused or closed the stream; httpCode is null when it closed early. */
        void onRefused(MultiviewTile tile, Integer httpCode);

        /** The tile stopped for good; decoderCapReached when the decoder could not take it. */
        void onGaveUp(MultiviewTile tile, boolean decoderCapReached);
    }

    enum State { EMPTY, STARTING, PLAYING, STALLED, REFUSED, FAILED, EXPLAINED }

    private static final String TAG = "norladex-multiview";
    private static final String IPTV_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko)"
            + " Chrome/141.0.0.0 Safari/537.36";
    /** Quiet position for this long = a dead stream. */
    private static final long STALL_MS = 20_000L;
    /** A stream ending sooner than this after start is read as the provider closing it
     *  (see onEnded). */
    static final long EARLY_EOF_MS = 150_000L;

    private static final int ACCENT = 0xFFDB2777;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFD7DBE2;

    final int slot;
    final SurfaceView surface;
    /** Full-cover overlay: focus ring, channel chip, status card. */
    final FrameLayout overlay;

    private final Context mCtx;
    private final Listener mListener;
    private final Handler mUi = new Handler(Looper.getMainLooper());
    private final String mAudioMode;

    private final View mBorder;
    private final LinearLayout mChip;
    private final TextView mChipAudio;
    private final TextView mChipName;
    private final LinearLayout mCard;
    private final ProgressBar mSpinner;
    private final TextView mCardLine;

    private ExoPlayer mPlayer;
    private String mChannelUuid;
    private String mChannelName = "";
    private String mUrl;
    private boolean mFocused;
    private boolean mAudioOn;
    private boolean mReprepared;   // one quiet re-prepare per start
    private long mStartedAt;
    private long mLastProgressAt;
    private long mLastPositionMs = -1;
    private State mState = State.EMPTY;
    private String mDecoder = "?";

    MultiviewTile(Context ctx, int slot, String audioMode, Listener listener) {
        mCtx = ctx;
        this.slot = slot;
        // A null or empty mode means "auto".
        mAudioMode = audioMode == null || audioMode.isEmpty() ? "auto" : audioMode;
        mListener = listener;

        surface = new SurfaceView(ctx);

        overlay = new FrameLayout(ctx);
        mBorder = new View(ctx);
        overlay.addView(mBorder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mChip = new LinearLayout(ctx);
        mChip.setOrientation(LinearLayout.HORIZONTAL);
        mChip.setGravity(Gravity.CENTER_VERTICAL);
        mChip.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable chipBg = new GradientDrawable();
        chipBg.setColor(0xB3000000);
        chipBg.setCornerRadius(dp(8));
        mChip.setBackground(chipBg);
        mChipAudio = new TextView(ctx);
        mChipAudio.setText("\uD83D\uDD0A");
        mChipAudio.setTextSize(14);
        mChipAudio.setPadding(0, 0, dp(8), 0);
        mChipName = new TextView(ctx);
        mChipName.setTextColor(TEXT_PRIMARY);
        mChipName.setTextSize(15);
        mChipName.setTypeface(Typeface.DEFAULT_BOLD);
        mChipName.setMaxLines(1);
        mChip.addView(mChipAudio);
        mChip.addView(mChipName);
        FrameLayout.LayoutParams chipLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        chipLp.setMargins(dp(14), dp(12), 0, 0);
        overlay.addView(mChip, chipLp);

        mCard = new LinearLayout(ctx);
        mCard.setOrientation(LinearLayout.VERTICAL);
        mCard.setGravity(Gravity.CENTER);
        mCard.setPadding(dp(16), dp(8), dp(16), dp(8));
        mSpinner = new ProgressBar(ctx);
        mSpinner.setIndeterminate(true);
        mCard.addView(mSpinner, new LinearLayout.LayoutParams(dp(28), dp(28)));
        mCardLine = new TextView(ctx);
        mCardLine.setTextColor(TEXT_SECONDARY);
        mCardLine.setTextSize(15);
        mCardLine.setGravity(Gravity.CENTER);
        mCardLine.setMaxLines(2);
        mCard.addView(mCardLine);
        overlay.addView(mCard, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        showEmpty();
        setFocused(false);
    }

    // ───────── Identity ─────────

    String channelUuid() { return mChannelUuid; }
    String channelName() { return mChannelName; }
    String url() { return mUrl; }
    State state() { return mState; }

    /** A player exists and is starting, playing or stalled. */
    boolean isLive() {
        return mPlayer != null
                && (mState == State.STARTING || mState == State.PLAYING || mState == State.STALLED);
    }

    /** The video decoder this tile's player initialized. */
    String decoderName() { return mDecoder; }

    // ───────── Channel ─────────

    /** Sets the channel shown in the chip; a null name becomes empty. */
    void setChannel(String channelUuid, String name) {
        mChannelUuid = channelUuid;
        mChannelName = name == null ? "" : name;
        mChipName.setText(mChannelName);
    }

    /** The state this seat reports to the heartbeat, or null when it has nothing to report. */
    String heartbeatState() {
        switch (mState) {
            case PLAYING: return "playing";
            // A starting tile reports the same as a stalled one. EMPTY, FAILED and EXPLAINED
            // report nothing.
            case STARTING: case STALLED: return "stalled";
            case REFUSED: return "refused";
            default: return null;
        }
    }

    // ───────── Presentation ─────────

    void setFocused(boolean focused) {
        mFocused = focused;
        GradientDrawable g = new GradientDrawable();
        g.setColor(0x00000000);
        g.setStroke(dp(focused ? 4 : 1), focused ? ACCENT : 0x33FFFFFF);
        mBorder.setBackground(g);
        // The chip is dimmed to 75% only when the tile is playing and unfocused.
        mChip.setAlpha(focused || mState != State.PLAYING ? 1f : 0.75f);
    }

    /** Shows the audio mark and enables or disables this player's audio track. */
    void setAudio(boolean on) {
        mAudioOn = on;
        mChipAudio.setVisibility(on ? View.VISIBLE : View.GONE);
        // Without a player only the mark changes. start() applies the audio setting to each new
        // player.
        if (mPlayer != null) {
            mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !on)
                    .build());
        }
    }

    void setPaused(boolean paused) {
        if (mPlayer != null) mPlayer.setPlayWhenReady(!paused);
    }

    boolean isPaused() {
        return mPlayer != null && !mPlayer.getPlayWhenReady();
    }

    /** Places surface and overlay on the given rect, in absolute pixels. */
    void applyRect(Rect r, boolean fullscreen) {
        // Position comes from margins, so this only works inside a FrameLayout parent that covers
        // the whole wall.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(r.width(), r.height());
        fl.leftMargin = r.left;
        fl.topMargin = r.top;
        surface.setLayoutParams(fl);
        FrameLayout.LayoutParams ol = new FrameLayout.LayoutParams(r.width(), r.height());
        ol.leftMargin = r.left;
        ol.topMargin = r.top;
        overlay.setLayoutParams(ol);
        // Fullscreen only hides the overlay; the surface stays attached.
        overlay.setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);
    }

    // ───────── State rendering ─────────

    private void showEmpty() {
        mState = State.EMPTY;
        mChip.setVisibility(View.GONE);
        mCard.setVisibility(View.GONE);
    }

    private void showSpinner(State as) {
        mState = as;
        mChip.setVisibility(View.VISIBLE);
        mCard.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.VISIBLE);
        mCardLine.setVisibility(View.GONE);
    }

    private void showPlaying() {
        mState = State.PLAYING;
        mCard.setVisibility(View.GONE);
        // showPlaying must set the state before this call so the dimming sees PLAYING.
        setFocused(mFocused); // re-apply the chip dimming for the playing state
    }

    /** Stops playback and explains in the card why this tile is not playing. */
    void showExplained(String line) {
        // Releasing before showing the card stops the watchdog, so it cannot later overwrite
        // EXPLAINED with FAILED.
        release();
        mChip.setVisibility(View.VISIBLE);
        showStopped(State.EXPLAINED, line);
    }

    /** Stopped state: the card shows a line, no spinner. */
    private void showStopped(State as, String line) {
        mState = as;
        mCard.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
        mCardLine.setVisibility(View.VISIBLE);
        mCardLine.setText(line);
    }

    /** Releases the player and forgets the channel, leaving an empty seat. */
    void clear() {
        release();
        mChannelUuid = null;
        mChannelName = "";
        mUrl = null;
        showEmpty();
    }

    // ───────── Playback ─────────

    /** Starts playing url in this tile, replacing any current stream. */
    void start(String url, boolean audioOn) {
        // Releasing first also removes the pending watchdog, so only one watchdog loop runs per
        // tile, even when start is called on a live tile.
        release();
        mUrl = url;
        mAudioOn = audioOn;
        // mReprepared is shared by onEnded, onError and the watchdog, so a start gets one quiet
        // retry in total, whatever the cause. A second end, network error or stall then gives up.
        mReprepared = false;
        mStartedAt = System.currentTimeMillis();
        // The watchdog measures stalls from the start of the tune.
        mLastProgressAt = mStartedAt;
        mLastPositionMs = -1;

        showSpinner(State.STARTING);
        // The player was just released, so this only sets the audio mark. The track setting for
        // the new player is applied below.
        setAudio(audioOn);

        DefaultHttpDataSource.Factory dsf = new DefaultHttpDataSource.Factory()
                .setUserAgent(IPTV_UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);

        // Any ".m3u8" anywhere in the URL, including a query, selects HLS. Everything else is read
        // as a progressive stream.
        boolean isHls = url.toLowerCase(Locale.ROOT).contains(".m3u8");
        MediaSource.Factory msf = isHls
                ? new HlsMediaSource.Factory(dsf)
                : new ProgressiveMediaSource.Factory(dsf);

        // Small buffers: several of these windows share one heap.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(4000, 20000, 1500, 3000)
                .setTargetBufferBytes(24 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // The load control above stops loading at 24 MiB (25,165,824 bytes) even before the 4 s
        // minimum is buffered, because time does not take priority over size.
        ExoPlayer p = new ExoPlayer.Builder(mCtx, buildRenderers())
                .setMediaSourceFactory(msf)
                .setLoadControl(loadControl)
                .build();
        mPlayer = p;
        p.setVideoSurfaceView(surface);
        // Audio on or off is set on the track parameters before prepare.
        p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !audioOn)
                .build());
        p.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (mPlayer != p) return; // events from a released player are ignored
                if (state == Player.STATE_READY) {
                    mLastProgressAt = System.currentTimeMillis();
                    // Reaching READY, including after a re-prepare, also counts as progress for
                    // the watchdog.
                    if (mState != State.PLAYING) showPlaying();
                } else if (state == Player.STATE_BUFFERING) {
                    // Only a playing tile becomes STALLED. Buffering while still STARTING keeps
                    // the STARTING state.
                    if (mState == State.PLAYING) showSpinner(State.STALLED);
                } else if (state == Player.STATE_ENDED) {
                    onEnded();
                }
            }

            /** Frame one, which is when a tune has really landed. */
            @Override
            public void onRenderedFirstFrame() {
                if (mPlayer == p) mListener.onFirstFrame(MultiviewTile.this);
            }

            @Override
            public void onPlayerError(PlaybackException err) {
                if (mPlayer != p) return;
                onError(err);
            }
        });
        p.addAnalyticsListener(new AnalyticsListener() {
            /** Records the video decoder name for this tile. */
            @Override
            public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime,
                                                   String decoderName,
                                                   long initializedTimestampMs,
                                                   long initializationDurationMs) {
                mDecoder = decoderName;
            }
        });
        p.setMediaItem(MediaItem.fromUri(url));
        p.prepare();
        p.setPlayWhenReady(true);

        // The first check runs 5 s after the tune starts.
        mUi.postDelayed(mWatchdog, 5000);
    }

    /** Renderers per stream; forces PCM output when the mode asks for it or it was learned. */
    private DefaultRenderersFactory buildRenderers() {
        // Read once per start, so a PCM flag learned later applies from the next tune.
        boolean pcm = "pcm".equals(mAudioMode)
                || mCtx.getSharedPreferences(NativePlayerActivity.PLAYER_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(NativePlayerActivity.PREF_AUDIO_PCM_LEARNED, false);
        DefaultRenderersFactory rf = new DefaultRenderersFactory(mCtx) {
            @Override
            protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput,
                                                boolean enableAudioTrackPlaybackParams) {
                // In PCM mode the sink gets the default capabilities instead of the device's, so
                // no encoded passthrough formats are offered and audio is decoded to PCM.
                DefaultAudioSink.Builder b = pcm
                        ? new DefaultAudioSink.Builder().setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                        : new DefaultAudioSink.Builder(ctx);
                return b.setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .build();
            }
        };
        // Extension decoders come before the platform's except in "passthrough" mode, where they
        // are only used after the platform's.
        rf.setExtensionRendererMode(!"passthrough".equals(mAudioMode)
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        return rf;
    }

    private void onEnded() {
        // Measured from start(), not from the last re-prepare. For example, an end at 60,000 ms is
        // a refusal (under 150,000 ms), while an end at 200,000 ms gets the one re-prepare.
        long alive = System.currentTimeMillis() - mStartedAt;
        if (alive < EARLY_EOF_MS) {
            // The channel had not been on for 2.5 min: the provider closed it.
            Log.w(TAG, "tile" + slot + " ended after " + alive + "ms: provider closed it");
            // A null code tells the listener the stream closed early rather than being refused
            // with an HTTP answer.
            refused(null);
            return;
        }
        if (!mReprepared) {
            mReprepared = true;
            Log.i(TAG, "tile" + slot + " ended after " + alive + "ms, re-preparing once");
            // The guard in the listener makes mPlayer the same player that ended, so the same
            // media item is prepared again. prepare only acts on an idle player, so stop first.
            mPlayer.stop();
            mPlayer.prepare();
            mPlayer.setPlayWhenReady(true);
        } else {
            giveUp("Channel stopped", false);
        }
    }

    private void onError(PlaybackException err) {
        Throwable cause = err.getCause();
        // An HTTP 4xx or 513 answer means this origin refuses the stream.
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            // Only the 4xx range and 513 count as a refusal. Other HTTP codes fall through, and
            // the bad-status code below gives them the one network retry.
            if ((code >= 400 && code < 500) || code == 513) {
                refused(code);
                return;
            }
        }
        Log.w(TAG, "tile" + slot + " error " + err.getErrorCodeName() + ": " + err.getMessage());

        // Network errors get one quiet re-prepare after five seconds, then the tile gives up.
        if (!mReprepared && (err.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || err.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || err.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || err.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)) {
            mReprepared = true;
            // This retry is not the watchdog, so release does not cancel it. It reads mPlayer when
            // it runs and does nothing if the tile has been released.
            mUi.postDelayed(() -> {
                ExoPlayer p = mPlayer;
                if (p != null) {
                    p.prepare();
                    p.setPlayWhenReady(true);
                }
            }, 5000);
            return;
        }

        // Decoder init or decoding failure: this box cannot take another stream of this kind.
        if (err.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || err.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            // decoderCap = true tells the listener the decoder could not take this stream, as
            // opposed to a stream fault.
            giveUp("This box can't play another", true);
            return;
        }

        giveUp("Couldn't play this", false);
    }

    private void refused(Integer httpCode) {
        release();
        // The refused card starts with an empty line. A line can be set later through showRefused.
        showStopped(State.REFUSED, "");
        mListener.onRefused(this, httpCode);
    }

    /** Shows the refused state with a line, without telling the listener. */
    void showRefused(String line) {
        // Unlike refused(), this neither releases the player nor notifies the listener.
        showStopped(State.REFUSED, line);
    }

    private void giveUp(String line, boolean decoderCap) {
        release();
        showStopped(State.FAILED, line);
        mListener.onGaveUp(this, decoderCap);
    }

    /** Stop the watchdog, release the codec, keep the channel assignment. */
    void release() {
        // The watchdog is removed before release so it cannot run against a released player.
        mUi.removeCallbacks(mWatchdog);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Dead-stream check every five seconds: one re-prepare on a stall, then the tile gives up
     * to the listener.
     */
    private final Runnable mWatchdog = new Runnable() {
        @Override
        public void run() {
            ExoPlayer p = mPlayer;
            if (p == null) return;
            long now = System.currentTimeMillis();
            long pos = p.getCurrentPosition();
            // Progress counts only while READY and the position has moved. The -1 start value
            // makes the first READY position always count.
            if (p.getPlaybackState() == Player.STATE_READY && pos != mLastPositionMs) {
                mLastPositionMs = pos;
                mLastProgressAt = now;
            }
            // With checks every 5 s and progress last seen at the tune start, the first check past
            // 20,000 ms comes roughly 25 s in, since exactly 20 s is not over the limit. Paused
            // tiles never trip this because playWhenReady is false.
            if (now - mLastProgressAt > STALL_MS && p.getPlayWhenReady()) {
                if (!mReprepared) {
                    mReprepared = true;
                    Log.i(TAG, "tile" + slot + " stalled " + (now - mLastProgressAt) + "ms, re-preparing once");
                    // Restarting the clock gives the re-prepared stream its own full 20 s before
                    // the next check can give up.
                    mLastProgressAt = now;
                    // prepare only acts on an idle player, so stop drops the stalled load first.
                    p.stop();
                    p.prepare();
                    p.setPlayWhenReady(true);
                } else if (mState != State.FAILED) {
                    giveUp("Not coming through", false);
                    return;
                }
            }
            // The watchdog re-posts itself. The chain ends only when release removes it, when the
            // player is gone, or after giving up.
            mUi.postDelayed(this, 5000);
        }
    };

    private int dp(int v) {
        // Rounded to the nearest pixel. For example, at density 1.5, dp(12) is 18 px, and at 1.33,
        // dp(6) is 8 px.
        return Math.round(v * mCtx.getResources().getDisplayMetrics().density);
    }
}
