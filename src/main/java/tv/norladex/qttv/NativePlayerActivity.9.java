package tv.norladex.qttv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native fullscreen player.
 */
public class NativePlayerActivity extends Activity {
    // Rapid seeks: consecutive same-direction seeks grow: 10s, 30s, then 60s.
    // A pause longer than this (or a change of direction) starts the ramp over.
    private static final long SEEK_RAMP_RESET_MS = 900L;
    private static final int[] SEEK_RAMP_SEC = {10, 30, 60};

    private static final AtomicBoolean sHalWarmedUp = new AtomicBoolean(false);
    private static volatile String sWarmupResult = "unrun";

    private boolean mIsLive;
    private int mIssueSerial;
    private long mLastSeekAt;
    private LiveHistory mLiveHistory;
    private long mPendingSeekMs;
    private TextView mPlayIcon;
    private ExoPlayer mPlayer;
    private TimeshiftSource mPlayingTs;
    private boolean mPlaylist;
    private boolean mReconnectPending;
    private long mResumeMs;
    private ScrubBar mScrub;
    private boolean mScrubbing;
    private int mSeekCount;
    private int mSeekDir;
    private Format mSelAudioFormat;
    private String mSelAudioMime;
    private String mSelAudioTrackLang;
    private int mStartIndex;
    private long mSwitchToMs;
    private TimeshiftSource mSwitchToTs;
    private TimeshiftSource mTimeshift;
    private String mTitle;
    private long mTuneEpochMs;
    private String mUrl;
    private int mSelAudioCh = -1;
    private int mSelAudioRate = -1;

    private final Runnable mShowBufferingRun = () -> showBuffering(mPendingBufferMsg);
    private final Runnable mLiveReconnectRun = () -> {
        // A reconnect that fires while the activity is closing does nothing.
        if (!isFinishing()) retryPlayback();
    };
    private final Runnable mLiveSteadyRun = () -> mLiveReconnects = 0;
    private final Runnable mStallRun = this::checkStall;
    private final Handler mUi = new Handler(Looper.getMainLooper());
    private final UpstreamWatch mUpstreamWatch = new UpstreamWatch(mUi, this::liveRunwayMs, this::onUpstreamLost);
    private final LiveHandover mHandover = new LiveHandover(mUi, 2500L, new LiveHandover.Host() {
        @Override public void closeLiveConnection() {
            finishLiveRecording();
        }
        @Override public void openLiveConnection() {
            openReplacementConnection();
        }
    });
    private final RecordingJoin mJoin = new RecordingJoin(mUi, this::onRecordingJoined);
    private final Runnable mHideRun = this::hideOverlay;
    // Refreshes the transport bar every 500 ms while posted.
    private final Runnable mPollRun = new Runnable() {
        @Override public void run() {
            updateProgress();
            // Reposts itself; it runs until removed, as onStop does.
            mUi.postDelayed(this, 500L);
        }
    };

