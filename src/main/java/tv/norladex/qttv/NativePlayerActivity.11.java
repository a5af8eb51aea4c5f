package tv.norladex.qttv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {
    private static final String[] EDID_AUD_CAP_PATHS = {"/sys/class/amhdmitx/amhdmitx0/aud_cap"};

    private String mChannelUuid;   // live channel, for audio-sync fix (VOD: null)

    private final Handler mUi = new Handler(Looper.getMainLooper());

    // Audio-sync fix: the cloud measures how many ms the sound lags the image.
    private ExecutorService mCwExec;   // worker for the sync HTTP requests
    private volatile String mCwToken;
    private String mCwUrl;
    private long mProgramStart, mProgramStop;
    private boolean mIsLive;
    private TimeshiftSource mTimeshift;
    private String mSyncJobId;
    private String mSyncPhase;
    private long mSyncDeadlineMs;
    private int mSyncSentAttempt = 0;         // last attempt a clip was sent for
    private boolean mSyncUploading = false;   // a clip upload is in flight

    private volatile long mAudioSyncUs = 0;       // current offset applied to the audio clock
    private int mAudioSyncMs = 0;                 // manual click accumulates onto this
    private boolean mSyncBusy = false;
    private final Runnable mSyncPollRun = this::pollSyncJob;
    private final Runnable mSyncPersistRun = this::persistManualSync;
    private volatile SyntheticAudioCapturer mSynthCapturer;
    private boolean mSyntheticArmed;

    private static androidx.media3.common.AudioAttributes playbackAudioAttributes() {
        // Media usage, movie content type.
        return new androidx.media3.common.AudioAttributes.Builder()
                .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                .build();
    }

    /** Dolby Digital+ capable if any codec line of the EDID audio caps names
     *  DD+/E-AC-3/Dolby Digital Plus; "codingtype" header lines are skipped.
     *  Null caps = false. */
    static boolean edidAcceptsDolbyBitstream(String caps) {
        if (caps == null) return false;
        for (String line : caps.split("\n")) {
            String l = line.trim().toLowerCase(java.util.Locale.US);
            if (l.isEmpty() || l.startsWith("codingtype")) continue;
            // The whole line is lowercased with Locale.US so the match does not depend on the
            // device locale. trim also drops a trailing \r.
            if (l.contains("dd+") || l.contains("dolby digital+")
                    || l.contains("dolby digital plus")
                    || l.contains("e-ac-3") || l.contains("eac3")
                    || l.contains("eac-3") || l.contains("ddp")) return true;
        }
        return false;
    }

    private Boolean mEdidDolby;   // cached after the first read
    private String mEdidRaw = "";
    private boolean mForcePcmThisSession;

    // Reads the EDID audio caps once; no readable caps file = no Dolby bitstream.
    private boolean displayAcceptsDolbyBitstream() {
        if (mEdidDolby != null) return mEdidDolby;
        // Cached as false before reading, so a missing caps file is tried only once per activity.
        mEdidDolby = Boolean.FALSE;
        for (String path : EDID_AUD_CAP_PATHS) {
            String caps = readSmallFile(path);
            if (caps != null) {
                mEdidRaw = caps.trim().replace('\n', '|');
                mEdidDolby = edidAcceptsDolbyBitstream(caps);
                Log.i("norladex-player", "EDID audio caps (" + path
                        + "): dolbyBitstream=" + mEdidDolby + " raw=" + mEdidRaw);
                break;
            }
        }
        // Empty also when the first readable file held only whitespace.
        if (mEdidRaw.isEmpty()) {
            mEdidRaw = "unavailable";
            Log.i("norladex-player",
                    "EDID audio caps unavailable — defaulting to software Dolby decode");
        }
        return mEdidDolby;
    }

    private static String readSmallFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            // One read of at most 4096 bytes, so longer content is cut off. End of stream or any
            // error gives null.
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private String mAudioMode = "auto";                 // auto / pcm / passthrough

    // Dolby bitstream only when EDID can decode it AND the mode wants it.
    private boolean preferPlatformDolby() {
        // Read in every mode, so the caps are logged and cached even when the mode ignores them.
        boolean edidHasDolby = displayAcceptsDolbyBitstream();
        // Passthrough ignores the EDID. "pcm" and any unknown mode fall through to false.
        if ("passthrough".equals(mAudioMode)) return true;
        if ("auto".equals(mAudioMode)) {
            if (shouldForcePcm()) return false;
            return edidHasDolby;
        }
        return false;
    }

    private boolean shouldForcePcm() {
        // The session flag wins over every mode, including passthrough.
        if (mForcePcmThisSession) return true;
        if ("pcm".equals(mAudioMode)) return true;
        if ("passthrough".equals(mAudioMode)) return false;
        // The learned flag applies in auto and in any unknown mode.
        return getSharedPreferences("norladex_player_prefs", 0).getBoolean("audio_pcm_learned", false);
    }

    // Keeps the microsecond copy read by the audio sink in step.
    private void setAudioSyncMs(int ms) {
        mAudioSyncMs = ms;
        // Widening to long before multiplying keeps large values from overflowing int.
        // mAudioSyncUs is volatile because the audio sink reads it off the main thread.
        mAudioSyncUs = ms * 1000L;
    }

    private static final long SYNC_WINDOW_TARGET_MS = 90000;
    private static final long SYNC_MIN_WINDOW_MS = 30000;
    private static final long SYNC_REQUIRED_SILENCE_MS = 60000;
    private TimeshiftSource mSyncSampleTs;    // recorder that served the last clip
    private long mSyncSampleEndMs = -1;       // its end-of-window at last send

    private boolean mSrcOpen;

    /** Base URL for the audio-sync endpoints = the watch-events URL minus its
     *  /watch-events suffix, or null. */
    private String apiBase() {
        if (mCwUrl == null || !mCwUrl.endsWith("/watch-events")) return null;
        return mCwUrl.substring(0, mCwUrl.length() - "/watch-events".length());
    }

    private interface JsonCb { void done(int code, String body); }
    private void requestJson(final String method, final String url,
                             final String body, final JsonCb cb) {
        // Read once on the calling thread, so a later token change does not affect this request.
        final String token = mCwToken;
        if (mCwExec == null || url == null || token == null) {
            // The callback always runs on the main thread, with code -1 when no request was made.
            if (cb != null) mUi.post(() -> cb.done(-1, null));
            return;
        }
        // If the executor rejects the task, the exception is swallowed and the callback never
        // runs.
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
                // Error bodies are read too. code stays -1 and resp null when the request throws.
                InputStream is = code >= 400 ? conn.getErrorStream()
                                             : conn.getInputStream();
                if (is != null) {
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    resp = bo.toString("UTF-8");
                }
            } catch (Exception e) {
                Log.w("norladex-player", "sync http " + method + " failed: " + e);
            } finally {
                if (conn != null) conn.disconnect();
            }
            final int fc = code; final String fr = resp;
            if (cb != null) mUi.post(() -> cb.done(fc, fr));
        }); } catch (Exception ignored) { }
    }

    private String mPickerKind = "";
    private TextView mPickerSub;

    private void startSyncFix() {
        String api = apiBase();
        if (mSyncBusy) return;   // a fix is already running
        if (api == null || mChannelUuid == null || mChannelUuid.isEmpty()) {
            Toast.makeText(this, "Sync check not available for this stream", Toast.LENGTH_SHORT).show();
            return;
        }
        mSyncBusy = true;
        // One 12-minute budget for the whole fix, checked only when a poll starts.
        mSyncDeadlineMs = SystemClock.elapsedRealtime() + 12 * 60_000;
        mSyncSentAttempt = 0;
        mSyncSampleTs = null;
        mSyncPhase = null;
        refreshSyncPicker();
        String body = "{\"channel_uuid\":" + JSONObject.quote(mChannelUuid) + "}";
        requestJson("POST", api + "/audio-sync/report", body, (code, resp) -> {
            // finishSyncFix may have run while the request was in flight.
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
            try {
                // The HTTP code is not checked. A null body parses as "{}", so an empty status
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
            // A null offset_ms counts as a measured 0.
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
            // Only an attempt newer than the last one sent, with no upload in flight, starts a new
            // clip. Repeated polls for the same attempt just keep polling.
            if (attempt > mSyncSentAttempt && !mSyncUploading) {
                if (upload == null) {
                    finishSyncFix(null, "no upload url"); return;
                }
                // Returning skips the reschedule below, since finishSyncFix already cancelled
                // polling.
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
        long[] rg = ts.recentRange(window, 96 * 1024 * 1024);
        if (rg == null) return true;   // no range yet; next poll retries
        // Set before the thread starts, so polls arriving during the upload do not send again.
        mSyncUploading = true;
        mSyncSentAttempt = attempt;
        mSyncSampleTs = ts;
        // Recording end at send time, which the next retry on this recorder uses to measure new
        // recording.
        mSyncSampleEndMs = recEnd;
        mSyncPhase = "Sending a short clip of this channel for analysis.";
        // Captured so the result of an upload for an earlier job is ignored.
        final String jobId = mSyncJobId;
        final int sentAttempt = attempt;
        new Thread(() -> {
            HttpURLConnection uc = null;
            String err = null;
            try {
                uc = (HttpURLConnection) new URL(upload).openConnection();
                uc.setConnectTimeout(10000);
                uc.setReadTimeout(60000);
                uc.setRequestMethod("PUT");
                uc.setDoOutput(true);
                // The fixed length must equal the bytes copyRange writes, or the connection fails
                // the upload. It also stops the body being buffered in memory.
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
            mUi.post(() -> onSyncSampleSent(jobId, sentAttempt, ferr));
        }, "sync-sample-upload").start();
        return true;
    }

    private void onSyncSampleSent(String jobId, int attempt, String err) {
        // Cleared before the guard, so an upload for a finished or replaced job cannot block later
        // attempts.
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
            // 409 counts as accepted too.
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
        // Stops the queued poll. Replies already in flight see mSyncBusy false and drop out.
        mUi.removeCallbacks(mSyncPollRun);
        mSyncBusy = false;
        mSyncPhase = null;
        String msg;
        if (offsetMs == null) {
            Log.w("norladex-player", "audio-sync fix failed: " + error);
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
        // Only the last value of a burst of clicks is sent. Three clicks within 1.2 s give one
        // PUT.
        mUi.postDelayed(mSyncPersistRun, 1200);   // debounce repeated clicks
        refreshSyncPicker();
    }

    private void persistManualSync() {
        String api = apiBase();
        if (api == null || mChannelUuid == null || mChannelUuid.isEmpty()) return;
        String body = "{\"channel_uuid\":" + JSONObject.quote(mChannelUuid)
                + ",\"offset_ms\":" + mAudioSyncMs + "}";
        // The result is ignored.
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
        // The text updates only while the picker is open on the sync page.
        if (mSrcOpen && "sync".equals(mPickerKind)) {
            mPickerSub.setText(syncPickerSub());
            mPickerSub.setVisibility(View.VISIBLE);
            refreshPicker();
        }
    }

    // Subtract the audio sync offset from the sink's playback clock so the
    // video follows it.
    private DefaultRenderersFactory buildRenderersFactory() {
        // Captured when the factory is built, so a later mode change needs a new factory.
        final boolean forcePcm = shouldForcePcm();
            DefaultRenderersFactory rf = new DefaultRenderersFactory(this) {
                @Override
                protected AudioSink buildAudioSink(android.content.Context context,
                                                   boolean enableFloatOutput,
                                                   boolean enableAudioTrackPlaybackParams) {
                    SyntheticAudioCapturer cap = new SyntheticAudioCapturer(
                            bs -> postAnchor(bs));
                    // Each sink build replaces the capturer, and arming always goes to the newest
                    // one.
                    mSynthCapturer = cap;
                    // Forced PCM: default audio capabilities instead of the device's.
                    DefaultAudioSink.Builder sb = forcePcm
                            ? new DefaultAudioSink.Builder()
                                    .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                            : new DefaultAudioSink.Builder(context);
                    // Downmix when PCM is forced or the device reports fewer than 6 output
                    // channels.
                    boolean needsDownmix = forcePcm
                            || AudioCapabilities.getCapabilities(context).getMaxChannelCount() < 6;
                    // The tee runs after the downmix, so the capturer gets the processed audio.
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
                // A positive offset lowers the reported clock, so video held to it waits for the
                // audio. For example, +200 ms makes this 200000 µs, and a frame stamped T shows
                // only once the sink has really played T + 200 ms. The end-of-source sentinel must
                // pass through unchanged, or the player would not see the end.
                long syncUs = mAudioSyncUs;
                return (ms == androidx.media3.common.C.TIME_END_OF_SOURCE || syncUs == 0)
                        ? ms : ms - syncUs;
            }
        };
                }
            };
            // ON prefers platform decoders, which a Dolby bitstream needs. PREFER tries extension
            // decoders first.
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
        // Fires only for live playback with missing or inverted programme bounds.
        if (mIsLive && (mProgramStart <= 0 || mProgramStop <= mProgramStart)) {
            mSyntheticArmed = true;
            // live without programme bounds: arm once, 4 s from now
            mUi.postDelayed(() -> armSyntheticCapture(10.0), 4000);
        }
    }

}
