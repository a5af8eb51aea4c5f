package tv.norladex.qttv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {

    private SubtitleFetcher mSubs;
    private String[] mCaptionFile;
    private int[] mCaptionState;
    private int mCaptionAskedItem = -1;
    private final ExecutorService mSubsExec = Executors.newSingleThreadExecutor();
    private boolean mCcEnabled = false;
    private JSONObject mCcOffsets = new JSONObject();
    private JSONObject mCcAnchors = new JSONObject();
    private String mCcSize = "medium";

    private long mCaptionAttachMs;
    private String mAudioLang;
    private boolean mAudioPcmFallbackTried;

    private String mAnchorUrl;
    private String mAnchorMachineId;
    private String mAnchorDeviceSecret;
    private boolean mAnchorPosted;
    private volatile SyntheticAudioCapturer mSynthCapturer;

    private boolean mIsLive;
    private String mUrl;
    private boolean mPlaylist;
    private int mStartIndex;
    private long mResumeMs;
    private JSONArray mCwItems;
    private volatile String mCwToken;
    private ExoPlayer mPlayer;

    private LiveHistory mLiveHistory;
    private TimeshiftSource mTimeshift;
    private TimeshiftSource mPlayingTs;
    private TimeshiftSource mSwitchToTs;
    private String mSwitchChannelUuid;

    private boolean mOpenMultiview = false;
    private String mChannelUuid;

    private final Runnable mAudioHealthRun = this::checkAudioHealth;
    private final Runnable mAudioSinkRestoreRun = this::restoreAudioAfterBounce;
    private final Runnable mAudioResyncRestoreRun = this::restoreAudioAfterResync;
    private final Runnable mLiveReconnectRun = () -> {
        if (!isFinishing()) retryPlayback();
    };
    private final Runnable mStallRun = this::checkStall;

    private final Handler mUi = new Handler(Looper.getMainLooper());

    private final LiveHandover mHandover = new LiveHandover(mUi, 2500L, new LiveHandover.Host() {
        @Override public void closeLiveConnection() {
            finishLiveRecording();
        }

        @Override public void openLiveConnection() {
            openReplacementConnection();
        }
    });

    private final RecordingJoin mJoin = new RecordingJoin(mUi, this::onRecordingJoined);

    private final List<TimeshiftSource> mLiveQueue = new ArrayList<>();

    private final Runnable mFrameWatchRun = this::checkFrameProgress;

    // Periodically gives VOD playback a chance to step up in quality.
    private final Runnable mQualityProbe = new Runnable() {
        @Override public void run() {
            if (mPlayer != null && !mIsLive) maybeAutoStepUp();
            // Reschedules itself every 30 s whether or not it acted; only removeCallbacks in
            // releasePlayer stops it.
            mUi.postDelayed(this, 30_000);
        }
    };

    private volatile long mDeliveryKbps = -1;

    private void postAnchor(byte[] wav) {
        if (mAnchorPosted) return;
        if (mAnchorUrl == null || mAnchorUrl.isEmpty()) return;
        if (mAnchorMachineId == null || mAnchorMachineId.isEmpty()) return;
        if (mAnchorDeviceSecret == null || mAnchorDeviceSecret.isEmpty() || wav == null) return;
        String channelKey = channelKeyForUrl(mUrl);
        if (channelKey == null) return;
        // Set before the body is built, so even a JSON failure counts as the single attempt.
        // Nothing shown resets it.
        mAnchorPosted = true;
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("machine_id", mAnchorMachineId);
            json.put("device_secret", mAnchorDeviceSecret);
            json.put("channel_key_b64", channelKey);
            // Wall-clock seconds as a double, keeping the millisecond fraction.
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
            // The same URL always yields the same key. 32 digest bytes become 43 unpadded
            // characters. A failure here returns null and the anchor is not posted.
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
        // Only one fallback per activity, and none when PCM is already forced. The preference is
        // written before restarting, so the choice outlives this session.
        if (mAudioPcmFallbackTried || shouldForcePcm() || !isAudioPassthroughError(e)) return false;
        mAudioPcmFallbackTried = true;
        getSharedPreferences("norladex_player_prefs", MODE_PRIVATE).edit()
                .putBoolean("audio_pcm_learned", true).apply();
        Log.w("norladex-player", "audio passthrough failed (" + e.getErrorCodeName()
                + ") \u2014 retrying in PCM and remembering it for this device");
        // The player is released before startPlayer so the position and item index are saved for
        // the restart.
        releasePlayer();
        startPlayer();
        return true;
    }

    private MediaItem buildItem(Uri uri, int index) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        if (mCaptionFile == null || index < 0 || index >= mCaptionFile.length) return builder.build();
        // A disk cache hit is taken only for items never tried. It marks the item done so no
        // network fetch follows.
        if (mCaptionFile[index] == null && mCaptionState[index] == 0) {
            SubtitleFetcher.Title title = captionTitle(index);
            File cached = title != null ? mSubs.cached(title, captionLang()) : null;
            if (cached != null) {
                mCaptionFile[index] = cached.getAbsolutePath();
                mCaptionState[index] = 2;
            }
        }
        String path = mCaptionFile[index];
        if (path == null) return builder.build();
        // File.length() is 0 for a missing file too. The state is reset to 0 so a later request
        // can fetch again.
        if (new File(path).length() == 0L) {
            Log.w("norladex-player", "caption file gone, playing without CC: " + path);
            mCaptionFile[index] = null;
            mCaptionState[index] = 0;
            return builder.build();
        }
        builder.setSubtitleConfigurations(Collections.singletonList(
                new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(new File(path)))
                        .setId("norladex-fetched-cc")
                        .setMimeType(subtitleMime(path))
                        .setLanguage(captionLang())
                        .build()));
        return builder.build();
    }

    // First preferred audio language if it is a two-letter code, otherwise English.
    private String captionLang() {
        // Only the first listed language is used. "DE,en" gives "de"; "eng" or "en-US" fall back
        // to "en".
        String lang = mAudioLang != null ? mAudioLang.split(",")[0].trim() : "";
        return lang.length() == 2 ? lang.toLowerCase(Locale.US) : "en";
    }

    // Caption states: 0 = not tried, 1 = fetching, 2 = done.
    private void ensureCaptions(int index) {
        // Items fetching or done are skipped, which also blocks duplicate requests. Out-of-range
        // indexes read as done, so prefetching past the last item is a no-op.
        if (captionState(index) != 0) return;
        SubtitleFetcher.Title title = captionTitle(index);
        if (title == null) {
            mCaptionState[index] = 2;
            return;
        }
        mCaptionState[index] = 1;
        String lang = captionLang();
        // The token is read on the main thread, before the work moves to the executor.
        String token = mCwToken;
        mSubsExec.execute(() -> {
            File fetched;
            boolean failed;
            try {
                fetched = mSubs.fetch(title, lang, token);
                failed = false;
            } catch (IOException e) {
                Log.w("norladex-player", "caption search failed for item " + index + ": " + e.getMessage());
                fetched = null;
                failed = true;
            }
            File file = fetched;
            boolean error = failed;
            // Results go back to the main thread, where every caption array is read and written.
            mUi.post(() -> onCaptionsFetched(index, file, error));
        });
    }

    private int captionState(int index) {
        // With no fetcher or an index out of range, the item counts as done.
        if (mSubs != null && index >= 0 && index < mCaptionState.length) return mCaptionState[index];
        return 2;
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
        // Prefetches the next item so its captions are ready before it starts.
        ensureCaptions(item + 1);
        if (captionState(item) == 1) toast("Looking for subtitles\u2026");
    }

    private void onCaptionsFetched(int index, File file, boolean failed) {
        if (isFinishing() || isDestroyed()) return;
        // Toasts are shown only for the item the user asked about; a prefetch finishes silently.
        boolean asked = index == mCaptionAskedItem;
        if (asked) mCaptionAskedItem = -1;
        // A failed search may be retried later; a finished one is not.
        mCaptionState[index] = failed ? 0 : 2;
        if (file == null) {
            if (asked) {
                toast(failed ? "Couldn't reach the subtitle service. Try again in a moment."
                        : "No subtitles found for this title.");
            }
            return;
        }
        mCaptionFile[index] = file.getAbsolutePath();
        Log.i("norladex-player", "captions for item " + index + ": " + file.getName()
                + (mPlayer == null ? " (next build)" : ""));
        // A result can arrive after the playlist has shrunk or the player is gone. The file path
        // is still stored for the next build.
        if (mPlayer != null && index < mPlayer.getMediaItemCount()) attachCaptions(index);
        if (asked) toast("Subtitles on.");
    }

    private void attachCaptions(int index) {
        MediaItem current = mPlayer.getMediaItemAt(index);
        if (current.localConfiguration == null) return;
        MediaItem item = buildItem(current.localConfiguration.uri, index);
        int playing = mPlayer.getCurrentMediaItemIndex();
        // Items already played are left alone. Later ones are swapped without touching playback.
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
        // setMediaItems restarts the playing item at its old position. The position is clamped to
        // 0 in case the player reports a negative one.
        mPlayer.setMediaItems(items, index, Math.max(0L, mPlayer.getCurrentPosition()));
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private static String subtitleMime(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".vtt")) return "text/vtt";
        if (lower.endsWith(".ass") || lower.endsWith(".ssa")) return "text/x-ssa";
        // Any other extension is treated as SubRip.
        return "application/x-subrip";
    }

    private int deepRefillGateMs() {
        return mIsLive ? 11_000 : 10_000;
    }

    private static boolean isHlsUrl(String url) {
        // Matches ".m3u8" anywhere, including in the query string.
        return url != null && url.toLowerCase(java.util.Locale.ROOT).contains(".m3u8");
    }

    private MediaSource.Factory buildHlsLiveSourceFactory() {
        // HLS live plays straight from the network, so any timeshift history is dropped.
        clearLiveHistory();
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)
                .setTransferListener(makeMeteringListener());
        return new HlsMediaSource.Factory(httpFactory);
    }

    private MediaSource.Factory buildLiveSourceFactory() {

        // A pending switch source is used once and cleared. The current recording is not finished,
        // because releasePlayer keeps it alive while mSwitchToTs is set.
        if (mSwitchToTs != null) {
            TimeshiftSource ts = mSwitchToTs;
            mPlayingTs = ts;
            mSwitchToTs = null;
            return liveSourceFactoryFor(ts);
        }
        finishLiveRecording();
        if (mLiveHistory == null) {
            File dir = new File(getCacheDir(), "live-timeshift");
            // The directory is wiped only when a new LiveHistory is created, so files from an
            // earlier session never count against the budget.
            TimeshiftSource.deleteRecursively(dir);
            long free = dir.getParentFile() != null
                    ? dir.getParentFile().getUsableSpace() : getCacheDir().getUsableSpace();
            // Budget is 70% of free space above a 512 MiB reserve, clamped to 512 MiB..16 GiB.
            // With 10 GiB free: (10240 - 512) * 0.7 ≈ 6809 MiB. With under 512 MiB free the
            // product goes negative and the 512 MiB floor wins, even beyond the free space.
            long budget = Math.max(512L << 20, Math.min(16L << 30, (long) ((free - (512L << 20)) * 0.7)));
            Log.i("norladex-player", "live-timeshift budget=" + (budget >> 20) + "MiB (free=" + (free >> 20) + "MiB)");
            mLiveHistory = new LiveHistory(dir, budget);
        }
        TimeshiftSource ts = startLiveRecording();
        mTimeshift = ts;
        mPlayingTs = ts;
        return liveSourceFactoryFor(ts);
    }

    private MediaSource.Factory liveSourceFactoryFor(TimeshiftSource ts) {
        // Each extractor created is bound to the same recording source.
        ExtractorsFactory indexed = () -> new androidx.media3.extractor.Extractor[]
                { new IndexedTsExtractor(ts) };
        return new ProgressiveMediaSource.Factory(ts.factory(), indexed);
    }

    private static SimpleCache sVodCache;

    /**
     * One static, synchronized instance, because Media3 allows only one SimpleCache per directory
     * at a time; a second activity reuses this one.
     */
    private static synchronized SimpleCache vodCache(Context ctx) {
        if (sVodCache == null) {
            File dir = new File(ctx.getCacheDir(), "vod-cache");
            long free = dir.getParentFile() != null
                    ? dir.getParentFile().getUsableSpace() : ctx.getCacheDir().getUsableSpace();
            // Same shape as the live budget at 35% with a 4 GiB cap. With 10 GiB free: (10240 -
            // 512) * 0.35 ≈ 3404 MiB. The cap is fixed at first use and kept for the process.
            long budget = Math.max(512L << 20, Math.min(4L << 30, (long) ((free - (512L << 20)) * 0.35)));
            Log.i("norladex-player", "vod cache cap=" + (budget >> 20) + "MiB (free=" + (free >> 20) + "MiB)");
            sVodCache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(budget),
                    new StandaloneDatabaseProvider(ctx.getApplicationContext()));
        }
        return sVodCache;
    }

    private MediaSource.Factory buildVodSourceFactory() {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36")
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
                // The flag is the listener's isNetwork argument, so non-network reads are skipped
                // and cache hits do not raise the measured rate.
                if (!useful) return;

                android.net.Uri delivered = s.getUri();
                // On a placeholder feed the window is not restarted, so those bytes are not
                // metered as a fresh window.
                if (delivered != null
                        && ProviderPlaceholder.isDeadChannelFeed(delivered.toString())) {
                    Log.w("norladex-player", "provider substituted a dead-channel placeholder: " + delivered);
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
                    // Bytes * 8 / ms gives kbit/s. For example, 500,000 bytes over 2,000 ms is
                    // 2,000 kbps. It stays -1 until the first full window.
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
        // Callbacks are removed first so none run against the player after it is released.
        mUi.removeCallbacks(mCwRun);
        mUi.removeCallbacks(mQualityProbe);
        mUi.removeCallbacks(mUpNextTick);
        mUi.removeCallbacks(mStallRun);
        mUi.removeCallbacks(mAudioHealthRun);
        mUi.removeCallbacks(mAudioSinkRestoreRun);
        mUi.removeCallbacks(mAudioResyncRestoreRun);
        mUi.removeCallbacks(mFrameWatchRun);
        try {
            // Saved here so the next startPlayer resumes at the same item and position.
            mResumeMs = Math.max(0, mPlayer.getCurrentPosition());
            if (mPlaylist) {
                int idx = mPlayer.getCurrentMediaItemIndex();
                if (idx >= 0) mStartIndex = idx;
            }
            long dur = Math.max(0, mPlayer.getDuration());
            // Progress is reported only for VOD, never for live.
            if (!mIsLive) postCw(cwIndex(), mResumeMs, dur, 1);
            mPlayer.release();
        } catch (Exception ignored) {
        } finally {
            mPlayer = null;
            mLiveQueue.clear();
        }
        stopFetchedCaptions();
        // During a timeshift switch the recording, handover and join must survive the player
        // rebuild; otherwise they are torn down here.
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
        Log.i("norladex-player", "finish()");
        mUi.removeCallbacks(mLiveReconnectRun);
        mUi.removeCallbacks(mStallRun);

        // A result is set only when this activity is not embedded in a parent.
        if (getParent() == null) {
            // The position is refreshed if the player is still alive; otherwise the value saved at
            // release is used.
            if (mPlayer != null) mResumeMs = Math.max(0, mPlayer.getCurrentPosition());
            long dur = mPlayer != null ? Math.max(0, mPlayer.getDuration()) : 0;
            Intent result = new Intent();
            result.putExtra("resume_position_ms", mResumeMs);
            result.putExtra("duration_ms", dur);
            // Sent as the strings "1" and "0", not as a boolean extra.
            result.putExtra("cc_enabled", mCcEnabled ? "1" : "0");
            result.putExtra("cc_size", mCcSize);
            result.putExtra("cc_offsets", mCcOffsets.toString());
            result.putExtra("cc_anchors", mCcAnchors.toString());
            if (mOpenMultiview) {
                result.putExtra("open_multiview", true);
                result.putExtra("channel_uuid", mChannelUuid);
            }
            if (mSwitchChannelUuid != null) {
                result.putExtra("switch_channel_uuid", mSwitchChannelUuid);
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
}
