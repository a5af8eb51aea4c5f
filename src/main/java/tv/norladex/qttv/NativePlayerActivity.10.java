package tv.norladex.qttv;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

public class NativePlayerActivity extends Activity {

    // Outcome of the audio warmup; "ok" and "already" count as a healthy warmup.
    private static volatile String sWarmupResult = "unrun";

    /**
     * Set once the outcome after a PCM downgrade has been assessed, so the learn or exonerate step
     * runs only once.
     */
    private boolean mAudioDowngradeJudged;
    // Number of confirm samples taken by the audio-health watchdog.
    private int mAudioHealthAttempt;
    // Ticks spent waiting for playback to be ready before the watchdog gives up.
    private int mAudioHealthDeferrals;
    private boolean mAudioPcmDowngraded;
    /**
     * 1 once the sink bounce has been tried. The bounce runs at most once per player.
     */
    private int mAudioRecoveryAttempt;
    private boolean mAudioRemedyInFlight;
    /**
     * True from disabling audio for a resync until it is re-enabled or retries run out. Bounces
     * are deferred meanwhile.
     */
    private boolean mAudioResyncing;
    private volatile int mAudioUnderruns;
    private int mDecoderSilentSamples;
    private boolean mForcePcmThisSession;
    private boolean mIsLive;
    /**
     * Elapsed-realtime of the last resync; 0 means none yet.
     */
    private long mLastResyncMs;
    private ExoPlayer mPlayer;
    // Track selection saved before the audio sink bounce, restored afterwards.
    private TrackSelectionParameters mPreBounceTsp;
    private int mResyncRestoreTries;
    private Format mSelAudioFormat;
    private String mSelAudioMime;
    private String mSelAudioTrackLang;
    private long mStartPlayerMs;
    private volatile SyntheticAudioCapturer mSynthCapturer;
    private String mAudioMode = "auto";
    private int mSelAudioCh = -1;
    private int mSelAudioRate = -1;
    // Elapsed-realtime at which audio was first seen advancing; -1 while it hasn't.
    private volatile long mAudioAdvancedAtMs = -1L;
    private final Runnable mAudioHealthRun = this::checkAudioHealth;
    private String mDowngradeReason = "silent_passthrough";
    private final Runnable mAudioSinkRestoreRun = this::restoreAudioAfterBounce;
    private final Runnable mAudioResyncRestoreRun = this::restoreAudioAfterResync;
    private final Handler mUi = new Handler(Looper.getMainLooper());
    private String mEdidRaw = "";

