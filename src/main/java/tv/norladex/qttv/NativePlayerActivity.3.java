package tv.norladex.qttv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.VideoSize;
import io.sentry.android.core.SentryAndroid;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {
    // Poster / channel-logo bitmaps, keyed by URL.
    private static final LruCache<String, Bitmap> ART_CACHE = new LruCache<>(16);
    private String mAnchorDeviceSecret;
    private String mAnchorMachineId;
    private String mAnchorUrl;
    private ImageView mArtView;
    private String mAudioLang;
    private String mAudioSelLang;
    private String[] mCaptionFile;
    private int[] mCaptionState;
    private String mChannelLogo;
    private String mChannelName;
    private String mChannelUuid;
    private TextView mCurTime;
    private String mCwDeviceSecret;
    private ExecutorService mCwExec;
    private JSONArray mCwItems;
    private String mCwMachineId;
    private String mCwQueueFile;
    private volatile String mCwToken;
    private String mCwUrl;
    private TextView mDescView;
    private String mDescription;
    private int mFocusedPill;
    private String mGuideUrl;
    private boolean mHandset;
    private boolean mInControls;
    private boolean mIsLive;
    private boolean[] mLadderBlocked;
    private TextView mLiveBadge;
    private View mOverlay;
    private TextView[] mPills;
    // Per playlist item: -1 = no pinned source.
    private int[] mPinnedSource;
    private int[] mPlActiveSource;
    private String[] mPlDescs;
    private String[] mPlPosters;
    private int[] mPlSourceCount;
    private String[] mPlSources;
    private String[] mPlSubs;
    private String[] mPlTitles;
    private String[] mPlUrls;
    private TextView mPlayIcon;
    private boolean mPlaylist;
    private String mPoster;
    private long mProgramStart;
    private long mProgramStop;
    private TextView mRemTime;
    private long mResumeMs;
    private ScrubBar mScrub;
    private TextView mScrubReadout;
    private SharedPreferences mSrcPrefs;
    private int mStartIndex;
    private TextView mStatsView;
    private StreamsApi mStreams;
    private TextView mSubView;
    private SubtitleFetcher mSubs;
    private String mSubtitle;
    private String mTitle;
    private TextView mTitleView;
    private String mUrl;
    private SurfaceView mVideo;
    private VideoSize mVideoSize = VideoSize.UNKNOWN;
    private JSONObject mCcOffsets = new JSONObject();
    private JSONObject mCcAnchors = new JSONObject();
    private String mCcSize = "medium";
    private String mAudioMode = "auto";
    private boolean mCcEnabled = false;
    private boolean mRememberSource = true;
    private boolean mMultiviewEnabled = false;
    private float mScale = 1.0F;
    private final String[] PILL_IDS = {"cc", "audio", "sources", "speed", "sync", "stats", "multiview"};
    private final Handler mUi = new Handler(Looper.getMainLooper());
    private int mReportedIndex = -1;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        try {
            // A Sentry failure is only logged, so the player still opens without crash reporting.
            SentryAndroid.init(getApplicationContext());
        } catch (Throwable e) {
            Log.w("norladex-player", "Sentry init (player process) failed: " + e);
        }
        reportPendingAudioIncident();
        getWindow().addFlags(128); // FLAG_KEEP_SCREEN_ON
        bindUiKeepAlive();
        Intent intent = getIntent();
        mUrl = intent != null ? intent.getStringExtra("stream_url") : null;
        mChannelUuid = intent != null ? intent.getStringExtra("channel_uuid") : null;
        try {
            // A missing, empty or non-numeric offset falls back to 0 ms.
            String audioOffset = intent != null ? intent.getStringExtra("audio_offset_ms") : null;
            setAudioSyncMs(audioOffset != null && !audioOffset.isEmpty() ? Integer.parseInt(audioOffset) : 0);
        } catch (NumberFormatException e) {
            setAudioSyncMs(0);
        }
        mTitle = intent != null ? intent.getStringExtra("title") : null;
        mSubtitle = intent != null ? intent.getStringExtra("subtitle") : null;
        mDescription = intent != null ? intent.getStringExtra("description") : null;
        mChannelName = intent != null ? intent.getStringExtra("channel_name") : null;
        mChannelLogo = intent != null ? intent.getStringExtra("channel_logo") : null;
        mPoster = intent != null ? intent.getStringExtra("poster_url") : null;
        mIsLive = intent != null && intent.getBooleanExtra("is_live", false);
        mProgramStart = intent != null ? intent.getLongExtra("program_start", 0L) : 0L;
        mProgramStop = intent != null ? intent.getLongExtra("program_stop", 0L) : 0L;
        parseSchedule(intent != null ? intent.getStringExtra("program_schedule") : null);
        parseAlsoOn(intent != null ? intent.getStringExtra("also_on") : null);
        String audioMode = intent != null ? intent.getStringExtra("audio_mode") : null;
        // A null or empty mode becomes "auto".
        mAudioMode = audioMode == null || audioMode.isEmpty() ? "auto" : audioMode;
        String audioLang = intent != null ? intent.getStringExtra("audio_lang") : null;
        mAudioLang = audioLang;
        // The first listed language is the one selected.
        mAudioSelLang = audioLang != null && !audioLang.isEmpty()
                ? mAudioLang.split(",")[0].trim().toUpperCase(Locale.US) : null;
        // Captions are on only for the exact string "1"; any other value leaves them off.
        mCcEnabled = intent != null && "1".equals(intent.getStringExtra("cc_enabled"));
        String ccSize = intent != null ? intent.getStringExtra("cc_size") : null;
        // Only a size that ccSizeIndex accepts replaces the "medium" default.
        if (ccSizeIndex(ccSize) >= 0) {
            mCcSize = ccSize;
        }
        String ccOffsets = intent != null ? intent.getStringExtra("cc_offsets") : null;
        // Malformed JSON keeps the empty object set at declaration.
        if (ccOffsets != null) {
            try {
                mCcOffsets = new JSONObject(ccOffsets);
            } catch (JSONException ignored) {}
        }
        String ccAnchors = intent != null ? intent.getStringExtra("cc_anchors") : null;
        if (ccAnchors != null) {
            try {
                mCcAnchors = new JSONObject(ccAnchors);
            } catch (JSONException ignored) {}
        }
        // Remembering sources defaults to on; only the exact string "0" turns it off. Multiview is
        // the reverse: only "1" turns it on.
        mRememberSource = intent == null || !"0".equals(intent.getStringExtra("remember_source"));
        mMultiviewEnabled = intent != null && "1".equals(intent.getStringExtra("multiview_enabled"));
        if (intent != null) {
            String playlistFile = intent.getStringExtra("playlist_file");
            // Playlist mode starts only if the file loads, and that load sets mPlUrls, which every
            // array below is sized from.
            if (playlistFile != null && !playlistFile.isEmpty() && loadPlaylistFromFile(playlistFile)) {
                mPlaylist = true;
                mSrcPrefs = getSharedPreferences("norladex_player_sources", 0);
                // These arrays run parallel to mPlUrls, one slot per playlist item.
                int count = mPlUrls.length;
                mPlActiveSource = new int[count];
                mPlSourceCount = new int[count];
                mPinnedSource = new int[count];
                mLadderBlocked = new boolean[count];
                for (int i = 0; i < mPlUrls.length; i++) {
                    // Items past the end of mPlSources, or all items when it is null, get a source
                    // count of 0.
                    mPlSourceCount[i] = mPlSources != null && i < mPlSources.length
                            ? sourceArrayLength(mPlSources[i]) : 0;
                    mPinnedSource[i] = -1;
                }
                // The start index is clamped into 0 to length-1, so a requested 9 in a 5-item
                // playlist opens item 4 and -2 opens item 0.
                int requestedIndex = intent.getIntExtra("playlist_start_index", 0);
                // A recreated activity resumes on the item it was showing.
                int startIndex = Math.max(0,
                        Math.min(savedState != null ? savedState.getInt("state_item_index", requestedIndex)
                                : requestedIndex,
                        mPlUrls.length - 1));
                mStartIndex = startIndex;
                mReportedIndex = startIndex;
                mUrl = mPlUrls[startIndex];
                // A remembered non-empty language for this item overrides the one passed in the
                // intent.
                String rememberedLang = rememberedAudioLang(startIndex);
                if (!rememberedLang.isEmpty()) {
                    mAudioSelLang = rememberedLang;
                }
                // Per-item metadata replaces the intent's title, subtitle and description, but
                // only where that array exists.
                if (mPlTitles != null) {
                    mTitle = mPlTitles[mStartIndex];
                }
                if (mPlSubs != null) {
                    mSubtitle = mPlSubs[mStartIndex];
                }
                if (mPlDescs != null) {
                    mDescription = mPlDescs[mStartIndex];
                }
            }
        }
        // Applied after the playlist step, so it covers a missing title from either source.
        if (mTitle == null) {
            mTitle = "Now Playing";
        }
        // Saved state wins over the launch extra, so a recreated activity resumes where it stopped
        // rather than at the original resume point.
        if (savedState != null) {
            mResumeMs = savedState.getLong("state_resume_ms", 0L);
        } else if (intent != null) {
            mResumeMs = intent.getLongExtra("resume_position_ms", 0L);
        }
        if (intent != null) {
            mCwUrl = intent.getStringExtra("cw_url");
            mCwToken = intent.getStringExtra("cw_token");
            mCwMachineId = intent.getStringExtra("cw_machine_id");
            mCwDeviceSecret = intent.getStringExtra("cw_device_secret");
            mCwQueueFile = intent.getStringExtra("cw_queue_file");
            // Items are parsed only while none are held; malformed JSON leaves them null rather
            // than failing the launch.
            if (mCwItems == null) {
                String cwItems = intent.getStringExtra("cw_items");
                if (cwItems != null && !cwItems.isEmpty()) {
                    try {
                        mCwItems = new JSONArray(cwItems);
                    } catch (Exception e) {
                        mCwItems = null;
                    }
                }
            }
            mAnchorMachineId = intent.getStringExtra("anchor_machine_id");
            mAnchorDeviceSecret = intent.getStringExtra("anchor_device_secret");
            mAnchorUrl = intent.getStringExtra("anchor_url");
        }
        // A single thread runs all work on this executor one task at a time, in the order
        // submitted.
        if (mCwExec == null) {
            mCwExec = Executors.newSingleThreadExecutor();
        }
        mStreams = new StreamsApi(apiBase(), mCwMachineId, mCwDeviceSecret);
        // The guide keeps the URL the player opened with, even after the playlist moves on.
        mGuideUrl = mUrl;
        // Captions exist only for VOD, with one slot per playlist item, or a single slot outside
        // playlist mode.
        if (!mIsLive) {
            int itemCount = mPlaylist ? mPlUrls.length : 1;
            mSubs = new SubtitleFetcher(apiBase(), getCacheDir());
            mCaptionFile = new String[itemCount];
            mCaptionState = new int[itemCount];
        }
        // The URL is logged only through redactUrl. A null URL is logged as the bundled test clip.
        Log.i("norladex-player", new StringBuilder("onCreate url=")
                .append(mUrl != null ? redactUrl(mUrl) : "<bundled test clip>").append(" title=").append(mTitle)
                .append(" resumeMs=").append(mResumeMs).toString());
        PlayerJournal.open(this);
        PlayerJournal.log(new StringBuilder("player open ").append(mIsLive ? "live" : "vod").append(" \"")
                .append(mTitle).append("\"")
                .append(mPlaylist ? ", playlist of " + mPlUrls.length + " from " + itemLabel(mStartIndex) : "")
                .append(mResumeMs > 0L ? ", resume at " + fmt(mResumeMs) : "")
                .append(savedState != null ? " (recreated)" : "").toString());
        watchScreen();
        // UI is laid out for a 1080p panel and scaled to the real height.
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        // Example: a 720-pixel-high display gives a scale of about 0.667, and a 2160-pixel one
        // gives 2.0. A zero height keeps 1.0.
        mScale = heightPixels > 0 ? heightPixels / 1080.0F : 1.0F;
        UiModeManager uiModeManager = (UiModeManager) getSystemService("uimode");
        // Anything that is not a TV (UI_MODE_TYPE_TELEVISION == 4) gets touch controls.
        mHandset = uiModeManager == null || uiModeManager.getCurrentModeType() != 4;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-16777216);
        root.addView(mVideo = new SurfaceView(this), frame(-1, -1, 17));
        // Video aspect is recomputed only when the root's size actually changes, not on every
        // layout pass.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                applyVideoAspect(mVideoSize);
            }
        });
        if (mHandset) {
            // Views are stacked in add order, so this tap catcher sits above the video but below
            // every overlay added after it.
            View tapCatcher = new View(this);
            tapCatcher.setOnClickListener(v -> onSurfaceTap());
            root.addView(tapCatcher, frame(-1, -1, 17));
        }
        // The order of these adds is the z-order; later views draw above, and take touches before,
        // earlier ones.
        root.addView(buildCaptionView());
        root.addView(buildOverlay());
        root.addView(buildUpNext());
        root.addView(buildStillWatching());
        root.addView(buildPicker());
        root.addView(buildHealthChip());
        root.addView(buildBuffering());
        root.addView(buildErrorCard());
        setContentView(root);
        showOverlay();
    }

    private View buildOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        mOverlay = overlay;
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0, -872415232, -184549376}));
        overlay.addView(scrim, frame(-1, dp(460.0F), 80));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(1);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(0);
        header.setGravity(16);
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(1);
        (mTitleView = label(Math.round(43.68F), -1, true)).setText(mTitle);
        mTitleView.setMaxLines(2);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(mTitleView);
        mSubView = label(24, -2630686, false);
        mSubView.setText(mSubtitle == null ? "" : mSubtitle);
        mSubView.setMaxLines(1);
        mSubView.setEllipsize(TextUtils.TruncateAt.END);
        // An empty subtitle is GONE, not just blank, so it leaves no gap under the title. The
        // description works the same way.
        mSubView.setVisibility(mSubtitle != null && !mSubtitle.isEmpty() ? 0 : 8);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
        subParams.topMargin = dp(8.0F);
        textColumn.addView(mSubView, subParams);
        mDescView = label(26, -2630686, false);
        mDescView.setText(mDescription != null ? mDescription : "");
        mDescView.setMaxLines(2);
        mDescView.setEllipsize(TextUtils.TruncateAt.END);
        mDescView.setVisibility(mDescription != null && !mDescription.isEmpty() ? 0 : 8);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
        descParams.topMargin = dp(8.0F);
        textColumn.addView(mDescView, descParams);
        // Live shows the channel logo and name; VOD shows the poster.
        boolean showChannel = mIsLive && mChannelName != null && !mChannelName.isEmpty();
        boolean showPoster = !mIsLive && hasArt();
        if (showChannel || showPoster) {
            LinearLayout artColumn = new LinearLayout(this);
            artColumn.setOrientation(1);
            artColumn.setGravity(1);
            int artWidth = dp(150.0F);
            // Posters are 2:3, so 150 dp wide gives 225 dp high. A channel logo is fixed at 150 by
            // 88 dp.
            int artHeight = showChannel ? dp(88.0F) : Math.round(artWidth * 1.5F);
            (mArtView = new ImageView(this)).setVisibility(8);
            if (showChannel) {
                GradientDrawable logoBackground = new GradientDrawable();
                logoBackground.setColor(318767103);
                logoBackground.setCornerRadius(dp(8.0F));
                mArtView.setBackground(logoBackground);
                mArtView.setPadding(dp(10.0F), dp(10.0F), dp(10.0F), dp(10.0F));
                mArtView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                mArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            artColumn.addView(mArtView, new LinearLayout.LayoutParams(artWidth, artHeight));
            if (showChannel) {
                TextView channelLabel = label(21, -2630686, true);
                channelLabel.setText(mChannelName);
                channelLabel.setGravity(1);
                channelLabel.setMaxLines(2);
                channelLabel.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams channelParams = new LinearLayout.LayoutParams(artWidth, -2);
                channelParams.topMargin = dp(8.0F);
                artColumn.addView(channelLabel, channelParams);
            }
            LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(-2, -2);
            artParams.rightMargin = dp(32.0F);
            header.addView(artColumn, artParams);
            // This must run after mArtView is created; loadArt does nothing while it is null.
            loadArt();
        }
        // Weight 1 lets the text take the width left over after the art column.
        header.addView(textColumn, lin(0, -2, 1.0F));
        column.addView(header, new LinearLayout.LayoutParams(-1, -2));
        (mScrubReadout = label(24, -1, true)).setGravity(17);
        mScrubReadout.setVisibility(8);
        LinearLayout.LayoutParams readoutParams = new LinearLayout.LayoutParams(-1, -2);
        readoutParams.topMargin = dp(10.0F);
        column.addView(mScrubReadout, readoutParams);
        LinearLayout transport = new LinearLayout(this);
        transport.setOrientation(0);
        transport.setGravity(16);
        (mPlayIcon = makeCircle(-1, "\u2759\u2759", 28, -16777216)).setOnClickListener(v -> {
            togglePause();
            showOverlay();
        });
        transport.addView(mPlayIcon, linSize(64, 0, dp(16.0F)));
        (mCurTime = label(21, -7300956, true)).setMaxLines(1);
        // Live time labels get more width than VOD ones.
        mCurTime.setWidth(dp(mIsLive ? 96.0F : 88.0F));
        transport.addView(mCurTime);
        // Handsets get a taller scrub bar, 72 dp against 24, as a touch target.
        transport.addView(mScrub = new ScrubBar(this, mScale), lin(0, dp(mHandset ? 72.0F : 24.0F), 1.0F));
        if (mHandset) {
            wireTouchScrub();
        }
        if (mIsLive) {
            (mLiveBadge = label(20, -43920, true)).setText("\u25cf LIVE");
            transport.addView(mLiveBadge, lin(-2, -2, dp(12.0F), dp(4.0F)));
        }
        (mRemTime = label(21, -7300956, true)).setMaxLines(1);
        mRemTime.setWidth(dp(mIsLive ? 96.0F : 88.0F));
        mRemTime.setGravity(8388613);
        LinearLayout.LayoutParams remParams = lin(-2, -2, dp(12.0F), 0);
        transport.addView(mRemTime, remParams);
        LinearLayout.LayoutParams transportParams = new LinearLayout.LayoutParams(-1, -2);
        transportParams.topMargin = dp(24.0F);
        column.addView(transport, transportParams);
        LinearLayout pillRow = new LinearLayout(this);
        pillRow.setOrientation(0);
        pillRow.setGravity(1);
        mPills = new TextView[PILL_IDS.length];
        for (int i = 0; i < PILL_IDS.length; i++) {
            TextView pill = makePill();
            mPills[i] = pill;
            // The index is copied to a final local for the lambda. A tap focuses that pill and
            // then activates it, marking the controls as in use.
            final int index = i;
            pill.setOnClickListener(v -> {
                mInControls = true;
                mFocusedPill = index;
                refreshPills();
                activatePill();
                showOverlay();
            });
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(-2, dp(52.0F));
            // Only the first pill has no left margin, so the gaps fall between pills.
            pillParams.leftMargin = i == 0 ? 0 : dp(16.0F);
            pillRow.addView(pill, pillParams);
        }
        LinearLayout.LayoutParams pillRowParams = new LinearLayout.LayoutParams(-1, -2);
        pillRowParams.topMargin = dp(24.0F);
        column.addView(pillRow, pillRowParams);
        refreshPills();
        FrameLayout.LayoutParams columnParams = frame(-1, -2, 80);
        columnParams.leftMargin = dp(96.0F);
        columnParams.rightMargin = dp(96.0F);
        columnParams.bottomMargin = dp(54.0F);
        overlay.addView(column, columnParams);
        if (mHandset) {
            TextView backButton = makeCircle(1711276032, "\u2190", 34, -1);
            backButton.setOnClickListener(v -> finishWithResult());
            FrameLayout.LayoutParams backParams = frame(dp(64.0F), dp(64.0F), 8388659);
            backParams.leftMargin = dp(32.0F);
            backParams.topMargin = dp(32.0F);
            overlay.addView(backButton, backParams);
        }
        (mStatsView = new TextView(this)).setTextColor(-2630686);
        // Unit 0 is pixels, so the size comes straight from dp().
        mStatsView.setTextSize(0, dp(18.0F));
        mStatsView.setTypeface(Typeface.MONOSPACE);
        mStatsView.setBackgroundColor(-1342177280);
        mStatsView.setPadding(dp(16.0F), dp(12.0F), dp(16.0F), dp(12.0F));
        mStatsView.setVisibility(8);
        FrameLayout.LayoutParams statsParams = frame(-2, -2, 8388659);
        statsParams.leftMargin = dp(48.0F);
        statsParams.topMargin = dp(48.0F);
        overlay.addView(mStatsView, statsParams);
        return overlay;
    }

    /** Live: the channel logo. VOD: the current item's poster, else the launch poster. */
    private String artUrl() {
        if (mIsLive) {
            return mChannelLogo;
        }
        // The current item's poster is used only when the index is in range and the entry is
        // non-empty; otherwise the launch poster is used.
        int index = cwIndex();
        if (mPlPosters != null && index >= 0 && index < mPlPosters.length && !mPlPosters[index].isEmpty()) {
            return mPlPosters[index];
        }
        return mPoster;
    }

    private boolean hasArt() {
        String url = artUrl();
        return url != null && !url.isEmpty();
    }

    private void loadArt() {
        String url = artUrl();
        if (mArtView != null && url != null && !url.isEmpty()) {
            // A cache hit is shown at once on the calling thread, with no fetch.
            Bitmap cached = ART_CACHE.get(url);
            if (cached != null) {
                showArt(url, cached);
                return;
            }
            // Each cache miss starts its own thread, so two misses on the same URL both fetch. A
            // failed fetch caches nothing, so the next call tries again.
            new Thread(() -> {
                Bitmap fetched = fetchBitmap(url);
                if (fetched == null) {
                    return;
                }
                ART_CACHE.put(url, fetched);
                // The view is updated through the main-looper handler, not on the fetch thread.
                mUi.post(() -> showArt(url, fetched));
            }, "art-fetch").start();
        }
    }
}
