/*
 * Full-screen player activity for live channels, single VOD titles and playlists, built on Media3
 * ExoPlayer. onCreate turns the launch extras into fields and views; onStart's beginPlayback may
 * open a server stream session before startPlayer builds the player, whose sources are a local
 * timeshift recording or HLS for live and cached HTTP for VOD. Player callbacks and Runnables
 * posted on the main-thread handler mUi run the overlay, the watchdogs, source failover and
 * quality steps. Network calls run on single-thread executors or short-lived threads and post back
 * to mUi. Rebuilds release the old player before starting a new one, and finish returns position
 * and caption settings.
 */
package tv.norladex.qttv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.TsExtractor;
import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;

/**
 * Native player activity built on Media3 ExoPlayer.
 */
public class NativePlayerActivity extends Activity {

    /**
     * Mutable per-track snapshot for the overlay (Media3 tracks are per group + index).
     */
    private static class TrackRef {
        /**
         * Filled by collectTracks for one supported track. group and index are exactly what a
         * TrackSelectionOverride needs to force this track, while selected copies the player's
         * state at the moment of collection. An entry therefore goes stale as soon as the track
         * table changes, which is why the caption and audio pickers rebuild the list every time
         * they open.
         */
        Format format;
        TrackGroup group;
        int index;
        boolean selected;
    }

    private static final int ACCENT = 0xFFDB2777;
    private static final int ACCENT_FOCUS = 0xFFF0539C;
    private static final int ACCENT_LIVE = 0xFFFF5470;
    /**
     * alsoOnActivate ignores any activation that arrives within this many ms of the "Also on"
     * sheet opening, so an OK press aimed at the screen underneath neither switches channel nor
     * dismisses the offer by accident.
     */
    private static final long ALSO_ON_ARM_MS = 700L;
    /**
     * Bound used by fetchBitmap: the sample size keeps doubling while halving once more would
     * still leave a side at 512 px or more, so decoded art ends up below 1024 px on both sides.
     */
    private static final int ART_MAX_PX = 512;
    /**
     * With the 6 s recheck spacing used by checkAudioHealth, the watchdog waits roughly 10 × 6 =
     * 60 s for the player to be playing and READY before it stops sampling and clears any pending
     * incident marker.
     */
    private static final int AUDIO_HEALTH_MAX_DEFERRALS = 10;
    /**
     * How long the audio track type stays disabled during the post-stall resync before
     * restoreAudioAfterResync enables it again.
     */
    private static final long AUDIO_RESYNC_DOWN_MS = 250L;
    /**
     * How long bounceAudioSink leaves audio disabled before restoreAudioAfterBounce puts the saved
     * track selection back, which rebuilds the sink.
     */
    private static final long AUDIO_SINK_STANDBY_MS = 4500L;
    /**
     * Back-buffer length handed to DefaultLoadControl; with retainBackBufferFromKeyframe set, up
     * to 90 s behind the playhead stays in memory for short rewinds without reloading.
     */
    private static final int BACK_BUFFER_MS = 90 * 1000;
    /**
     * Passed as both minBufferMs and maxBufferMs, so loading keeps filling toward one flat 240 s
     * target instead of stopping between two thresholds. TARGET_BUFFER_BYTES still caps memory
     * because time is not prioritized over size.
     */
    private static final int BUFFER_CEILING_MS = 240_000; // 4 min
    /**
     * Delay before the buffering indicator appears; a BUFFERING state that clears within 450 ms
     * never shows the spinner at all.
     */
    private static final long BUFFER_FLICKER_MS = 450;
    // Per-item state of the fetched caption sidecar.
    private static final int CAPTION_DONE = 2;
    private static final int CAPTION_FETCHING = 1;
    private static final int CAPTION_UNTRIED = 0;
    /**
     * Cap on caption-timing anchors kept for one episode; setCcAnchor drops the
     * earliest-positioned anchor other than the one just added when the list grows past it.
     */
    private static final int CC_ANCHORS_MAX = 50;
    /**
     * A caption nudge that lands less than 15 s after an existing anchor edits that anchor instead
     * of adding a new one, so repeated corrections for one scene don't pile up anchors.
     */
    private static final long CC_ANCHOR_REUSE_MS = 15000L;
    /**
     * Window after a caption nudge during which further presses keep editing the same anchor; each
     * press restarts it by reposting mCcBurstEnd.
     */
    private static final long CC_BURST_MS = 1500L;
    /**
     * Cap on the number of keys kept in the mCcOffsets and mCcAnchors maps; putNewest trims the
     * excess after every write.
     */
    private static final int CC_TITLES_MAX = 200;
    /**
     * Values of postCw's state argument. CW_FROM_PLAYHEAD marks periodic and release-time reports,
     * which become a finish only past 90%; CW_TRUE_END marks the player reaching the end, which is
     * posted as a finish whatever the position.
     */
    private static final int CW_FROM_PLAYHEAD = 1;
    /**
     * Size limit in bytes for the rewritten queue file; when the new content would reach 256 KiB
     * the event is dropped and the existing file is left untouched.
     */
    private static final long CW_QUEUE_MAX_BYTES = 256 * 1024L;
    private static final int CW_TRUE_END = 2;
    /**
     * Consecutive audio-health samples, 6 s apart, in which PCM flows but peaks at zero, needed
     * before the decoder-silence remedy runs; the fifth sample acts, about 24 s after the first.
     */
    private static final int DECODER_SILENT_SAMPLES = 5;
    private static final long EARLY_EOF_MS = 120000L;
    /**
     * Intent extra keys. onCreate reads most of them; finish writes EXTRA_RESUME_MS,
     * EXTRA_DURATION_MS, the four caption extras and, when set, EXTRA_OPEN_MULTIVIEW,
     * EXTRA_CHANNEL_UUID and EXTRA_SWITCH_CHANNEL_UUID into the result. Flags such as
     * EXTRA_CC_ENABLED, EXTRA_MULTIVIEW_ENABLED and EXTRA_REMEMBER_SOURCE travel as strings
     * compared with "1" or "0", not as booleans.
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
    /**
     * Time allowed per playlist item for source failover, counted from the first failover attempt
     * on that item; once 20 s have passed, tryNextSource gives up and the caller shows the error
     * card.
     */
    private static final long FAILOVER_BUDGET_MS = 20_000L;
    /**
     * Id stamped on the side-loaded caption configuration in buildItem; updateFetchedCaptions
     * recognises the fetched track by checking that a selected text track's id contains it.
     */
    private static final String FETCHED_CC_ID = "norladex-fetched-cc";
    /**
     * Frame watchdog tuning: checkFrameProgress samples decoder output every second into a 12-slot
     * ring and acts when the window's total falls below 30% of the best one-second count times 12,
     * unless live playback is more than 60 s behind the edge.
     */
    private static final long FRAME_WATCH_MAX_BEHIND_MS = 60000L;
    private static final float FRAME_WATCH_MIN_SHARE = 0.3F;
    private static final long FRAME_WATCH_TICK_MS = 1000L;
    private static final int FRAME_WATCH_WINDOW_S = 12;
    /**
     * User-Agent sent by the HTTP data sources and by live recordings.
     */
    private static final String IPTV_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36";
    /**
     * Without EPG bounds the live rail covers at most the last 30 minutes before the live edge,
     * starting no earlier than tune-in.
     */
    private static final long LIVE_NO_EPG_MIN_SPAN_MS = 1800000L;
    /**
     * Pause before each automatic live reconnect; also the delay of the single retry after a
     * provider refusal.
     */
    private static final long LIVE_RECONNECT_BACKOFF_MS = 2500L;
    /**
     * Reconnect budget: at most 5 reconnects inside a 60 s window that starts at the first
     * reconnect after the previous window ran out; a sixth failure in the window shows the error
     * card instead.
     */
    private static final int LIVE_RECONNECT_MAX = 5;
    private static final long LIVE_RECONNECT_WINDOW_MS = 60000L;
    /**
     * After 30 s of uninterrupted READY live playback, mLiveSteadyRun zeroes the reconnect count
     * so a stream that recovered gets its full budget back; any BUFFERING cancels that pending
     * reset.
     */
    private static final long LIVE_STEADY_MS = 30000L;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Shared-preferences file for device-wide player facts: the learned PCM flag, "Also on"
     * opt-outs, the pending audio incident marker, and the surface-recovery keys read by
     * nearbySurfaceRecoverySummary.
     */
    static final String PLAYER_PREFS = "norladex_player_prefs";
    /**
     * Prefix of the per-title opt-out flag written by the "Don't ask again" row; the title is
     * trimmed and lower-cased, so "News at 9 " and "news at 9" share one flag.
     */
    private static final String PREF_ALSO_ON_SKIP = "also_on_skip:";
    /**
     * Set once PCM restored silent audio or a passthrough audio error forced a PCM rebuild; from
     * then on shouldForcePcm returns true in auto mode on this device, across sessions.
     */
    static final String PREF_AUDIO_PCM_LEARNED = "audio_pcm_learned";
    /**
     * Minimum gap between two post-stall audio resyncs.
     */
    private static final long RESYNC_COOLDOWN_MS = 30000L;
    /**
     * Extra attempts restoreAudioAfterResync makes, 500 ms apart, when re-enabling audio throws.
     */
    private static final int RESYNC_RESTORE_TRIES = 3;
    /**
     * Only a stall of at least 1.5 s triggers the audio resync when READY returns.
     */
    private static final long RESYNC_STALL_MS = 1500L;
    private static final long SEEK_COMMIT_IDLE_MS = 900L;
    /**
     * Heartbeat period for an open stream session; the first beat is posted one period after the
     * session starts.
     */
    private static final long SESSION_HEARTBEAT_MS = 60L * 1000L;
    /**
     * Timeout passed to mStreams.start; a start that fails or throws leaves the guide URL playing
     * without a session.
     */
    private static final int SESSION_START_TIMEOUT_MS = 1_500;
    /**
     * Live connections in a row that delivered no bytes, counted by checkStall and onUpstreamLost,
     * allowed before playback gives up with the error card; the count resets on the first READY
     * after a player start.
     */
    private static final int SILENT_CONNECTS_GIVEUP = 2;
    /**
     * Ten-minute window shared by rebuffer counting, by the check for a rebuffer soon after an
     * upward quality step, and by the spacing of upgrade-wait doublings.
     */
    private static final long SPEED_RETUNE_WINDOW_MS = 600000L;
    /**
     * checkStall period. With the tick counts below, a silent live connection is judged after 2
     * ticks (8 s) and any other stall acts after 5 ticks (20 s) without buffering progress.
     */
    private static final long STALL_CHECK_MS = 4000L;
    private static final int STALL_TICKS_GIVEUP = 5;
    private static final int STALL_TICKS_SILENT = 2;
    /**
     * bufferForPlaybackMs of the load control: 3 s of media must be buffered before the first
     * start.
     */
    private static final int START_GATE_MS = 3000;
    /**
     * Bundle keys for recreation; onSaveInstanceState writes them and onCreate prefers them over
     * the launch extras.
     */
    private static final String STATE_ITEM_INDEX = "state_item_index";
    private static final String STATE_RESUME_MS = "state_resume_ms";
    // "Still watching?" after this many auto-advanced episodes.
    private static final int STILL_WATCHING_AFTER_EPISODES = 3;
    /**
     * postStreamHealth sends at most one beacon per 5 minutes.
     */
    private static final long STREAM_HEALTH_BEACON_MS = 300000L;
    /**
     * Overall deadline of an automatic audio-sync fix; pollSyncJob ends the fix as timed out 12
     * minutes after startSyncFix.
     */
    private static final long SYNC_FIX_BUDGET_MS = 12 * 60 * 1000L;
    private static final long SYNC_RETRY_FRESH_MS = 60_000;
    /**
     * Upper bound on the clip bytes recentRange may select for a sync upload, 96 MiB.
     */
    private static final long SYNC_SAMPLE_MAX_BYTES = 96L * 1024 * 1024;
    private static final long SYNC_SAMPLE_WINDOW_MS = 90000L;
    // Log tag for this player.
    private static final String TAG = "norladex-player";
    /**
     * Byte target of the load control, 192 MiB; because time thresholds are not prioritized,
     * loading pauses at this size even before 240 s are buffered.
     */
    private static final int TARGET_BUFFER_BYTES = 192 * 1024 * 1024;
    private static final int TEXT_MUTED = 0xFF9098A4;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFD7DBE2;
    /**
     * A live picture that produced zero frames for 3 consecutive one-second samples within 10 s of
     * an internal timestamp discontinuity triggers a reconnect.
     */
    private static final int TIMESTAMP_JUMP_FROZEN_S = 3;
    private static final long TIMESTAMP_JUMP_RECENT_MS = 10000L;
    /**
     * Ceiling for mUpgradeWaitMs doublings: 90 s, 180 s, 360 s, then capped at 600 s.
     */
    private static final long UPGRADE_WAIT_MAX_MS = 10 * 60 * 1000L;
    /**
     * Up Next appears once 12 s or less remain and counts down 10 playing seconds before
     * advancing; items of 12 s or shorter never show it.
     */
    private static final int UP_NEXT_COUNTDOWN_SEC = 10;
    private static final int UP_NEXT_TAIL_SEC = 12;
    // Crossing this fraction of the duration counts the episode done.
    private static final double WATCH_DONE_FRACTION = 0.90;
    /**
     * Progress reports below 30 s of position are skipped, so merely opening a title creates no
     * resume point.
     */
    private static final double WATCH_MIN_RESUME_SECS = 30.0;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Process-wide VOD disk cache created lazily by vodCache; a SimpleCache directory can be held
     * by only one instance at a time, so every player in the process shares this one.
     */
    private static SimpleCache sVodCache;
    /**
     * Decoded art keyed by URL; the default LruCache sizing counts entries, so at most 16 bitmaps
     * stay cached, shared by every activity instance in the process.
     */
    private static final LruCache<String, Bitmap> ART_CACHE = new LruCache<>(16);
    /**
     * cycleSpeed steps through these in order and wraps: 1 → 1.25 → 1.5 → 2 → 0.5 → 1.
     */
    private static final float[] SPEEDS = {1.0F, 1.25F, 1.5F, 2.0F, 0.5F};
    /**
     * Per-press seek steps in seconds; the fourth and later presses of a ramp keep using 60, so
     * four quick presses move 10 + 30 + 60 + 60 = 160 s.
     */
    private static final int[] SEEK_RAMP_SEC = {10, 30, 60};              // small | medium | large | xlarge
    // Controller picker: one overlay of rows shared by the source, subtitle, audio,
    // caption-style, sync and "Also on" lists.
    private static final String[] CC_SIZES = {"small", "medium", "large", "xlarge"};
    /**
     * Display names here, heights in CC_SIZE_DP and keys in CC_SIZES share their index, so all
     * three arrays must keep the same order and length.
     */
    private static final String[] CC_SIZE_NAMES = {"Small", "Medium", "Large", "Extra large"};
    /**
     * Caption text heights in design pixels, converted by dp(); on a 1080-line panel medium is 38
     * px, on a 720-line panel about 25 px.
     */
    private static final int[] CC_SIZE_DP = {30, 38, 48, 60};
    /**
     * Static, so the HAL warmup succeeds at most once per process; later player starts record
     * "already".
     */
    private static final AtomicBoolean sHalWarmedUp = new AtomicBoolean(false);

    // Outcome of the audio warmup; "ok" and "already" count as a healthy warmup.
    private static volatile String sWarmupResult = "unrun";
    // EDID audio-capability paths probed on the device.
    private static final String[] EDID_AUD_CAP_PATHS = {"/sys/class/amhdmitx/amhdmitx0/aud_cap"};

    /**
     * Set when the "Also on" sheet has been offered, so it appears once per programme;
     * alsoOnActivate clears it only when the viewer chose to retry this channel from the error
     * card.
     */
    private boolean mAlsoOnAsked;                    // title the "Also on" sheet is offering
    private String[] mAlsoOnName;
    private long mAlsoOnOpenedMs;
    /**
     * Programme bounds captured together with the "Also on" list; maybeOfferAlsoOn stays silent
     * once the programme start moves on or the stop time has passed, since the list belongs to the
     * programme on at launch.
     */
    private long mAlsoOnStart;
    private long mAlsoOnStop;
    private String mAlsoOnTitle;
    /** Entries of the "Also on" menu, by uuid. */
    private String[] mAlsoOnUuid;
    private String mAnchorDeviceSecret;
    private String mAnchorMachineId;
    /**
     * postAnchor sends at most one synthetic anchor per activity; the flag is set before the
     * request is queued, so a failed post is not repeated.
     */
    private boolean mAnchorPosted;

    private String mAnchorUrl;
    /**
     * Display mode id last requested by applyPreferredMode; 0 means none requested, and
     * releasePreferredMode returns to that on stop.
     */
    private int mAppliedModeId = 0;
    private ImageView mArtView;

    /**
     * Set once the outcome of a PCM downgrade has been judged, success or failure, so it is
     * learned and reported at most once.
     */
    private boolean mAudioDowngradeJudged;
    // Number of confirm samples taken by the audio-health watchdog.
    private int mAudioHealthAttempt;
    private boolean mAudioHealthChecked;
    // Ticks spent waiting for playback to be ready before the watchdog gives up.
    private int mAudioHealthDeferrals;

    private String mAudioLang;
    /**
     * True after downgradeToPcm rebuilt the player in PCM during this activity; checkAudioHealth
     * then judges whether the downgrade helped.
     */
    private boolean mAudioPcmDowngraded;
    /**
     * Guards tryAudioPcmFallback so a passthrough playback error triggers at most one PCM rebuild.
     */
    private boolean mAudioPcmFallbackTried;
    /**
     * 0 until bounceAudioSink runs, then 1; checkAudioHealth allows a single bounce and uses the
     * value to tell which remedy brought audio back.
     */
    private int mAudioRecoveryAttempt;
    private boolean mAudioRemedyInFlight;
    /**
     * True between disabling audio for a post-stall resync and turning it back on; bounceAudioSink
     * defers while set, so two remedies never fight over the audio track type.
     */
    private boolean mAudioResyncing;          /* preferred audio languages, comma-separated */
    /**
     * Upper-cased language of the viewer's deliberate audio choice, from the intent, the
     * remembered title setting or the audio picker; preferredAudioLanguages puts it first and
     * reassertAudio restores it after track changes.
     */
    private String mAudioSelLang;
    /**
     * Underrun count from the analytics listener, included in the audio-health env string and
     * reset after a sink bounce.
     */
    private volatile int mAudioUnderruns;
    /**
     * Items that started by auto-advance since the last key press or surface tap; the third opens
     * the still-watching card.
     */
    private int mAutoAdvances;
    // Audio language the pending auto-quality step must still offer.
    private String mAutoStepLang;
    /**
     * Set on every item change so updateProgress shows a blank 0:00 bar until the new item reports
     * a duration, instead of drawing the previous item's length.
     */
    private boolean mAwaitNewItem;
    private TextView mBufferingLabel;

    // Buffering indicator: a centered spinner + label, hidden until shown.
    private View mBufferingView;

    /**
     * When captions were last attached by rebuilding the playing item's list; BUFFERING within 2 s
     * after that is not counted as a rebuffer.
     */
    private long mCaptionAttachMs;
    /**
     * Per-item fetched caption file path and, next, its fetch state (CAPTION_UNTRIED,
     * CAPTION_FETCHING, CAPTION_DONE); both are allocated in onCreate for VOD only and stay null
     * for live.
     */
    private String[] mCaptionFile;
    private int[] mCaptionState;
    private OutlinedTextView mCaptionView;  /* {episode key: [[pos, ms]]} turn points */
    /**
     * Title-wide caption delay in ms, used by ccOffsetAt when the episode has no anchors; negative
     * values show captions earlier.
     */
    private long mCcBaseMs = 0;    /* open picker's track list */
    /**
     * Whether the open caption picker contains a find row; isCcFindRow and ccRowCount use it to
     * lay out the rows.
     */
    private boolean mCcFindRow;
    /**
     * Picker row of the caption track the viewer chose explicitly, 0 for none; while positive,
     * reassertCc leaves the text selection alone.
     */
    private int mCcState;
    /**
     * Parsed cue timeline of the fetched caption file being drawn, with mCcTimelinePath naming
     * that file; a non-null path also makes onCues ignore the player's own cues.
     */
    private CaptionTimeline mCcTimeline;
    private String mCcTimelinePath;
    private String mChannelLogo;
    private String mChannelName;
    // Channel forwarded when the cloud stream slot is (re)opened for live playback.
    private String mChannelUuid;
    /**
     * Duration of the current VOD item as last seen by updateProgress; used as both position and
     * duration when an end-of-item finish is posted.
     */
    private long mCurDurMs;
    private TextView mCurTime;
    private String mCwDeviceSecret;

    // Audio-sync fix: the cloud measures how many ms the sound lags the image.
    private ExecutorService mCwExec;

    /**
     * One JSON object per playlist item (entry_key, season, episode and whatever SubtitleFetcher
     * reads); postCw copies it as the template of each watch event.
     */
    private JSONArray mCwItems;
    private String mCwMachineId;
    // File Qt replays watch events from when Java couldn't post them. Empty = queueing disabled.
    private String mCwQueueFile;
    /**
     * Bearer token for watch and API calls; volatile because renewCwToken replaces it on the
     * executor thread while the main thread reads it.
     */
    private volatile String mCwToken;
    private String mCwUrl;
    /**
     * Keeps the dead-channel card from showing more than once; retryPlayback clears it.
     */
    private boolean mDeadChannelShown;
    /**
     * Consecutive decoder-silent samples counted by checkAudioHealth; downgradeToPcm resets it so
     * the PCM player gets a fresh count.
     */
    private int mDecoderSilentSamples;
    private TextView mDescView;
    private String mDescription;

    /**
     * Cached result of the EDID Dolby check; null until displayAcceptsDolbyBitstream first runs.
     */
    private Boolean mEdidDolby;
    private TextView mErrorBody;
    private View mErrorCard;
    private TextView mErrorHint;          /* playlist items, [idx] = playlist item */
    private boolean mErrorShown = false;
    private TextView mErrorTitle;
    /**
     * Start of the failover on mFailoverItem, 0 until the first attempt on that item stamps it.
     */
    private long mFailoverStartedAt;
    /**
     * Index into PILL_IDS of the focused pill while mInControls is set.
     */
    private int mFocusedPill;
    /**
     * Forces PCM for the rest of this activity after a downgrade; cleared again when the downgrade
     * is judged not to be what fixed or failed the audio.
     */
    private boolean mForcePcmThisSession;
    /**
     * Frame watchdog ring state: peak one-second output, number of filled slots, next slot to
     * write, and the current run of zero-frame seconds.
     */
    private int mFramePeak;
    private int mFrameWindowFilled;
    private int mFrameWindowNext;
    private int mFrameZeroRun;
    /**
     * Live edge as of the last update before scrubbing began; the rail holds it while scrubbing so
     * the bar doesn't drift under the viewer.
     */
    private long mFrozenEdgeMs;
    // Guide URL forwarded when the cloud stream slot is (re)opened for VOD playback.
    private String mGuideUrl;
    /**
     * True for every UI mode other than television; adds a tap catcher, a back button, touch
     * scrubbing and a taller seek bar.
     */
    private boolean mHandset;
    private TextView mHealthChip;
    /**
     * True while D-pad focus is on the pill row rather than on the transport.
     */
    private boolean mInControls;

    // ---- Touch ----

    private boolean mInTouchDispatch; // same shape, of the recomposed creds
    private boolean mIsLive;
    /**
     * Generation counter for beginPlayback; each call and each onStop bumps it, and a session
     * answer carrying an older value is dropped.
     */
    private int mIssueSerial;
    /**
     * Per item: set when an auto-quality step was reverted for losing the audio language, after
     * which neither automatic step direction runs for that item.
     */
    private boolean[] mLadderBlocked;
    /**
     * Time of the last counted rebuffer; maybeAutoStepUp waits mUpgradeWaitMs after it.
     */
    private long mLastRebufferMs;
    /**
     * Decoder output count at the previous frame-watch sample; the difference is that second's
     * frames.
     */
    private int mLastRendered;
    /**
     * Time of the last post-stall audio resync, for the 30 s cooldown.
     */
    private long mLastResyncMs;
    /**
     * uptimeMillis of the last seek press, used to decide whether the seek ramp continues.
     */
    private long mLastSeekAt;

    /**
     * Time of the last automatic quality step in either direction.
     */
    private long mLastStepMs;
    /**
     * Time of the last stream-health beacon, 0 before the first one.
     */
    private long mLastStreamHealthBeaconMs;
    /**
     * Time of the last upward quality step; a rebuffer within 10 minutes of it doubles the upgrade
     * wait.
     */
    private long mLastUpStepMs;
    /**
     * Time of the last committed viewer seek; BUFFERING within 2 s after it is not counted as a
     * rebuffer.
     */
    private long mLastUserSeekMs;

    /** Live badge: a gray "‹ LIVE" instead of the red dot while playing
     *  behind the live edge. */
    private TextView mLiveBadge;
    /**
     * Current style of the live badge, so setLiveBadgeBehind touches the view only on a change.
     */
    private boolean mLiveBehind;

    /**
     * Every recording of this live session in order; null for HLS live and before the first
     * recorded start.
     */
    private LiveHistory mLiveHistory;
    /**
     * Start of the current reconnect-budget window, followed by the reconnects used inside it.
     */
    private long mLiveReconnectWindowMs;
    private int mLiveReconnects;

    private View mOverlay;
    /**
     * Message the delayed buffering indicator will show when mShowBufferingRun fires.
     */
    private String mPendingBufferMsg;
    /**
     * Seek offset in ms accumulated by key presses or a touch drag and not yet committed;
     * mSeekFlush adds it to the current position.
     */
    private long mPendingSeekMs;
    private View mPickerCard;
    private TextView mPickerHead;
    private TextView mPickerSub;
    private TextView[] mPills;
    // Per playlist item: -1 = no pinned source.
    private int[] mPinnedSource;         /* per-item source-list JSON, '' = no sources */
    /**
     * Per item: source index currently loaded into the player, 0 by default; written by
     * applySource and preferredUrlFor.
     */
    private int[] mPlActiveSource;
    private String[] mPlDescs;
    private String[] mPlPosters;
    /**
     * Per item: number of entries in its source list, 0 when it has none; drives the visibility of
     * the Sources pill.
     */
    private int[] mPlSourceCount;
    /**
     * Per item: JSON array text of alternative sources with url, label, quality and language
     * fields; parsed anew on each use.
     */
    private String[] mPlSources;
    private String[] mPlSubs;
    private String[] mPlTitles;
    private String[] mPlUrls;
    private TextView mPlayIcon;
    /**
     * False from each startPlayer until the first READY; decides between Loading and Buffering
     * text and whether BUFFERING counts as a rebuffer.
     */
    private boolean mPlaybackStarted;

    // ---- Views ----
    private ExoPlayer mPlayer;
    /**
     * Recording the player is reading now. It can be older than mTimeshift, the one still
     * receiving from the provider, after a seek back or while a joined recording waits in
     * mLiveQueue.
     */
    private TimeshiftSource mPlayingTs;   // 0 = play next, 1 = cancel

    // ---- Playlist state ----
    private boolean mPlaylist;
    private String mPoster;
    // Track selection saved before the audio sink bounce, restored afterwards.
    private TrackSelectionParameters mPreBounceTsp;

    /**
     * Current programme bounds in epoch seconds, 0 when unknown; maybeAdvanceProgram moves them
     * along the schedule.
     */
    private long mProgramStart;
    private long mProgramStop;
    /**
     * Rebuffers counted within the retune window; the third sets the weak-stream state and, for
     * VOD, triggers a step down, which restarts the count.
     */
    private int mRebufferCount;
    private long mRebufferWindowMs; // bumps per beginPlayback(); late start() answers are dropped
    /**
     * True while a reconnect is scheduled, so further failures don't stack extra reconnects;
     * retryPlayback and onStop clear it.
     */
    private boolean mReconnectPending;
    private TextView mRemTime; // the original guide-built URL
    /**
     * Creds of the guide URL and of the session line as {origin, codeTail, secTail}; set together
     * only when both URLs parse, so restamp can swap one for the other.
     */
    private String[] mRestampFrom; // {origin, codeTail, secTail} of the guide creds
    private String[] mRestampTo;
    /**
     * Position to start at on the next player build; refreshed by releasePlayer,
     * onSaveInstanceState and finish.
     */
    private long mResumeMs;
    private int mResyncRestoreTries;
    /**
     * True while mAutoStepAudit reverts a step, so applySource doesn't arm a new audit for the
     * revert itself.
     */
    private boolean mReverting;
    /**
     * EPG schedule as parallel arrays of the same length: start and stop in epoch seconds, title
     * and description, all from EXTRA_PROGRAM_SCHEDULE.
     */
    private String[] mSchedDesc;

    private long[] mSchedStart;
    private long[] mSchedStop;
    private String[] mSchedTitle;
    private BroadcastReceiver mScreenWatch;
    private ScrubBar mScrub;

