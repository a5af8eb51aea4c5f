package tv.norladex.qttv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native player activity built on Media3 ExoPlayer.
 */
public class NativePlayerActivity extends Activity {

    /**
     * Mutable per-track snapshot for the overlay (Media3 tracks are per group + index).
     */
    private static class TrackRef {
        /**
         * This is the track's position inside group, not a global track number.
         */
        Format format;
        TrackGroup group;
        int index;
        /**
         * This is the selection state captured when the snapshot was made. It is a plain field and
         * does not follow later player changes on its own.
         */
        boolean selected;
    }

    private static final int ACCENT = -2414729;
    private static final int ACCENT_FOCUS = -1027172;
    private static final int ACCENT_LIVE = -43920;
    private static final long ALSO_ON_ARM_MS = 700L;
    private static final int ART_MAX_PX = 512;
    private static final int AUDIO_HEALTH_MAX_DEFERRALS = 10;
    private static final long AUDIO_RESYNC_DOWN_MS = 250L;
    private static final long AUDIO_SINK_STANDBY_MS = 4500L;
    /**
     * 90 × 1000 = 90000 ms, kept as an int.
     */
    private static final int BACK_BUFFER_MS = 90 * 1000;
    private static final int BUFFER_CEILING_MS = 240_000; // 4 min
    private static final long BUFFER_FLICKER_MS = 450;
    // Per-item state of the fetched caption sidecar.
    private static final int CAPTION_DONE = 2;
    private static final int CAPTION_FETCHING = 1;
    /**
     * A new int[] starts as all zeros, so a fresh mCaptionState array reads every item as
     * CAPTION_UNTRIED.
     */
    private static final int CAPTION_UNTRIED = 0;
    private static final int CC_ANCHORS_MAX = 50;
    private static final long CC_ANCHOR_REUSE_MS = 15000L;
    private static final long CC_BURST_MS = 1500L;
    private static final int CC_TITLES_MAX = 200;
    private static final int CW_FROM_PLAYHEAD = 1;
    /**
     * 256 × 1024 = 262144 bytes.
     */
    private static final long CW_QUEUE_MAX_BYTES = 256 * 1024L;
    private static final int CW_TRUE_END = 2;
    private static final int DECODER_SILENT_SAMPLES = 5;
    /**
     * 120000 ms is 2 minutes.
     */
    private static final long EARLY_EOF_MS = 120000L;
    /**
     * These are public intent extra names, and senders must use exactly these strings.
     */
    public static final String EXTRA_ALSO_ON = "also_on";
    public static final String EXTRA_ANCHOR_DEVICE_SECRET = "anchor_device_secret";
    public static final String EXTRA_ANCHOR_MACHINE_ID = "anchor_machine_id";
    public static final String EXTRA_ANCHOR_URL = "anchor_url";
    public static final String EXTRA_AUDIO_LANG = "audio_lang";
    public static final String EXTRA_AUDIO_MODE = "audio_mode";
    public static final String EXTRA_AUDIO_OFFSET_MS = "audio_offset_ms";
    public static final String EXTRA_CC_ANCHORS = "cc_anchors";
    public static final String EXTRA_CC_ENABLED = "cc_enabled";
    public static final String EXTRA_CC_OFFSETS = "cc_offsets";
    public static final String EXTRA_CC_SIZE = "cc_size";
    public static final String EXTRA_CHANNEL_LOGO = "channel_logo";
    public static final String EXTRA_CHANNEL_NAME = "channel_name";
    public static final String EXTRA_CHANNEL_UUID = "channel_uuid";
    public static final String EXTRA_CW_DEVICE_SECRET = "cw_device_secret";
    public static final String EXTRA_CW_ITEMS = "cw_items";
    public static final String EXTRA_CW_MACHINE_ID = "cw_machine_id";
    public static final String EXTRA_CW_QUEUE_FILE = "cw_queue_file";
    public static final String EXTRA_CW_TOKEN = "cw_token";
    public static final String EXTRA_CW_URL = "cw_url";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_DURATION_MS = "duration_ms";
    public static final String EXTRA_IS_LIVE = "is_live";
    public static final String EXTRA_MULTIVIEW_ENABLED = "multiview_enabled";
    public static final String EXTRA_OPEN_MULTIVIEW = "open_multiview";
    public static final String EXTRA_PLAYLIST_FILE = "playlist_file";
    public static final String EXTRA_PL_START_INDEX = "playlist_start_index";
    public static final String EXTRA_POSTER = "poster_url";
    public static final String EXTRA_PROGRAM_SCHEDULE = "program_schedule";
    public static final String EXTRA_PROGRAM_START = "program_start";
    public static final String EXTRA_PROGRAM_STOP = "program_stop";
    public static final String EXTRA_REMEMBER_SOURCE = "remember_source";
    public static final String EXTRA_RESUME_MS = "resume_position_ms";
    public static final String EXTRA_STREAM_URL = "stream_url";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_SWITCH_CHANNEL_UUID = "switch_channel_uuid";
    public static final String EXTRA_TITLE = "title";
    private static final long FAILOVER_BUDGET_MS = 20_000L;
    private static final String FETCHED_CC_ID = "norladex-fetched-cc";
    private static final long FRAME_WATCH_MAX_BEHIND_MS = 60000L;
    private static final float FRAME_WATCH_MIN_SHARE = 0.3F;
    private static final long FRAME_WATCH_TICK_MS = 1000L;
    private static final int FRAME_WATCH_WINDOW_S = 12;
    private static final String IPTV_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36";
    /**
     * 1800000 ms is 30 minutes.
     */
    private static final long LIVE_NO_EPG_MIN_SPAN_MS = 1800000L;
    private static final long LIVE_RECONNECT_BACKOFF_MS = 2500L;
    private static final int LIVE_RECONNECT_MAX = 5;
    private static final long LIVE_RECONNECT_WINDOW_MS = 60000L;
    private static final long LIVE_STEADY_MS = 30000L;
    /**
     * These match ViewGroup.LayoutParams MATCH_PARENT (-1) and WRAP_CONTENT (-2).
     */
    private static final int MATCH = -1;
    /**
     * These are package-private, so other classes in this package can reach the same preferences
     * file and key.
     */
    static final String PLAYER_PREFS = "norladex_player_prefs";
    private static final String PREF_ALSO_ON_SKIP = "also_on_skip:";
    static final String PREF_AUDIO_PCM_LEARNED = "audio_pcm_learned";
    private static final long RESYNC_COOLDOWN_MS = 30000L;
    private static final int RESYNC_RESTORE_TRIES = 3;
    private static final long RESYNC_STALL_MS = 1500L;
    private static final long SEEK_COMMIT_IDLE_MS = 900L;
    private static final long SESSION_HEARTBEAT_MS = 60L * 1000L;
    private static final int SESSION_START_TIMEOUT_MS = 1_500;
    private static final int SILENT_CONNECTS_GIVEUP = 2;
    /**
     * 600000 ms is 10 minutes.
     */
    private static final long SPEED_RETUNE_WINDOW_MS = 600000L;
    private static final long STALL_CHECK_MS = 4000L;
    private static final int STALL_TICKS_GIVEUP = 5;
    private static final int STALL_TICKS_SILENT = 2;
    private static final int START_GATE_MS = 3000;
    private static final String STATE_ITEM_INDEX = "state_item_index";
    private static final String STATE_RESUME_MS = "state_resume_ms";
    // "Still watching?" after this many auto-advanced episodes.
    private static final int STILL_WATCHING_AFTER_EPISODES = 3;
    /**
     * 300000 ms is 5 minutes.
     */
    private static final long STREAM_HEALTH_BEACON_MS = 300000L;
    /**
     * 12 × 60 × 1000 = 720000 ms, i.e. 12 minutes.
     */
    private static final long SYNC_FIX_BUDGET_MS = 12 * 60 * 1000L;
    private static final long SYNC_RETRY_FRESH_MS = 60_000;
    /**
     * 96 × 1024 × 1024 = 100663296 bytes. The L suffix makes the product a long.
     */
    private static final long SYNC_SAMPLE_MAX_BYTES = 96L * 1024 * 1024;
    private static final long SYNC_SAMPLE_WINDOW_MS = 90000L;
    // Log tag for this player.
    private static final String TAG = "norladex-player";
    /**
     * This is 192 MiB (192 × 1024 × 1024 = 201326592), inside int range.
     */
    private static final int TARGET_BUFFER_BYTES = 201326592;
    private static final int TEXT_MUTED = -7300956;
    private static final int TEXT_PRIMARY = -1;
    private static final int TEXT_SECONDARY = -2630686;
    private static final int TIMESTAMP_JUMP_FROZEN_S = 3;
    private static final long TIMESTAMP_JUMP_RECENT_MS = 10000L;
    /**
     * 10 × 60 × 1000 = 600000 ms. mUpgradeWaitMs starts at 90000 ms, below this value.
     */
    private static final long UPGRADE_WAIT_MAX_MS = 10 * 60 * 1000L;
    private static final int UP_NEXT_COUNTDOWN_SEC = 10;
    private static final int UP_NEXT_TAIL_SEC = 12;
    // Crossing this fraction of the duration counts the episode done.
    private static final double WATCH_DONE_FRACTION = 0.90;
    private static final double WATCH_MIN_RESUME_SECS = 30.0;
    private static final int WRAP = -2;
    /**
     * This is static, so one cache is shared by every instance of this activity within the
     * process.
     */
    private static SimpleCache sVodCache;
    /**
     * LruCache counts entries unless sizeOf is overridden, and it is not overridden here, so this
     * holds 16 bitmaps whatever their size. Being static, it outlives each activity instance.
     */
    private static final LruCache<String, Bitmap> ART_CACHE = new LruCache<>(16);
    /**
     * Index 0 is normal speed, so the default mSpeedIdx of 0 plays at 1x.
     */
    private static final float[] SPEEDS = {1.0F, 1.25F, 1.5F, 2.0F, 0.5F};
    private static final int[] SEEK_RAMP_SEC = {10, 30, 60};
    /**
     * These three arrays are parallel and must keep the same length and order. The default
     * "medium" is index 1, which gives 38 dp.
     */
    private static final String[] CC_SIZES = {"small", "medium", "large", "xlarge"};
    private static final String[] CC_SIZE_NAMES = {"Small", "Medium", "Large", "Extra large"};
    private static final int[] CC_SIZE_DP = {30, 38, 48, 60};
    /**
     * These are process-wide values shared by all instances and threads. sWarmupResult is volatile
     * so a value written on one thread is seen by the others.
     */
    private static final AtomicBoolean sHalWarmedUp = new AtomicBoolean(false);
    private static volatile String sWarmupResult = "unrun";
    // EDID audio-capability paths probed on the device.
    private static final String[] EDID_AUD_CAP_PATHS = {"/sys/class/amhdmitx/amhdmitx0/aud_cap"};
    private boolean mAlsoOnAsked;
    private String[] mAlsoOnName;
    private long mAlsoOnOpenedMs;
    private long mAlsoOnStart;
    private long mAlsoOnStop;
    private String mAlsoOnTitle;
    private String[] mAlsoOnUuid;
    private String mAnchorDeviceSecret;
    private String mAnchorMachineId;
    private boolean mAnchorPosted;
    private String mAnchorUrl;
    private int mAppliedModeId;
    private ImageView mArtView;
    private boolean mAudioDowngradeJudged;
    private int mAudioHealthAttempt;
    private boolean mAudioHealthChecked;
    private int mAudioHealthDeferrals;
    private String mAudioLang;
    private boolean mAudioPcmDowngraded;
    private boolean mAudioPcmFallbackTried;
    private int mAudioRecoveryAttempt;
    private boolean mAudioRemedyInFlight;
    private boolean mAudioResyncing;
    private String mAudioSelLang;
    private volatile int mAudioUnderruns;
    private int mAutoAdvances;
    private String mAutoStepLang;
    private boolean mAwaitNewItem;
    private TextView mBufferingLabel;
    private View mBufferingView;
    private long mCaptionAttachMs;
    private String[] mCaptionFile;
    private int[] mCaptionState;
    private OutlinedTextView mCaptionView;
    private long mCcBaseMs;
    private boolean mCcFindRow;
    private int mCcState;
    private CaptionTimeline mCcTimeline;
    private String mCcTimelinePath;
    private String mChannelLogo;
    private String mChannelName;
    private String mChannelUuid;
    private long mCurDurMs;
    private TextView mCurTime;
    private String mCwDeviceSecret;
    private ExecutorService mCwExec;
    private JSONArray mCwItems;
    private String mCwMachineId;
    private String mCwQueueFile;
    private volatile String mCwToken;
    private String mCwUrl;
    private boolean mDeadChannelShown;
    private int mDecoderSilentSamples;
    private TextView mDescView;
    private String mDescription;
    private Boolean mEdidDolby;
    private TextView mErrorBody;
    private View mErrorCard;
    private TextView mErrorHint;
    private boolean mErrorShown;
    private TextView mErrorTitle;
    private long mFailoverStartedAt;
    private int mFocusedPill;
    private boolean mForcePcmThisSession;
    private int mFramePeak;
    private int mFrameWindowFilled;
    private int mFrameWindowNext;
    private int mFrameZeroRun;
    private long mFrozenEdgeMs;
    private String mGuideUrl;
    private boolean mHandset;
    private TextView mHealthChip;
    private boolean mInControls;
    private boolean mInTouchDispatch;
    private boolean mIsLive;
    private int mIssueSerial;
    private boolean[] mLadderBlocked;
    private long mLastRebufferMs;
    private int mLastRendered;
    private long mLastResyncMs;
    private long mLastSeekAt;
    private long mLastStepMs;
    private long mLastStreamHealthBeaconMs;
    private long mLastUpStepMs;
    private long mLastUserSeekMs;
    private TextView mLiveBadge;
    private boolean mLiveBehind;
    private LiveHistory mLiveHistory;
    private long mLiveReconnectWindowMs;
    private int mLiveReconnects;
    private View mOverlay;
    private String mPendingBufferMsg;
    private long mPendingSeekMs;
    private View mPickerCard;
    private TextView mPickerHead;
    private TextView mPickerSub;
    private TextView[] mPills;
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
    private boolean mPlaybackStarted;
    private ExoPlayer mPlayer;
    private TimeshiftSource mPlayingTs;
    private boolean mPlaylist;
    private String mPoster;
    private TrackSelectionParameters mPreBounceTsp;
    private long mProgramStart;
    private long mProgramStop;
    private int mRebufferCount;
    private long mRebufferWindowMs;
    private boolean mReconnectPending;
    private TextView mRemTime;
    private String[] mRestampFrom;
    private String[] mRestampTo;
    private long mResumeMs;
    private int mResyncRestoreTries;
    private boolean mReverting;
    private String[] mSchedDesc;
    private long[] mSchedStart;
    private long[] mSchedStop;
    private String[] mSchedTitle;
    private BroadcastReceiver mScreenWatch;
    private ScrubBar mScrub;
    private TextView mScrubReadout;
    private boolean mScrubbing;
    private int mSeekCount;
    private int mSeekDir;
    private Format mSelAudioFormat;
    private String mSelAudioMime;
    private String mSelAudioTrackLang;
    private boolean mSessionOpen;
    private int mSilentConnects;
    private int mSpeedIdx;
    private JSONArray mSrcCur;
    private LinearLayout mSrcList;
    private boolean mSrcOpen;
    private View mSrcPicker;
    private SharedPreferences mSrcPrefs;
    private int mSrcSel;
    private long mStallStartMs;
    private int mStallTicks;
    private int mStartIndex;
    private long mStartPlayerMs;
    private TextView mStatsView;
    private View mStillWatching;
    private TextView mStillWatchingBtn;
    private StreamsApi mStreams;
    private TextView mSubView;
    private SubtitleFetcher mSubs;
    private String mSubtitle;
    private String mSwitchChannelUuid;
    private long mSwitchToMs;
    private TimeshiftSource mSwitchToTs;
    private long mSyncDeadlineMs;
    private String mSyncJobId;
    private String mSyncPhase;
    private TimeshiftSource mSyncSampleTs;
    private volatile SyntheticAudioCapturer mSynthCapturer;
    private boolean mSyntheticArmed;
    private TimeshiftSource mTimeshift;
    private long mTimestampJumpAtMs;
    private String mTitle;
    private TextView mTitleView;
    private List<TrackRef> mTrackCur;
    private long mTuneEpochMs;
    private ServiceConnection mUiKeepAlive;
    private View mUpNext;
    private boolean mUpNextCanceled;
    private int mUpNextCountdown;
    private TextView mUpNextHeading;
    private int mUpNextSel;
    private TextView mUpNextTitle;
    private TextView mUpPlayNow;
    private TextView mUpWatch;
    private String mUrl;
    private SurfaceView mVideo;
    private volatile boolean mWeakStream;
    /**
     * This starts as VideoSize.UNKNOWN rather than null, so reads before the first size report
     * need no null check.
     */
    private VideoSize mVideoSize = VideoSize.UNKNOWN;
    /**
     * -1 means no item has been asked for yet.
     */
    private int mCaptionAskedItem = -1;
    private final List<long[]> mCcAnchorList = new ArrayList<>();
    private long mCcBurstPos = -1L;
    /**
     * -1 marks that no caption burst is active.
     */
    private final Runnable mCcBurstEnd = () -> mCcBurstPos = -1L;
    private JSONObject mCcOffsets = new JSONObject();
    private JSONObject mCcAnchors = new JSONObject();
    /**
     * The initial empty list is immutable. Shown cues must be replaced with a new list, because
     * adding to this one throws UnsupportedOperationException.
     */
    private List<Cue> mCcShown = Collections.emptyList();
    private final Runnable mCcTick = this::tickFetchedCaptions;
    private String mCcSize = "medium";
    /**
     * A single-thread executor runs its tasks one at a time in submission order, and its thread
     * stays alive until the executor is shut down.
     */
    private final ExecutorService mSubsExec = Executors.newSingleThreadExecutor();
    private String mAudioMode = "auto";
    private int mAudioSelCh = -1;
    private boolean mCcEnabled = false;
    private boolean mRememberSource = true;
    private boolean mMultiviewEnabled = false;
    private int mAutoStepItem = -1;
    private int mAutoStepFromIdx = -1;
    private float mScale = 1.0F;
    private final String[] PILL_IDS = {"cc", "audio", "sources", "speed", "sync", "stats", "multiview"};
    private boolean mOpenMultiview = false;
    private String mPickerKind = "";
    private volatile long mDeliveryKbps = -1L;
    private int mSelAudioCh = -1;
    private int mSelAudioRate = -1;
    private volatile long mAudioAdvancedAtMs = -1L;
    private final Runnable mAudioHealthRun = this::checkAudioHealth;
    private String mDowngradeReason = "silent_passthrough";
    private final Runnable mAudioSinkRestoreRun = this::restoreAudioAfterBounce;
    private final Runnable mAudioResyncRestoreRun = this::restoreAudioAfterResync;
    private final Runnable mClearWeak = () -> setWeakStream(false);
    private long mUpgradeWaitMs = 90000L;
    private final Runnable mShowBufferingRun = () -> showBuffering(mPendingBufferMsg);
    private int mRefusedRetries = 0;
    private final Runnable mLiveReconnectRun = () -> {
        // A retry that was scheduled before the activity began finishing is dropped instead of
        // restarting playback.
        if (!isFinishing()) {
            retryPlayback();
        }
    };
    private final Runnable mLiveSteadyRun = () -> mLiveReconnects = 0;
    private long mLastBufferedPos = -1L;
    private final Runnable mStallRun = this::checkStall;
    private String mCcLabel = "";
    private String mAudioLabel = "";
    private String mSpeedLabel = "";
    /**
     * Everything posted through mUi runs on the main thread, so state touched only by those
     * runnables is not shared across threads.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());
    /**
     * mUi must stay declared above this line. Instance field initializers run top to bottom, so
     * moving it lower would hand UpstreamWatch, LiveHandover and RecordingJoin a null handler.
     */
    private final UpstreamWatch mUpstreamWatch = new UpstreamWatch(mUi, this::liveRunwayMs, this::onUpstreamLost);
    /**
     * The host forwards the handover's close and open requests to this activity's
     * finishLiveRecording and openReplacementConnection.
     */
    private final LiveHandover mHandover = new LiveHandover(mUi, 2500L, new LiveHandover.Host() {
        @Override
        public void closeLiveConnection() {
            NativePlayerActivity.this.finishLiveRecording();
        }

        @Override
        public void openLiveConnection() {
            NativePlayerActivity.this.openReplacementConnection();
        }
    });
    private final RecordingJoin mJoin = new RecordingJoin(mUi, this::onRecordingJoined);
    private final List<TimeshiftSource> mLiveQueue = new ArrayList<>();
    private final Runnable mHideRun = this::hideOverlay;
    // Refreshes the progress readout every 500 ms while posted.
    private final Runnable mPollRun = new Runnable() {
        @Override
        public void run() {
            NativePlayerActivity.this.updateProgress();
            // This reposts itself unconditionally, so polling only stops when the runnable is
            // removed from mUi.
            NativePlayerActivity.this.mUi.postDelayed(this, 500L);
        }
    };
    // Commits the accumulated seek offset as one seek once input pauses.
    private final Runnable mSeekFlush = new Runnable() {
        @Override
        public void run() {
            // The pending offset is read and zeroed before seeking. Presses that arrive after this
            // runs then start a fresh offset instead of being applied twice.
            long pendingMs = NativePlayerActivity.this.mPendingSeekMs;
            NativePlayerActivity.this.mPendingSeekMs = 0L;
            NativePlayerActivity.this.mScrubbing = false;
            NativePlayerActivity.this.mScrub.setScrubbing(false);
            // A zero offset means the presses cancelled out. No seek is issued and mLastUserSeekMs
            // is left alone, but the readout below is still refreshed.
            if (pendingMs != 0L && NativePlayerActivity.this.mPlayer != null) {
                NativePlayerActivity.this.mLastUserSeekMs = SystemClock.elapsedRealtime();
                if (NativePlayerActivity.this.mIsLive) {
                    NativePlayerActivity activity = NativePlayerActivity.this;
                    // Live seeks are measured from livePositionMs() rather than the player
                    // position. Both paths clamp the target, e.g. a -30000 ms offset at 20000 ms
                    // asks clamp for -10000.
                    activity.seekLive(activity.clamp(activity.livePositionMs() + pendingMs));
                } else {
                    ExoPlayer player = NativePlayerActivity.this.mPlayer;
                    NativePlayerActivity activity = NativePlayerActivity.this;
                    player.seekTo(activity.clamp(activity.mPlayer.getCurrentPosition() + pendingMs));
                }
            }
            NativePlayerActivity.this.updateProgress();
        }
    };
    /**
     * -1 means no playlist index has been recorded yet, for each of these fields.
     */
    private int mReportedIndex = -1;
    private int mCwFinishedIndex = -1;
    private int mCwLastIndex = -1;
    private long mCwLastPosMs = -1L;
    // Counts the up-next countdown down only while playback is actually running.
    private final Runnable mUpNextTick = new Runnable() {
        @Override
        public void run() {
            // 3 = Player.STATE_READY
            boolean playing = NativePlayerActivity.this.mPlayer != null
                    && NativePlayerActivity.this.mPlayer.getPlayWhenReady()
                    && NativePlayerActivity.this.mPlayer.getPlaybackState() == 3;
            // A paused or buffering player holds the countdown. The tick keeps reposting every
            // second until the count reaches zero while playing.
            if (playing) {
                NativePlayerActivity.this.mUpNextCountdown--;
            }
            NativePlayerActivity.this.updateUpNext();
            if (playing && NativePlayerActivity.this.mUpNextCountdown <= 0) {
                PlayerJournal.log("up next: countdown ran out, playing the next episode");
                // Advancing ends the tick chain, since this branch posts no repeat.
                NativePlayerActivity.this.advanceToNext();
            } else {
                NativePlayerActivity.this.mUi.postDelayed(this, 1000L);
            }
        }
    };
    // Reports the VOD playhead every 30 s.
    private final Runnable mCwRun = new Runnable() {
        @Override
        public void run() {
            if (NativePlayerActivity.this.mPlayer != null && !NativePlayerActivity.this.mIsLive) {
                long currentPosition = NativePlayerActivity.this.mPlayer.getCurrentPosition();
                // getDuration() returns C.TIME_UNSET, a negative value, while the duration is
                // unknown, so it is floored at 0 before being reported.
                long max = Math.max(0L, NativePlayerActivity.this.mPlayer.getDuration());
                NativePlayerActivity activity = NativePlayerActivity.this;
                activity.postCw(activity.cwIndex(), currentPosition, max, CW_FROM_PLAYHEAD);
            }
            // This reposts during live playback too, where nothing is reported, so the loop runs
            // until it is removed from mUi.
            NativePlayerActivity.this.mUi.postDelayed(this, 30000L);
        }
    };
    /**
     * Streams work is serialized on its own thread, separate from the subtitle executor, so a slow
     * task in one queue does not delay the other.
     */
    private final ExecutorService mStreamsExec = Executors.newSingleThreadExecutor();
    private final List<String> mHolders = new ArrayList<>();
}