    /**
     * 2.0 gives "2"; 2.5 gives "2.5".
     */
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
        // A change of direction or a gap over SEEK_RAMP_RESET_MS drops the pending offset and
        // restarts the ramp at 10 s.
        if (dir != mSeekDir || now - mLastSeekAt > SEEK_RAMP_RESET_MS) {
            mPendingSeekMs = 0; mSeekCount = 0;
        }
        mSeekDir = dir; mLastSeekAt = now;
        // The step index stops at the last entry, so a burst of four presses adds 10 + 30 + 60 +
        // 60 = 160 s.
        int step = SEEK_RAMP_SEC[Math.min(mSeekCount, SEEK_RAMP_SEC.length - 1)];
        mSeekCount++;
        // The sign of dir sets the direction; the long cast keeps the millisecond product in long
        // arithmetic.
        mPendingSeekMs += dir * (long) step * 1000L;
        mScrubbing = true; mScrub.setScrubbing(true);
        // Debounce: each press pushes the flush back, so the whole burst lands as a single seek
        // SEEK_RAMP_RESET_MS after the last press.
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
                // A touch drag discards any pending key-seek offset and its scheduled flush.
                mUi.removeCallbacks(mSeekFlush); mPendingSeekMs = 0;
                mScrubbing = true; mScrub.setScrubbing(true);
            }
            @Override public void onScrubMove(float f) {
                long raw = touchSeekTarget(f);
                if (raw < 0) return;
                // Kept as an offset from the current position, the same form accumulateSeek
                // builds.
                mPendingSeekMs = raw - mPlayer.getCurrentPosition();
                mUi.removeCallbacks(mHideRun);
                updateProgress();
            }
            @Override public void onScrubEnd(float f) {
                long raw = touchSeekTarget(f);
                // Scrub state is cleared even when there is no known duration (raw is -1); then no
                // seek is made.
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
        // With a 3_600_000 ms duration, a fraction of 0.25 gives 900_000 ms (15:00).
        return clamp((long) (fraction * duration));
    }

    private long clamp(long ms) {
        if (mPlayer == null) return Math.max(0, ms);
        if (mIsLive) {
            long edge = liveEdgeMs();
            // With a known edge, the target is held between the oldest recording's floor and the
            // newest recording's edge.
            if (edge > 0) return Math.max(liveFloorMs(), Math.min(ms, edge));
            long buffered = mPlayer.getBufferedPosition();
            // With no edge yet, the buffered position is the upper bound when positive; the result
            // is never below 0.
            return Math.max(0, buffered > 0 ? Math.min(ms, buffered) : ms);
        }
        if (ms < 0) return 0;
        long duration = mPlayer.getDuration();
        if (duration > 0 && ms > duration) return duration;
        return ms;
    }

    // Offset of a recording's start from the tune-in time; a recording without an epoch counts as "now".
    private long liveOffsetMs(TimeshiftSource ts) {
        // A tune epoch of 0 means no live session, so every offset is 0.
        if (ts == null || mTuneEpochMs == 0) return 0;
        long epoch = ts.epochMs();
        // Tuned at 10:00:00 with a recording starting at 10:00:30, the offset is 30_000 ms.
        return (epoch <= 0 ? System.currentTimeMillis() : epoch) - mTuneEpochMs;
    }

    // The "milliseconds from tune-in" position the live rail shows.
    private long livePositionMs() {
        // A negative player position counts as 0.
        return liveOffsetMs(mPlayingTs) + Math.max(0, mPlayer.getCurrentPosition());
    }

    private long liveEdgeMs() {
        if (mLiveHistory == null) return 0;
        List<TimeshiftSource> recs = mLiveHistory.recordings();
        // Newest first: the edge comes from the latest recording with a positive maxTimeMs.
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
                // Takes the last recording in list order that starts at or before absTs; the first
                // one is the fallback when absTs precedes them all.
                if (target == null || liveOffsetMs(ts) <= absTs) target = ts;
            }
        }
        if (target != null && target != mPlayingTs) {
            // A different recording means rebuilding the player at the position inside it, floored
            // at 0.
            openRecording(target, Math.max(0, absTs - liveOffsetMs(target)));
            return;
        }
        mPlayer.seekTo(Math.max(0, absTs - liveOffsetMs(mPlayingTs)));
    }

    private void openRecording(TimeshiftSource ts, long ms) {
        PlayerJournal.log(new StringBuilder("live moved to another recording of \"").append(mTitle).append("\"")
                .append(ts == mTimeshift ? " (the current one)" : " (an earlier one)").append(" at ")
                .append(fmt(ms)).toString());
        mSwitchToTs = ts;
        mSwitchToMs = ms;
        releasePlayer();
        startPlayer();
    }

    private TimeshiftSource startLiveRecording() {
        TimeshiftSource ts = mLiveHistory.startRecording(mUrl,
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36",
                this::onDeadChannelFeed, this::onProviderRefused);
        mUpstreamWatch.watch(ts);
        return ts;
    }

    private void finishLiveRecording() {
        mUpstreamWatch.stop();
        // The upstream watch is stopped even when no recording is open.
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
        // Resetting the epoch makes liveOffsetMs return 0 until a new tune-in.
        mTuneEpochMs = 0;
    }

    private static String fmt(long ms) {
        if (ms <= 0) return "0:00";
        long s = ms / 1000L;
        // For example, 3_725_000 ms gives 1:02:05 and 125_000 ms gives 2:05.
        long h = s / 3600L, m = s % 3600L / 60L, sec = s % 60L;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%d:%02d", m, sec);
    }

    private static String fmtClock(long epochSec) {
        if (epochSec <= 0) return "";
        // Takes seconds, not milliseconds; formatted in the device's default time zone.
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
        // The position is logged only for VOD.
        PlayerJournal.log(new StringBuilder("player hidden").append(isFinishing() ? " (closing)" : " (backgrounded)")
                .append(" at ").append(mIsLive ? "\"" + mTitle + "\"" : itemLabel(cwIndex()))
                .append(mPlayer != null && !mIsLive ? " " + fmt(mPlayer.getCurrentPosition()) : "").toString());
        // Posted work is cancelled before the player is released below, so none of it runs against
        // a released player.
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
            // Refreshed only while a player exists; otherwise the last saved mResumeMs is written.
            mResumeMs = mPlayer.getCurrentPosition();
            if (mPlaylist) {
                int idx = mPlayer.getCurrentMediaItemIndex();
                // The playlist index is kept only when the player reports a valid one.
                if (idx >= 0) mStartIndex = idx;
            }
        }
        b.putLong("state_resume_ms", mResumeMs);
        b.putInt("state_item_index", mStartIndex);
    }

    // Opens a stereo PCM track, plays one buffer of silence, then pause()+flush()es so the
    // audio HAL opens its streams but stays idle. Succeeds at most once per process.
    private static synchronized void warmupAudioHal() {
        // The flag is set only after a full success, so failed attempts may run again on a later
        // call.
        if (sHalWarmedUp.get()) { sWarmupResult = "already"; return; }
        AudioTrack at = null;
        try {
            // getMinBufferSize returns a negative error code when it cannot size the buffer, hence
            // the check below.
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
            // A new byte array is all zeros, which is silence in 16-bit PCM.
            byte[] silence = new byte[bufSize];
            int wrote = at.write(silence, 0, silence.length);
            // Any short or negative write ends the warm-up and records the count.
            if (wrote < silence.length) {
                sWarmupResult = "short_write:" + wrote;
                return;
            }
            // pause() then flush() drops the queued silence so nothing is heard.
            at.pause();
            at.flush();
            sHalWarmedUp.set(true);
            sWarmupResult = "ok";
        } catch (Exception e) {
            sWarmupResult = "exception:" + e.getClass().getSimpleName();
        } finally {
            // The track is always released; errors from release are ignored.
            if (at != null) try { at.release(); } catch (Exception e2) {}
        }
    }

    // Remembers the first selected audio track's format.
    private void noteSelectedAudio(Tracks tracks) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                // Only the first selected audio track is noted; if none is selected, the earlier
                // values stay.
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
        // The stored time must come from elapsedRealtime for this age to hold.
        long age = SystemClock.elapsedRealtime() - at;
        return p.getString("recovery_reason", "?") + "/"
                + p.getString("recovery_method", "?") + " " + age + "ms ago";
    }

    private void markAudioIncidentPending(String env, String reason) {
        try {
            SharedPreferences p = getSharedPreferences("norladex_player_prefs", MODE_PRIVATE);
            p.edit()
                .putBoolean("audio_incident_pending", true)
                .putString("audio_incident_env", env)
                .putString("audio_incident_reason", reason)
                .putLong("audio_incident_at_ms", System.currentTimeMillis())
                .putLong("audio_incident_uptime_ms", SystemClock.elapsedRealtime())
                .putString("audio_incident_nearby_recovery", nearbySurfaceRecoverySummary(p))
                .commit();
        } catch (Throwable t) { Log.w("norladex-player", "markAudioIncidentPending failed: " + t); }
    }

    private void clearAudioIncidentPending() {
        try {
            getSharedPreferences("norladex_player_prefs", MODE_PRIVATE).edit()
                .remove("audio_incident_pending")
                .remove("audio_incident_env")
                .remove("audio_incident_reason")
                .remove("audio_incident_at_ms")
                .remove("audio_incident_uptime_ms")
                .remove("audio_incident_nearby_recovery")
                .commit();
        } catch (Throwable t) { Log.w("norladex-player", "clearAudioIncidentPending failed: " + t); }
    }

    // Sends an incident marked before a restart to Sentry, then clears the marker.
    private void reportPendingAudioIncident() {
        try {
            SharedPreferences p = getSharedPreferences("norladex_player_prefs", MODE_PRIVATE);
            if (!p.getBoolean("audio_incident_pending", false)) return;
            String env = p.getString("audio_incident_env", "");
            String reason = p.getString("audio_incident_reason", "unknown");
            long markedAtMs = p.getLong("audio_incident_at_ms", -1);
            long markedUptimeMs = p.getLong("audio_incident_uptime_ms", -1);
            String nearbyRecovery = p.getString("audio_incident_nearby_recovery", "none");
            // The marker is removed before the report is sent, so one incident is reported at most
            // once.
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
        } catch (Throwable t) { Log.w("norladex-player", "reportPendingAudioIncident failed: " + t); }
    }

}