    /** Scrub feedback: shows the pending offset and the target time. */
    private TextView mScrubReadout;
    /**
     * True while a pending seek is shown but not yet committed; updateProgress then draws the
     * pending target and hideOverlay keeps the overlay up.
     */
    private boolean mScrubbing;
    /**
     * Presses in the current seek ramp, with mSeekDir the direction of that ramp; a direction
     * change restarts it.
     */
    private int mSeekCount;
    private int mSeekDir;
    private Format mSelAudioFormat;
    private String mSelAudioMime;
    // mAudioSelLang / mAudioSelCh hold the user's manual audio choice (language + channel
    // count), re-asserted after every track-table change.
    private String mSelAudioTrackLang;
    /**
     * True while a server stream session is open; endSession sends a stop only in that case.
     */
    private boolean mSessionOpen;
    /**
     * Live connections in a row that produced no bytes.
     */
    private int mSilentConnects;
    /**
     * Index into SPEEDS of the current playback speed; survives rebuilds because startPlayer
     * applies it to each new player.
     */
    private int mSpeedIdx;                  // playlist: source index each item is playing
    /**
     * Source list of the item shown in the source picker, parsed when the picker opened.
     */
    private JSONArray mSrcCur;
    private LinearLayout mSrcList;       // its end-of-window at last send

    /**
     * True while the shared picker overlay is visible; onKeyDown then routes keys to the picker.
     */
    private boolean mSrcOpen;          /* open CC card has a Find-subtitles row */
    private View mSrcPicker;

    private SharedPreferences mSrcPrefs;

    /**
     * Highlighted row in whichever picker is open.
     */
    private int mSrcSel;
    private long mStallStartMs;
    private int mStallTicks;
    /**
     * Playlist item to start at on the next build; kept in step with the player's index on release
     * and save.
     */
    private int mStartIndex;
    /**
     * elapsedRealtime of the last startPlayer, the zero point for start-up and audio timings.
     */
    private long mStartPlayerMs;
    private TextView mStatsView;

    private View mStillWatching;
    private TextView mStillWatchingBtn;
    private StreamsApi mStreams;
    private TextView mSubView;

    private SubtitleFetcher mSubs;
    private String mSubtitle;

    /**
     * Channel the viewer chose from "Also on"; returned in the result so the launcher can switch
     * to it.
     */
    private String mSwitchChannelUuid;
    /**
     * Position within mSwitchToTs for the next live build; openRecording sets both,
     * buildLiveSourceFactory and startPlayer consume them, and while mSwitchToTs is set
     * releasePlayer keeps the live state.
     */
    private long mSwitchToMs;
    private TimeshiftSource mSwitchToTs;
    /**
     * State of the automatic sync fix: deadline, server job id, status text for the picker, and
     * the recorder the last clip came from.
     */
    private long mSyncDeadlineMs;
    private String mSyncJobId;
    private String mSyncPhase;
    private TimeshiftSource mSyncSampleTs;
    /**
     * PCM tap installed by the latest audio sink build; checkAudioHealth reads its counters and
     * releasePlayer drops it.
     */
    private volatile SyntheticAudioCapturer mSynthCapturer;
    /**
     * Ensures synthetic capture is armed at most once per activity.
     */
    private boolean mSyntheticArmed;
    /**
     * Recording currently receiving the provider connection; null when none is open.
     */
    private TimeshiftSource mTimeshift;
    /**
     * When the player last reported an internal position discontinuity, 0 once the frozen-picture
     * check consumed it.
     */
    private long mTimestampJumpAtMs;
    private String mTitle;
    private TextView mTitleView;           /* open picker's source list */
    /**
     * Track list behind the open caption or audio picker; picker rows map onto it.
     */
    private List<TrackRef> mTrackCur;
    /**
     * Wall-clock ms of tune-in, the zero of the live rail; cleared together with the live history.
     */
    private long mTuneEpochMs;
    private ServiceConnection mUiKeepAlive;

    private View mUpNext;
    /**
     * Set by Watch credits so Up Next stays hidden for the rest of this item; cleared on item
     * change.
     */
    private boolean mUpNextCanceled;
    /**
     * Seconds left on the Up Next countdown; mUpNextSel below holds the highlighted button, 0 for
     * Play Now and 1 for Watch credits.
     */
    private int mUpNextCountdown;
    private TextView mUpNextHeading;
    private int mUpNextSel;
    private TextView mUpNextTitle;
    private TextView mUpPlayNow;
    private TextView mUpWatch;
    private String mUrl;

    private SurfaceView mVideo;

    /**
     * Read by IptvLoadControl on the player's playback thread; while set, the early 3 s resume
     * after a rebuffer is skipped.
     */
    private volatile boolean mWeakStream;
    /**
     * Last reported video size, reapplied whenever the root view changes size.
     */
    private VideoSize mVideoSize = VideoSize.UNKNOWN;
    /**
     * Item whose captions the viewer asked for, so only that fetch ends in a toast; -1 when none
     * is pending.
     */
    private int mCaptionAskedItem = -1;                        /* title-wide caption delay */
    /**
     * Caption-timing anchors of the current episode as {position ms, offset ms}, kept sorted by
     * position.
     */
    private final List<long[]> mCcAnchorList = new ArrayList<>(); /* current episode's {pos,ms}, ascending */
    /**
     * Anchor position edited by the current burst of nudges, -1 outside a burst; mCcBurstEnd
     * resets it.
     */
    private long mCcBurstPos = -1;
    private final Runnable mCcBurstEnd = () -> mCcBurstPos = -1L;       /* deliberate audio pick - outranks mAudioLang */
    /**
     * Title-wide caption delays keyed by ccTitleKey; mCcAnchors holds per-episode anchor lists
     * keyed by ccEpisodeKey. Both are returned in the result.
     */
    private JSONObject mCcOffsets = new JSONObject();  /* {title key: ms} caption delay */
    private JSONObject mCcAnchors = new JSONObject();
    /**
     * Cues last drawn from the fetched timeline, so unchanged cues skip a repaint.
     */
    private List<Cue> mCcShown = Collections.emptyList();

    private final Runnable mCcTick = this::tickFetchedCaptions;             // subtitles follow the user's toggle
    private String mCcSize = "medium";
    /**
     * Runs caption searches and timeline parsing one at a time, off the main thread.
     */
    private final ExecutorService mSubsExec = Executors.newSingleThreadExecutor();

    /**
     * Audio output mode from the intent: auto, pcm or passthrough. Any other value follows the
     * learned PCM flag like auto but never prefers platform Dolby.
     */
    private String mAudioMode = "auto";
    /**
     * Channel count of the viewer's audio pick, -1 when any count will do.
     */
    private int mAudioSelCh = -1;
    private boolean mCcEnabled = false;         /* per-item: pinned source index */
    /**
     * When false, remembered source labels are not applied at start and pins are ignored, leaving
     * automatic quality steps free to run.
     */
    private boolean mRememberSource = true;
    private boolean mMultiviewEnabled = false;
    // Single-shot auto-quality step per item, so a failing encode reverts
    // rather than walking the ladder.
    private int mAutoStepItem = -1;
    // Source index the auto-quality step replaced — the revert target.
    private int mAutoStepFromIdx = -1;
    /**
     * Screen height relative to a 1080-line layout; dp() multiplies every size by it.
     */
    private float mScale = 1.0F;
    /**
     * Pill order; refreshPills builds its label array in this same order, so both must change
     * together.
     */
    private final String[] PILL_IDS = { "cc", "audio", "sources", "speed", "sync", "stats", "multiview" };

    /**
     * Set by the multiview pill and returned as EXTRA_OPEN_MULTIVIEW.
     */
    private boolean mOpenMultiview = false;   // 0 = off, 1+ = override track index + 1
    /**
     * Which list the shared picker shows: source, cc, ccstyle, audio, sync or alsoon; empty before
     * the first open.
     */
    private String mPickerKind = "";
    // Measured delivery rate (kbps); -1 = no sample.
    private volatile long mDeliveryKbps = -1L;
    /**
     * Channel count and sample rate of the selected audio track, for diagnostics only.
     */
    private int mSelAudioCh = -1;
    private int mSelAudioRate = -1;
    // Elapsed-realtime at which audio was first seen advancing; -1 while it hasn't.
    private volatile long mAudioAdvancedAtMs = -1L;

    private final Runnable mAudioHealthRun = this::checkAudioHealth;
    /**
     * Why the last PCM downgrade ran, reported when its outcome is judged.
     */
    private String mDowngradeReason = "silent_passthrough";
    private final Runnable mAudioSinkRestoreRun = this::restoreAudioAfterBounce;
    private final Runnable mAudioResyncRestoreRun = this::restoreAudioAfterResync;
    private final Runnable mClearWeak = () -> setWeakStream(false);

    /**
     * How long maybeAutoStepUp waits after a rebuffer or a step before climbing; doubles after a
     * climb that rebuffered and returns to 90 s at the top rung.
     */
    private long mUpgradeWaitMs = 90000L;

    private final Runnable mShowBufferingRun = () -> showBuffering(mPendingBufferMsg);
    /**
     * Refusals retried in the current attempt; one retry is allowed before the login card.
     */
    private int mRefusedRetries = 0;
    private final Runnable mLiveReconnectRun = () -> {
        if (!isFinishing()) {
            retryPlayback();
        }
    };
    private final Runnable mLiveSteadyRun = () -> mLiveReconnects = 0;
    /**
     * Buffered position at the previous stall check, -1 after each player start.
     */
    private long mLastBufferedPos = -1L;
    private final Runnable mStallRun = this::checkStall;
    /**
     * Suffixes shown on the CC, Audio and Speed pills; empty shows the bare pill name.
     */
    private String mCcLabel = "";
    private String mAudioLabel = "";
    private String mSpeedLabel = "";
    /**
     * Main-thread handler that every Runnable here is posted to; callbacks from background threads
     * come back through it.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());
    /**
     * Watches the recording that receives the provider connection, given liveRunwayMs for how much
     * picture remains and onUpstreamLost for when the connection ends or goes quiet.
     */
    private final UpstreamWatch mUpstreamWatch = new UpstreamWatch(mUi, this::liveRunwayMs, this::onUpstreamLost);
    /**
     * Handover from a lost provider connection to a new one: the host first closes the current
     * recording, then openReplacementConnection opens its successor.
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

    /**
     * Waits until a new recording can follow the previous one and then calls onRecordingJoined.
     */
    private final RecordingJoin mJoin = new RecordingJoin(mUi, this::onRecordingJoined);