    /**
     * Samples every audio signal we can read, reports it, and escalates through PCM downgrade and
     * sink bounce when audio looks silent.
     */
    private void checkAudioHealth() {
        ExoPlayer player = this.mPlayer;
        if (player == null) {
            return;
        }
        if (player.getPlayWhenReady() && this.mPlayer.getPlaybackState() == Player.STATE_READY) {
            boolean forcePcm = shouldForcePcm();
            boolean bitstreaming = wasBitstreaming();
            SyntheticAudioCapturer capturer = this.mSynthCapturer;
            // -1 marks "no capturer", which the report and the decoder-silence check both rely on.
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

            // Anything but "ok" or "already" counts as failed, including the initial "unrun".
            // Until a warmup records a result, every sample is suspect.
            boolean warmupFailed = !"ok".equals(sWarmupResult) && !"already".equals(sWarmupResult);
            long advancedAtMs = this.mAudioAdvancedAtMs;
            boolean noAudioProgress = advancedAtMs < 0L;
            boolean noOutputDevices = outDevCount == 0;
            // Needs PCM bytes actually seen. With no capturer the values are -1, so this is never
            // true.
            boolean decoderSilent = pcmBytesSeen > 0L && pcmPeak == 0;
            boolean suspect = noAudioProgress || warmupFailed || noOutputDevices || decoderSilent;

            // Reason precedence: no audio progress wins, then decoder silence keeps this default,
            // then a failed warmup. "no_hdmi_sink" is reached only when zero output devices is the
            // sole trigger.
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
            String env = new StringBuilder("mode=").append(mAudioMode).append(" forcePcm=").append(forcePcm)
                    .append(" bitstream=").append(bitstreaming).append(" edid=").append(mEdidRaw)
                    .append(" platformDolby=").append(preferPlatformDolby()).append(" kind=")
                    .append(mIsLive ? "live" : "vod").append(" warmup=").append(sWarmupResult).append(" pcmBytes=")
                    .append(pcmBytesSeen).append(" pcmPeak=").append(pcmPeak).append(" firstPcmMs=")
                    .append(firstPcmElapsedMs >= 0L ? firstPcmElapsedMs - mStartPlayerMs : -1L).append(" advancedMs=")
                    .append(advancedAtMs >= 0L ? advancedAtMs - mStartPlayerMs : -1L).append(" underruns=")
                    .append(mAudioUnderruns).append(" outDevs=").append(outDevCount).append(" hdmi=").append(hdmiPresent)
                    .append(" routes=[").append((Object) routes).append("] audio=").append(mSelAudioMime).append("/")
                    .append(mSelAudioCh).append("ch/").append(mSelAudioRate).append("Hz/").append(mSelAudioTrackLang)
                    .toString();
            Log.i("norladex-player", "audio-health suspect=" + suspect + " attempt=" + mAudioHealthAttempt + " " + env);
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setCategory("audio");
            breadcrumb.setMessage(new StringBuilder("live audio-health ").append(suspect ? "SUSPECT" : "ok")
                    .append(" (sample#").append(mAudioHealthAttempt).append(")").toString());
            breadcrumb.setData("env", env);
            breadcrumb.setLevel(suspect ? SentryLevel.WARNING : SentryLevel.INFO);
            Sentry.addBreadcrumb(breadcrumb);

            if (!suspect) {
                // Judged once per downgrade. If no bounce happened, PCM alone fixed it and is
                // remembered on the device. If a bounce also ran, the fix is credited to the
                // bounce.
                if (mAudioPcmDowngraded && !mAudioDowngradeJudged) {
                    mAudioDowngradeJudged = true;
                    if (mAudioRecoveryAttempt == 0) {
                        Log.i("norladex-player",
                                "audio-health: audio recovered after the PCM downgrade \u2014 remembering PCM for this device");
                        getSharedPreferences("norladex_player_prefs", MODE_PRIVATE).edit()
                                .putBoolean("audio_pcm_learned", true).apply();
                        reportAudioIncident(mDowngradeReason, env, true, hdmiPresent, "pcm_fallback");
                    } else {
                        mForcePcmThisSession = false;
                        Log.i("norladex-player",
                                "audio-health: audio recovered on the sink bounce, not the PCM downgrade \u2014 passthrough exonerated");
                        reportAudioIncident("no_audio_progress", env, true, hdmiPresent, "bounce_after_pcm");
                    }
                } else if (mAudioRecoveryAttempt > 0) {
                    Log.i("norladex-player", "audio-health: audio recovered after the sink bounce");
                    reportAudioIncident("no_audio_progress", env, true, hdmiPresent, "recovered");
                } else if (mAudioHealthAttempt > 0) {
                    Log.i("norladex-player",
                            "audio-health recovered on confirm sample \u2014 first audio was late, not absent");
                    clearAudioIncidentPending();
                }
                return;
            }
            markAudioIncidentPending(env, reason);

            // Decoder emits PCM but only silence: keep sampling, then try PCM or give up.
            if (decoderSilent && !noAudioProgress && !warmupFailed && !noOutputDevices) {
                // The first silent sample counts as 1, so four more samples 6s apart (about 24s)
                // pass before any remedy.
                if (++mDecoderSilentSamples < 5) {
                    mUi.postDelayed(mAudioHealthRun, 6000L);
                    return;
                }
                // The PCM downgrade is tried at most once, and only when platform Dolby is
                // preferred and the mode isn't forced to "passthrough".
                if (!mAudioPcmDowngraded && preferPlatformDolby() && !"passthrough".equals(mAudioMode)) {
                    downgradeToPcm("decoder_silent");
                    return;
                }
                showNoAudioNote();
                reportAudioIncident("decoder_silent", env, true, hdmiPresent, "none");
                return;
            }
            // First sign of no audio progress: take one confirm sample before acting.
            if (noAudioProgress && !warmupFailed && !noOutputDevices && mAudioHealthAttempt == 0) {
                mAudioHealthAttempt = 1;
                mUi.postDelayed(mAudioHealthRun, 6000L);
                return;
            }
            // Escalation order after the confirm sample: PCM downgrade if the track was
            // bitstreamed, otherwise one sink bounce. Once both are spent, fall through and
            // report.
            if (noAudioProgress && !warmupFailed && !noOutputDevices && this.mPlayer != null) {
                if (!mAudioPcmDowngraded && !"passthrough".equals(mAudioMode) && bitstreaming) {
                    downgradeToPcm("silent_passthrough");
                    return;
                }
                if (mAudioRecoveryAttempt == 0) {
                    bounceAudioSink();
                    return;
                }
            }
            // The downgrade was tried and audio is still silent, so PCM didn't help. Drop the
            // per-session PCM force and judge it only once.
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
        if (++mAudioHealthDeferrals <= 10) {
            mUi.postDelayed(mAudioHealthRun, 6000L);
        } else {
            Log.i("norladex-player", "audio-health: gave up waiting for playback to settle");
            clearAudioIncidentPending();
        }
    }

    private void reportAudioIncident(String reason, String env, boolean confirmed, boolean hdmiPresent,
            String recovery) {
        SyntheticAudioCapturer capturer = this.mSynthCapturer;
        long pcmBytes = capturer != null ? capturer.pcmBytesSeen() : -1L;
        boolean advancing = mAudioAdvancedAtMs >= 0L;
        boolean forcePcm = shouldForcePcm();
        // Capturer and flag values are read before the callback, and the pending incident is
        // cleared once the message is queued.
        Sentry.captureMessage("live-audio-silent-suspect", scope -> {
            scope.setLevel(SentryLevel.WARNING);
            scope.setTag("audio.warmup", sWarmupResult);
            String mode = this.mAudioMode;
            scope.setTag("audio.mode", mode == null ? "auto" : mode);
            scope.setTag("audio.force_pcm", String.valueOf(forcePcm));
            scope.setTag("audio.kind", mIsLive ? "live" : "vod");
            String mime = this.mSelAudioMime;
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
                    nearbySurfaceRecoverySummary(getSharedPreferences("norladex_player_prefs", MODE_PRIVATE)));
        });
        clearAudioIncidentPending();
    }