    /**
     * Recordings appended to the player after the one playing, in join order; onItemChanged pops
     * the head into mPlayingTs as playback moves into it.
     */
    private final List<TimeshiftSource> mLiveQueue = new ArrayList<>();
    private final Runnable mHideRun = this::hideOverlay;
    // Refreshes the progress readout every 500 ms while posted.
    private final Runnable mPollRun = new Runnable() {
        @Override
        public void run() {
            // The Runnable reposts itself unconditionally, so every post elsewhere is preceded by
            // removeCallbacks to avoid two loops; showErrorCard, releasePlayer's callers and
            // onStop stop it.
            updateProgress();
            mUi.postDelayed(this, 500L);
        }
    };
    // Commits the accumulated seek offset as one seek once input pauses.
    private final Runnable mSeekFlush = new Runnable() {
        @Override
        public void run() {
            // The offset is read and cleared before seeking, so a press arriving after this point
            // starts from the new position.
            long pendingMs = mPendingSeekMs;
            mPendingSeekMs = 0L;
            mScrubbing = false;
            mScrub.setScrubbing(false);
            // Live positions are rail positions counted from tune-in, so live goes through
            // seekLive, which may reopen an older recording. VOD example: at 100 s with +40 s
            // pending the seek lands at 140 s, clamped to the item's duration.
            if (pendingMs != 0L && mPlayer != null) {
                mLastUserSeekMs = SystemClock.elapsedRealtime();
                if (mIsLive) {
                    seekLive(clamp(livePositionMs() + pendingMs));
                } else {
                    mPlayer.seekTo(clamp(mPlayer.getCurrentPosition() + pendingMs));
                }
            }
            updateProgress();
        }
    };
    /**
     * Item index last reported by onItemChanged; cwIndex and the Up Next checks read it.
     */
    private int mReportedIndex = -1;
    /**
     * Item whose finish was last posted, so a finish goes out once per item until a later progress
     * beat for it re-arms it.
     */
    private int mCwFinishedIndex = -1;
    /**
     * Item and position of the last post, so an idle player's beats are not posted again.
     */
    private int mCwLastIndex = -1;
    private long mCwLastPosMs = -1L;
    // Counts the up-next countdown down only while playback is actually running.
    private final Runnable mUpNextTick = new Runnable() {
        @Override
        public void run() {
            boolean playing = mPlayer != null
                    && mPlayer.getPlayWhenReady()
                    && mPlayer.getPlaybackState() == Player.STATE_READY;
            if (playing) {
                mUpNextCountdown--;
            }
            updateUpNext();
            // The countdown drops only in playing ticks, so about 10 s of actual playback pass
            // before the next item starts; the tick keeps reposting until advanceToNext or
            // hideUpNext removes it.
            if (playing && mUpNextCountdown <= 0) {
                PlayerJournal.log("up next: countdown ran out, playing the next episode");
                advanceToNext();
            } else {
                mUi.postDelayed(this, 1000L);
            }
        }
    };
    // Reports the VOD playhead every 30 s.
    private final Runnable mCwRun = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && !mIsLive) {
                long currentPosition = mPlayer.getCurrentPosition();
                long max = Math.max(0L, mPlayer.getDuration());
                // The state is CW_FROM_PLAYHEAD, so a periodic report becomes a finish only past
                // 90% of the duration.
                postCw(cwIndex(), currentPosition, max, CW_FROM_PLAYHEAD);
            }
            mUi.postDelayed(this, 30000L);
        }
    };
    /**
     * Serialises stream session calls (start, heartbeat, stop) so a stop cannot overtake the start
     * it ends.
     */
    private final ExecutorService mStreamsExec = Executors.newSingleThreadExecutor();
    // The open session's holder logins.
    private final List<String> mHolders = new ArrayList<>();

    /** How a source change was triggered. */
    private enum SourceSwitch { MANUAL, AUTO_STEP, FAILOVER }

    /**
     * wire is the value sent as an event's kind field; postCw emits PROGRESS and FINISH, and
     * queueWatchEvent compares queued kinds against FINISH.
     */
    private enum WatchKind {
        START("start"),
        PROGRESS("progress"),
        FINISH("finish"),
        ABANDON("abandon"),
        QUEUE("queue");

        final String wire;

        WatchKind(String wire) {
            this.wire = wire;
        }
    }

    // Reports the stream slot state every minute while a session is open;
    // re-opens the slot when the server no longer knows the session.
    private final Runnable mSessionHeartbeat = new Runnable() {
        @Override
        public void run() {
            if (!mSessionOpen || mPlayer == null) return;
            // Only BUFFERING is reported as stalled; paused, ready and ended players are all
            // reported as playing.
            String state = mPlayer.getPlaybackState() == Player.STATE_BUFFERING ? "stalled" : "playing";
            List<StreamsApi.SlotReport> slots =
                    Collections.singletonList(new StreamsApi.SlotReport(0, state, null));
            mStreamsExec.execute(() -> {
                // The heartbeat runs on the streams executor. A false answer reopens the slot with
                // a 10 s timeout; the answer of that start is not applied to the player that is
                // already running.
                if (!mStreams.heartbeat(slots)) {
                    Log.w(TAG, "stream heartbeat: session gone server-side \u2014 re-opening the slot");
                    try {
                        mStreams.start(mIsLive ? mChannelUuid : null,
                                !mIsLive ? mGuideUrl : null, 10000);
                    } catch (Exception e) {
                        Log.w(TAG, "re-open failed: " + e);
                    }
                }
            });
            // Reposted before the asynchronous call completes; the loop ends on the next run after
            // mSessionOpen clears or the player is released, and endSession removes it outright.
            mUi.postDelayed(this, SESSION_HEARTBEAT_MS);
        }
    };
    /**
     * Frames per second for the last FRAME_WATCH_WINDOW_S samples, written at mFrameWindowNext as
     * a ring.
     */
    private final int[] mFrameWindow = new int[FRAME_WATCH_WINDOW_S];

    private final Runnable mFrameWatchRun = this::checkFrameProgress;
    /**
     * When the upgrade wait was last doubled; limits doublings to one per 10 minutes.
     */
    private long mLastSpeedRetuneMs = 0L;
    // Source failover: the item being failed over, the source it started from, and when.
    private int mFailoverOrigin = -1;
    private int mFailoverItem = -1;

    // Reverts an auto-quality step whose new source lacks the audio language
    // the previous one offered, and blocks that ladder entry.
    private final Runnable mAutoStepAudit = new Runnable() {
        @Override
        public void run() {
            int item = mAutoStepItem;
            int fromIdx = mAutoStepFromIdx;
            String lang = mAutoStepLang;
            // Cleared first so the revert below, which goes through applySource with mReverting
            // set, doesn't re-arm the audit.
            clearAutoStepAudit();
            if (item < 0 || fromIdx < 0 || mPlayer == null) return;
            // The viewer moved to another item meanwhile, so there is no step left to judge.
            if (item != curItem()) return;
            // The new encode offers the language, so the step stands.
            if (offersLanguage(mPlayer.getCurrentTracks(), lang)) return;
            Log.w(TAG,
                    "auto-quality: reverting step \u2014 new encode has no " + lang
                    + " audio; provider source tags can't be trusted");
            // Blocking the ladder stops the next quality probe from stepping onto the same bad
            // entry again.
            if (mLadderBlocked != null && item < mLadderBlocked.length) {
                mLadderBlocked[item] = true;
            }
            mReverting = true;
            // Reverting through applySource keeps the position; mReverting is reset in finally so
            // an exception cannot leave audits disabled.
            try {
                applySource(item, fromIdx, SourceSwitch.AUTO_STEP);
            } finally {
                mReverting = false;
            }
        }
    };

    // Periodically gives VOD playback a chance to step up in quality.
    private final Runnable mQualityProbe = new Runnable() {
        @Override public void run() {
            if (mPlayer != null && !mIsLive) maybeAutoStepUp();
            // Reposts every 30 s whether or not a step happened; releasePlayer removes it.
            mUi.postDelayed(this, 30_000);
        }
    };   // cached after the first read
    /**
     * Raw EDID audio caps with newlines turned into |, or "unavailable" when no file was readable;
     * empty before the first read and used only in diagnostics.
     */
    private String mEdidRaw = "";   // a clip upload is in flight

    /**
     * Audio offset in microseconds, read on the playback thread by the forwarding sink;
     * setAudioSyncMs writes it together with mAudioSyncMs.
     */
    private volatile long mAudioSyncUs = 0;       // current offset applied to the audio clock
    private int mAudioSyncMs = 0;                 // manual click accumulates onto this
    /**
     * True while an automatic sync fix runs; every server callback checks it and quits once the
     * fix has finished.
     */
    private boolean mSyncBusy = false;
    private final Runnable mSyncPollRun = this::pollSyncJob;
    private int mSyncSentAttempt = 0;         // last attempt a clip was sent for
    /**
     * True while the clip upload thread runs; onSyncJobState starts no second upload and keeps the
     * status text meanwhile.
     */
    private boolean mSyncUploading = false;    // recorder that served the last clip
    /**
     * Recording end time, in the recorder's ms, when the last clip was cut; a retry needs 60 s of
     * new recording past it.
     */
    private long mSyncSampleEndMs = -1;
    private final Runnable mSyncPersistRun = this::persistManualSync;

    /**
     * Index used for watch reports and art. It follows mReportedIndex, which onItemChanged
     * updates, so during a transition it can lag the player's own index; single titles and an
     * unreported playlist use 0.
     */
    private int cwIndex() {
        // Prefer the index Qt reported for a playlist, else position 0.
        return (mPlaylist && mReportedIndex >= 0) ? mReportedIndex : 0;
    }

    // Human label for a playlist item: SxEy when known, else its title, else its index.
    private String itemLabel(int i) {
        try {
            if (mCwItems != null && i >= 0 && i < mCwItems.length()) {
                JSONObject it = mCwItems.getJSONObject(i);
                // Both fields must be present and non-null; a non-numeric value throws, is
                // swallowed, and the label falls back to the title. Example: season 2, episode 5
                // gives S2E5.
                if (!it.isNull("season") && !it.isNull("episode")) {
                    return "S" + it.getInt("season") + "E" + it.getInt("episode");
                }
            }
        } catch (Exception ignored) {}
        if (mPlTitles != null && i >= 0 && i < mPlTitles.length) {
            return "\"" + mPlTitles[i] + "\"";
        }
        return "item " + i;
    }

    // Screen state and hdmi plug events, logged to the player journal.
    private void watchScreen() {
        mScreenWatch = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent in) {
                String a = in.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(a)) PlayerJournal.log("screen off");
                else if (Intent.ACTION_SCREEN_ON.equals(a)) PlayerJournal.log("screen on");
                else if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(a)) {
                    boolean on = in.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
                    PlayerJournal.log("hdmi " + (on ? "connected" : "disconnected"));
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        // If registration throws, mScreenWatch is nulled so onDestroy doesn't try to unregister
        // it.
        try { registerReceiver(mScreenWatch, f); } catch (Exception e) { mScreenWatch = null; }
    }

    // Posts a progress or finish event for playlist item i. State 2 or >= 90%
    // watched counts as finished; progress below 30 s and unchanged positions
    // are skipped.
    private void postCw(int i, long posMs, long durMs, int state) {
        if (mCwUrl == null || mCwUrl.isEmpty() || mCwToken == null || mCwToken.isEmpty()
                || mCwItems == null || mCwExec == null) return;
        if (i < 0 || i >= mCwItems.length()) return;
        double pos = posMs / 1000.0, dur = durMs / 1000.0;
        // Example: a 50-minute item (3000 s) reported at 2700 s is at exactly 90% and posts a
        // finish; at 25 s it is under the 30 s minimum and nothing is sent.
        boolean finish = (state == CW_TRUE_END) || (dur > 0 && pos >= dur * WATCH_DONE_FRACTION);
        if (!finish && pos < WATCH_MIN_RESUME_SECS) return;

        if (finish) {
            if (i == mCwFinishedIndex) return;   // already posted for this item
            mCwFinishedIndex = i;
        } else if (i == mCwFinishedIndex) {
            mCwFinishedIndex = -1;                     // rewatch: allow next finish
        }
        // Dedup only progress beats; finish events are guarded above.
        if (!finish && i == mCwLastIndex && posMs == mCwLastPosMs) {
            return;   // idle heartbeat: nothing moved
        }
        mCwLastIndex = i;
        mCwLastPosMs = posMs;

        // Merge position into the Qt-provided item.
        String body;
        try {
            // Parsing a string copy keeps the put calls below from changing the object stored in
            // mCwItems.
            JSONObject payload = new JSONObject(mCwItems.getJSONObject(i).toString());
            payload.put("kind", (finish ? WatchKind.FINISH : WatchKind.PROGRESS).wire);
            // A finish reports the full duration as its position, so the item reads as complete
            // even when the player stopped a little short of the end.
            payload.put("position_secs", finish && dur > 0 ? dur : pos);
            payload.put("duration_secs", dur);
            body = payload.toString();
        } catch (Exception e) {
            return;
        }
        if (finish) PlayerJournal.log("watched " + itemLabel(i)
                + " to the end (" + fmt(durMs) + ")");
        // Only finishes get a journal line; progress beats stay out of the journal.
        postWatchEvent(body);
    }

    // Posts a watch event off-thread; renews the token once on 401 and queues
    // the event for Qt when the post fails.
    private void postWatchEvent(String body) {
        ExecutorService exec = mCwExec;
        if (exec == null || mCwUrl == null || body == null) return;
        try {
            // mCwToken is read when the task runs, not when it was queued, so an event queued
            // behind a renewal already uses the new token.
            exec.execute(() -> {
                int code = httpPost(mCwUrl, body, mCwToken, 8000, "cw post");
                // One renewal per event; a second 401 falls through to queueing.
                if (code == 401 && renewCwToken()) {
                    code = httpPost(mCwUrl, body, mCwToken, 8000, "cw post (renewed)");
                }
                // A request that failed outright returns -1, which is also outside 2xx, so network
                // errors queue the event too.
                if (code < 200 || code >= 300) {
                    PlayerJournal.log("watch post failed (http " + code + "), queued for later");
                    queueWatchEvent(body);
                }
            });
        } catch (Exception e) {
            // executor shut down
        }
    }

    // Renews the cw token via POST {api}/devices/token using the device
    // credentials from the launch intent. Blocking; call off the UI thread.
    // Returns true if mCwToken was replaced with a fresh token.
    private boolean renewCwToken() {
        if (mCwMachineId == null || mCwMachineId.isEmpty()
                || mCwDeviceSecret == null || mCwDeviceSecret.isEmpty()) {
            Log.w(TAG,
                    "token renewal skipped: no device credentials in the launch intent");
            return false;
        }
        String api = apiBase();
        if (api == null) {
            Log.w(TAG,
                    "token renewal skipped: cw_url has an unexpected shape");
            return false;
        }
        String tokenUrl = api + "/devices/token";
        HttpURLConnection c = null;
        try {
            JSONObject body = new JSONObject();
            body.put("machine_id", mCwMachineId);
            body.put("device_secret", mCwDeviceSecret);
            // profile_id is copied from the current token's claims so the renewed token keeps the
            // same profile; without the claim the field is left out of the request.
            String profileId = jwtClaim(mCwToken, "profile_id");
            if (profileId != null && !profileId.isEmpty()) body.put("profile_id", profileId);
            c = (HttpURLConnection) new URL(tokenUrl).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // Any non-2xx answer keeps the old token, and the caller's 401 handling stops there.
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "token renewal http " + code);
                return false;
            }
            String raw = new String(readAll(c.getInputStream()), "UTF-8");
            String fresh = new JSONObject(raw).optString("token", "");
            if (fresh.isEmpty()) {
                Log.w(TAG, "token renewal returned no token");
                return false;
            }
            // Written from the executor thread; the field is volatile so later main-thread reads
            // see it.
            mCwToken = fresh;
            Log.i(TAG, "token renewed mid-session");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "token renewal failed: " + e);
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // Decode one claim from a JWT payload segment. Decode-only, no signature
    // verification. Null when the token or claim is missing.
    private static String jwtClaim(String token, String claim) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        // A JWT has three dot-separated parts and the middle one is the base64url JSON claim set,
        // so anything with another part count is rejected before decoding.
        if (parts.length != 3) return null;
        try {
            byte[] json = Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING
                            | Base64.NO_WRAP);
            // optString with a null fallback yields null when the claim is missing.
            return new JSONObject(new String(json, "UTF-8")).optString(claim, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end in 4 KiB chunks and returns everything read; used for small API
     * responses.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // POST JSON to urlStr, with a bearer token when given; returns the HTTP
    // code, or -1 if the request itself failed.
    private static int httpPost(String urlStr, String body, String token, int readTimeoutMs,
                                String tag) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // Connect timeout is fixed at 8 s whatever read timeout the caller passes.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes("UTF-8"));
            // getResponseCode sends the request and waits for the status; connection errors throw
            // and become -1 in the catch below.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, tag + " http " + code);
            }
            // Non-2xx codes are returned rather than thrown, so callers branch on the number.
            return code;
        } catch (Exception e) {
            Log.w(TAG, tag + " failed: " + e);
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Append one watch event to the queue file for Qt to replay. One JSON
    // object per line, newest last. Writes via a temp file and rename; drops
    // the event when the queue would reach 256 KB. Failures are logged.
    private void queueWatchEvent(String body) {
        java.io.FileOutputStream fos = null;
        try {
            if (mCwQueueFile == null || mCwQueueFile.isEmpty() || body == null) return;
            JSONObject ev = new JSONObject(body);
            // An event without an entry_key never supersedes anything and is only appended.
            String key = ev.optString("entry_key", "");
            boolean isFinish = WatchKind.FINISH.wire.equals(ev.optString("kind"));
            File f = new File(mCwQueueFile);
            // The new event supersedes queued events for the same entry_key,
            // except that a progress event never replaces a queued finish.
            List<String> lines = new ArrayList<>();
            if (f.exists()) {
                try (java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(new FileInputStream(f), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.isEmpty()) continue;
                        JSONObject old = parseQueuedLine(line);
                        // Example for key K: a queued progress for K is dropped when a new
                        // progress or finish for K arrives; a queued finish for K survives a new
                        // progress, so both end up queued. Lines that don't parse are kept as they
                        // are.
                        boolean superseded = old != null && !key.isEmpty()
                                && key.equals(old.optString("entry_key", ""))
                                && (isFinish || !WatchKind.FINISH.wire.equals(
                                old.optString("kind")));
                        if (!superseded) lines.add(line);
                    }
                }
            }
            // Newlines inside the event are flattened so each event stays one line of the file.
            lines.add(body.replace('\n', ' ').replace('\r', ' '));
            StringBuilder sb = new StringBuilder();
            for (String l : lines) { sb.append(l).append('\n'); }
            byte[] data = sb.toString().getBytes("UTF-8");
            // The limit applies to the whole rewritten file, so once the queue is near 256 KiB
            // every new event is dropped and the file stays as it was.
            if (data.length >= CW_QUEUE_MAX_BYTES) {
                Log.w(TAG, "cw queue full \u2014 dropping event");
                return;
            }
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            // Written to a .tmp sibling and renamed over the queue, so an interrupted write leaves
            // the previous queue file whole.
            File tmp = new File(f.getPath() + ".tmp");
            fos = new java.io.FileOutputStream(tmp, false);
            fos.write(data);
            fos.close();
            // Nulled after a clean close so the finally block doesn't close it a second time.
            fos = null;
            if (!tmp.renameTo(f)) throw new IOException("rename failed");
            Log.i(TAG, "cw post queued for Qt to replay ("
                    + lines.size() + " queued)");
        } catch (Exception e) {
            Log.w(TAG, "cw queue write failed: " + e);
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Null for a line that isn't a JSON object; queueWatchEvent then keeps that line unchanged.
     */
    private static JSONObject parseQueuedLine(String line) {
        try { return new JSONObject(line); } catch (Exception e) { return null; }
    }

    /** POST `json` to `url` off-thread, logging under `tag`. No-op when any
     *  input is missing or the background executor has already gone away. */
    private void postJson(final String url, final String json, final String token,
                          final int readTimeoutMs, final String tag, final boolean sync) {
        // sync only adds a success log line; httpPost logs every failure. Nothing is retried or
        // queued here, unlike watch events.
        ExecutorService exec = mCwExec;
        if (exec == null || url == null || json == null) return;
        try {
            exec.execute(() -> {
                int code = httpPost(url, json, token, readTimeoutMs, tag);
                if (sync && code >= 200 && code < 300) Log.i(TAG, tag + " posted ok");
            });
        } catch (Exception e) {
            // executor shut down
        }
    }

    /**
     * Tell the server the client's playback pipeline hit an error. Fire-and-forget;
     * best-effort. {@code errorCode} defaults to "UNKNOWN".
     */
    private void postPlaybackError(String errorCode, String detail) {
        String tok = mCwToken;
        String base = apiBase();
        // Without an API base (a cw URL that doesn't end in /watch-events), a token or the
        // executor, nothing is sent.
        if (base == null || tok == null || mCwExec == null) return;
        String url = base + "/client/playback-error";
        String json;
        try {
            JSONObject o = new JSONObject();
            o.put("error_code", errorCode != null ? errorCode : "UNKNOWN");
            // Kind is live, download when the current item is a file: URI, otherwise vod.
            o.put("kind", mIsLive ? "live" : (playingLocalFile() ? "download" : "vod"));
            if (mTitle != null) o.put("title", mTitle);
            if (detail != null) o.put("detail", detail);
            json = o.toString();
        } catch (Exception e) {
            return;
        }
        postJson(url, json, tok, 8000, "playback-error beacon", false);
    }

    // Stream-health beacon (delivery rate, rebuffer count), at most once every
    // 5 minutes. Fire-and-forget; best-effort.
    private void postStreamHealth() {
        long now = SystemClock.elapsedRealtime();
        // The five-minute limit runs from the last beacon actually queued; the stamp is set only
        // after the base and token checks pass.
        if (mLastStreamHealthBeaconMs != 0
                && now - mLastStreamHealthBeaconMs < STREAM_HEALTH_BEACON_MS) return;
        String tok = mCwToken;
        String base = apiBase();
        if (base == null || tok == null) return;
        mLastStreamHealthBeaconMs = now;
        String url = base + "/client/stream-health";
        String json;
        try {
            JSONObject o = new JSONObject();
            o.put("kind", mIsLive ? "live" : "vod");
            if (mTitle != null) o.put("title", mTitle);
            // -1 when no delivery sample has been taken yet.
            o.put("delivered_kbps", mDeliveryKbps);
            o.put("rebuffers", mRebufferCount);
            json = o.toString();
        } catch (Exception e) {
            return;
        }
        postJson(url, json, tok, 8000, "stream-health beacon", false);
    }

    // True when the source being played is a local file: URI.
    private boolean playingLocalFile() {
        // Starts from mUrl but prefers the player's current item URI, which differs for playlist
        // items and restamped URLs.
        String uri = mUrl;
        ExoPlayer p = mPlayer;
        if (p != null) {
            MediaItem cur = p.getCurrentMediaItem();
            if (cur != null && cur.localConfiguration != null) {
                uri = cur.localConfiguration.uri.toString();
            }
        }
        return uri != null && uri.startsWith("file:");
    }

    /**
     * Reads all launch extras into fields before any view or player exists, because the view
     * builders here and beginPlayback in onStart read them. Order matters: parseAlsoOn needs
     * mIsLive, mTitle and the programme bounds already set, and StreamsApi needs apiBase, which
     * needs mCwUrl. The content view is built last and the overlay is shown at once.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        try {
            SentryAndroid.init(getApplicationContext());
        } catch (Throwable e) {
            Log.w(TAG, "Sentry init (player process) failed: " + e);
        }
        // Runs after Sentry init so an incident marked before a restart can still be sent.
        reportPendingAudioIncident();
        // Keeps the screen awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bindUiKeepAlive();
        Intent intent = getIntent();
        mUrl = intent != null ? intent.getStringExtra(EXTRA_STREAM_URL) : null;
        mChannelUuid = intent != null ? intent.getStringExtra(EXTRA_CHANNEL_UUID) : null;
        try {
            String audioOffset = intent != null ? intent.getStringExtra(EXTRA_AUDIO_OFFSET_MS) : null;
            // A non-numeric offset falls back to 0 instead of failing the launch.
            setAudioSyncMs(audioOffset != null && !audioOffset.isEmpty() ? Integer.parseInt(audioOffset) : 0);
        } catch (NumberFormatException e) {
            setAudioSyncMs(0);
        }
        mTitle = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        mSubtitle = intent != null ? intent.getStringExtra(EXTRA_SUBTITLE) : null;
        mDescription = intent != null ? intent.getStringExtra(EXTRA_DESCRIPTION) : null;
        mChannelName = intent != null ? intent.getStringExtra(EXTRA_CHANNEL_NAME) : null;
        mChannelLogo = intent != null ? intent.getStringExtra(EXTRA_CHANNEL_LOGO) : null;
        mPoster = intent != null ? intent.getStringExtra(EXTRA_POSTER) : null;
        mIsLive = intent != null && intent.getBooleanExtra(EXTRA_IS_LIVE, false);
        mProgramStart = intent != null ? intent.getLongExtra(EXTRA_PROGRAM_START, 0L) : 0L;
        mProgramStop = intent != null ? intent.getLongExtra(EXTRA_PROGRAM_STOP, 0L) : 0L;
        parseSchedule(intent != null ? intent.getStringExtra(EXTRA_PROGRAM_SCHEDULE) : null);
        parseAlsoOn(intent != null ? intent.getStringExtra(EXTRA_ALSO_ON) : null);
        String audioMode = intent != null ? intent.getStringExtra(EXTRA_AUDIO_MODE) : null;
        // A missing or empty mode means auto.
        mAudioMode = audioMode == null || audioMode.isEmpty() ? "auto" : audioMode;
        String audioLang = intent != null ? intent.getStringExtra(EXTRA_AUDIO_LANG) : null;
        mAudioLang = audioLang;
        // The first listed language is the one selected.
        mAudioSelLang = audioLang != null && !audioLang.isEmpty()
                ? mAudioLang.split(",")[0].trim().toUpperCase(Locale.US) : null;
        // CC starts on only when the extra is exactly "1".
        mCcEnabled = intent != null && "1".equals(intent.getStringExtra(EXTRA_CC_ENABLED));
        String ccSize = intent != null ? intent.getStringExtra(EXTRA_CC_SIZE) : null;
        // An unknown size string keeps the default medium.
        if (ccSizeIndex(ccSize) >= 0) {
            mCcSize = ccSize;
        }
        String ccOffsets = intent != null ? intent.getStringExtra(EXTRA_CC_OFFSETS) : null;
        if (ccOffsets != null) {
            try {
                // Unparsable caption timing JSON leaves the empty map in place for this session.
                mCcOffsets = new JSONObject(ccOffsets);
            } catch (JSONException ignored) {}
        }
        String ccAnchors = intent != null ? intent.getStringExtra(EXTRA_CC_ANCHORS) : null;
        if (ccAnchors != null) {
            try {
                mCcAnchors = new JSONObject(ccAnchors);
            } catch (JSONException ignored) {}
        }
        // Remembering sources defaults to on; only "0" turns it off.
        mRememberSource = intent == null || !"0".equals(intent.getStringExtra(EXTRA_REMEMBER_SOURCE));
        mMultiviewEnabled = intent != null && "1".equals(intent.getStringExtra(EXTRA_MULTIVIEW_ENABLED));
        if (intent != null) {
            String playlistFile = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
            // If the file is missing, unreadable or has no urls, playback falls back to the single
            // EXTRA_STREAM_URL.
            if (playlistFile != null && !playlistFile.isEmpty() && loadPlaylistFromFile(playlistFile)) {
                mPlaylist = true;
                mSrcPrefs = getSharedPreferences("norladex_player_sources", MODE_PRIVATE);
                // Per-item arrays are sized from the URL list; the other playlist arrays may be
                // shorter, so every reader bounds-checks them.
                int count = mPlUrls.length;
                mPlActiveSource = new int[count];
                mPlSourceCount = new int[count];
                mPinnedSource = new int[count];
                mLadderBlocked = new boolean[count];
                for (int i = 0; i < mPlUrls.length; i++) {
                    mPlSourceCount[i] = mPlSources != null && i < mPlSources.length
                            ? sourceArrayLength(mPlSources[i]) : 0;
                    mPinnedSource[i] = -1;
                }
                // Example for the clamp below: a requested start of 7 in a 5-item playlist becomes
                // 4 and a negative index becomes 0; after recreation the saved index wins over the
                // extra.
                int requestedIndex = intent.getIntExtra(EXTRA_PL_START_INDEX, 0);
                // A recreated activity resumes on the item it was showing.
                int startIndex = Math.max(0,
                        Math.min(savedState != null ? savedState.getInt(STATE_ITEM_INDEX, requestedIndex)
                                : requestedIndex,
                        mPlUrls.length - 1));
                mStartIndex = startIndex;
                mReportedIndex = startIndex;
                mUrl = mPlUrls[startIndex];
                // A language remembered for this title overrides the intent's first language.
                String rememberedLang = rememberedAudioLang(startIndex);
                if (!rememberedLang.isEmpty()) {
                    mAudioSelLang = rememberedLang;
                }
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
        // Fallback title when neither the extras nor the playlist provide one.
        if (mTitle == null) {
            mTitle = "Now Playing";
        }
        if (savedState != null) {
            // Saved state wins over the launch extra so a recreated activity resumes where it was.
            mResumeMs = savedState.getLong(STATE_RESUME_MS, 0L);
        } else if (intent != null) {
            mResumeMs = intent.getLongExtra(EXTRA_RESUME_MS, 0L);
        }
        if (intent != null) {
            mCwUrl = intent.getStringExtra(EXTRA_CW_URL);
            mCwToken = intent.getStringExtra(EXTRA_CW_TOKEN);
            mCwMachineId = intent.getStringExtra(EXTRA_CW_MACHINE_ID);
            mCwDeviceSecret = intent.getStringExtra(EXTRA_CW_DEVICE_SECRET);
            mCwQueueFile = intent.getStringExtra(EXTRA_CW_QUEUE_FILE);
            // cw items from the playlist file take priority over EXTRA_CW_ITEMS.
            if (mCwItems == null) {
                String cwItems = intent.getStringExtra(EXTRA_CW_ITEMS);
                if (cwItems != null && !cwItems.isEmpty()) {
                    try {
                        mCwItems = new JSONArray(cwItems);
                    } catch (Exception e) {
                        mCwItems = null;
                    }
                }
            }
            mAnchorMachineId = intent.getStringExtra(EXTRA_ANCHOR_MACHINE_ID);
            mAnchorDeviceSecret = intent.getStringExtra(EXTRA_ANCHOR_DEVICE_SECRET);
            mAnchorUrl = intent.getStringExtra(EXTRA_ANCHOR_URL);
        }
        if (mCwExec == null) {
            mCwExec = Executors.newSingleThreadExecutor();
        }
        mStreams = new StreamsApi(apiBase(), mCwMachineId, mCwDeviceSecret);
        // mGuideUrl keeps the launch URL; beginPlayback may point mUrl at a session URL, and a
        // start without an answer falls back to this one.
        mGuideUrl = mUrl;
        // Caption fetching is VOD-only; live leaves mSubs and both caption arrays null.
        if (!mIsLive) {
            int itemCount = mPlaylist ? mPlUrls.length : 1;
            mSubs = new SubtitleFetcher(apiBase(), getCacheDir());
            mCaptionFile = new String[itemCount];
            mCaptionState = new int[itemCount];
        }
        Log.i(TAG, "onCreate url="
                + (mUrl != null ? redactUrl(mUrl) : "<bundled test clip>") + " title=" + mTitle
                + " resumeMs=" + mResumeMs);
        PlayerJournal.open(this);
        PlayerJournal.log("player open " + (mIsLive ? "live" : "vod") + " \""
                + mTitle + "\""
                + (mPlaylist ? ", playlist of " + mPlUrls.length + " from " + itemLabel(mStartIndex) : "")
                + (mResumeMs > 0L ? ", resume at " + fmt(mResumeMs) : "")
                + (savedState != null ? " (recreated)" : ""));
        watchScreen();
        // UI is laid out for a 1080p panel and scaled to the real height.
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        // Example: a 720-line screen gives 0.667, so dp(48) becomes 32 px; a 2160-line screen
        // gives 2.
        mScale = heightPixels > 0 ? heightPixels / 1080.0F : 1.0F;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Anything that is not a TV gets touch controls.
        mHandset = uiModeManager == null
                || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.addView(mVideo = new SurfaceView(this), frame(MATCH, MATCH, Gravity.CENTER));
        // Any change of the root's size re-fits the video surface to the last known video size.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                applyVideoAspect(mVideoSize);
            }
        });
        // The tap catcher sits above the video but below every layer added after it, so overlay
        // controls still receive their own taps.
        if (mHandset) {
            View tapCatcher = new View(this);
            tapCatcher.setOnClickListener(v -> onSurfaceTap());
            root.addView(tapCatcher, frame(MATCH, MATCH, Gravity.CENTER));
        }
        // Add order is draw order: captions lowest, then overlay, Up Next, still-watching, picker,
        // health chip, buffering, and the error card on top.
        root.addView(buildCaptionView());
        root.addView(buildOverlay());
        root.addView(buildUpNext());
        root.addView(buildStillWatching());
        root.addView(buildPicker());
        root.addView(buildHealthChip());
        root.addView(buildBuffering());
        root.addView(buildErrorCard());
        setContentView(root);
        // The overlay starts visible and hides itself after 4.5 s.
        showOverlay();
    }

    /**
     * Builds the bottom control overlay: a gradient scrim, the art and text header, the transport
     * row (play button, times, scrub bar, live badge) and the pill row, plus a back button on
     * handsets and the hidden stats box. The views go into fields that updateProgress,
     * refreshPills and applyItemMeta update later.
     */
    private View buildOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        mOverlay = overlay;
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xCC000000, 0xF5000000}));
        overlay.addView(scrim, frame(MATCH, dp(460), Gravity.BOTTOM));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        mTitleView = label(44, TEXT_PRIMARY, true);
        mTitleView.setText(mTitle);
        mTitleView.setMaxLines(2);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(mTitleView);
        mSubView = label(24, TEXT_SECONDARY, false);
        mSubView.setText(mSubtitle == null ? "" : mSubtitle);
        mSubView.setMaxLines(1);
        mSubView.setEllipsize(TextUtils.TruncateAt.END);
        mSubView.setVisibility(mSubtitle != null && !mSubtitle.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        subParams.topMargin = dp(8);
        textColumn.addView(mSubView, subParams);
        mDescView = label(26, TEXT_SECONDARY, false);
        mDescView.setText(mDescription != null ? mDescription : "");
        mDescView.setMaxLines(2);
        mDescView.setEllipsize(TextUtils.TruncateAt.END);
        mDescView.setVisibility(mDescription != null && !mDescription.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        descParams.topMargin = dp(8);
        textColumn.addView(mDescView, descParams);
        // Live shows the channel logo and name; VOD shows the poster.
        boolean showChannel = mIsLive && mChannelName != null && !mChannelName.isEmpty();
        // Poster art only for VOD with a poster URL; live needs a channel name, while the logo
        // itself may still fail to load.
        boolean showPoster = !mIsLive && hasArt();
        if (showChannel || showPoster) {
            LinearLayout artColumn = new LinearLayout(this);
            artColumn.setOrientation(LinearLayout.VERTICAL);
            artColumn.setGravity(Gravity.CENTER_HORIZONTAL);
            int artWidth = dp(150);
            // The logo box is 150 × 88 dp; posters use a 2:3 box of 150 × 225 dp.
            int artHeight = showChannel ? dp(88) : Math.round(artWidth * 1.5F);
            mArtView = new ImageView(this);
            // Hidden until art actually arrives, so a failed fetch leaves no empty frame.
            mArtView.setVisibility(View.GONE);
            if (showChannel) {
                GradientDrawable logoBackground = new GradientDrawable();
                logoBackground.setColor(0x12FFFFFF);
                logoBackground.setCornerRadius(dp(8));
                mArtView.setBackground(logoBackground);
                mArtView.setPadding(dp(10), dp(10), dp(10), dp(10));
                mArtView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                mArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            artColumn.addView(mArtView, new LinearLayout.LayoutParams(artWidth, artHeight));
            if (showChannel) {
                TextView channelLabel = label(21, TEXT_SECONDARY, true);
                channelLabel.setText(mChannelName);
                channelLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                channelLabel.setMaxLines(2);
                channelLabel.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams channelParams = new LinearLayout.LayoutParams(artWidth, WRAP);
                channelParams.topMargin = dp(8);
                artColumn.addView(channelLabel, channelParams);
            }
            LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(WRAP, WRAP);
            artParams.rightMargin = dp(32);
            header.addView(artColumn, artParams);
            // Starts loading straight away; showArt reveals the view on success.
            loadArt();
        }
        header.addView(textColumn, lin(0, WRAP, 1.0F));
        column.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));
        mScrubReadout = label(24, TEXT_PRIMARY, true);
        mScrubReadout.setGravity(Gravity.CENTER);
        mScrubReadout.setVisibility(View.GONE);
        LinearLayout.LayoutParams readoutParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        readoutParams.topMargin = dp(10);
        column.addView(mScrubReadout, readoutParams);
        LinearLayout transport = new LinearLayout(this);
        transport.setOrientation(LinearLayout.HORIZONTAL);
        transport.setGravity(Gravity.CENTER_VERTICAL);
        // Starts with the pause glyph because playback begins with play-when-ready set.
        mPlayIcon = makeCircle(0xFFFFFFFF, "\u2759\u2759", 28, 0xFF000000);
        mPlayIcon.setOnClickListener(v -> {
            togglePause();
            showOverlay();
        });
        transport.addView(mPlayIcon, linSize(64, 0, dp(16)));
        mCurTime = label(21, TEXT_MUTED, true);
        mCurTime.setMaxLines(1);
        mCurTime.setWidth(dp(mIsLive ? 96 : 88));
        transport.addView(mCurTime);
        // Bar height is 72 dp on handsets for touch and 24 dp on TV.
        transport.addView(mScrub = new ScrubBar(this, mScale), lin(0, dp(mHandset ? 72 : 24), 1.0F));
        if (mHandset) {
            wireTouchScrub();
        }
        if (mIsLive) {
            mLiveBadge = label(20, ACCENT_LIVE, true);
            mLiveBadge.setText("\u25cf LIVE");
            transport.addView(mLiveBadge, lin(WRAP, WRAP, dp(12), dp(4)));
        }
        mRemTime = label(21, TEXT_MUTED, true);
        mRemTime.setMaxLines(1);
        mRemTime.setWidth(dp(mIsLive ? 96 : 88));
        mRemTime.setGravity(Gravity.END);
        LinearLayout.LayoutParams remParams = lin(WRAP, WRAP, dp(12), 0);
        transport.addView(mRemTime, remParams);
        LinearLayout.LayoutParams transportParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        transportParams.topMargin = dp(24);
        column.addView(transport, transportParams);
        LinearLayout pillRow = new LinearLayout(this);
        pillRow.setOrientation(LinearLayout.HORIZONTAL);
        pillRow.setGravity(Gravity.CENTER_HORIZONTAL);
        mPills = new TextView[PILL_IDS.length];
        for (int i = 0; i < PILL_IDS.length; i++) {
            TextView pill = makePill();
            mPills[i] = pill;
            final int index = i;
            // A click runs the same path as D-pad focus followed by OK: focus the pill, then
            // activate it.
            pill.setOnClickListener(v -> {
                mInControls = true;
                mFocusedPill = index;
                refreshPills();
                activatePill();
                showOverlay();
            });
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(WRAP, dp(52));
            pillParams.leftMargin = i == 0 ? 0 : dp(16);
            pillRow.addView(pill, pillParams);
        }
        LinearLayout.LayoutParams pillRowParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        pillRowParams.topMargin = dp(24);
        column.addView(pillRow, pillRowParams);
        refreshPills();
        FrameLayout.LayoutParams columnParams = frame(MATCH, WRAP, Gravity.BOTTOM);
        columnParams.leftMargin = dp(96);
        columnParams.rightMargin = dp(96);
        columnParams.bottomMargin = dp(54);
        overlay.addView(column, columnParams);
        if (mHandset) {
            TextView backButton = makeCircle(0x66000000, "\u2190", 34, TEXT_PRIMARY);
            backButton.setOnClickListener(v -> finishWithResult());
            FrameLayout.LayoutParams backParams = frame(dp(64), dp(64), Gravity.TOP | Gravity.START);
            backParams.leftMargin = dp(32);
            backParams.topMargin = dp(32);
            overlay.addView(backButton, backParams);
        }
        mStatsView = new TextView(this);
        mStatsView.setTextColor(TEXT_SECONDARY);
        // The size is in pixels, straight from dp().
        mStatsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18));
        mStatsView.setTypeface(Typeface.MONOSPACE);
        mStatsView.setBackgroundColor(0xB0000000);
        mStatsView.setPadding(dp(16), dp(12), dp(16), dp(12));
        mStatsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams statsParams = frame(WRAP, WRAP, Gravity.TOP | Gravity.START);
        statsParams.leftMargin = dp(48);
        statsParams.topMargin = dp(48);
        overlay.addView(mStatsView, statsParams);
        return overlay;
    }

    /** Live: the channel logo. VOD: the current item's poster, else the launch poster. */
    private String artUrl() {
        if (mIsLive) {
            return mChannelLogo;
        }
        // Uses cwIndex, so during a transition the poster follows the reported item; an empty
        // per-item poster falls back to the launch poster.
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

    /**
     * A cache hit shows the art at once; a miss fetches on a new thread and posts the result back.
     * A failed fetch leaves the view hidden.
     */
    private void loadArt() {
        String url = artUrl();
        if (mArtView != null && url != null && !url.isEmpty()) {
            Bitmap cached = ART_CACHE.get(url);
            if (cached != null) {
                showArt(url, cached);
                return;
            }
            new Thread(() -> {
                Bitmap fetched = fetchBitmap(url);
                if (fetched == null) {
                    return;
                }
                ART_CACHE.put(url, fetched);
                // Cached before posting, so a later item with the same URL hits the cache even if
                // this one is no longer current.
                mUi.post(() -> showArt(url, fetched));
            }, "art-fetch").start();
        }
    }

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
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Example: a 2000 × 1500 image gets sample 2, because 2000 / 4 = 500 is already below
            // 512, and decodes at 1000 × 750; a 600 × 900 image keeps sample 1.
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= ART_MAX_PX || bounds.outHeight / (sample * 2) >= ART_MAX_PX) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // decodeByteArray returns null for data it cannot decode, which loadArt handles like a
            // failed fetch.
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            // Every art kind logs under this message, posters included.
            Log.i(TAG, "channel logo fetch failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Caption view: centered at the bottom, 160 dp in from each side and 64 dp up, hidden until
     * there is text; its size and outline come from applyCcSize.
     */
    private View buildCaptionView() {
        mCaptionView = new OutlinedTextView(this, 0xFF000000);
        mCaptionView.setTextColor(TEXT_PRIMARY);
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

    /**
     * Joins the text of every cue that has text, one per line; cues without text, such as image
     * cues, are skipped. An empty result hides the view.
     */
    private void showCues(List<Cue> cues) {
        if (mCaptionView == null) return;
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        for (Cue cue : cues) {
            if (cue.text == null || cue.text.length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(cue.text);
        }
        mCaptionView.setText(sb);
        mCaptionView.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void applyCcSize() {
        if (mCaptionView == null) return;
        int idx = ccSizeIndex(mCcSize);
        // Example: medium is 38 dp, which is 38 px at scale 1, with an outline of 38 / 9 ≈ 4.2 px;
        // the outline never drops below 2 px.
        int sp = CC_SIZE_DP[Math.max(0, idx)];
        int px = dp(sp);
        mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        mCaptionView.setOutlineWidth(Math.max(2f, px / 9f));
    }

    /**
     * Position of a size key in CC_SIZES, -1 when unknown; callers clamp -1 to 0 when indexing the
     * parallel arrays.
     */
    private static int ccSizeIndex(String size) {
        for (int i = 0; i < CC_SIZES.length; i++) if (CC_SIZES[i].equals(size)) return i;
        return -1;
    }

    /**
     * Checks whether the fetched caption sidecar is the selected text track and, if so, parses
     * that item's file into a timeline and starts the 100 ms draw tick. Drawing from the timeline
     * instead of the player's cues lets ccOffsetAt shift captions in either direction.
     */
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
                        && id.contains(FETCHED_CC_ID)) {
                    if (mCaptionFile != null
                            && idx >= 0
                            && idx < mCaptionFile.length) {
                        wantPath = mCaptionFile[idx];
                    }
                }
            }
        }
        // Same file as already loaded, or still none: nothing to do, which matters because this
        // runs on every track change.
        if (java.util.Objects.equals(wantPath, mCcTimelinePath)) return;
        stopFetchedCaptions();
        if (wantPath == null) return;
        mCcTimelinePath = wantPath;
        // The item's caption timing is loaded before parsing starts, so the very first tick
        // already uses it.
        loadCcTiming(idx);
        String path = wantPath;
        mSubsExec.execute(
                () -> {
                    CaptionTimeline tl = CaptionTimeline.load(path);
                    mUi.post(
                            () -> {
                                if (!path.equals(mCcTimelinePath)) return; // cleared/switched
                                if (tl == null) {
                                    Log.w(
                                            TAG,
                                            "caption timeline failed to parse, drawing unshifted: " + path);
                                    mCcTimelinePath = null; // so a re-select retries the fetch
                                    return;
                                }
                                mCcTimeline = tl;
                                tickFetchedCaptions();
                            });
                });
    }

    /**
     * Draw tick for fetched captions. Example: at 65.0 s with an offset of -500 ms the timeline is
     * asked for 65.5 s, so captions appear half a second earlier; with +500 it asks for 64.5 s. It
     * reposts itself every 100 ms until stopFetchedCaptions removes it.
     */
    private void tickFetchedCaptions() {
        mUi.removeCallbacks(mCcTick);
        if (mPlayer == null || mCcTimeline == null) return;
        // Shift the player position by the caption offset, then look the cues up in microseconds.
        long posMs = mPlayer.getCurrentPosition();
        long sourceUs = (posMs - ccOffsetAt(posMs)) * 1000L;
        List<Cue> cues = mCcTimeline.at(sourceUs);
        // List equality compares the cue objects, so the view is redrawn only when the set of
        // active cues changes.
        if (!cues.equals(mCcShown)) {
            mCcShown = cues;
            showCues(cues);
        }
        mUi.postDelayed(mCcTick, 100L);
    }

    /**
     * Also clears the drawn text; afterwards onCues draws the player's own cues again.
     */
    private void stopFetchedCaptions() {
        mUi.removeCallbacks(mCcTick);
        mCcTimeline = null;
        mCcTimelinePath = null;
        mCcShown = Collections.emptyList();
        showCues(mCcShown);
    }

    /**
     * Top-center pill for weak-stream and no-audio notices, hidden by default.
     */
    private View buildHealthChip() {
        mHealthChip = new TextView(this);
        mHealthChip.setTextColor(TEXT_PRIMARY);
        mHealthChip.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(20));
        mHealthChip.setPadding(dp(20), dp(10), dp(20), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(24));
        bg.setColor(0xCC1A1D24);
        mHealthChip.setBackground(bg);
        mHealthChip.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(40);
        mHealthChip.setLayoutParams(lp);
        return mHealthChip;
    }

    /**
     * Centered spinner and label, hidden until showBuffering makes them visible.
     */
    private View buildBuffering() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        ProgressBar bar = new ProgressBar(this);
        bar.setIndeterminate(true);
        bar.getIndeterminateDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        wrap.addView(bar, new LinearLayout.LayoutParams(dp(64), dp(64)));
        mBufferingLabel = label(24, TEXT_SECONDARY, false);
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

    /**
     * Shows immediately and cancels any delayed show, so the text set here is not replaced by
     * mPendingBufferMsg afterwards.
     */
    private void showBuffering(String msg) {
        mUi.removeCallbacks(mShowBufferingRun);
        if (mBufferingView == null) return;
        if (mBufferingLabel != null) mBufferingLabel.setText(msg);
        mBufferingView.setVisibility(View.VISIBLE);
    }

    // Shows the indicator only if buffering lasts longer than 450 ms.
    private void showBufferingDelayed(String msg) {
        mPendingBufferMsg = msg;
        // When the indicator is already up, only the pending message is stored; the visible label
        // keeps its text.
        if (mBufferingView == null || mBufferingView.getVisibility() == View.VISIBLE) return;
        mUi.removeCallbacks(mShowBufferingRun);
        mUi.postDelayed(mShowBufferingRun, BUFFER_FLICKER_MS);
    }

    /**
     * Also cancels a pending delayed show, so a short BUFFERING never flashes the spinner.
     */
    private void hideBuffering() {
        mUi.removeCallbacks(mShowBufferingRun);
        if (mBufferingView != null) mBufferingView.setVisibility(View.GONE);
    }

    /**
     * Error card built once; showErrorCard fills in its title and body. The holder is full screen
     * with the card centered, and key handling follows mErrorShown rather than the view.
     */
    private View buildErrorCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(56), dp(44), dp(56), dp(44));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(28));
        bg.setColor(0xF0151820);
        card.setBackground(bg);
        mErrorTitle = label(34, TEXT_PRIMARY, true);
        mErrorTitle.setGravity(Gravity.CENTER);
        card.addView(mErrorTitle);
        mErrorBody = label(24, TEXT_SECONDARY, false);
        mErrorBody.setGravity(Gravity.CENTER);
        mErrorBody.setMaxWidth(dp(760));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(16);
        card.addView(mErrorBody, bp);
        mErrorHint = label(20, ACCENT, true);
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
        // A null exception, as passed by the reconnect, stall and silent-upstream give-ups, counts
        // as unspecified and gets the live or title wording.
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

    /**
     * Playback errors also offer other channels carrying the same programme; login errors only
     * show the card.
     */
    private void showError(String title, String body, PlaybackException e) {
        showErrorCard(title, body, e);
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
        mErrorShown = true;
        hideBuffering();
        mUi.removeCallbacks(mPollRun);
        if (mOverlay != null) mOverlay.setVisibility(View.GONE);
        placeCaptions(false);
        if (mHealthChip != null) mHealthChip.setVisibility(View.GONE);
        if (mPlayer != null) {
            try {
                mPlayer.setPlayWhenReady(false);
            } catch (Exception ignored) {
            }
        }
        if (mErrorTitle != null) mErrorTitle.setText(title);
        if (mErrorBody != null) mErrorBody.setText(body);
        if (mErrorCard != null) mErrorCard.setVisibility(View.VISIBLE);
        Log.w(TAG, "playback error shown to user: " + (e != null ? e.getErrorCodeName() : "startup"));
    }

    private void dismissError() {
        mErrorShown = false;
        if (mErrorCard != null) mErrorCard.setVisibility(View.GONE);
        mUi.removeCallbacks(mPollRun);
        mUi.post(mPollRun);
        showOverlay();
    }

    private void retryPlayback() {
        mReconnectPending = false;
        mErrorShown = false;
        mDeadChannelShown = false;
        if (mErrorCard != null) mErrorCard.setVisibility(View.GONE);
        releasePlayer();
        beginPlayback();
        showOverlay();
    }

    // Resets the live reconnect budget, before a retry the viewer asked for.
    private void resetLiveReconnect() {
        mUi.removeCallbacks(mLiveReconnectRun);
        mReconnectPending = false;
        mLiveReconnects = 0;
        mLiveReconnectWindowMs = 0L;
        mRefusedRetries = 0;
        mSilentConnects = 0;
    }

    // True when there is a server session to open/close for what is playing now.
    private boolean sessionApplies() {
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
        if (cur == null || !cur[0].equals(mRestampFrom[0]) || !cur[1].equals(mRestampFrom[1]) || !cur[2].equals(mRestampFrom[2])) return url;
        String tailStart = url.substring(url.indexOf("://") + 3);
        String[] seg = tailStart.split("/", -1);
        seg[seg.length - 3] = mRestampTo[1];
        seg[seg.length - 2] = mRestampTo[2];
        StringBuilder sb = new StringBuilder(mRestampTo[0]);
        for (int i = 1; i < seg.length; i++) sb.append('/').append(seg[i]);
        return sb.toString();
    }

    // Open a server session for what is about to play (live by channel uuid, VOD by guide URL),
    // then start the player. With no session to open, or no answer from the server, the guide
    // URL plays without one.
    private void beginPlayback() {
        if (mPlayer != null) return;
        if (!sessionApplies()) {
            startPlayer();
            return;
        }
        final int myGen = ++mIssueSerial;
        final String uuid = mIsLive ? mChannelUuid : null;
        final String guideUrl = !mIsLive ? mGuideUrl : null;
        mStreamsExec.execute(
                () -> {
                    StreamsApi.Start start = null;
                    String err = null;
                    try {
                        start = mStreams.start(uuid, guideUrl, SESSION_START_TIMEOUT_MS);
                    } catch (Exception e) {
                        err = e.toString();
                    }
                    final StreamsApi.Start s = start;
                    final String e = err;
                    mUi.post(
                            () -> {
                                if (myGen != mIssueSerial || isFinishing()) return;
                                // Guard: the player may already have started.
                                if (mPlayer != null) return;
                                if (s == null) {
                                    Log.w(
                                            TAG,
                                            "stream start: no answer ("
                                                    + e
                                                    + ") — playing the guide URL, no session");
                                    PlayerJournal.log("stream start: server did not answer, playing without a session");
                                    mSessionOpen = false;
                                    mUrl = mGuideUrl;
                                    mRestampFrom = mRestampTo = null;
                                    startPlayer();
                                    return;
                                }
                                if (!s.allowed) {
                                    Log.w(TAG, "stream start: not allowed (" + s.blockedReason + ")");
                                    PlayerJournal.log("stream start: not allowed (" + s.blockedReason + ")");
                                    showLoginError("Your subscription isn't active", "Sign in on tvapp.example to sort it out.", null);
                                    return;
                                }
                                mHolders.clear();
                                mHolders.addAll(s.holders);
                                if ("held".equals(s.unfilled)) {
                                    Log.i(TAG, "stream start: held by " + mHolders);
                                    PlayerJournal.log("stream start: every login busy, held by " + mHolders);
                                    mSessionOpen = false;
                                    showLoginError(whoIsWatching() + " watching", "Your provider login is in use. Try again when it's free, or add another login on tvapp.example to watch on both.", null);
                                    return;
                                }
                                mSessionOpen = true;
                                if (mIsLive) {
                                    mUrl = s.streamUrl != null ? s.streamUrl : mGuideUrl;
                                } else {
                                    // VOD plays the guide URL; restamp() swaps its creds for the
                                    // session's when both are recognizable.
                                    mUrl = mGuideUrl;
                                    mRestampFrom = streamCreds(mGuideUrl);
                                    mRestampTo = s.streamUrl != null ? streamCreds(s.streamUrl) : null;
                                    if (mRestampTo == null) mRestampFrom = null;
                                }
                                Log.i(
                                        TAG,
                                        "stream start: line="
                                                + s.lineId
                                                + (s.speculative ? " (speculative)" : "")
                                                + (s.streamUrl != null && !s.streamUrl.equals(mGuideUrl) ? " url=recomposed" : " url=guide")
                                                + " holders="
                                                + mHolders);
                                PlayerJournal.log("stream start: ok, line " + s.lineId + (s.speculative ? " (speculative)" : ""));
                                startPlayer();
                                mUi.removeCallbacks(mSessionHeartbeat);
                                mUi.postDelayed(mSessionHeartbeat, SESSION_HEARTBEAT_MS);
                            });
                });
    }

    // Builds the player for what plays now (the live recording, an HLS live stream, or the VOD
    // items), starts it at the saved item and position, and posts the watch loops.
    private void startPlayer() {
        if (mPlayer != null) return;
        mStartPlayerMs = SystemClock.elapsedRealtime();
        mPlaybackStarted = false;
        mStallTicks = 0;
        mStallStartMs = 0L;
        mLastBufferedPos = -1L;
        mLastRendered = 0;
        mFrameWindowFilled = 0;
        mFrameWindowNext = 0;
        mFrameZeroRun = 0;
        mFramePeak = 0;
        mAudioAdvancedAtMs = -1L;
        warmupAudioHal();
        MediaSource.Factory sources;
        if (mIsLive) {
            // Position 0 of the live rail is the moment of tune-in.
            if (mTuneEpochMs == 0) mTuneEpochMs = System.currentTimeMillis();
            sources = isHlsUrl(mUrl) ? buildHlsLiveSourceFactory() : buildLiveSourceFactory();
        } else {
            sources = buildVodSourceFactory();
        }
        final ExoPlayer player = new ExoPlayer.Builder(this, buildRenderersFactory())
                .setMediaSourceFactory(sources)
                .setLoadControl(new IptvLoadControl(deepRefillGateMs()))
                .setAudioAttributes(playbackAudioAttributes(), true)
                .build();
        mPlayer = player;
        player.setVideoSurfaceView(mVideo);
        TrackSelectionParameters.Builder tsp = player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages(preferredAudioLanguages());
        applyCcDefault(tsp);
        player.setTrackSelectionParameters(tsp.build());
        player.setPlaybackParameters(new PlaybackParameters(SPEEDS[mSpeedIdx]));
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Events from a player that was already replaced are ignored.
                if (mPlayer != player) return;
                onPlayerState(state);
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                if (mPlayer != player) return;
                onPlaybackFailed(e);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (mPlayer != player) return;
                noteSelectedAudio(tracks);
                noteAutoStepTracks(tracks);
                reassertAudio(tracks);
                reassertCc(tracks);
                syncCcLabel(tracks);
                updateFetchedCaptions(tracks);
            }

            @Override
            public void onCues(androidx.media3.common.text.CueGroup cueGroup) {
                // Fetched captions are drawn from their timeline, shifted; embedded ones as sent.
                if (mPlayer != player || mCcTimelinePath != null) return;
                showCues(cueGroup.cues);
            }

            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                if (mPlayer != player) return;
                onItemChanged(reason);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                Player.PositionInfo newPosition, int reason) {
                // The source jumped its timestamps on its own (not a seek or an item change).
                if (reason == Player.DISCONTINUITY_REASON_INTERNAL) {
                    mTimestampJumpAtMs = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (mPlayer != player) return;
                mVideoSize = videoSize;
                applyVideoAspect(videoSize);
                Format vf = player.getVideoFormat();
                applyPreferredMode(videoSize.width, videoSize.height, vf != null ? vf.frameRate : -1f);
            }
        });
        player.addAnalyticsListener(new androidx.media3.exoplayer.analytics.AnalyticsListener() {
            @Override
            public void onAudioUnderrun(EventTime t, int bufferSize, long bufferSizeMs, long sinceLastFeedMs) {
                mAudioUnderruns++;
            }

            @Override
            public void onAudioPositionAdvancing(EventTime t, long playoutStartSystemTimeMs) {
                if (mAudioAdvancedAtMs < 0L) mAudioAdvancedAtMs = SystemClock.elapsedRealtime();
            }
        });
        if (mIsLive) {
            // The recording's data source ignores the URI; the stream URL names the item.
            player.setMediaItem(MediaItem.fromUri(mUrl), mSwitchToMs);
            mSwitchToMs = 0L;
        } else if (mPlaylist) {
            List<MediaItem> items = new ArrayList<>(mPlUrls.length);
            for (int i = 0; i < mPlUrls.length; i++) {
                items.add(buildItem(Uri.parse(restamp(preferredUrlFor(i))), i));
            }
            player.setMediaItems(items, mStartIndex, Math.max(0L, mResumeMs));
        } else {
            player.setMediaItem(buildItem(Uri.parse(restamp(mUrl)), 0), Math.max(0L, mResumeMs));
        }
        player.prepare();
        player.setPlayWhenReady(true);
        Log.i(TAG, "player started " + (mIsLive ? "live" : "vod") + " at "
                + (mIsLive ? "live" : itemLabel(mPlaylist ? mStartIndex : 0) + " " + fmt(mResumeMs)));
        mUi.removeCallbacks(mPollRun);
        mUi.post(mPollRun);
        mUi.postDelayed(mStallRun, STALL_CHECK_MS);
        mUi.postDelayed(mFrameWatchRun, FRAME_WATCH_TICK_MS);
        mUi.postDelayed(mAudioHealthRun, 6000L);
        if (!mIsLive) {
            mUi.postDelayed(mCwRun, 30000L);
            mUi.postDelayed(mQualityProbe, 30_000);
        }
    }

    private void onPlayerState(int state) {
        long now = SystemClock.elapsedRealtime();
        if (state == Player.STATE_BUFFERING) {
            showBufferingDelayed(mPlaybackStarted ? "Buffering\u2026" : "Loading\u2026");
            mUi.removeCallbacks(mLiveSteadyRun);
            // A rebuffer is a stall after playback started that no seek of the viewer's caused.
            if (mPlaybackStarted && mStallStartMs == 0L && now - mLastUserSeekMs > 2000L
                    && now - mCaptionAttachMs > 2000L) {
                mStallStartMs = now;
                noteRebuffer(now);
            }
        } else if (state == Player.STATE_READY) {
            hideBuffering();
            if (mStallStartMs > 0L) {
                long stallMs = now - mStallStartMs;
                mStallStartMs = 0L;
                mStallTicks = 0;
                if (stallMs >= RESYNC_STALL_MS) resyncAudioAfterStall(stallMs);
            }
            if (!mPlaybackStarted) {
                mPlaybackStarted = true;
                mSilentConnects = 0;
                PlayerJournal.log("playing " + (mIsLive ? "\"" + mTitle + "\"" : itemLabel(curItem()))
                        + " after " + (now - mStartPlayerMs) + "ms");
                maybeArmSyntheticCapture();
            }
            // A card a later recovery made stale goes away once playback runs again.
            if (mErrorShown && mPlayer.getPlayWhenReady()) dismissError();
            if (mIsLive) {
                mUi.removeCallbacks(mLiveSteadyRun);
                mUi.postDelayed(mLiveSteadyRun, LIVE_STEADY_MS);
            }
        } else if (state == Player.STATE_ENDED) {
            hideBuffering();
            if (mIsLive) {
                // The recording ran out. A handover in progress carries on by itself; a join
                // still waiting now waits only as long as a stopped picture allows.
                if (mHandover.pending()) return;
                if (mTimeshift != null && mTimeshift.recording() && mTimeshift != mPlayingTs) {
                    mJoin.begin(mLiveHistory.before(mTimeshift), mTimeshift, RecordingJoin.WAIT_WHILE_STOPPED_MS);
                    return;
                }
                scheduleLiveReconnect("stream ended");
                return;
            }
            int idx = curItem();
            postCw(idx, mCurDurMs, mCurDurMs, CW_TRUE_END);
            PlayerJournal.log("reached the end of " + itemLabel(idx));
            finishWithResult();
        }
    }

    // Rebuffers pile up on a weak stream: tell the viewer and, on a playlist, step quality down.
    private void noteRebuffer(long now) {
        // Counting starts afresh when the last rebuffer is long past.
        if (now - mLastRebufferMs > SPEED_RETUNE_WINDOW_MS) mRebufferCount = 0;
        mRebufferCount++;
        mLastRebufferMs = now;
        // A rebuffer soon after a climb means the climb was too early: wait longer next time.
        if (mLastUpStepMs > 0L && now - mLastUpStepMs < SPEED_RETUNE_WINDOW_MS
                && now - mLastSpeedRetuneMs > SPEED_RETUNE_WINDOW_MS) {
            mLastSpeedRetuneMs = now;
            mUpgradeWaitMs = Math.min(UPGRADE_WAIT_MAX_MS, mUpgradeWaitMs * 2);
        }
        Log.w(TAG, "rebuffer #" + mRebufferCount + " at " + fmt(mPlayer.getCurrentPosition()));
        if (mRebufferCount >= 3) {
            setWeakStream(true);
            if (!mIsLive) maybeAutoStepDown();
        }
    }

    private void onPlaybackFailed(PlaybackException e) {
        Log.w(TAG, "player error " + e.getErrorCodeName() + ": " + e.getMessage());
        PlayerJournal.log("player error " + e.getErrorCodeName());
        hideBuffering();
        if (tryAudioPcmFallback(e)) return;
        Throwable cause = e.getCause();
        int http = cause instanceof HttpDataSource.InvalidResponseCodeException
                ? ((HttpDataSource.InvalidResponseCodeException) cause).responseCode : -1;
        if (mIsLive) {
            if (!encodeLooksMissing(e)) {
                onProviderRefused(http);
                return;
            }
            scheduleLiveReconnect(e.getErrorCodeName());
            return;
        }
        if (!encodeLooksMissing(e)) {
            showLoginInUse(http, e);
            postPlaybackError(e.getErrorCodeName(), "http " + http);
            return;
        }
        if (tryNextSource()) return;
        showPlaybackError(e);
        postPlaybackError(e.getErrorCodeName(), e.getMessage());
    }

    private void onItemChanged(int reason) {
        int idx = mPlayer.getCurrentMediaItemIndex();
        if (mIsLive) {
            // The player moved on to the next joined recording.
            if (!mLiveQueue.isEmpty()) mPlayingTs = mLiveQueue.remove(0);
            return;
        }
        int prev = mReportedIndex;
        if (idx == prev && reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) return;
        mReportedIndex = idx;
        mAwaitNewItem = true;
        mUpNextCanceled = false;
        hideUpNext();
        if (mPlTitles != null && idx >= 0 && idx < mPlTitles.length) mTitle = mPlTitles[idx];
        applyItemMeta(idx);
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            // The previous item played to its end.
            if (prev >= 0) postCw(prev, mCurDurMs, mCurDurMs, CW_TRUE_END);
            noteAutoAdvance();
        }
        PlayerJournal.log("now playing " + itemLabel(idx));
    }

    // Tries the live connection again after a short pause, a few times a minute at most; past
    // that the viewer gets the error card.
    private void scheduleLiveReconnect(String why) {
        if (mReconnectPending || mErrorShown || isFinishing()) return;
        long now = SystemClock.elapsedRealtime();
        if (now - mLiveReconnectWindowMs > LIVE_RECONNECT_WINDOW_MS) {
            mLiveReconnectWindowMs = now;
            mLiveReconnects = 0;
        }
        if (mLiveReconnects >= LIVE_RECONNECT_MAX) {
            Log.w(TAG, "live reconnect: budget spent (" + why + ")");
            showPlaybackError(null);
            postPlaybackError("LIVE_RECONNECT_EXHAUSTED", why);
            return;
        }
        mLiveReconnects++;
        mReconnectPending = true;
        Log.w(TAG, "live reconnect " + mLiveReconnects + "/" + LIVE_RECONNECT_MAX + ": " + why);
        PlayerJournal.log("live: reconnecting (" + why + ")");
        showBuffering("Reconnecting\u2026");
        mUi.removeCallbacks(mLiveReconnectRun);
        mUi.postDelayed(mLiveReconnectRun, LIVE_RECONNECT_BACKOFF_MS);
    }

    // Closes the stream session beginPlayback opened, and stops its heartbeat.
    private void endSession() {
        mUi.removeCallbacks(mSessionHeartbeat);
        if (!mSessionOpen) return;
        mSessionOpen = false;
        final StreamsApi streams = mStreams;
        try {
            mStreamsExec.execute(streams::stop);
        } catch (Exception e) {
            // executor shut down
        }
    }

    // Every STALL_CHECK_MS: a stall that makes no buffering progress is counted in ticks. Live,
    // a connection that never sent a byte counts as silent; a long stall reconnects (live) or
    // fails over (VOD).
    private void checkStall() {
        if (mPlayer == null) return;
        mUi.postDelayed(mStallRun, STALL_CHECK_MS);
        long buffered = mPlayer.getBufferedPosition();
        boolean stuck = mPlayer.getPlayWhenReady() && !mErrorShown
                && mPlayer.getPlaybackState() == Player.STATE_BUFFERING && buffered == mLastBufferedPos;
        mLastBufferedPos = buffered;
        if (!stuck) {
            mStallTicks = 0;
            return;
        }
        mStallTicks++;
        if (mIsLive && mStallTicks == STALL_TICKS_SILENT && mTimeshift != null
                && mTimeshift.recordedBytes() == 0) {
            String cause = mTimeshift.noBytesCause() != null ? mTimeshift.noBytesCause()
                    : mTimeshift.tcpConnected() ? "connected, no bytes" : "no connection";
            if (++mSilentConnects >= SILENT_CONNECTS_GIVEUP) {
                Log.w(TAG, "live: provider sends nothing (" + cause + ") — giving up");
                showPlaybackError(null);
                postPlaybackError("SILENT_UPSTREAM", cause);
                return;
            }
            scheduleLiveReconnect("silent connection: " + cause);
            return;
        }
        if (mStallTicks < STALL_TICKS_GIVEUP) return;
        mStallTicks = 0;
        Log.w(TAG, "stalled " + (STALL_TICKS_GIVEUP * STALL_CHECK_MS) + "ms without progress");
        if (mIsLive) {
            scheduleLiveReconnect("stalled");
        } else if (!tryNextSource()) {
            showPlaybackError(null);
            postPlaybackError("STALLED", "no buffering progress at " + fmt(mPlayer.getCurrentPosition()));
        }
    }

    // Every FRAME_WATCH_TICK_MS while playing: frames out of the video decoder per second, over a
    // FRAME_WATCH_WINDOW_S window. A picture that froze after a timestamp jump reconnects live; an
    // encode that gives too few frames for its own peak fails over to the next source.
    private void checkFrameProgress() {
        if (mPlayer == null) return;
        mUi.postDelayed(mFrameWatchRun, FRAME_WATCH_TICK_MS);
        androidx.media3.exoplayer.DecoderCounters dc = mPlayer.getVideoDecoderCounters();
        if (dc == null || !mPlayer.isPlaying()) return;
        dc.ensureUpdated();
        // Frames skipped to keep up still came out of the decoder in time.
        int out = dc.renderedOutputBufferCount + dc.skippedOutputBufferCount;
        int frames = Math.max(0, out - mLastRendered);
        mLastRendered = out;
        mFrameWindow[mFrameWindowNext] = frames;
        mFrameWindowNext = (mFrameWindowNext + 1) % FRAME_WATCH_WINDOW_S;
        if (mFrameWindowFilled < FRAME_WATCH_WINDOW_S) mFrameWindowFilled++;
        mFramePeak = Math.max(mFramePeak, frames);
        mFrameZeroRun = frames == 0 ? mFrameZeroRun + 1 : 0;
        long now = SystemClock.elapsedRealtime();
        if (mIsLive && mFrameZeroRun >= TIMESTAMP_JUMP_FROZEN_S && mTimestampJumpAtMs > 0L
                && now - mTimestampJumpAtMs < TIMESTAMP_JUMP_RECENT_MS) {
            Log.w(TAG, "picture frozen " + mFrameZeroRun + "s after a timestamp jump — reconnecting");
            mTimestampJumpAtMs = 0L;
            scheduleLiveReconnect("picture frozen after a timestamp jump");
            return;
        }
        if (mFrameWindowFilled < FRAME_WATCH_WINDOW_S || mFramePeak == 0) return;
        // Far behind live, the recording plays from disk and the provider's pace doesn't matter.
        if (mIsLive && liveEdgeMs() - livePositionMs() > FRAME_WATCH_MAX_BEHIND_MS) return;
        int sum = 0;
        for (int f : mFrameWindow) sum += f;
        if (sum >= FRAME_WATCH_MIN_SHARE * mFramePeak * FRAME_WATCH_WINDOW_S) return;
        Log.w(TAG, "frame watch: " + sum + " frames in " + FRAME_WATCH_WINDOW_S
                + "s against a peak of " + mFramePeak + "/s");
        // A new window starts, so one starved stretch acts once.
        mFrameWindowFilled = 0;
        mFramePeak = 0;
        if (!mIsLive) tryNextSource();
    }

    private String whoIsWatching() {
        if (mHolders.size() > 1) return "Other TVs in your home are";
        return (mHolders.isEmpty() ? "Another TV in your home" : mHolders.get(0)) + " is";
    } // EPG: epoch seconds

    private void setWeakStream(boolean on) {
        mWeakStream = on;
        if (mHealthChip == null) return;
        if (on) {
            mHealthChip.setText("Your TV provider is sending this stream slowly right now");
            mHealthChip.setVisibility(View.VISIBLE);
            Log.w(TAG, "stream-health: WEAK provider stream — delivered≈" + mDeliveryKbps
                    + "kbps, rebuffers=" + mRebufferCount);
            postStreamHealth();
            // The chip is advisory: clear it again after 45 seconds.
            mUi.removeCallbacks(mClearWeak);
            mUi.postDelayed(mClearWeak, 45_000L);
        } else {
            mHealthChip.setVisibility(View.GONE);
            mUi.removeCallbacks(mClearWeak);
        }
    }
    // The decoder gives only silence: tell the viewer on the health chip.
    private void showNoAudioNote() {
        if (mHealthChip == null) return;
        mHealthChip.setText("No sound is coming through for this stream");
        mHealthChip.setVisibility(View.VISIBLE);
        Log.w(TAG, "audio-health: decoder gives only silence — told the viewer");
        mUi.removeCallbacks(mClearWeak);
        mUi.postDelayed(mClearWeak, 45_000L);
    }

    private TextView makePill() {
        TextView ch = new TextView(this);
        ch.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(21));
        ch.setGravity(Gravity.CENTER);
        ch.setPadding(dp(20), 0, dp(20), 0);
        ch.setTypeface(ch.getTypeface(), Typeface.BOLD);
        return ch;
    }

    private void refreshPills() {
        if (mPills == null) return;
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
            if (PILL_IDS[i].equals("sources"))
                mPills[i].setVisibility(currentSourceCount() > 1 ? View.VISIBLE : View.GONE);
            if (PILL_IDS[i].equals("multiview")) {
                boolean show = mMultiviewEnabled && mIsLive
                        && mChannelUuid != null && !mChannelUuid.isEmpty();
                mPills[i].setVisibility(show ? View.VISIBLE : View.GONE);
            }
            boolean focused = mInControls && mFocusedPill == i;
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(26));
            bg.setColor(focused ? ACCENT_FOCUS : 0x1FFFFFFF);
            mPills[i].setBackground(bg);
            mPills[i].setTextColor(focused ? 0xFF000000 : TEXT_SECONDARY);
        }
    }

    // Overlay visibility.
    private void showOverlay() {
        if (stillWatchingShown()) return;       // question owns the screen
        if (mOverlay != null) mOverlay.setVisibility(View.VISIBLE);
        placeCaptions(true);
        updateProgress();
        scheduleHide();
    }
    private void hideOverlay() {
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
    private void scheduleHide() { mUi.removeCallbacks(mHideRun); mUi.postDelayed(mHideRun, 4500); }
    private void setLiveBadgeBehind(boolean behind) {
        if (mLiveBadge == null || behind == mLiveBehind) return;
        mLiveBehind = behind;
        mLiveBadge.setText(behind ? "‹ LIVE" : "● LIVE");
        mLiveBadge.setTextColor(behind ? TEXT_MUTED : ACCENT_LIVE);
    }
    private void showScrubReadout(long offsetMs, String atClock) {
        if (mScrubReadout == null) return;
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
            long epoch = mTuneEpochMs > 0 ? mTuneEpochMs : nowWall; // position 0 ⇒ now
            long pos = livePositionMs();
            long edge = liveEdgeMs();
            if (edge <= 0) edge = mPlayer.getBufferedPosition(); // no timeshift info yet
            // While scrubbing, keep the edge where it was when scrubbing began.
            if (mScrubbing) {
                if (mFrozenEdgeMs > 0) edge = mFrozenEdgeMs;
            } else {
                mFrozenEdgeMs = edge;
            }

            // Program bounds from the EPG; otherwise a window of up to 30 minutes
            // ending at the live edge.
            long winStart, winEnd;
            if (mProgramStart > 0 && mProgramStop > mProgramStart) {
                winStart = mProgramStart * 1000L;
                winEnd = mProgramStop * 1000L;
            } else {
                winStart = Math.max(epoch, epoch + edge - LIVE_NO_EPG_MIN_SPAN_MS);
                winEnd = epoch + edge;
            }
            float winMs = Math.max(1f, winEnd - winStart);
            float floorFrac = (liveFloorMs() + epoch - winStart) / winMs;
            boolean behindUi = edge - pos > 30_000;
            setLiveBadgeBehind(behindUi);
            long virtualPos = mScrubbing ? clamp(pos + mPendingSeekMs) : pos;
            long curEpoch = epoch + virtualPos;
            mScrub.setLive(
                    clamp01(floorFrac),
                    clamp01((curEpoch - winStart) / winMs),
                    clamp01((epoch + edge - winStart) / winMs));
            mCurTime.setText(fmtClock(winStart / 1000));
            mRemTime.setText(fmtClock(winEnd / 1000));
            if (mScrubbing) showScrubReadout(mPendingSeekMs, fmtClock(curEpoch / 1000));
            else hideScrubReadout();
            return;
        }
        long dur = Math.max(0, mPlayer.getDuration());
        long pos = clamp(mPlayer.getCurrentPosition());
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
            mRemTime.setText("-" + fmt(Math.max(0, dur - pend)));
            showScrubReadout(mPendingSeekMs, fmt(pend));
            return;
        }
        mScrub.set(frac, -1f);
        mCurTime.setText(fmt(pos));
        mRemTime.setText("-" + fmt(Math.max(0, dur - pos)));
        hideScrubReadout();

        // Up Next: playlist, a next item exists, not canceled, ≤12s left.
        if (mPlaylist && !mUpNextCanceled && hasNextItem()
                && dur > UP_NEXT_TAIL_SEC * 1000 && pos >= dur - UP_NEXT_TAIL_SEC * 1000) {
            showUpNext();
        }
    }

    private boolean hasNextItem() {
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
        bg.setStroke(Math.max(1, dp(1)), 0xFF2A2D34);
        card.setBackground(bg);
        card.setPadding(dp(24), dp(20), dp(24), dp(20));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        mUpNextHeading = label(21, TEXT_MUTED, true);
        col.addView(mUpNextHeading);

        mUpNextTitle = label(30, TEXT_PRIMARY, true);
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
        if (mUpNext == null || mUpNext.getVisibility() == View.VISIBLE) return;
        mUpNextSel = 0;
        mUpNextCountdown = UP_NEXT_COUNTDOWN_SEC;
        mUpNext.setVisibility(View.VISIBLE);
        updateUpNext();
        refreshUpNext();
        mUi.removeCallbacks(mUpNextTick);
        mUi.postDelayed(mUpNextTick, 1000);
    }

    private void hideUpNext() {
        if (mUpNext != null) mUpNext.setVisibility(View.GONE);
        mUi.removeCallbacks(mUpNextTick);
    }

    /** Watch credits: hide Up Next and keep it from coming back. */
    private void cancelUpNext() {
        mUpNextCanceled = true;
        hideUpNext();
    }

    private void updateUpNext() {
        if (mUpNextHeading != null) {
            boolean playing = mPlayer != null && mPlayer.getPlayWhenReady()
                    && mPlayer.getPlaybackState() == Player.STATE_READY;
            mUpNextHeading.setText(playing ? "Up Next · in " + Math.max(0, mUpNextCountdown) + "s" : "Up Next");
        }
        int next = mReportedIndex + 1;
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
        bg.setColor(on ? ACCENT : 0xFF15161A);
        bg.setStroke(Math.max(1, dp(on ? 2 : 1)), on ? ACCENT : 0xFF2A2D34);
        b.setBackground(bg);
        b.setTextColor(on ? 0xFF000000 : TEXT_PRIMARY);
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

        TextView heading = label(34, TEXT_PRIMARY, true);
        heading.setGravity(Gravity.CENTER);
        heading.setText("Are you still watching?");
        col.addView(heading);

        TextView sub = label(24, TEXT_SECONDARY, false);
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

        TextView hint = label(20, TEXT_MUTED, true);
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
        if (mAutoAdvances < STILL_WATCHING_AFTER_EPISODES || mPlayer == null || stillWatchingShown()) return;
        Log.i(TAG, "still watching? after " + mAutoAdvances + " unattended episodes");
        mPlayer.setPlayWhenReady(false);
        hideUpNext();
        hideOverlay();
        mStillWatching.setVisibility(View.VISIBLE);
    }

    private void noteUserInput() { mAutoAdvances = 0; }

    private void dismissStillWatching() {
        if (mStillWatching != null) mStillWatching.setVisibility(View.GONE);
        mAutoAdvances = 0;
        if (mPlayer != null) mPlayer.setPlayWhenReady(true);
    }

    /** Index of the nearest visible pill in dir, or from if there is none. */
    private int stepPill(int from, int dir) {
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
        return Math.max(0, mReportedIndex);
    }
    private int currentSourceCount() {
        if (!mPlaylist || mPlSourceCount == null) return 0;
        int cur = curItem();
        return cur >= 0 && cur < mPlSourceCount.length ? mPlSourceCount[cur] : 0;
    }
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
        for (int i = 0; i < a.length(); i++) out[i] = a.optString(i, "");
        return out;
    }

    private static String readFileUtf8(File f) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[16384];
        try (FileInputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
        }
        return buf.toString("UTF-8");
    }
    /** Preference key of an item: its entry key without the :sNeN episode
     *  tail, so all episodes of a title share it. */
    private String itemKey(int idx) {
        if (mCwItems == null || idx < 0 || idx >= mCwItems.length()) return "";
        try {
            return mCwItems.getJSONObject(idx).optString("entry_key", "")
                    .replaceFirst("(?i):s\\d+e\\d+$", "");
        } catch (Exception e) { return ""; }
    }

    /** The URL of the remembered source for this title when one of the
     *  item's sources still carries its label, recording it as the active
     *  and pinned source; else the item's default URL. */
    private String preferredUrlFor(int idx) {
        String url = mPlUrls[idx];
        if (mSrcPrefs == null || !mRememberSource) return url;
        String key = itemKey(idx);
        if (key.isEmpty()) return url;
        String pin = mSrcPrefs.getString(key, "");
        if (pin.isEmpty()) return url;
        JSONArray srcs = parseSources(idx);
        if (srcs == null) return url;
        for (int i = 0; i < srcs.length(); i++) {
            if (pin.equals(srcField(srcs, i, "label"))) {
                String u = srcField(srcs, i, "url");
                if (u.isEmpty()) continue;
                if (mPlActiveSource != null && idx < mPlActiveSource.length) mPlActiveSource[idx] = i;
                pinSource(idx, i);
                return u;
            }
        }
        return url;
    }

    /** Audio languages in preference order: the deliberate pick first,
     *  then the preset list. */
    private String[] preferredAudioLanguages() {
        List<String> langs = new ArrayList<>();
        if (mAudioSelLang != null && !mAudioSelLang.isEmpty()) langs.add(mAudioSelLang);
        if (mAudioLang != null && !mAudioLang.isEmpty()) {
            for (String part : mAudioLang.split(",")) {
                String lang = part.trim();
                if (!lang.isEmpty() && !lang.equalsIgnoreCase(langs.isEmpty() ? "" : langs.get(0))) {
                    langs.add(lang);
                }
            }
        }
        return langs.toArray(new String[0]);
    }

    private void rememberAudioLang(int idx, String lang) {
        if (mSrcPrefs == null || lang == null || lang.isEmpty()) return;
        String key = itemKey(idx);
        if (key.isEmpty()) return;
        mSrcPrefs.edit().putString(key + "|audio", lang).apply();
    }

    private String rememberedAudioLang(int idx) {
        if (mSrcPrefs == null) return "";
        String key = itemKey(idx);
        if (key.isEmpty()) return "";
        return mSrcPrefs.getString(key + "|audio", "");
    }

    private void pinSource(int idx, int si) {
        if (mPinnedSource != null && idx >= 0 && idx < mPinnedSource.length) mPinnedSource[idx] = si;
    }
    private int pinnedSource(int idx) {
        return mRememberSource && mPinnedSource != null && idx >= 0 && idx < mPinnedSource.length
                ? mPinnedSource[idx] : -1;
    }

    private JSONArray parseSources(int idx) {
        if (mPlSources == null || idx < 0 || idx >= mPlSources.length) return null;
        String js = mPlSources[idx];
        if (js == null || js.isEmpty()) return null;
        try { return new JSONArray(js); } catch (Exception e) { return null; }
    }
    private static String srcField(JSONArray a, int i, String k) {
        try { return a == null ? "" : a.getJSONObject(i).optString(k, ""); }
        catch (Exception e) { return ""; }
    }

    private View buildPicker() {
        FrameLayout pick = new FrameLayout(this);
        mSrcPicker = pick;
        pick.setVisibility(View.GONE);
        pick.setBackgroundColor(0xDB000000);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF0B0C10);
        bg.setCornerRadius(dp(14));
        bg.setStroke(Math.max(1, dp(1)), 0xFF2A2D34);
        card.setBackground(bg);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        mPickerHead = label(28, TEXT_PRIMARY, true);
        card.addView(mPickerHead);
        mPickerSub = label(20, TEXT_MUTED, false);
        LinearLayout.LayoutParams sublp = new LinearLayout.LayoutParams(MATCH, WRAP);
        sublp.topMargin = dp(6);
        sublp.bottomMargin = dp(16);
        card.addView(mPickerSub, sublp);
        mSrcList = new LinearLayout(this);
        mSrcList.setOrientation(LinearLayout.VERTICAL);
        card.addView(mSrcList);
        pick.addView(card, frame(dp(640), WRAP, Gravity.CENTER));
        mPickerCard = card;
        return pick;
    }

    /** The size & timing card floats at the top without a dim, so the
     *  captions stay visible; other pickers sit centered over a dim. */
    private void layoutPicker(boolean videoToned) {
        mSrcPicker.setBackgroundColor(videoToned ? 0x00000000 : 0xDB000000);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPickerCard.getLayoutParams();
        lp.gravity = videoToned ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL) : Gravity.CENTER;
        lp.topMargin = videoToned ? dp(56) : 0;
        mPickerCard.setLayoutParams(lp);
        if (videoToned) hideOverlay();
    }

    private void openPicker(String kind, int rows, int selected, String head, String sub) {
        if (rows <= 0) return;
        mPickerKind = kind;
        mPickerHead.setText(head);
        mPickerSub.setText(sub == null ? "" : sub);
        mPickerSub.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
        mSrcSel = Math.max(0, Math.min(selected, rows - 1));
        mSrcList.removeAllViews();
        for (int i = 0; i < rows; i++) {
            TextView r = new TextView(this);
            r.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(24));
            r.setTypeface(r.getTypeface(), Typeface.BOLD);
            r.setPadding(dp(20), dp(14), dp(20), dp(14));
            final int pickedRow = i;
            r.setOnClickListener(v -> { mSrcSel = pickedRow; pickerActivate(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
            if (i > 0) lp.topMargin = dp(8);
            mSrcList.addView(r, lp);
        }
        mSrcOpen = true;
        layoutPicker(mPickerKind.equals("ccstyle"));  // size & timing floats at the top
        mSrcPicker.setVisibility(View.VISIBLE);
        refreshPicker();
    }

    private void showSourcePicker() {
        int idx = curItem();
        mSrcCur = parseSources(idx);
        if (mSrcCur == null || mSrcCur.length() < 2) return;
        int active = mPlActiveSource != null && idx < mPlActiveSource.length ? mPlActiveSource[idx] : 0;
        openPicker("source", mSrcCur.length(), active,
                "Video source",
                "Wrong show or bad quality? Switch to another copy.");
    }

    /** Caption card: the in-stream text tracks, plus a find row when
     *  subtitles can still be looked up for this title. */
    private void showCcPicker() {
        if (mPlayer == null) return;
        mTrackCur = collectTracks(C.TRACK_TYPE_TEXT);
        int idx = curItem();
        int state = captionState(idx);
        // The find row appears only in caption state CAPTION_UNTRIED and only when a title to look up exists.
        mCcFindRow = state == CAPTION_UNTRIED && captionTitle(idx) != null;
        String sub = state == CAPTION_FETCHING ? "Looking for subtitles\u2026"
                : mTrackCur.isEmpty() && !mCcFindRow ? "No subtitles available for this title." : null;
        openPicker("cc", ccRowCount(), ccActiveRow(), "Subtitles", sub);
    }

    /** Row of the first selected caption track (tracks start at row 1);
     *  0 when none is selected. */
    private int ccActiveRow() {
        if (mTrackCur == null) return 0;
        for (int i = 0; i < mTrackCur.size(); i++) {
            if (mTrackCur.get(i).selected) return i + 1;
        }
        return 0;
    }

    private void showCcStylePicker() {
        openPicker("ccstyle", 4, 0, "Size & timing", ccStyleSub());
    }

    private void refreshCcStylePicker() {
        if (!mSrcOpen || !"ccstyle".equals(mPickerKind)) return;
        mPickerSub.setText(ccStyleSub());
        refreshPicker();
    }

    private String ccStyleSub() {
        if (mCcTimelinePath == null) {
            return "Timing works on subtitles Norladex found for this title.";
        }
        long off = mPlayer != null ? ccOffsetAt(mPlayer.getCurrentPosition()) : mCcBaseMs;
        if (off == 0) {
            return mCcAnchorList.isEmpty()
                    ? "Captions are on their file's timing. If they trail the voices, show them earlier."
                    : "Captions are on their file's timing here.";
        }
        return String.format(Locale.US,
                "Captions shown %.1f s %s from here on. Remembered for this episode.",
                Math.abs(off) / 1000.0, off < 0 ? "earlier" : "later");
    }

    /** Caption delay at a position: the last anchor at or before pos
     *  carries the offset until the next one; before the first anchor its
     *  offset applies. */
    private long ccOffsetAt(long pos) {
        if (mCcAnchorList.isEmpty()) return mCcBaseMs;
        long off = mCcAnchorList.get(0)[1];
        for (long[] a : mCcAnchorList) {
            if (a[0] > pos) break;
            off = a[1];
        }
        return off;
    }

    /** Loads the saved caption timing of an item: the title-wide delay and
     *  the episode's anchors. */
    private void loadCcTiming(int idx) {
        mUi.removeCallbacks(mCcBurstEnd);
        mCcBurstPos = -1;
        mCcAnchorList.clear();
        String ck = ccTitleKey(idx), ek = ccEpisodeKey(idx);
        mCcBaseMs = ck != null ? mCcOffsets.optLong(ck, 0) : 0;
        JSONArray ja = ek != null ? mCcAnchors.optJSONArray(ek) : null;
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONArray e = ja.optJSONArray(i);
            if (e != null && e.length() == 2) mCcAnchorList.add(new long[]{ e.optLong(0), e.optLong(1) });
        }
        mCcAnchorList.sort((a, b) -> Long.compare(a[0], b[0]));  // keep anchors in position order
    }

    /** Shifts the captions by deltaMs from the current position on.
     *  Presses within 1.5 s of each other edit one anchor. */
    private void shiftCaptions(long deltaMs) {
        if (mPlayer == null) return;
        if (mCcBurstPos < 0) {
            // Reuse an anchor set within the last 15 s instead of adding a new one.
            long pos = mPlayer.getCurrentPosition();
            mCcBurstPos = pos;
            for (long[] a : mCcAnchorList) {
                if (a[0] <= pos && pos - a[0] < CC_ANCHOR_REUSE_MS) mCcBurstPos = a[0];
            }
        }
        setCcAnchor(mCcBurstPos, ccOffsetAt(mCcBurstPos) + deltaMs);
        mUi.removeCallbacks(mCcBurstEnd);
        mUi.postDelayed(mCcBurstEnd, CC_BURST_MS);
        saveCcTiming();
        tickFetchedCaptions();  // repaint captions under the new delay
    }

    /** Clears all caption timing of the current title and episode. */
    private void resetCaptionTiming() {
        mUi.removeCallbacks(mCcBurstEnd);
        mCcBurstPos = -1;
        mCcAnchorList.clear();
        mCcBaseMs = 0;
        saveCcTiming();      // commits by removal, both keys
        tickFetchedCaptions();
    }

    /** Sets the offset at an exact position, replacing any anchor already
     *  there. An anchor repeating the previous anchor's offset is not kept;
     *  beyond 50 anchors the first one other than the new one is dropped. */
    private void setCcAnchor(long pos, long off) {
        int i = 0;
        while (i < mCcAnchorList.size() && mCcAnchorList.get(i)[0] < pos) i++;
        if (i < mCcAnchorList.size() && mCcAnchorList.get(i)[0] == pos) mCcAnchorList.remove(i);
        if (i > 0 && mCcAnchorList.get(i - 1)[1] == off) return;
        mCcAnchorList.add(i, new long[]{ pos, off });
        if (mCcAnchorList.size() > CC_ANCHORS_MAX) mCcAnchorList.remove(i == 0 ? 1 : 0);
    }

    private void saveCcTiming() {
        int idx = curItem();
        String ek = ccEpisodeKey(idx);
        if (ek != null) {
            JSONArray ja = new JSONArray();
            for (long[] a : mCcAnchorList) ja.put(new JSONArray().put(a[0]).put(a[1]));
            putNewest(mCcAnchors, ek, ja.length() > 0 ? ja : null);
        }
        String ck = ccTitleKey(idx);
        if (ck != null) {
            if (!mCcAnchorList.isEmpty()) mCcBaseMs = mCcAnchorList.get(0)[1];  // base delay follows the first anchor
            putNewest(mCcOffsets, ck, mCcBaseMs != 0 ? mCcBaseMs : null);
        }
    }

    /** Re-puts a key as the newest entry (a null value removes it), then
     *  drops the oldest entries beyond 200. */
    private static void putNewest(JSONObject o, String k, Object v) {
        o.remove(k);
        if (v != null) try { o.put(k, v); } catch (JSONException ignored) {}
        java.util.Iterator<String> it = o.keys();
        for (int n = o.length() - CC_TITLES_MAX; n > 0 && it.hasNext(); n--) {
            it.next();
            it.remove();
        }
    }

    private String ccTitleKey(int idx) {
        SubtitleFetcher.Title t = captionTitle(idx);
        return t == null ? null : (t.movie ? "m" : "t") + t.tmdbId;
    }

    private String ccEpisodeKey(int idx) {
        SubtitleFetcher.Title t = captionTitle(idx);
        return t == null ? null
                : t.movie ? "m" + t.tmdbId : "t" + t.tmdbId + "s" + t.season + "e" + t.episode;
    }

    /** Caption card rows: a leading row, the tracks, the optional find row
     *  and the size & timing row last. */
    private int ccRowCount() { return mTrackCur == null ? 0 : mTrackCur.size() + 1
            + (mCcFindRow ? 1 : 0) + 1; }
    private boolean isCcStyleRow(int row) { return mTrackCur != null && row == ccRowCount() - 1; }
    private boolean isCcFindRow(int row) {
        return mCcFindRow && mTrackCur != null && row == mTrackCur.size() + 1;
    }

    private void showAudioPicker() {
        if (mPlayer == null) return;
        mTrackCur = collectTracks(C.TRACK_TYPE_AUDIO);
        if (mTrackCur.isEmpty()) return;
        int sel = 0;
        for (int i = 0; i < mTrackCur.size(); i++) {
            if (mTrackCur.get(i).selected) sel = i;
        }
        openPicker("audio", mTrackCur.size(), sel,
                "Audio",
                mTrackCur.size() < 2 ? "This stream has a single audio track." : null);
    }

    private void hidePicker() {
        mSrcOpen = false;
        if (mSrcPicker != null) mSrcPicker.setVisibility(View.GONE);
        // bring the overlay back unless an error owns it
        if (!mErrorShown) showOverlay();
    }

    /** Number of rows in the open picker. */
    private int pickerRowCount() {
        if (mPickerKind.equals("source")) {
            return mSrcCur != null ? mSrcCur.length() : 0;
        } else if (mPickerKind.equals("cc")) {
            return ccRowCount();
        } else if (mPickerKind.equals("ccstyle")) {
            return 4;
        } else if (mPickerKind.equals("audio")) {
            return mTrackCur != null ? mTrackCur.size() : 0;
        } else if (mPickerKind.equals("sync")) {
            return 4;
        } else if (mPickerKind.equals("alsoon")) {
            return mAlsoOnUuid != null ? mAlsoOnUuid.length + 2 : 0;
        }
        return 0;
    }

    /** Which open-picker row is marked active, or -1 for none. */
    private int pickerActiveIndex() {
        if (mPickerKind.equals("source")) {
            int idx = curItem();
            return mPlActiveSource != null && idx < mPlActiveSource.length ? mPlActiveSource[idx] : -1;
        }
        if (mPickerKind.equals("cc"))
            return ccActiveRow();
        if (mPickerKind.equals("audio") && mTrackCur != null) {
            for (int i = 0; i < mTrackCur.size(); i++) if (mTrackCur.get(i).selected) return i;
        }
        return -1;
    }

    /** Text of picker row i for the list currently shown. */
    private String pickerRowLabel(int i) {
        if (mPickerKind.equals("source")) {
            String lbl = srcField(mSrcCur, i, "label");
            if (lbl.isEmpty()) lbl = "Source " + (i + 1);
            String qual = srcField(mSrcCur, i, "quality");
            return lbl + (qual.isEmpty() ? "" : "   ·   " + qual);
        }
        if (mPickerKind.equals("cc")) {
            if (i == 0) return "Off";
            if (isCcStyleRow(i)) return "Size & timing";
            if (isCcFindRow(i)) return "Find " + new Locale(captionLang()).getDisplayLanguage(Locale.ENGLISH) + " subtitles";
            String l = langOf(mTrackCur.get(i - 1).format);
            return l.isEmpty() ? "Track " + i : l;
        }
        if (mPickerKind.equals("audio")) {
            TrackRef r = mTrackCur.get(i);
            String l = langOf(r.format);
            if (l.isEmpty()) l = "Track " + (i + 1);
            return r.format != null && r.format.channelCount > 0 ? l + "   ·   " + r.format.channelCount + "ch" : l;
        }
        if (mPickerKind.equals("ccstyle")) {
            if (i == 0) return "Text size   ·   " + CC_SIZE_NAMES[Math.max(0, ccSizeIndex(mCcSize))];
            if (i == 1) return "Show captions earlier   −0.5 s";
            if (i == 2) return "Show captions later   +0.5 s";
            if (i == 3) return "Reset timing";
        }
        if (mPickerKind.equals("sync")) {
            if (i == 0) return mSyncBusy ? "Analyzing…" : "Fix automatically";
            if (i == 1) return "Audio earlier   −50 ms";
            if (i == 2) return "Audio later   +50 ms";
            if (i == 3) return "Reset";
        }
        if (mPickerKind.equals("alsoon")) {
            if (i < mAlsoOnName.length) return mAlsoOnName[i];
            if (i == mAlsoOnName.length) return (mErrorShown ? "No, try " : "No, stay on ") + channelNameOr("this channel") + (mErrorShown ? " again" : "");
            return "Don't ask again for " + shortTitle(mAlsoOnTitle);
        }
        return "";
    }

    private void pickerActivate() {
        if (mPickerKind.equals("sync")) {
            if (mSrcSel == 0) { if (!mSyncBusy) startSyncFix(); }
            else if (mSrcSel == 1) adjustSync(-50);
            else if (mSrcSel == 2) adjustSync(50);
            else if (mSrcSel == 3) { setAudioSyncMs(0); mUi.removeCallbacks(mSyncPersistRun); mUi.postDelayed(mSyncPersistRun, 1200); refreshSyncPicker(); }
            refreshPills();
            return;
        }
        if (mPickerKind.equals("ccstyle")) {
            if (mSrcSel == 0) { mCcSize = CC_SIZES[(Math.max(0, ccSizeIndex(mCcSize)) + 1) % CC_SIZES.length]; applyCcSize(); }
            else if (mSrcSel == 1) shiftCaptions(-500);
            else if (mSrcSel == 2) shiftCaptions(500);
            else if (mSrcSel == 3) resetCaptionTiming();
            refreshCcStylePicker();
            return;
        }
        if (mPickerKind.equals("alsoon")) { alsoOnActivate(mSrcSel); return; }
        if (mPickerKind.equals("cc") && isCcStyleRow(mSrcSel)) { showCcStylePicker(); return; }
        if (mPickerKind.equals("source")) switchSource(mSrcSel);
        else if (mPickerKind.equals("cc")) applyCc(mSrcSel);
        else if (mPickerKind.equals("audio")) applyAudio(mSrcSel);
        hidePicker();
    }

    private void refreshPicker() {
        if (mSrcList == null) return;
        int ai = pickerActiveIndex();
        for (int i = 0; i < mSrcList.getChildCount(); i++) {
            TextView row = (TextView) mSrcList.getChildAt(i);
            boolean sel = (i == mSrcSel), act = (i == ai);
            row.setText((act ? "●  " : "") + pickerRowLabel(i) + (act ? "   (on)" : ""));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10)); bg.setColor(sel ? ACCENT : 0xFF15161A);
            bg.setStroke(Math.max(1, dp(sel ? 2 : 1)), sel ? ACCENT : 0xFF2A2D34);
            row.setBackground(bg);
            row.setTextColor(sel ? 0xFF000000 : TEXT_PRIMARY);
        }
    }

    private void applyCc(int idx) {
        if (mPlayer == null || mTrackCur == null) return;
        if (isCcFindRow(idx)) { findCaptions(); return; }   // the find row is a verb, not a track
        TrackSelectionParameters.Builder b = mPlayer.getTrackSelectionParameters().buildUpon();
        b.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        if (idx <= 0) { b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true); mCcLabel = ""; mCcState = 0; mCcEnabled = false; }
        else if (idx - 1 < mTrackCur.size()) {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            TrackRef r = mTrackCur.get(idx - 1);
            b.setOverrideForType(new TrackSelectionOverride(r.group, r.index));
            mCcLabel = langOf(r.format); mCcState = idx; mCcEnabled = true;
        }
        mPlayer.setTrackSelectionParameters(b.build());
        refreshPills();
    }

    private void applyAudio(int idx) {
        if (mPlayer == null || mTrackCur == null || idx < 0 || idx >= mTrackCur.size()) return;
        TrackRef r = mTrackCur.get(idx);
        TrackSelectionParameters.Builder b = mPlayer.getTrackSelectionParameters().buildUpon();
        b.setOverrideForType(new TrackSelectionOverride(r.group, r.index));
        if (r.format != null && r.format.language != null && !r.format.language.isEmpty())
            b.setPreferredAudioLanguages(r.format.language);
        mPlayer.setTrackSelectionParameters(b.build());
        mAudioLabel = langOf(r.format); mAudioSelLang = langOf(r.format); mAudioSelCh = r.format != null ? r.format.channelCount : -1; rememberAudioLang(curItem(), mAudioSelLang); refreshPills();
    }

    /** Re-applies the user's audio pick after a track-table change: stands down if a selected
     *  track already matches language and channel count, otherwise overrides to a supported
     *  track in that language, preferring one with the picked channel count. */
    private void reassertAudio(Tracks tracks) {
        if (mPlayer == null) return;
        TrackGroup hit = null, hiCh = null;
        int hitTrackIdx = -1, hiChTrackIdx = -1;
        String lang = mAudioSelLang;
        if (lang == null || lang.isEmpty()) return;   // nothing picked yet
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int t = 0; t < g.length; t++) {
                if (!g.isTrackSupported(t)) continue;
                Format f = g.getTrackFormat(t);
                if (!langOf(f).equalsIgnoreCase(mAudioSelLang)) continue;
                boolean chOk = (mAudioSelCh < 0) || (f.channelCount == mAudioSelCh);
                if (g.isTrackSelected(t) && chOk) return;  // a keeper survived, channels included — stand down
                if (hit == null) { hit = g.getMediaTrackGroup(); hitTrackIdx = t; }
                if (hiCh == null && mAudioSelCh >= 0 && f.channelCount == mAudioSelCh) {
                    hiCh = g.getMediaTrackGroup(); hiChTrackIdx = t;
                }
            }
        }
        TrackGroup tg = hiCh != null ? hiCh : hit;   // prefer the channel-count match when it survived
        int ti = (hiCh != null) ? hiChTrackIdx : hitTrackIdx;
        if (tg == null) return;
        mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(tg, ti)).build());
    }

    /** Keeps the subtitle pill on the language of the text track actually selected. */
    private void syncCcLabel(Tracks tracks) {
        String lbl = "";
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int t = 0; t < g.length; t++) if (g.isTrackSelected(t)) lbl = langOf(g.getTrackFormat(t));
        }
        if (lbl.equals(mCcLabel)) return;
        mCcLabel = lbl;
        refreshPills();
    }

    /** Default subtitle selection: with subtitles enabled, prefer the audio languages
     *  (English when none is set) and skip undetermined ones; otherwise text is disabled. */
    private void applyCcDefault(TrackSelectionParameters.Builder b) {
        if (mCcEnabled) {
            String wanted = (mAudioLang != null && !mAudioLang.isEmpty()) ? mAudioLang : "en";
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            b.setPreferredTextLanguages(wanted.split(","));
            b.setSelectUndeterminedTextLanguage(false);
            return;
        }
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);   // no explicit pick → CC off
    }

    /**
     * With subtitles on and no explicit track chosen, keeps a text track in one of the wanted
     * languages selected; when none is offered but some other text track is selected, turns
     * text off.
     */
    private void reassertCc(Tracks tracks) {
        if (mPlayer == null || !mCcEnabled || mCcState > 0) return;
        String prefs = (mAudioLang != null && !mAudioLang.isEmpty()) ? mAudioLang : "en";
        String[] wanted = prefs.split(",");
        TrackGroup hit = null;
        int hitIndex = -1;
        boolean anySelected = false;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int t = 0; t < g.length; t++) {
                if (!g.isTrackSupported(t)) continue;
                boolean selected = g.isTrackSelected(t);
                if (selected) anySelected = true;
                String lang = langOf(g.getTrackFormat(t));
                boolean wantedLanguage = false;
                for (String w : wanted) if (lang.equalsIgnoreCase(w.trim())) wantedLanguage = true;
                if (!wantedLanguage) continue;
                if (selected) return;
                if (hit == null) {
                    hit = g.getMediaTrackGroup();
                    hitIndex = t;
                }
            }
        }
        TrackSelectionParameters.Builder b = mPlayer.getTrackSelectionParameters().buildUpon();
        if (hit != null) {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            b.setOverrideForType(new TrackSelectionOverride(hit, hitIndex));
        } else {
            if (!anySelected) return;
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        }
        mPlayer.setTrackSelectionParameters(b.build());
    }

    private void switchSource(int idx) {
        applySource(curItem(), idx, SourceSwitch.MANUAL);
        mFailoverItem = -1;
    }

    /** False when the failure is an HTTP refusal (401/403/429/513) rather than a missing encode. */
    private static boolean encodeLooksMissing(PlaybackException e) {
        Throwable cause = e != null ? e.getCause() : null;
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            return code != 401 && code != 403 && code != 429 && code != 513;
        }
        return true;
    }

    /** Steps the current item to its next source with a url, once around the list and within a
     *  20 s budget per item. Returns false when nothing is left to try. */
    private boolean tryNextSource() {
        if (mPlayer == null) return false;
        int item = curItem();
        JSONArray s = parseSources(item);
        if (s == null || s.length() < 2) return false;
        int n = s.length();
        int cur = (mPlActiveSource != null && item < mPlActiveSource.length) ? mPlActiveSource[item] : 0;
        if (mFailoverItem != item) { mFailoverItem = item; mFailoverOrigin = cur; mFailoverStartedAt = 0L; }
        long now = SystemClock.elapsedRealtime();
        if (mFailoverStartedAt == 0L) mFailoverStartedAt = now;
        else if (now - mFailoverStartedAt > FAILOVER_BUDGET_MS) {
            Log.w(TAG, "failover: budget spent on item " + item + " — giving up");
            return false;
        }
        for (int k = 1; k < n; k++) {
            int next = (cur + k) % n;
            if (next == mFailoverOrigin) return false;
            String url = srcField(s, next, "url");
            if (url != null && !url.isEmpty()) {
                Log.w(TAG, "failover: encode " + cur + " gave no picture → trying " + next + " of " + n + " on item " + item);
                applySource(item, next, SourceSwitch.FAILOVER);
                return true;
            }
        }
        return false;
    }

    /** Swaps playlist item `item` to source `idx`, keeping the playback position. */
    private void applySource(int item, int idx, SourceSwitch how) {
        if (mPlayer == null) return;
        JSONArray s = parseSources(item);
        if (s == null || idx < 0 || idx >= s.length()) return;
        boolean tracked = mPlActiveSource != null && item < mPlActiveSource.length;
        if (tracked && idx == mPlActiveSource[item] && mPlayer.getPlayerError() == null) return;   // already playing it
        String url = srcField(s, idx, "url");
        if (url == null || url.isEmpty()) return;
        long pos = mPlayer.getCurrentPosition();
        int fromIdx = tracked ? mPlActiveSource[item] : 0;
        if (tracked) mPlActiveSource[item] = idx;
        if (how == SourceSwitch.AUTO_STEP && !mReverting) armAutoStepAudit(item, fromIdx);
        else clearAutoStepAudit();
        if (how == SourceSwitch.MANUAL) {
            pinSource(item, idx);
            String key = itemKey(item), label = srcField(s, idx, "label");
            if (mSrcPrefs != null && !key.isEmpty() && !label.isEmpty()) mSrcPrefs.edit().putString(key, label).apply();
        }
        mPlayer.replaceMediaItem(item, buildItem(Uri.parse(restamp(url)), item));
        if (pos > 0L) mPlayer.seekTo(item, pos);
        mPlayer.prepare();
        mPlayer.play();
    }

    private String currentAudioLang() {
        return mSelAudioTrackLang != null ? mSelAudioTrackLang.toUpperCase(Locale.US) : "";
    }

    private void armAutoStepAudit(int idx, int fromIdx) {
        mAutoStepItem = idx; mAutoStepFromIdx = fromIdx;
        mAutoStepLang = currentAudioLang();
        mUi.removeCallbacks(mAutoStepAudit);
        mUi.postDelayed(mAutoStepAudit, 6000);
    }
    private void clearAutoStepAudit() { mAutoStepItem = -1; mAutoStepFromIdx = -1; mAutoStepLang = null; mUi.removeCallbacks(mAutoStepAudit); }
    /** Settles an armed audit as soon as any audio group offers the audited language. */
    private void noteAutoStepTracks(Tracks tracks) {
        if (mAutoStepItem < 0) return;
        if (offersLanguage(tracks, mAutoStepLang)) clearAutoStepAudit();
    }
    private static boolean offersLanguage(Tracks tracks, String lang) {
        if (tracks == null || lang == null || lang.isEmpty()) return false;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int t = 0; t < g.length; t++)
                if (g.isTrackSupported(t) && lang.equalsIgnoreCase(langOf(g.getTrackFormat(t)))) return true;
        }
        return false;
    }

    // ── Adjacent-rung lookup: quality tags ranked 0 (4K) to 3 (SD), 4 = unknown ──
    private static int qualityRank(String q) {
        switch (q == null ? "" : q.trim().toUpperCase(Locale.US)) {
            case "4K": case "UHD": case "2160P": return 0;
            case "FHD": case "1080": case "1080P": return 1;
            case "HD": case "720": case "720P": return 2;
            case "SD": case "480P": return 3;
            default: return 4;
        }
    }
    private static String srcLang(JSONArray s, int i) { return srcField(s, i, "language").trim().toUpperCase(Locale.US); }
    /** Nearest source after (up) or before the current one with the same language whose
     *  quality rank is strictly higher (up) or lower. -1 = none; a source without a
     *  language never steps. */
    private int adjacentRung(JSONArray s, int cur, boolean up) {
        if (s == null || cur < 0 || cur >= s.length()) return -1;
        String lang = srcLang(s, cur);
        if (lang.isEmpty()) return -1;
        int curRank = qualityRank(srcField(s, cur, "quality"));
        for (int i = cur + (up ? 1 : -1); i >= 0 && i < s.length(); i += (up ? 1 : -1)) {
            if (!lang.equals(srcLang(s, i))) continue;
            int r = qualityRank(srcField(s, i, "quality"));
            if (up ? r > curRank : r < curRank) return i;
        }
        return -1;
    }

    /** Weak network: step down one rung. */
    private void maybeAutoStepDown() {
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
        int next = adjacentRung(srcs, active, true);
        if (next < 0) return;
        Log.i(TAG, "auto-quality: weak stream, stepping DOWN " + next + "/" + srcs.length());
        mLastStepMs = SystemClock.elapsedRealtime();
        applySource(item, next, SourceSwitch.AUTO_STEP);
        Toast.makeText(this, "Slow connection — switching to a lower-quality source",
                Toast.LENGTH_SHORT).show();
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
        if (nowSteps - mLastRebufferMs < mUpgradeWaitMs) return;
        if (nowSteps - mLastStepMs < mUpgradeWaitMs) return;
        Log.i(TAG, "auto-quality: network healthy, stepping UP " + next + "/" + srcs.length());
        mLastStepMs = nowSteps;
        mLastUpStepMs = nowSteps;
        applySource(item, next, SourceSwitch.AUTO_STEP);
        if (adjacentRung(srcs, next, false) < 0)
            mUpgradeWaitMs = 90000L;
    }

    // ---- Metadata application for one item ----

    private void applyItemMeta(int i) {
        if (mArtView != null) {
            mArtView.setVisibility(View.GONE);
            loadArt();
        }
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
    }   // grace stamp: the picker ignores input for a beat after appearing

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
                starts[i] = o.optLong("start");
                stops[i] = o.optLong("stop");
                titles[i] = o.optString("title");
                descs[i] = o.optString("description");
            }
            mSchedStart = starts;
            mSchedStop = stops;
            mSchedTitle = titles;
            mSchedDesc = descs;
        } catch (Exception e) {
            Log.w(TAG, "live schedule unreadable \u2014 overlay will hold the tune-in programme", e);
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
            mAlsoOnTitle = mTitle;
            mAlsoOnStart = mProgramStart;
            mAlsoOnStop = mProgramStop;
        } catch (Exception e) {
            Log.w(TAG, "also-on list unreadable \u2014 no switch offer this session", e);
        }
    }

    private String alsoOnSkipKey() {
        return PREF_ALSO_ON_SKIP + (mAlsoOnTitle == null ? "" : mAlsoOnTitle.trim().toLowerCase());
    }

    private void maybeOfferAlsoOn(boolean channelDown) {
        if (!mIsLive || mAlsoOnUuid == null || mAlsoOnAsked) return;
        if (mProgramStart != mAlsoOnStart) return;
        if (mAlsoOnStop > 0 && System.currentTimeMillis() / 1000 >= mAlsoOnStop) return;
        if (mSrcOpen || stillWatchingShown() || (mErrorShown && !channelDown)) return;
        if (getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).getBoolean(alsoOnSkipKey(), false)) return;
        mAlsoOnAsked = true;
        Log.i(TAG, "also-on: offering " + mAlsoOnUuid.length
                + " other channel(s) for '" + mAlsoOnTitle + "' ("
                + (channelDown ? "channel down" : "buffering") + ")");
        String who = channelNameOr("This channel");
        int n = mAlsoOnUuid.length;
        mAlsoOnOpenedMs = SystemClock.elapsedRealtime();
        if (channelDown && mSrcPicker != null) {
            mSrcPicker.bringToFront();
        }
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
            t = t.substring(0, 39).trim() + "…";
        }
        return t;
    }

    private void alsoOnActivate(int idx) {
        if (SystemClock.elapsedRealtime() - mAlsoOnOpenedMs < ALSO_ON_ARM_MS) return;
        int n = (mAlsoOnUuid == null) ? 0 : mAlsoOnUuid.length;
        if (idx < n) {
            Log.i(TAG, "also-on: switching to " + mAlsoOnName[idx]);
            mSwitchChannelUuid = mAlsoOnUuid[idx];
            finish();
            return;
        }
        if (idx == n + 1) {
            getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).edit()
                    .putBoolean(alsoOnSkipKey(), true).apply();
        }
        hidePicker();
        if (idx == n && mErrorShown) {
            mAlsoOnAsked = false;
            resetLiveReconnect();
            retryPlayback();
        }
    }

    private void maybeAdvanceProgram() {
        if (!mIsLive || mSchedStart == null) return;
        long now = System.currentTimeMillis() / 1000;
        if (now < mProgramStop) return;
        int n = mSchedStart.length;
        for (int i = 0; i < n; i++) {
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
        mSubtitle = fmtClock(start) + " \u2013 " + fmtClock(stop);
        mDescription = desc != null ? desc : "";
        if (mTitleView != null) mTitleView.setText(mTitle);
        if (mSubView != null) { mSubView.setText(mSubtitle); mSubView.setVisibility(View.VISIBLE); }
        if (mDescView != null) { mDescView.setText(mDescription); mDescView.setVisibility(mDescription.isEmpty() ? View.GONE : View.VISIBLE); }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            noteUserInput();
            if (event.getRepeatCount() == 0)
                PlayerJournal.log("key " + KeyEvent.keyCodeToString(code).replace("KEYCODE_", ""));
        }
        boolean panelOpen = mErrorShown || mSrcOpen
                || stillWatchingShown()
                || (mUpNext != null && mUpNext.getVisibility() == View.VISIBLE);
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
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (hasPrevItem()) {
                    goToPrevious();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                showOverlay();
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
                mInControls = true;
                mFocusedPill = 0;
                refreshPills();
                showOverlay();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mHandset && mInTouchDispatch) return;
        showOverlay();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mInTouchDispatch = true;
        try { return super.dispatchTouchEvent(ev); }
        finally { mInTouchDispatch = false; }
    }

    private void onSurfaceTap() {
        noteUserInput();
        if (mErrorShown || mSrcOpen || stillWatchingShown()
                || (mUpNext != null && mUpNext.getVisibility() == View.VISIBLE)) return;
        if (mOverlay != null && mOverlay.getVisibility() == View.VISIBLE) {
            mUi.removeCallbacks(mHideRun);
            hideOverlay();
        } else {
            showOverlay();
        }
    }

    // ---- Controller ----

    private void activatePill() {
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
                mOpenMultiview = true;
                finishWithResult();
                break;
            default:
                break;
        }
        refreshPills();
    }

    private void cycleSpeed() {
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
    // Rapid seeks: consecutive same-direction seeks grow: 10s, 30s, then 60s.
    // A pause longer than this (or a change of direction) starts the ramp over.
    private static final long SEEK_RAMP_RESET_MS = 900L;

    private static String trimFloat(float v) { return (v == Math.rint(v)) ? String.valueOf((int) v) : String.valueOf(v); }

    private String buildStats() {
        if (mPlayer == null) return "";
        StringBuilder b = new StringBuilder();
        Format v = mPlayer.getVideoFormat();
        if (v != null) {
            b.append("video  ").append(v.width).append("\u00d7").append(v.height);
            if (v.frameRate > 0f) b.append(" @").append(Math.round(v.frameRate)).append("fps");
            if (v.sampleMimeType != null) b.append("  ").append(v.sampleMimeType);
            if (v.bitrate > 0) b.append("  ").append(v.bitrate / 1000).append("kbps");
            b.append(isHdr(v) ? "  HDR" : "  SDR");
        }
        Format a = mPlayer.getAudioFormat();
        if (a != null) {
            b.append("\naudio  ");
            if (a.sampleMimeType != null) b.append(a.sampleMimeType);
            if (a.channelCount > 0) b.append("  ").append(a.channelCount).append("ch");
            if (a.language != null) b.append("  ").append(a.language);
        }
        return b.toString();
    }

    private void togglePause() {
        if (mPlayer != null) setPlaying(!mPlayer.getPlayWhenReady());
    }

    private void setPlaying(boolean play) {
        if (mPlayer == null) return;
        mPlayer.setPlayWhenReady(play);
        if (mPlayIcon != null) mPlayIcon.setText(play ? "\u2759\u2759" : "\u25B6");
    }

    private void accumulateSeek(int dir) {
        long now = SystemClock.uptimeMillis();
        if (dir != mSeekDir || now - mLastSeekAt > SEEK_RAMP_RESET_MS) {
            mPendingSeekMs = 0; mSeekCount = 0;
        }
        mSeekDir = dir; mLastSeekAt = now;
        int step = SEEK_RAMP_SEC[Math.min(mSeekCount, SEEK_RAMP_SEC.length - 1)];
        mSeekCount++;
        mPendingSeekMs += dir * (long) step * 1000L;
        mScrubbing = true; mScrub.setScrubbing(true);
        mUi.removeCallbacks(mSeekFlush);
        mUi.postDelayed(mSeekFlush, SEEK_RAMP_RESET_MS);
        updateProgress();
        scheduleHide();
    }

    // Touch scrubbing on the seek bar; VOD only.
    private void wireTouchScrub() {
        if (mIsLive) return;
        mScrub.setScrubListener(new ScrubBar.ScrubListener() {
            @Override public void onScrubStart() {
                mUi.removeCallbacks(mSeekFlush); mPendingSeekMs = 0;
                mScrubbing = true; mScrub.setScrubbing(true);
            }
            @Override public void onScrubMove(float f) {
                long raw = touchSeekTarget(f);
                if (raw < 0) return;
                mPendingSeekMs = raw - mPlayer.getCurrentPosition();
                mUi.removeCallbacks(mHideRun);
                updateProgress();
            }
            @Override public void onScrubEnd(float f) {
                long raw = touchSeekTarget(f);
                mScrubbing = false; mPendingSeekMs = 0; mScrub.setScrubbing(false);
                if (raw >= 0) mPlayer.seekTo(raw);
                updateProgress();
                showOverlay();
            }
        });
    }

    // Maps a bar fraction to a clamped position, or -1 when there is no known duration.
    private long touchSeekTarget(float fraction) {
        if (mPlayer == null) return -1;
        long duration = mPlayer.getDuration();
        if (duration <= 0) return -1;
        return clamp((long) (fraction * duration));
    }

    private long clamp(long ms) {
        if (mPlayer == null) return Math.max(0, ms);
        if (mIsLive) {
            long edge = liveEdgeMs();
            if (edge > 0) return Math.max(liveFloorMs(), Math.min(ms, edge));
            long buffered = mPlayer.getBufferedPosition();
            return Math.max(0, buffered > 0 ? Math.min(ms, buffered) : ms);
        }
        if (ms < 0) return 0;
        long duration = mPlayer.getDuration();
        if (duration > 0 && ms > duration) return duration;
        return ms;
    }

    // Offset of a recording's start from the tune-in time; a recording without an epoch counts as "now".
    private long liveOffsetMs(TimeshiftSource ts) {
        if (ts == null || mTuneEpochMs == 0) return 0;
        long epoch = ts.epochMs();
        return (epoch <= 0 ? System.currentTimeMillis() : epoch) - mTuneEpochMs;
    }

    // The "milliseconds from tune-in" position the live rail shows.
    private long livePositionMs() {
        return liveOffsetMs(mPlayingTs) + Math.max(0, mPlayer.getCurrentPosition());
    }

    private long liveEdgeMs() {
        if (mLiveHistory == null) return 0;
        List<TimeshiftSource> recs = mLiveHistory.recordings();
        for (int i = recs.size() - 1; i >= 0; i--) {
            TimeshiftSource ts = recs.get(i);
            if (ts.maxTimeMs() > 0) return liveOffsetMs(ts) + ts.maxTimeMs();
        }
        return 0;
    }

    private long liveFloorMs() {
        if (mLiveHistory == null || mLiveHistory.recordings().isEmpty()) return 0;
        TimeshiftSource first = mLiveHistory.recordings().get(0);
        return liveOffsetMs(first) + first.minTimeMs();
    }

    // Seeks to an absolute live-rail position, switching to the recording that covers it.
    private void seekLive(long absTs) {
        TimeshiftSource target = null;
        if (mLiveHistory != null) {
            for (TimeshiftSource ts : mLiveHistory.recordings()) {
                if (target == null || liveOffsetMs(ts) <= absTs) target = ts;
            }
        }
        if (target != null && target != mPlayingTs) {
            openRecording(target, Math.max(0, absTs - liveOffsetMs(target)));
            return;
        }
        mPlayer.seekTo(Math.max(0, absTs - liveOffsetMs(mPlayingTs)));
    }

    private void openRecording(TimeshiftSource ts, long ms) {
        PlayerJournal.log("live moved to another recording of \"" + mTitle + "\""
                + (ts == mTimeshift ? " (the current one)" : " (an earlier one)") + " at "
                + fmt(ms));
        mSwitchToTs = ts;
        mSwitchToMs = ms;
        releasePlayer();
        startPlayer();
    }

    private TimeshiftSource startLiveRecording() {
        TimeshiftSource ts = mLiveHistory.startRecording(mUrl,
                IPTV_UA,
                this::onDeadChannelFeed, this::onProviderRefused);
        mUpstreamWatch.watch(ts);
        return ts;
    }

    // Milliseconds of picture left for UpstreamWatch: the playing recording and those joined after
    // it, from the player's position; negative when unknown.
    private long liveRunwayMs() {
        if (mLiveHistory == null || mPlayingTs == null || mPlayer == null) return -1;
        return mLiveHistory.runwayMs(mPlayingTs, Math.max(0, mPlayer.getCurrentPosition()));
    }

    // The provider connection ended or went quiet: keep the recording for the picture it still
    // holds, and hand over to a new connection.
    private void onUpstreamLost(TimeshiftSource source, boolean ended, String reason) {
        if (source != mTimeshift || mErrorShown || isFinishing()) return;
        Log.w(TAG, "live upstream lost (" + reason + ")");
        PlayerJournal.log("live: provider connection " + (ended ? "ended" : "went quiet") + " (" + reason + ")");
        if (source.recordedBytes() == 0 && ++mSilentConnects >= SILENT_CONNECTS_GIVEUP) {
            showPlaybackError(null);
            postPlaybackError("SILENT_UPSTREAM", source.noBytesCause());
            return;
        }
        source.claim();
        if (!mHandover.begin()) {
            Log.w(TAG, "live handover: too many this minute");
            scheduleLiveReconnect("upstream lost, handovers spent");
        }
    }

    // Second half of a handover: a new connection, joined after the recording that was playing.
    private void openReplacementConnection() {
        if (mPlayer == null || mLiveHistory == null || isFinishing()) return;
        TimeshiftSource next = startLiveRecording();
        mTimeshift = next;
        boolean playing = mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() != Player.STATE_ENDED;
        mJoin.begin(mLiveHistory.before(next), next,
                playing ? RecordingJoin.WAIT_WHILE_PLAYING_MS : RecordingJoin.WAIT_WHILE_STOPPED_MS);
    }

    // The new recording is joined after the old one: the player goes on into it where the old
    // one ends, or, if that already ran out, opens it now.
    private void onRecordingJoined(TimeshiftSource prev, TimeshiftSource next) {
        if (mPlayer == null || next != mTimeshift) return;
        PlayerJournal.log("live: new connection joined");
        boolean running = mPlayer.getPlaybackState() != Player.STATE_ENDED && mPlayer.getPlayerError() == null;
        if (running && prev != null && (prev == mPlayingTs || mLiveQueue.contains(prev))) {
            mLiveQueue.add(next);
            mPlayer.addMediaSource(liveSourceFactoryFor(next).createMediaSource(MediaItem.fromUri(mUrl)));
            return;
        }
        openRecording(next, 0);
    }

    // The provider swapped in its dead-channel placeholder (/black.ts): say so once, and offer
    // "also on". Runs on the recorder's or the loader's thread.
    private void onDeadChannelFeed() {
        mUi.post(() -> {
            if (mDeadChannelShown || isFinishing()) return;
            mDeadChannelShown = true;
            PlayerJournal.log("live: provider sent its dead-channel placeholder for \"" + mTitle + "\"");
            postPlaybackError("DEAD_CHANNEL", mChannelUuid);
            showError("This channel is off the air",
                    "Your TV provider is sending a placeholder instead of this channel right now. Try again later, or pick another channel.",
                    null);
        });
    }

    // The provider answered the live connection with a 4xx: its login is busy elsewhere. One
    // retry covers a line the last connection has not freed yet. Runs on the recorder's thread.
    private void onProviderRefused(int code) {
        mUi.post(() -> {
            if (mErrorShown || isFinishing()) return;
            Log.w(TAG, "provider refused the live connection: http " + code);
            PlayerJournal.log("live: provider refused (" + code + ")");
            if (mRefusedRetries++ < 1) {
                mUi.removeCallbacks(mLiveReconnectRun);
                mUi.postDelayed(mLiveReconnectRun, LIVE_RECONNECT_BACKOFF_MS);
                return;
            }
            showLoginInUse(code, null);
            postPlaybackError("PROVIDER_REFUSED", "http " + code);
        });
    }

    private void finishLiveRecording() {
        mUpstreamWatch.stop();
        if (mTimeshift == null) return;
        mLiveHistory.finishRecording(mTimeshift);
        mTimeshift = null;
    }

    // Drop the whole live-rolling history.
    private void clearLiveHistory() {
        mUpstreamWatch.stop();
        mHandover.cancel();
        mJoin.cancel();
        if (mLiveHistory != null) mLiveHistory.clear();
        mLiveHistory = null;
        mTimeshift = null;
        mPlayingTs = null;
        mTuneEpochMs = 0;
    }

    private static String fmt(long ms) {
        if (ms <= 0) return "0:00";
        long s = ms / 1000L;
        long h = s / 3600L, m = s % 3600L / 60L, sec = s % 60L;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%d:%02d", m, sec);
    }

    private static String fmtClock(long epochSec) {
        if (epochSec <= 0) return "";
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(epochSec * 1000L));
    }

    private static String redactUrl(String u) {
        if (u == null) return "";
        // Query-param providers
        u = u.replaceAll("(?i)(username|password|token|pass)=[^&]*", "$1=***");
        u = u.replaceAll("(?i)/(movie|series|live)/[^/]+/[^/]+/", "/$1/***/***/");
        return u;
    }

    @Override protected void onStart() {
        super.onStart();
        beginPlayback();
    }

    @Override protected void onStop() {
        PlayerJournal.log("player hidden" + (isFinishing() ? " (closing)" : " (backgrounded)")
                + " at " + (mIsLive ? "\"" + mTitle + "\"" : itemLabel(cwIndex()))
                + (mPlayer != null && !mIsLive ? " " + fmt(mPlayer.getCurrentPosition()) : ""));
        mUi.removeCallbacks(mPollRun);
        mUi.removeCallbacks(mLiveReconnectRun);
        mUi.removeCallbacks(mLiveSteadyRun);
        mUi.removeCallbacks(mShowBufferingRun);
        mUi.removeCallbacks(mStallRun);
        mReconnectPending = false;
        mIssueSerial++;
        endSession();
        releasePlayer();
        clearLiveHistory();
        releasePreferredMode();
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (mPlayer != null) {
            mResumeMs = mPlayer.getCurrentPosition();
            if (mPlaylist) {
                int idx = mPlayer.getCurrentMediaItemIndex();
                if (idx >= 0) mStartIndex = idx;
            }
        }
        b.putLong(STATE_RESUME_MS, mResumeMs);
        b.putInt(STATE_ITEM_INDEX, mStartIndex);
    }

    // Opens a stereo PCM track, plays one buffer of silence, then pause()+flush()es so the
    // audio HAL opens its streams but stays idle. Succeeds at most once per process.
    private static synchronized void warmupAudioHal() {
        if (sHalWarmedUp.get()) { sWarmupResult = "already"; return; }
        AudioTrack at = null;
        try {
            int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (bufSize <= 0) { sWarmupResult = "buf_invalid"; return; }
            at = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(44100)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setBufferSizeInBytes(bufSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (at.getState() != AudioTrack.STATE_INITIALIZED) {
                sWarmupResult = "not_initialized";
                return;
            }
            at.play();
            if (at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                sWarmupResult = "not_playing";
                return;
            }
            byte[] silence = new byte[bufSize];
            int wrote = at.write(silence, 0, silence.length);
            if (wrote < silence.length) {
                sWarmupResult = "short_write:" + wrote;
                return;
            }
            at.pause();
            at.flush();
            sHalWarmedUp.set(true);
            sWarmupResult = "ok";
        } catch (Exception e) {
            sWarmupResult = "exception:" + e.getClass().getSimpleName();
        } finally {
            if (at != null) try { at.release(); } catch (Exception e2) {}
        }
    }

    // Remembers the first selected audio track's format.
    private void noteSelectedAudio(Tracks tracks) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSelected(i)) continue;
                Format f = group.getTrackFormat(i);
                mSelAudioFormat = f;
                mSelAudioMime = f.sampleMimeType;
                mSelAudioCh = f.channelCount;
                mSelAudioRate = f.sampleRate;
                mSelAudioTrackLang = f.language;
                return;
            }
        }
    }

    private String nearbySurfaceRecoverySummary(SharedPreferences p) {
        if (!p.contains("recovery_at_ms")) return "none";
        long at = p.getLong("recovery_at_ms", -1);
        long age = SystemClock.elapsedRealtime() - at;
        return p.getString("recovery_reason", "?") + "/"
                + p.getString("recovery_method", "?") + " " + age + "ms ago";
    }

    private void markAudioIncidentPending(String env, String reason) {
        try {
            SharedPreferences p = getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
            p.edit()
                .putBoolean("audio_incident_pending", true)
                .putString("audio_incident_env", env)
                .putString("audio_incident_reason", reason)
                .putLong("audio_incident_at_ms", System.currentTimeMillis())
                .putLong("audio_incident_uptime_ms", SystemClock.elapsedRealtime())
                .putString("audio_incident_nearby_recovery", nearbySurfaceRecoverySummary(p))
                .commit();
        } catch (Throwable t) { Log.w(TAG, "markAudioIncidentPending failed: " + t); }
    }

    private void clearAudioIncidentPending() {
        try {
            getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).edit()
                .remove("audio_incident_pending")
                .remove("audio_incident_env")
                .remove("audio_incident_reason")
                .remove("audio_incident_at_ms")
                .remove("audio_incident_uptime_ms")
                .remove("audio_incident_nearby_recovery")
                .commit();
        } catch (Throwable t) { Log.w(TAG, "clearAudioIncidentPending failed: " + t); }
    }

    // Sends an incident marked before a restart to Sentry, then clears the marker.
    private void reportPendingAudioIncident() {
        try {
            SharedPreferences p = getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
            if (!p.getBoolean("audio_incident_pending", false)) return;
            String env = p.getString("audio_incident_env", "");
            String reason = p.getString("audio_incident_reason", "unknown");
            long markedAtMs = p.getLong("audio_incident_at_ms", -1);
            long markedUptimeMs = p.getLong("audio_incident_uptime_ms", -1);
            String nearbyRecovery = p.getString("audio_incident_nearby_recovery", "none");
            p.edit()
                .remove("audio_incident_pending")
                .remove("audio_incident_env")
                .remove("audio_incident_reason")
                .remove("audio_incident_at_ms")
                .remove("audio_incident_uptime_ms")
                .remove("audio_incident_nearby_recovery")
                .commit();
            Sentry.captureMessage("live-audio-silent-suspect", scope -> {
                scope.setLevel(SentryLevel.WARNING);
                scope.setTag("audio.delivery", "deferred_after_restart");
                scope.setTag("audio.confirmed", "false");
                scope.setTag("audio.reason", reason);
                scope.setContexts("audio_env", env);
                scope.setExtra("audio_incident_age_ms", String.valueOf(
                    markedAtMs >= 0 ? System.currentTimeMillis() - markedAtMs : -1L));
                scope.setExtra("audio_incident_prior_boot_uptime_ms", String.valueOf(markedUptimeMs));
                scope.setExtra("audio_incident_nearby_surface_recovery", nearbyRecovery);
            });
        } catch (Throwable t) { Log.w(TAG, "reportPendingAudioIncident failed: " + t); }
    }

    /**
     * Samples every audio signal we can read, reports it, and escalates through PCM downgrade and
     * sink bounce when audio looks silent.
     */
    private void checkAudioHealth() {
        ExoPlayer player = mPlayer;
        if (player == null) {
            return;
        }
        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
            boolean forcePcm = shouldForcePcm();
            boolean bitstreaming = wasBitstreaming();
            SyntheticAudioCapturer capturer = mSynthCapturer;
            long pcmBytesSeen = capturer != null ? capturer.pcmBytesSeen() : -1L;
            int pcmPeak = capturer != null ? capturer.pcmPeak() : -1;
            long firstPcmElapsedMs = capturer != null ? capturer.firstPcmElapsedMs() : -1L;

            // Snapshot of output devices as "type(enc|enc),type(...)"
            StringBuilder routes = new StringBuilder();
            int outDevCount = 0;
            boolean hdmiPresent = false;
            try {
                AudioDeviceInfo[] devices = ((AudioManager) getSystemService(AUDIO_SERVICE))
                        .getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                if (devices != null) {
                    outDevCount = devices.length;
                    for (AudioDeviceInfo info : devices) {
                        int type = info.getType();
                        if (routes.length() > 0) {
                            routes.append(',');
                        }
                        routes.append(type);
                        try {
                            int[] encodings = info.getEncodings();
                            routes.append('(');
                            if (encodings != null) {
                                for (int e = 0; e < encodings.length; e++) {
                                    if (e > 0) {
                                        routes.append('|');
                                    }
                                    routes.append(encodings[e]);
                                }
                            }
                            routes.append(')');
                        } catch (Throwable ignored) {
                            // encodings are best-effort diagnostics
                        }
                        if (type == AudioDeviceInfo.TYPE_HDMI || type == AudioDeviceInfo.TYPE_HDMI_ARC) {
                            hdmiPresent = true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // routing snapshot is best-effort
            }

            boolean warmupFailed = !"ok".equals(sWarmupResult) && !"already".equals(sWarmupResult);
            long advancedAtMs = mAudioAdvancedAtMs;
            boolean noAudioProgress = advancedAtMs < 0L;
            boolean noOutputDevices = outDevCount == 0;
            boolean decoderSilent = pcmBytesSeen > 0L && pcmPeak == 0;
            boolean suspect = noAudioProgress || warmupFailed || noOutputDevices || decoderSilent;

            String reason = "decoder_silent";
            if (noAudioProgress) {
                reason = "no_audio_progress";
            } else if (!decoderSilent) {
                if (warmupFailed) {
                    reason = "warmup_" + sWarmupResult;
                } else {
                    reason = "no_hdmi_sink";
                }
            }
            String env = "mode=" + mAudioMode + " forcePcm=" + forcePcm
                    + " bitstream=" + bitstreaming + " edid=" + mEdidRaw
                    + " platformDolby=" + preferPlatformDolby() + " kind="
                    + (mIsLive ? "live" : "vod") + " warmup=" + sWarmupResult + " pcmBytes="
                    + pcmBytesSeen + " pcmPeak=" + pcmPeak + " firstPcmMs="
                    + (firstPcmElapsedMs >= 0L ? firstPcmElapsedMs - mStartPlayerMs : -1L) + " advancedMs="
                    + (advancedAtMs >= 0L ? advancedAtMs - mStartPlayerMs : -1L) + " underruns="
                    + mAudioUnderruns + " outDevs=" + outDevCount + " hdmi=" + hdmiPresent
                    + " routes=[" + routes + "] audio=" + mSelAudioMime + "/"
                    + mSelAudioCh + "ch/" + mSelAudioRate + "Hz/" + mSelAudioTrackLang;
            Log.i(TAG, "audio-health suspect=" + suspect + " attempt=" + mAudioHealthAttempt + " " + env);
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setCategory("audio");
            breadcrumb.setMessage("live audio-health " + (suspect ? "SUSPECT" : "ok")
                    + " (sample#" + mAudioHealthAttempt + ")");
            breadcrumb.setData("env", env);
            breadcrumb.setLevel(suspect ? SentryLevel.WARNING : SentryLevel.INFO);
            Sentry.addBreadcrumb(breadcrumb);

            if (!suspect) {
                if (mAudioPcmDowngraded && !mAudioDowngradeJudged) {
                    mAudioDowngradeJudged = true;
                    if (mAudioRecoveryAttempt == 0) {
                        Log.i(TAG,
                                "audio-health: audio recovered after the PCM downgrade \u2014 remembering PCM for this device");
                        getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).edit()
                                .putBoolean(PREF_AUDIO_PCM_LEARNED, true).apply();
                        reportAudioIncident(mDowngradeReason, env, true, hdmiPresent, "pcm_fallback");
                    } else {
                        mForcePcmThisSession = false;
                        Log.i(TAG,
                                "audio-health: audio recovered on the sink bounce, not the PCM downgrade \u2014 passthrough exonerated");
                        reportAudioIncident("no_audio_progress", env, true, hdmiPresent, "bounce_after_pcm");
                    }
                } else if (mAudioRecoveryAttempt > 0) {
                    Log.i(TAG, "audio-health: audio recovered after the sink bounce");
                    reportAudioIncident("no_audio_progress", env, true, hdmiPresent, "recovered");
                } else if (mAudioHealthAttempt > 0) {
                    Log.i(TAG,
                            "audio-health recovered on confirm sample \u2014 first audio was late, not absent");
                    clearAudioIncidentPending();
                }
                return;
            }
            markAudioIncidentPending(env, reason);

            // Decoder emits PCM but only silence: keep sampling, then try PCM or give up.
            if (decoderSilent && !noAudioProgress && !warmupFailed && !noOutputDevices) {
                if (++mDecoderSilentSamples < DECODER_SILENT_SAMPLES) {
                    mUi.postDelayed(mAudioHealthRun, 6000L);
                    return;
                }
                if (!mAudioPcmDowngraded && preferPlatformDolby() && !"passthrough".equals(mAudioMode)) {
                    downgradeToPcm("decoder_silent");
                    return;
                }
                showNoAudioNote();
                // Still silent after the PCM downgrade: PCM didn't help, so drop the per-session
                // force and judge it once.
                boolean pcmFailed = mAudioPcmDowngraded && !mAudioDowngradeJudged;
                if (pcmFailed) {
                    mAudioDowngradeJudged = true;
                    mForcePcmThisSession = false;
                }
                reportAudioIncident("decoder_silent", env, true, hdmiPresent, pcmFailed ? "pcm_failed" : "none");
                return;
            }
            // First sign of no audio progress: take one confirm sample before acting.
            if (noAudioProgress && !warmupFailed && !noOutputDevices && mAudioHealthAttempt == 0) {
                mAudioHealthAttempt = 1;
                mUi.postDelayed(mAudioHealthRun, 6000L);
                return;
            }
            if (noAudioProgress && !warmupFailed && !noOutputDevices && mPlayer != null) {
                if (!mAudioPcmDowngraded && !"passthrough".equals(mAudioMode) && bitstreaming) {
                    downgradeToPcm("silent_passthrough");
                    return;
                }
                if (mAudioRecoveryAttempt == 0) {
                    bounceAudioSink();
                    return;
                }
            }
            boolean judgingDowngrade = mAudioPcmDowngraded && !mAudioDowngradeJudged;
            if (judgingDowngrade) {
                mAudioDowngradeJudged = true;
                mForcePcmThisSession = false;
            }
            String recovery = judgingDowngrade && mAudioRecoveryAttempt > 0 ? "pcm+bounce_failed"
                    : judgingDowngrade ? "pcm_failed" : mAudioRecoveryAttempt > 0 ? "failed" : "none";
            reportAudioIncident(judgingDowngrade ? mDowngradeReason : reason, env, mAudioHealthAttempt > 0,
                    hdmiPresent, recovery);
            return;
        }
        // Playback hasn't settled yet; wait for it a bounded number of times.
        if (++mAudioHealthDeferrals <= AUDIO_HEALTH_MAX_DEFERRALS) {
            mUi.postDelayed(mAudioHealthRun, 6000L);
        } else {
            Log.i(TAG, "audio-health: gave up waiting for playback to settle");
            clearAudioIncidentPending();
        }
    }

    private void reportAudioIncident(String reason, String env, boolean confirmed, boolean hdmiPresent,
            String recovery) {
        SyntheticAudioCapturer capturer = mSynthCapturer;
        long pcmBytes = capturer != null ? capturer.pcmBytesSeen() : -1L;
        boolean advancing = mAudioAdvancedAtMs >= 0L;
        boolean forcePcm = shouldForcePcm();
        Sentry.captureMessage("live-audio-silent-suspect", scope -> {
            scope.setLevel(SentryLevel.WARNING);
            scope.setTag("audio.warmup", sWarmupResult);
            String mode = mAudioMode;
            scope.setTag("audio.mode", mode == null ? "auto" : mode);
            scope.setTag("audio.force_pcm", String.valueOf(forcePcm));
            scope.setTag("audio.kind", mIsLive ? "live" : "vod");
            String mime = mSelAudioMime;
            scope.setTag("audio.format", mime == null ? "?" : mime);
            scope.setTag("audio.pcm_flowing", String.valueOf(pcmBytes > 0L));
            scope.setTag("audio.advancing", String.valueOf(advancing));
            scope.setTag("audio.hdmi_present", String.valueOf(hdmiPresent));
            scope.setTag("audio.confirmed", String.valueOf(confirmed));
            scope.setTag("audio.reason", reason);
            scope.setTag("audio.recovery", recovery);
            scope.setContexts("audio_env", env);
            scope.setExtra("device_uptime_ms", String.valueOf(SystemClock.elapsedRealtime()));
            scope.setExtra("nearby_surface_recovery",
                    nearbySurfaceRecoverySummary(getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE)));
        });
        clearAudioIncidentPending();
    }

    // True when the selected audio track would be sent to the sink as passthrough.
    private boolean wasBitstreaming() {
        Format format = mSelAudioFormat;
        if (format != null && !shouldForcePcm()) {
            try {
                return AudioCapabilities.getCapabilities(this)
                        .isPassthroughPlaybackSupported(format, playbackAudioAttributes());
            } catch (Throwable e) {
                Log.w(TAG, "passthrough-capability query failed: " + e);
                return false;
            }
        }
        return false;
    }

    private void downgradeToPcm(String mDowngradeReason) {
        mAudioPcmDowngraded = true;
        this.mDowngradeReason = mDowngradeReason;
        mForcePcmThisSession = true;
        mAudioRemedyInFlight = true;
        // The PCM player gets its own run of silent samples before it is judged.
        mDecoderSilentSamples = 0;
        Log.w(TAG,
                "audio-health: confirmed silence (" + mDowngradeReason + ") on a " + mSelAudioMime
                + " track \u2014 rebuilding in software-decoded PCM");
        releasePlayer();
        startPlayer();
    }

    // Disables the audio track briefly so the sink is torn down and rebuilt.
    private void bounceAudioSink() {
        if (mPlayer == null) {
            return;
        }
        if (mAudioResyncing) {
            Log.i(TAG, "audio-health: bounce deferred \u2014 an a/v resync is in flight");
            mUi.removeCallbacks(mAudioHealthRun);
            mUi.postDelayed(mAudioHealthRun, 6000L);
            return;
        }
        mAudioRecoveryAttempt = 1;
        Log.w(TAG, "audio-health: confirmed silence \u2014 bouncing the audio sink");
        try {
            TrackSelectionParameters parameters = mPreBounceTsp = mPlayer.getTrackSelectionParameters();
            mPlayer.setTrackSelectionParameters(
                    parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
            mUi.removeCallbacks(mAudioSinkRestoreRun);
            mUi.postDelayed(mAudioSinkRestoreRun, AUDIO_SINK_STANDBY_MS);
        } catch (Throwable e) {
            Log.w(TAG, "audio sink bounce failed: " + e);
            mPreBounceTsp = null;
            mUi.removeCallbacks(mAudioHealthRun);
            mUi.postDelayed(mAudioHealthRun, 6000L);
        }
    }

    private void restoreAudioAfterBounce() {
        ExoPlayer player = mPlayer;
        if (player != null) {
            TrackSelectionParameters saved = mPreBounceTsp;
            if (saved != null) {
                try {
                    player.setTrackSelectionParameters(saved);
                } catch (Throwable e) {
                    Log.w(TAG, "audio sink restore failed: " + e);
                }
                this.mPreBounceTsp = null;
                mAudioAdvancedAtMs = -1L;
                mAudioUnderruns = 0;
                mAudioHealthAttempt = 1;
                mUi.removeCallbacks(mAudioHealthRun);
                mUi.postDelayed(mAudioHealthRun, 6000L);
            }
        }
    }

    // Re-anchors audio after a stall by toggling the audio track off and back on, at most every 30s.
    private void resyncAudioAfterStall(long stallMs) {
        if (mPlayer != null && !mAudioResyncing && mPreBounceTsp == null) {
            long now = SystemClock.elapsedRealtime();
            long lastResyncMs = mLastResyncMs;
            if (lastResyncMs != 0L && now - lastResyncMs < RESYNC_COOLDOWN_MS) {
                return;
            }
            TrackSelectionParameters trackSelectionParameters = mPlayer.getTrackSelectionParameters();
            if (trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)) {
                return;
            }
            Log.i(TAG, "a/v resync: re-anchoring audio after a " + stallMs + "ms stall");
            this.mLastResyncMs = now;
            mAudioResyncing = true;
            mResyncRestoreTries = 0;
            try {
                mPlayer.setTrackSelectionParameters(trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
                mUi.removeCallbacks(mAudioResyncRestoreRun);
                mUi.postDelayed(mAudioResyncRestoreRun, AUDIO_RESYNC_DOWN_MS);
            } catch (Throwable e) {
                Log.w(TAG, "a/v resync failed: " + e);
                mAudioResyncing = false;
            }
        }
    }

    private void restoreAudioAfterResync() {
        ExoPlayer player = mPlayer;
        if (player == null) {
            mAudioResyncing = false;
            return;
        }
        try {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build());
            mAudioResyncing = false;
        } catch (Throwable e) {
            Log.w(TAG, "a/v resync restore failed, retrying: " + e);
            if (++mResyncRestoreTries <= RESYNC_RESTORE_TRIES) {
                mUi.postDelayed(mAudioResyncRestoreRun, 500L);
                return;
            }
            mAudioResyncing = false;
            Sentry.captureMessage("av-resync-restore-failed", scope -> scope.setLevel(SentryLevel.WARNING));
        }
    }

    private static androidx.media3.common.AudioAttributes playbackAudioAttributes() {
        // Media usage, movie content type.
        return new androidx.media3.common.AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build();
    }

    /** Dolby Digital+ capable if any codec line of the EDID audio caps names
     *  DD+/E-AC-3/Dolby Digital Plus; "codingtype" header lines are skipped.
     *  Null caps = false. */
    static boolean edidAcceptsDolbyBitstream(String caps) {
        if (caps == null) return false;
        for (String line : caps.split("\n")) {
            String l = line.trim().toLowerCase(Locale.US);
            if (l.isEmpty() || l.startsWith("codingtype")) continue;
            if (l.contains("dd+") || l.contains("dolby digital+")
                    || l.contains("dolby digital plus")
                    || l.contains("e-ac-3") || l.contains("eac3")
                    || l.contains("eac-3") || l.contains("ddp")) return true;
        }
        return false;
    }

    // Reads the EDID audio caps once; no readable caps file = no Dolby bitstream.
    private boolean displayAcceptsDolbyBitstream() {
        if (mEdidDolby != null) return mEdidDolby;
        mEdidDolby = Boolean.FALSE;
        for (String path : EDID_AUD_CAP_PATHS) {
            String caps = readSmallFile(path);
            if (caps != null) {
                mEdidRaw = caps.trim().replace('\n', '|');
                mEdidDolby = edidAcceptsDolbyBitstream(caps);
                Log.i(TAG, "EDID audio caps (" + path
                        + "): dolbyBitstream=" + mEdidDolby + " raw=" + mEdidRaw);
                break;
            }
        }
        if (mEdidRaw.isEmpty()) {
            mEdidRaw = "unavailable";
            Log.i(TAG,
                    "EDID audio caps unavailable — defaulting to software Dolby decode");
        }
        return mEdidDolby;
    }

    private static String readSmallFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : null;
        } catch (Throwable e) {
            return null;
        }
    }                 // auto / pcm / passthrough

    // Dolby bitstream only when EDID can decode it AND the mode wants it.
    private boolean preferPlatformDolby() {
        boolean edidHasDolby = displayAcceptsDolbyBitstream();
        if ("passthrough".equals(mAudioMode)) return true;
        if ("auto".equals(mAudioMode)) {
            if (shouldForcePcm()) return false;
            return edidHasDolby;
        }
        return false;
    }

    private boolean shouldForcePcm() {
        if (mForcePcmThisSession) return true;
        if ("pcm".equals(mAudioMode)) return true;
        if ("passthrough".equals(mAudioMode)) return false;
        return getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).getBoolean(PREF_AUDIO_PCM_LEARNED, false);
    }

    // Keeps the microsecond copy read by the audio sink in step.
    private void setAudioSyncMs(int ms) {
        mAudioSyncMs = ms;
        mAudioSyncUs = ms * 1000L;
    }

    private static final long SYNC_WINDOW_TARGET_MS = 90000;
    private static final long SYNC_MIN_WINDOW_MS = 30000;
    private static final long SYNC_REQUIRED_SILENCE_MS = 60000;

    /** Base URL for the audio-sync endpoints = the watch-events URL minus its
     *  /watch-events suffix, or null. */
    private String apiBase() {
        if (mCwUrl == null || !mCwUrl.endsWith("/watch-events")) return null;
        return mCwUrl.substring(0, mCwUrl.length() - "/watch-events".length());
    }

    private interface JsonCb { void done(int code, String body); }
    private void requestJson(final String method, final String url,
                             final String body, final JsonCb cb) {
        final String token = mCwToken;
        if (mCwExec == null || url == null || token == null) {
            if (cb != null) mUi.post(() -> cb.done(-1, null));
            return;
        }
        try { mCwExec.execute(() -> {
            int code = -1; String resp = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    byte[] out = body.getBytes("UTF-8");
                    conn.getOutputStream().write(out);
                }
                code = conn.getResponseCode();
                InputStream is = code >= 400 ? conn.getErrorStream()
                                             : conn.getInputStream();
                if (is != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    resp = bo.toString("UTF-8");
                }
            } catch (Exception e) {
                Log.w(TAG, "sync http " + method + " failed: " + e);
            } finally {
                if (conn != null) conn.disconnect();
            }
            final int fc = code; final String fr = resp;
            if (cb != null) mUi.post(() -> cb.done(fc, fr));
        }); } catch (Exception ignored) { }
    }

    private void startSyncFix() {
        String api = apiBase();
        if (mSyncBusy) return;   // a fix is already running
        if (api == null || mChannelUuid == null || mChannelUuid.isEmpty()) {
            Toast.makeText(this, "Sync check not available for this stream", Toast.LENGTH_SHORT).show();
            return;
        }
        mSyncBusy = true;
        mSyncDeadlineMs = SystemClock.elapsedRealtime() + SYNC_FIX_BUDGET_MS;
        mSyncSentAttempt = 0;
        mSyncSampleTs = null;
        mSyncPhase = null;
        refreshSyncPicker();
        String body = "{\"channel_uuid\":" + JSONObject.quote(mChannelUuid) + "}";
        requestJson("POST", api + "/audio-sync/report", body, (code, resp) -> {
            if (!mSyncBusy) return;   // finished meanwhile
            if (code < 200 || code >= 300 || resp == null) {
                finishSyncFix(null, "report http " + code); return;
            }
            try {
                JSONObject j = new JSONObject(resp);
                mSyncJobId = j.optString("job_id", null);
                if (mSyncJobId == null) { finishSyncFix(null, "no job"); return; }
                onSyncJobState(j);
            } catch (Exception e) {
                finishSyncFix(null, "bad response");
            }
        });
    }

    private void pollSyncJob() {
        String api = apiBase();
        if (!mSyncBusy || api == null || mSyncJobId == null) return;
        if (SystemClock.elapsedRealtime() > mSyncDeadlineMs) {
            finishSyncFix(null, "timed out");
            return;
        }
        requestJson("GET", api + "/audio-sync/jobs/" + mSyncJobId, null, (code, resp) -> {
            if (!mSyncBusy) return;
            // A 4xx (an expired token or an unknown job) ends the fix instead of polling on.
            if (code >= 400 && code < 500) {
                finishSyncFix(null, "job http " + code); return;
            }
            try {
                // Other HTTP codes are not checked. A null body parses as "{}", so an empty status
                // keeps polling. An unparsable body retries after 2.5 s.
                onSyncJobState(new JSONObject(resp == null ? "{}" : resp));
            } catch (Exception e) {
                mUi.postDelayed(mSyncPollRun, 2500);
            }
        });
    }

    private void onSyncJobState(JSONObject j) throws JSONException {
        String status = j.optString("status");
        if ("done".equals(status)) {
            finishSyncFix(j.isNull("offset_ms") ? 0 : j.getInt("offset_ms"), null);
            return;
        }
        if ("failed".equals(status)) {
            finishSyncFix(null, j.optString("error", "failed"));
            return;
        }
        if ("awaiting_sample".equals(status)) {
            int attempt = j.optInt("attempt", 1);
            String upload = j.isNull("upload_url") ? null : j.optString("upload_url", null);
            if (attempt > mSyncSentAttempt && !mSyncUploading) {
                if (upload == null) {
                    finishSyncFix(null, "no upload url"); return;
                }
                if (!sendSyncSample(upload, attempt)) return;   // error already finished
            }
        } else if (!mSyncUploading) {
            // any other state clears the status line, unless a clip is still uploading
            mSyncPhase = null;
        }
        refreshSyncPicker();
        mUi.postDelayed(mSyncPollRun, 2500);
    }

    // Uploads the most recent part of the recording as a clip for the job.
    // Returns false only when the fix was finished with an error.
    private boolean sendSyncSample(String upload, int attempt) {
        final TimeshiftSource ts = mTimeshift;
        if (ts == null) {
            finishSyncFix(null, "no recorder");
            return false;
        }
        long recEnd = ts.maxTimeMs();
        // A retry on the same recorder waits for at least 60 s of new
        // recording and never reaches back past the previous clip.
        long window = Math.min(SYNC_WINDOW_TARGET_MS, recEnd);
        if (attempt > 1 && ts == mSyncSampleTs) {
            long silenceMs = recEnd - mSyncSampleEndMs;
            if (silenceMs < SYNC_REQUIRED_SILENCE_MS) {
                mSyncPhase = "Nobody was talking on screen yet. Trying again in a "
                        + "moment - keep watching.";
                return true;
            }
            window = Math.min(window, silenceMs);
        }
        if (window < SYNC_MIN_WINDOW_MS) {
            // not enough recorded yet; a later poll tries again
            mSyncPhase = "Watching this channel for a moment before measuring.";
            return true;
        }
        long[] rg = ts.recentRange(window, SYNC_SAMPLE_MAX_BYTES);
        if (rg == null) return true;   // no range yet; next poll retries
        mSyncUploading = true;
        mSyncSentAttempt = attempt;
        mSyncSampleTs = ts;
        mSyncSampleEndMs = recEnd;
        mSyncPhase = "Sending a short clip of this channel for analysis.";
        final String jobId = mSyncJobId;
        new Thread(() -> {
            HttpURLConnection uc = null;
            String err = null;
            try {
                uc = (HttpURLConnection) new URL(upload).openConnection();
                uc.setConnectTimeout(10000);
                uc.setReadTimeout(60000);
                uc.setRequestMethod("PUT");
                uc.setDoOutput(true);
                uc.setFixedLengthStreamingMode(rg[1] - rg[0]);
                try (OutputStream out = uc.getOutputStream()) {
                    ts.copyRange(rg[0], rg[1], out);
                }
                int code = uc.getResponseCode();
                if (code < 200 || code >= 300) err = "upload http " + code;
            } catch (Exception e) {
                err = "upload " + e;
            } finally {
                if (uc != null) uc.disconnect();
            }
            final String ferr = err;
            mUi.post(() -> onSyncSampleSent(jobId, attempt, ferr));
        }, "sync-sample-upload").start();
        return true;
    }

    private void onSyncSampleSent(String jobId, int attempt, String err) {
        mSyncUploading = false;
        if (!mSyncBusy || !jobId.equals(mSyncJobId)) return;
        if (err != null) {
            finishSyncFix(null, err);
            return;
        }
        String body = "{\"attempt\":" + attempt + "}";
        requestJson("POST", apiBase() + "/audio-sync/jobs/" + jobId + "/sample",
                body, (code, resp) -> {
            if (!mSyncBusy) return;
            if ((code >= 200 && code < 300) || code == 409) {
                // 409 counts as accepted too
                mSyncPhase = null;
                refreshSyncPicker();
            } else {
                finishSyncFix(null, "sample http " + code);
            }
        });
    }

    private void finishSyncFix(Integer offsetMs, String error) {
        mUi.removeCallbacks(mSyncPollRun);
        mSyncBusy = false;
        mSyncPhase = null;
        String msg;
        if (offsetMs == null) {
            Log.w(TAG, "audio-sync fix failed: " + error);
            msg = "no_faces".equals(error)
                    ? "Couldn't catch anyone talking on screen to measure. "
                            + "Try again during a conversation, or use Earlier/Later below."
                    : "Couldn't measure this channel. Use Earlier/Later below.";
        } else if (offsetMs == 0 && mAudioSyncMs == 0) {
            msg = "This channel measured in sync";
        } else {
            setAudioSyncMs(offsetMs);
            msg = "Audio sync fixed ("
                    + (offsetMs > 0 ? "+" : "") + offsetMs + " ms)";
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        refreshSyncPicker();
        refreshPills();
    }

    private void adjustSync(int deltaMs) {
        setAudioSyncMs(mAudioSyncMs + deltaMs);
        mUi.removeCallbacks(mSyncPersistRun);
        mUi.postDelayed(mSyncPersistRun, 1200);   // debounce repeated clicks
        refreshSyncPicker();
    }

    private void persistManualSync() {
        String api = apiBase();
        if (api == null || mChannelUuid == null || mChannelUuid.isEmpty()) return;
        String body = "{\"channel_uuid\":" + JSONObject.quote(mChannelUuid)
                + ",\"offset_ms\":" + mAudioSyncMs + "}";
        requestJson("PUT", api + "/audio-sync/manual", body, null);
    }

    private void showSyncPicker() {
        openPicker("sync", 4, 0, "Audio Sync", syncPickerSub());
    }

    private String syncPickerSub() {
        if (mSyncBusy) {
            return mSyncPhase != null ? mSyncPhase
                    : "Analyzing this channel's audio sync. Takes a minute or two"
                            + " - keep watching.";
        }
        return "Current adjustment: " + (mAudioSyncMs > 0 ? "+" : "") + mAudioSyncMs
                + " ms. If voices don't match lips, we can measure and fix it.";
    }

    private void refreshSyncPicker() {
        if (mSrcOpen && "sync".equals(mPickerKind)) {
            mPickerSub.setText(syncPickerSub());
            mPickerSub.setVisibility(View.VISIBLE);
            refreshPicker();
        }
    }

    // Subtract the audio sync offset from the sink's playback clock so the
    // video follows it.
    private DefaultRenderersFactory buildRenderersFactory() {
        final boolean forcePcm = shouldForcePcm();
            DefaultRenderersFactory rf = new DefaultRenderersFactory(this) {
                @Override
                protected AudioSink buildAudioSink(Context context,
                                                   boolean enableFloatOutput,
                                                   boolean enableAudioTrackPlaybackParams) {
                    SyntheticAudioCapturer cap = new SyntheticAudioCapturer(
                            bs -> postAnchor(bs));
                    mSynthCapturer = cap;
                    // Forced PCM: default audio capabilities instead of the device's.
                    DefaultAudioSink.Builder sb = forcePcm
                            ? new DefaultAudioSink.Builder()
                                    .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                            : new DefaultAudioSink.Builder(context);
                    boolean needsDownmix = forcePcm
                            || AudioCapabilities.getCapabilities(context).getMaxChannelCount() < 6;
                    TeeAudioProcessor tee = new TeeAudioProcessor(cap);
                    sb.setEnableFloatOutput(enableFloatOutput)
                      .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                      .setAudioProcessors(needsDownmix
                              ? new AudioProcessor[]{new DialogueDownmixProcessor(), tee}
                              : new AudioProcessor[]{tee});
                    AudioSink inner = sb.build();
                    return new ForwardingAudioSink(inner) {
            @Override
            public long getCurrentPositionUs(boolean sourceEnded) {
                long ms = super.getCurrentPositionUs(sourceEnded);
                long syncUs = mAudioSyncUs;
                return (ms == C.TIME_END_OF_SOURCE || syncUs == 0)
                        ? ms : ms - syncUs;
            }
        };
                }
            };
            rf.setExtensionRendererMode(preferPlatformDolby()
                    ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                    : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            return rf;
    }

    private void armSyntheticCapture(double delay) {
        SyntheticAudioCapturer c = mSynthCapturer;
        if (c != null) c.arm(delay);
    }

    private void maybeArmSyntheticCapture() {
        if (mSyntheticArmed) return;
        if (mIsLive && (mProgramStart <= 0 || mProgramStop <= mProgramStart)) {
            mSyntheticArmed = true;
            // live without programme bounds: arm once, 4 s from now
            mUi.postDelayed(() -> armSyntheticCapture(10.0), 4000);
        }
    }

    private void postAnchor(byte[] wav) {
        if (mAnchorPosted) return;
        if (mAnchorUrl == null || mAnchorUrl.isEmpty()) return;
        if (mAnchorMachineId == null || mAnchorMachineId.isEmpty()) return;
        if (mAnchorDeviceSecret == null || mAnchorDeviceSecret.isEmpty() || wav == null) return;
        String channelKey = channelKeyForUrl(mUrl);
        if (channelKey == null) return;
        mAnchorPosted = true;
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("machine_id", mAnchorMachineId);
            json.put("device_secret", mAnchorDeviceSecret);
            json.put("channel_key_b64", channelKey);
            json.put("wall_unix_secs", System.currentTimeMillis() / 1000.0);
            json.put("audio_wav_b64", Base64.encodeToString(wav, Base64.NO_WRAP));
            body = json.toString();
        } catch (Exception e) {
            return;
        }
        postJson(mAnchorUrl, body, null, 20_000, "synthetic anchor", true);
    }

    // URL-safe, unpadded SHA-256 of the stream URL.
    private static String channelKeyForUrl(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            return null;
        }
    }

    // Decoder init/decoding failures and audio track init/write failures.
    private static boolean isAudioPassthroughError(PlaybackException e) {
        int code = e.errorCode;
        return code == 4001 || code == 4003 || code == 5001 || code == 5002;
    }

    private boolean tryAudioPcmFallback(PlaybackException e) {
        if (mAudioPcmFallbackTried || shouldForcePcm() || !isAudioPassthroughError(e)) return false;
        mAudioPcmFallbackTried = true;
        getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).edit()
                .putBoolean(PREF_AUDIO_PCM_LEARNED, true).apply();
        Log.w(TAG, "audio passthrough failed (" + e.getErrorCodeName()
                + ") \u2014 retrying in PCM and remembering it for this device");
        releasePlayer();
        startPlayer();
        return true;
    }

    private MediaItem buildItem(Uri uri, int index) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        if (mCaptionFile == null || index < 0 || index >= mCaptionFile.length) return builder.build();
        if (mCaptionFile[index] == null && mCaptionState[index] == CAPTION_UNTRIED) {
            SubtitleFetcher.Title title = captionTitle(index);
            File cached = title != null ? mSubs.cached(title, captionLang()) : null;
            if (cached != null) {
                mCaptionFile[index] = cached.getAbsolutePath();
                mCaptionState[index] = CAPTION_DONE;
            }
        }
        String path = mCaptionFile[index];
        if (path == null) return builder.build();
        // File.length() is 0 for a missing file too. The state is reset to CAPTION_UNTRIED so a
        // later request can fetch again.
        if (new File(path).length() == 0L) {
            Log.w(TAG, "caption file gone, playing without CC: " + path);
            mCaptionFile[index] = null;
            mCaptionState[index] = CAPTION_UNTRIED;
            return builder.build();
        }
        builder.setSubtitleConfigurations(Collections.singletonList(
                new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(new File(path)))
                        .setId(FETCHED_CC_ID)
                        .setMimeType(subtitleMime(path))
                        .setLanguage(captionLang())
                        // Found on request, so it wins over an embedded track of the same language.
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build()));
        return builder.build();
    }

    // First preferred audio language if it is a two-letter code, otherwise English.
    private String captionLang() {
        String lang = mAudioLang != null ? mAudioLang.split(",")[0].trim() : "";
        return lang.length() == 2 ? lang.toLowerCase(Locale.US) : "en";
    }

    // Caption states: 0 = not tried, 1 = fetching, 2 = done.
    private void ensureCaptions(int index) {
        if (captionState(index) != CAPTION_UNTRIED) return;
        SubtitleFetcher.Title title = captionTitle(index);
        if (title == null) {
            mCaptionState[index] = CAPTION_DONE;
            return;
        }
        mCaptionState[index] = CAPTION_FETCHING;
        String lang = captionLang();
        String token = mCwToken;
        mSubsExec.execute(() -> {
            File fetched;
            boolean failed;
            try {
                fetched = mSubs.fetch(title, lang, token);
                failed = false;
            } catch (IOException e) {
                Log.w(TAG, "caption search failed for item " + index + ": " + e.getMessage());
                fetched = null;
                failed = true;
            }
            File file = fetched;
            boolean error = failed;
            mUi.post(() -> onCaptionsFetched(index, file, error));
        });
    }

    private int captionState(int index) {
        if (mSubs != null && index >= 0 && index < mCaptionState.length) return mCaptionState[index];
        return CAPTION_DONE;
    }

    private SubtitleFetcher.Title captionTitle(int index) {
        return SubtitleFetcher.Title.fromCwItem(mCwItems != null ? mCwItems.optJSONObject(index) : null);
    }

    private void findCaptions() {
        int item = curItem();
        mCaptionAskedItem = item;
        if (!mCcEnabled && mPlayer != null) {
            mCcEnabled = true;
            TrackSelectionParameters.Builder builder = mPlayer.getTrackSelectionParameters().buildUpon();
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            applyCcDefault(builder);
            mPlayer.setTrackSelectionParameters(builder.build());
        }
        ensureCaptions(item);
        ensureCaptions(item + 1);
        if (captionState(item) == CAPTION_FETCHING) toast("Looking for subtitles\u2026");
    }

    private void onCaptionsFetched(int index, File file, boolean failed) {
        if (isFinishing() || isDestroyed()) return;
        boolean asked = index == mCaptionAskedItem;
        if (asked) mCaptionAskedItem = -1;
        // A failed search may be retried later; a finished one is not.
        mCaptionState[index] = failed ? CAPTION_UNTRIED : CAPTION_DONE;
        if (file == null) {
            if (asked) {
                toast(failed ? "Couldn't reach the subtitle service. Try again in a moment."
                        : "No subtitles found for this title.");
            }
            return;
        }
        mCaptionFile[index] = file.getAbsolutePath();
        Log.i(TAG, "captions for item " + index + ": " + file.getName()
                + (mPlayer == null ? " (next build)" : ""));
        if (mPlayer != null && index < mPlayer.getMediaItemCount()) attachCaptions(index);
        if (asked) toast("Subtitles on.");
    }

    private void attachCaptions(int index) {
        MediaItem current = mPlayer.getMediaItemAt(index);
        if (current.localConfiguration == null) return;
        MediaItem item = buildItem(current.localConfiguration.uri, index);
        int playing = mPlayer.getCurrentMediaItemIndex();
        if (index < playing) return;
        if (index > playing) {
            mPlayer.removeMediaItem(index);
            mPlayer.addMediaItem(index, item);
            return;
        }
        // The playing item can't be swapped in place, so rebuild the list and keep the position.
        List<MediaItem> items = new ArrayList<>(mPlayer.getMediaItemCount());
        for (int i = 0; i < mPlayer.getMediaItemCount(); i++) {
            items.add(i == index ? item : mPlayer.getMediaItemAt(i));
        }
        mCaptionAttachMs = SystemClock.elapsedRealtime();
        mPlayer.setMediaItems(items, index, Math.max(0L, mPlayer.getCurrentPosition()));
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private static String subtitleMime(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".vtt")) return "text/vtt";
        if (lower.endsWith(".ass") || lower.endsWith(".ssa")) return "text/x-ssa";
        return "application/x-subrip";
    }

    private int deepRefillGateMs() {
        return mIsLive ? 11_000 : 10_000;
    }

    private static boolean isHlsUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).contains(".m3u8");
    }

    private MediaSource.Factory buildHlsLiveSourceFactory() {
        clearLiveHistory();
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(IPTV_UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)
                .setTransferListener(makeMeteringListener());
        return new HlsMediaSource.Factory(httpFactory);
    }

    private MediaSource.Factory buildLiveSourceFactory() {

        if (mSwitchToTs != null) {
            TimeshiftSource ts = mSwitchToTs;
            mPlayingTs = ts;
            mSwitchToTs = null;
            return liveSourceFactoryFor(ts);
        }
        finishLiveRecording();
        if (mLiveHistory == null) {
            File dir = new File(getCacheDir(), "live-timeshift");
            TimeshiftSource.deleteRecursively(dir);
            long free = dir.getParentFile() != null
                    ? dir.getParentFile().getUsableSpace() : getCacheDir().getUsableSpace();
            long budget = Math.max(512L << 20, Math.min(16L << 30, (long) ((free - (512L << 20)) * 0.7)));
            Log.i(TAG, "live-timeshift budget=" + (budget >> 20) + "MiB (free=" + (free >> 20) + "MiB)");
            mLiveHistory = new LiveHistory(dir, budget);
        }
        TimeshiftSource ts = startLiveRecording();
        mTimeshift = ts;
        mPlayingTs = ts;
        return liveSourceFactoryFor(ts);
    }

    private MediaSource.Factory liveSourceFactoryFor(TimeshiftSource ts) {
        ExtractorsFactory indexed = () -> new Extractor[]
                { new IndexedTsExtractor(ts) };
        return new ProgressiveMediaSource.Factory(ts.factory(), indexed);
    }

    private static synchronized SimpleCache vodCache(Context ctx) {
        if (sVodCache == null) {
            File dir = new File(ctx.getCacheDir(), "vod-cache");
            long free = dir.getParentFile() != null
                    ? dir.getParentFile().getUsableSpace() : ctx.getCacheDir().getUsableSpace();
            long budget = Math.max(512L << 20, Math.min(4L << 30, (long) ((free - (512L << 20)) * 0.35)));
            Log.i(TAG, "vod cache cap=" + (budget >> 20) + "MiB (free=" + (free >> 20) + "MiB)");
            sVodCache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(budget),
                    new StandaloneDatabaseProvider(ctx.getApplicationContext()));
        }
        return sVodCache;
    }

    private MediaSource.Factory buildVodSourceFactory() {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(IPTV_UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)
                .setTransferListener(makeMeteringListener());
        DefaultDataSource.Factory upstream = new DefaultDataSource.Factory(this, httpFactory);
        CacheDataSource.Factory cache = new CacheDataSource.Factory()
                .setCache(vodCache(this))
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        return new DefaultMediaSourceFactory(cache);
    }

    // Measures delivery rate over windows of at least two seconds.
    private TransferListener makeMeteringListener() {
        return new TransferListener() {
            long winStart;
            long winBytes;

            @Override public void onTransferStart(DataSource s, DataSpec d, boolean useful) {
                if (!useful) return;

                Uri delivered = s.getUri();
                if (delivered != null
                        && ProviderPlaceholder.isDeadChannelFeed(delivered.toString())) {
                    Log.w(TAG, "provider substituted a dead-channel placeholder: " + delivered);
                    onDeadChannelFeed();
                    return;
                }
                winStart = SystemClock.elapsedRealtime();
                winBytes = 0;
            }
            @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean useful, int n) {
                if (!useful) return;
                winBytes += n;
                long dt = SystemClock.elapsedRealtime() - winStart;
                if (dt >= 2000) {
                    mDeliveryKbps = dt > 0 ? winBytes * 8 / dt : -1;
                    winStart = SystemClock.elapsedRealtime();
                    winBytes = 0;
                }
            }
            @Override public void onTransferEnd(DataSource s, DataSpec d, boolean useful) {}

            @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean useful) {}
        };
    }

    private void releasePlayer() {
        if (mPlayer == null) return;
        mSynthCapturer = null;
        mUi.removeCallbacks(mCwRun);
        mUi.removeCallbacks(mQualityProbe);
        mUi.removeCallbacks(mUpNextTick);
        mUi.removeCallbacks(mStallRun);
        mUi.removeCallbacks(mAudioHealthRun);
        mUi.removeCallbacks(mAudioSinkRestoreRun);
        mUi.removeCallbacks(mAudioResyncRestoreRun);
        mUi.removeCallbacks(mFrameWatchRun);
        try {
            mResumeMs = Math.max(0, mPlayer.getCurrentPosition());
            if (mPlaylist) {
                int idx = mPlayer.getCurrentMediaItemIndex();
                if (idx >= 0) mStartIndex = idx;
            }
            long dur = Math.max(0, mPlayer.getDuration());
            if (!mIsLive) postCw(cwIndex(), mResumeMs, dur, 1);
            mPlayer.release();
        } catch (Exception ignored) {
        } finally {
            mPlayer = null;
            mLiveQueue.clear();
        }
        stopFetchedCaptions();
        if (mSwitchToTs == null) {
            mHandover.cancel();
            mJoin.cancel();
            finishLiveRecording();
            mPlayingTs = null;
        }
    }

    private void finishWithResult() {
        if (isFinishing()) return;
        finish();
    }

    @Override public void finish() {
        Log.i(TAG, "finish()");
        mUi.removeCallbacks(mLiveReconnectRun);
        mUi.removeCallbacks(mStallRun);

        if (getParent() == null) {
            if (mPlayer != null) mResumeMs = Math.max(0, mPlayer.getCurrentPosition());
            long dur = mPlayer != null ? Math.max(0, mPlayer.getDuration()) : 0;
            Intent result = new Intent();
            result.putExtra(EXTRA_RESUME_MS, mResumeMs);
            result.putExtra(EXTRA_DURATION_MS, dur);
            result.putExtra(EXTRA_CC_ENABLED, mCcEnabled ? "1" : "0");
            result.putExtra(EXTRA_CC_SIZE, mCcSize);
            result.putExtra(EXTRA_CC_OFFSETS, mCcOffsets.toString());
            result.putExtra(EXTRA_CC_ANCHORS, mCcAnchors.toString());
            if (mOpenMultiview) {
                result.putExtra(EXTRA_OPEN_MULTIVIEW, true);
                result.putExtra(EXTRA_CHANNEL_UUID, mChannelUuid);
            }
            if (mSwitchChannelUuid != null) {
                result.putExtra(EXTRA_SWITCH_CHANNEL_UUID, mSwitchChannelUuid);
            }
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    private static boolean isHdr(Format f) {
        ColorInfo ci = f.colorInfo;
        return ci != null && (ci.colorTransfer == C.COLOR_TRANSFER_ST2084
                || ci.colorTransfer == C.COLOR_TRANSFER_HLG);
    }

    private void applyPreferredMode(int w, int h, float fps) {
        if (w <= 0 || h <= 0) return;
        try {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode best = null;
            long bestScore = Long.MAX_VALUE;
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() < w || m.getPhysicalHeight() < h) continue;
                long score = (long) (m.getPhysicalWidth() - w)
                               + (m.getPhysicalHeight() - h);
                score *= 1000;
                if (fps > 0f) score += (long) (Math.abs(m.getRefreshRate() - fps) * 1000f);
                if (score < bestScore) { bestScore = score; best = m; }
            }
            if (best == null || best.getModeId() == mAppliedModeId) return;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
            mAppliedModeId = best.getModeId();
            Log.i(TAG, "preferredDisplayModeId=" + best.getModeId()
                + " (" + w + "x" + h + " @ " + fps + " -> " + best.getRefreshRate() + "Hz)");
        } catch (Throwable t) {
            Log.e(TAG, "applyPreferredMode failed: " + t);
        }
    }
    private void releasePreferredMode() {
        if (mAppliedModeId == 0) return;
        mAppliedModeId = 0;
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp.preferredDisplayModeId != 0) {
                lp.preferredDisplayModeId = 0;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignored) {}
    }
    private int dp(float v) { return Math.round(v * mScale); }

    private void applyVideoAspect(VideoSize vs) {
        mVideoSize = vs;
        if (mVideo == null || vs == null) return;
        View parent = (View) mVideo.getParent();
        if (parent == null) return;
        int cw = parent.getWidth(), ch = parent.getHeight();
        if (cw <= 0 || ch <= 0 || vs.width <= 0 || vs.height <= 0) return;
        float par = vs.pixelWidthHeightRatio > 0f ? vs.pixelWidthHeightRatio : 1f;
        // A narrowing PAR on an HD frame is treated as bogus: assume square pixels.
        if (par < 1f && vs.height > 576) {
            Log.i(TAG, "ignoring suspicious PAR " + par + " for HD frame "
                + vs.width + "x" + vs.height + " — assuming square pixels");
            par = 1f;
        }
        float dispAspect = (vs.width * par) / (float) vs.height;
        float containerAspect = cw / (float) ch;
        int targetW, targetH;
        if (dispAspect > containerAspect) { targetW = cw; targetH = Math.round(cw / dispAspect); }
        else                              { targetH = ch; targetW = Math.round(ch * dispAspect); }
        if (!(mVideo.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideo.getLayoutParams();
        if (lp.width == targetW && lp.height == targetH && lp.gravity == Gravity.CENTER) return;
        Log.i(TAG, "video aspect " + vs.width + "x" + vs.height
            + " par=" + par + " (display " + String.format(Locale.US, "%.3f", dispAspect)
            + ") -> surface " + targetW + "x" + targetH + " in " + cw + "x" + ch);
        lp.width = targetW; lp.height = targetH;
        lp.gravity = Gravity.CENTER;
        mVideo.setLayoutParams(lp);
    }

    // --- widget factories ---

    private FrameLayout.LayoutParams frame(int w, int h, int gravity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = gravity;
        return lp;
    }

    private LinearLayout.LayoutParams lin(int w, int h, int left, int right) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.leftMargin = left;
        lp.rightMargin = right;
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    private LinearLayout.LayoutParams lin(int w, int h, float weight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, weight);
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    private TextView label(int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sp));
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    private TextView makeCircle(int fillColor, String text, int sp, int textColor) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(textColor);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sp));
        b.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fillColor);
        b.setBackground(d);
        return b;
    }

    private LinearLayout.LayoutParams linSize(int dpSize, int left, int right) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize));
        lp.leftMargin = left;
        lp.rightMargin = right;
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    @Override
    protected void onDestroy() {
        mUi.removeCallbacksAndMessages(null);
        endSession();
        releasePlayer();
        boolean exiting = isFinishing();
        mStreamsExec.shutdown();
        if (mCwExec != null) mCwExec.shutdown();
        mSubsExec.shutdownNow();
        if (exiting) {
            // bounded wait for in-flight requests before the process exits
            try {
                mStreamsExec.awaitTermination(1500, TimeUnit.MILLISECONDS);
                if (mCwExec != null) mCwExec.awaitTermination(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {}
        }
        mCwExec = null;
        if (mScreenWatch != null) {
            try { unregisterReceiver(mScreenWatch); } catch (Exception ignored) {}
            mScreenWatch = null;
        }
        PlayerJournal.log("player closed");
        if (exiting) PlayerJournal.drain(500);
        unbindUiKeepAlive();
        super.onDestroy();
        if (exiting) {
            System.exit(0);
        }
    }

    private void bindUiKeepAlive() { mUiKeepAlive = UiKeepAlive.bind(this, "norladex-player"); }
    private void unbindUiKeepAlive() {
        UiKeepAlive.unbind(this, mUiKeepAlive);
        mUiKeepAlive = null;
    }
    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    // Key codes the player handles itself.
    private static boolean isPlayerKey(int c) {
        switch (c) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_CAPTIONS:
            case KeyEvent.KEYCODE_MEDIA_STOP: case KeyEvent.KEYCODE_MEDIA_NEXT: case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PLAY: case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ENTER:
                return true;
            default: return false;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so a checked exception escapes without a
        // throws clause. It never returns; the RuntimeException return type lets callers write
        // "throw rethrow(t)" so the compiler sees the path end.
        throw (T) thrown;
    }

    private final class IptvLoadControl extends DefaultLoadControl {
        IptvLoadControl(int bufferForPlaybackAfterRebufferMs) {
            super(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                  BUFFER_CEILING_MS, BUFFER_CEILING_MS, START_GATE_MS, bufferForPlaybackAfterRebufferMs,
                  TARGET_BUFFER_BYTES, false, BACK_BUFFER_MS, true);
        }

        @Override
        public boolean shouldStartPlayback(LoadControl.Parameters p) {
            if (p.rebuffering && !mWeakStream) {
                float sp = p.playbackSpeed > 0 ? p.playbackSpeed : 1f;
                if ((long) (p.bufferedDurationUs / sp) >= 3_000_000L) return true;
            }
            return super.shouldStartPlayback(p);
        }
    }

    private static final class IndexedTsExtractor implements Extractor {
        private final TimeshiftSource ts;
        private final Extractor inner;

        IndexedTsExtractor(TimeshiftSource ts) {
            this.ts = ts;
            inner = new TsExtractor(1);
        }

        @Override public boolean sniff(ExtractorInput input) throws IOException { return inner.sniff(input); }
        @Override public void init(ExtractorOutput output) {
            inner.init(new ExtractorOutput() {
                @Override public TrackOutput track(int id, int type) { return output.track(id, type); }
                @Override public void endTracks() { output.endTracks(); }
                @Override public void seekMap(SeekMap map) { output.seekMap(new IndexSeekMap(ts)); }
            });
        }
        @Override public int read(ExtractorInput input, PositionHolder h) throws IOException { return inner.read(input, h); }
        @Override public void seek(long pos, long timeUs) { inner.seek(pos, timeUs); }
        @Override public void release() { inner.release(); }
    }

    private static final class IndexSeekMap implements SeekMap {
        private final TimeshiftSource ts;
        IndexSeekMap(TimeshiftSource ts) { this.ts = ts; }

        @Override public SeekPoints getSeekPoints(long timeUs) {
            long byteOff = ts.byteForTimeMs(timeUs / 1000L);
            long base = ts.playStart();
            return new SeekPoints(new SeekPoint(timeUs, Math.max(0, byteOff - base)));
        }

        @Override public long getDurationUs() { return C.TIME_UNSET; }
        @Override public boolean isSeekable() { return true; }
    }

    /** Seek bar with eased progress, an optional live buffered block and a
     *  drag-scrub handle. */
    private static class ScrubBar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint buffered = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint played = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handleRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float d;
        private float progress, liveEdge, scrub = -1, grow; // grow: 0..1 handle anim
        // live block start fraction, or <0 when not drawing the live block
        private float liveBufStart = -1;
        // smoothing targets — invalidation draws chase these instead of jumping
        private float tProgress, tLiveEdge, tScrub = -1, tLiveBufStart = -1;
        private boolean scrubbing;
        private ScrubListener listener;
        /** Drag-scrub callbacks. Fractions are 0..1 across the track.
         *  onScrubStart fires on first contact, onScrubMove on every drag
         *  event, onScrubEnd once on release or cancel; moves never follow end. */
        interface ScrubListener {
            void onScrubStart();
            void onScrubMove(float fraction);
            void onScrubEnd(float fraction);
        }

        ScrubBar(Context c, float d) {
            super(c);
            this.d = d;
            track.setColor(0x2EFFFFFF);             // dim track
            buffered.setColor(0x59FFFFFF);
            played.setColor(ACCENT_LIVE);           // head accent
            thumb.setColor(0xFFFFFFFF);
            handleRing.setColor(ACCENT_LIVE);
        }
        void set(float p, float scrubFrac) {
            // scrubFrac: preview position, or <0 when not previewing.
            tLiveBufStart = -1;
            tProgress = clamp01(p); tScrub = scrubFrac; invalidate();
        }
        /** Time-line reset: bar at p immediately, no smoothing from the prior position. */
        void resetTo(float p) {
            tLiveBufStart = -1;
            progress = tProgress = clamp01(p);
            tScrub = scrub = -1;
            invalidate();
        }
        /** Live draw: [liveStart01, liveEdge01] is the buffered block,
         *  p is the playhead. */
        void setLive(float liveStart01, float p, float liveEdge01) {
            tLiveBufStart = liveStart01;
            tProgress = p; tLiveEdge = liveEdge01;
            tScrub = -1;
            invalidate();
        }
        void setScrubbing(boolean s) {
            if (scrubbing != s) { scrubbing = s; invalidate(); }
        }
        void setScrubListener(ScrubListener l) { listener = l; }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (listener == null) return false;
            float f = clamp01(e.getX() / Math.max(1f, getWidth()));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    listener.onScrubStart();
                    // fall through: report the tapped position as the first move
                case MotionEvent.ACTION_MOVE:
                    if (touching) listener.onScrubMove(f);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touching) { touching = false; listener.onScrubEnd(f); }
                    return true;
                default:
                    return false;
            }
        }
        private boolean touching;

        @Override protected void onDraw(Canvas cv) {
            // ease toward targets
            progress  = approach(progress,  tProgress);
            scrub     = tScrub < 0 ? -1 : (scrub < 0 ? tScrub : approach(scrub, tScrub));
            grow      = approach(grow, scrubbing ? 1f : 0f);
            liveEdge  = tLiveEdge;
            liveBufStart = tLiveBufStart;
            float w = getWidth(), cy = getHeight() / 2f;
            float h = d * 6, r = h / 2, dot = (7 + grow * 4) * d;
            cv.drawRoundRect(0, cy - r, w, cy + r, r, r, track);
            float px = progress * w;
            if (liveBufStart >= 0) {
                float bx = liveBufStart * w, ex = Math.max(bx, liveEdge * w);
                cv.drawRoundRect(bx, cy - r, ex, cy + r, r, r, buffered);
                // played runs from the block start to the playhead, clamped to the block
                float pe = Math.max(bx, Math.min(ex, progress * w));
                cv.drawRoundRect(bx, cy - r, pe, cy + r, r, r, played);
                px = Math.max(bx, Math.min(ex, px));
            } else {
                cv.drawRoundRect(0, cy - r, px, cy + r, r, r, played);
            }
            if (scrub >= 0) px = Math.max(0, Math.min(1, scrub)) * w;
            if (grow > 0.02f) {
                handleRing.setAlpha((int) (grow * 90));
                cv.drawCircle(px, cy, dot + 6 * d, handleRing);
            }
            if (px > d * 2 || liveBufStart >= 0) cv.drawCircle(px, cy, dot, thumb);
            if (progress != tProgress || (tScrub < 0 ? scrub >= 0 : scrub != tScrub)
                || grow != (scrubbing ? 1f : 0f)) {
                postInvalidateOnAnimation();
            }
        }
        private static float approach(float cur, float tar) {
            float dlt = tar - cur;
            // snap to the target once within the deadband
            return Math.abs(dlt) < 0.0008f ? tar : cur + dlt * 0.3f;
        }
    }
}