    // True when the selected audio track would be sent to the sink as passthrough.
    private boolean wasBitstreaming() {
        Format format = this.mSelAudioFormat;
        if (format != null && !shouldForcePcm()) {
            try {
                return AudioCapabilities.getCapabilities(this)
                        .isPassthroughPlaybackSupported(format, playbackAudioAttributes());
            } catch (Throwable e) {
                Log.w("norladex-player", "passthrough-capability query failed: " + e);
                return false;
            }
        }
        return false;
    }

    /**
     * The parameter shadows the field, so the field is written through this. The flags are set
     * before release/start so they are already in place when the player is rebuilt.
     */
    private void downgradeToPcm(String mDowngradeReason) {
        mAudioPcmDowngraded = true;
        this.mDowngradeReason = mDowngradeReason;
        mForcePcmThisSession = true;
        mAudioRemedyInFlight = true;
        Log.w("norladex-player",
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
        // A resync restore re-enables the audio track, which would cut a bounce short. Retry the
        // watchdog in 6s instead of bouncing now.
        if (mAudioResyncing) {
            Log.i("norladex-player", "audio-health: bounce deferred \u2014 an a/v resync is in flight");
            mUi.removeCallbacks(mAudioHealthRun);
            mUi.postDelayed(mAudioHealthRun, 6000L);
            return;
        }
        // Marks the bounce as spent, so later samples report instead of bouncing again.
        mAudioRecoveryAttempt = 1;
        Log.w("norladex-player", "audio-health: confirmed silence \u2014 bouncing the audio sink");
        try {
            // The saved parameters are restored as-is after the bounce. While they are held
            // (non-null), resyncs are also blocked.
            TrackSelectionParameters parameters = mPreBounceTsp = mPlayer.getTrackSelectionParameters();
            mPlayer.setTrackSelectionParameters(
                    parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
            mUi.removeCallbacks(mAudioSinkRestoreRun);
            // Audio stays disabled for 4.5s before the saved selection is restored.
            mUi.postDelayed(mAudioSinkRestoreRun, 4500L);
        } catch (Throwable e) {
            Log.w("norladex-player", "audio sink bounce failed: " + e);
            // Clear the saved parameters so a failed bounce doesn't keep blocking resyncs.
            mPreBounceTsp = null;
            mUi.removeCallbacks(mAudioHealthRun);
            mUi.postDelayed(mAudioHealthRun, 6000L);
        }
    }

    private void restoreAudioAfterBounce() {
        ExoPlayer player = this.mPlayer;
        if (player != null) {
            TrackSelectionParameters saved = this.mPreBounceTsp;
            // With nothing saved there is nothing to restore, and the watchdog isn't rescheduled
            // from here.
            if (saved != null) {
                try {
                    player.setTrackSelectionParameters(saved);
                } catch (Throwable e) {
                    Log.w("norladex-player", "audio sink restore failed: " + e);
                }
                this.mPreBounceTsp = null;
                // Reset progress and underruns so the next sample judges only post-bounce audio.
                // Attempt 1 skips the confirm sample and goes straight to reporting if audio is
                // still silent.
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
        // Skipped while a resync is already running or a bounce holds saved parameters.
        if (mPlayer != null && !mAudioResyncing && mPreBounceTsp == null) {
            long now = SystemClock.elapsedRealtime();
            long lastResyncMs = this.mLastResyncMs;
            // 0 means no resync yet. Otherwise resyncs are at least 30s apart, for example: last
            // at 100000ms, now 125000ms, so skip.
            if (lastResyncMs != 0L && now - lastResyncMs < 30000L) {
                return;
            }
            TrackSelectionParameters trackSelectionParameters = mPlayer.getTrackSelectionParameters();
            // Audio already disabled (for example, mid-bounce): toggling it back on here would
            // override that.
            if (trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)) {
                return;
            }
            Log.i("norladex-player", "a/v resync: re-anchoring audio after a " + stallMs + "ms stall");
            this.mLastResyncMs = now;
            mAudioResyncing = true;
            mResyncRestoreTries = 0;
            try {
                mPlayer.setTrackSelectionParameters(trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
                mUi.removeCallbacks(mAudioResyncRestoreRun);
                // Audio is off for 250ms before being re-enabled.
                mUi.postDelayed(mAudioResyncRestoreRun, 250L);
            } catch (Throwable e) {
                Log.w("norladex-player", "a/v resync failed: " + e);
                mAudioResyncing = false;
            }
        }
    }

    private void restoreAudioAfterResync() {
        ExoPlayer player = this.mPlayer;
        // Clear the flag even without a player, or bounces would stay deferred.
        if (player == null) {
            mAudioResyncing = false;
            return;
        }
        try {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build());
            mAudioResyncing = false;
        } catch (Throwable e) {
            Log.w("norladex-player", "a/v resync restore failed, retrying: " + e);
            // Up to 3 retries 500ms apart. After that the flag is cleared so bounces can proceed,
            // and the failure is reported.
            if (++mResyncRestoreTries <= 3) {
                mUi.postDelayed(mAudioResyncRestoreRun, 500L);
                return;
            }
            mAudioResyncing = false;
            Sentry.captureMessage("av-resync-restore-failed", scope -> scope.setLevel(SentryLevel.WARNING));
        }
    }
}
