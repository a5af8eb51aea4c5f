package tv.norladex.qttv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {
    // Audio language the pending auto-quality step must still offer.
    private String mAutoStepLang;
    // Channel forwarded when the cloud stream slot is (re)opened for live playback.
    private String mChannelUuid;
    private String mCwDeviceSecret;
    private ExecutorService mCwExec;
    private JSONArray mCwItems;
    private String mCwMachineId;
    // File Qt replays watch events from when Java couldn't post them. Empty = queueing disabled.
    private String mCwQueueFile;
    /**
     * Replaced on an executor thread by renewCwToken and read on others, hence volatile.
     */
    private volatile String mCwToken;
    private String mCwUrl;
    // Guide URL forwarded when the cloud stream slot is (re)opened for VOD playback.
    private String mGuideUrl;
    private boolean mIsLive;
    private boolean[] mLadderBlocked;
    private long mLastStreamHealthBeaconMs;
    private String[] mPlTitles;
    private ExoPlayer mPlayer;
    private boolean mPlaylist;
    private int mRebufferCount;
    private boolean mReverting;
    private BroadcastReceiver mScreenWatch;
    private boolean mSessionOpen;
    private StreamsApi mStreams;
    private String mTitle;
    private String mUrl;
    // Single-shot auto-quality step per item, so a failing encode reverts
    // rather than walking the ladder.
    private int mAutoStepItem = -1;
    // Source index the auto-quality step replaced — the revert target.
    private int mAutoStepFromIdx = -1;
    // Measured delivery rate (kbps); -1 = no sample.
    private volatile long mDeliveryKbps = -1L;
    private final Handler mUi = new Handler(Looper.getMainLooper());
    // Last playlist index Qt reported as playing.
    private int mReportedIndex = -1;
    private int mCwFinishedIndex = -1;
    private int mCwLastIndex = -1;
    private long mCwLastPosMs = -1L;
    /**
     * A single thread keeps stream-slot calls in order.
     */
    private final ExecutorService mStreamsExec = Executors.newSingleThreadExecutor();

    private enum SourceSwitch {
        MANUAL,
        AUTO_STEP,
        FAILOVER
    }

    // Watch-event kind strings sent as the event's "kind".
    private enum WatchKind {
        START("start"), PROGRESS("progress"), FINISH("finish"),
        ABANDON("abandon"), QUEUE("queue");
        final String wire;
        WatchKind(String w) { wire = w; }
    }

    // Reports the stream slot state every minute while a session is open;
    // re-opens the slot when the server no longer knows the session.
    private final Runnable mSessionHeartbeat = new Runnable() {
        @Override
        public void run() {
            if (!mSessionOpen || mPlayer == null) return;
            // Only buffering is reported as stalled; every other state, including paused or ended,
            // reports playing.
            String state = mPlayer.getPlaybackState() == Player.STATE_BUFFERING ? "stalled" : "playing";
            List<StreamsApi.SlotReport> slots =
                    Collections.singletonList(new StreamsApi.SlotReport(0, state, null));
            // Network calls run on the single-thread streams executor, so heartbeats and re-opens
            // never overlap.
            mStreamsExec.execute(() -> {
                if (!mStreams.heartbeat(slots)) {
                    Log.w("norladex-player", "stream heartbeat: session gone server-side \u2014 re-opening the slot");
                    try {
                        mStreams.start(mIsLive ? mChannelUuid : null,
                                !mIsLive ? mGuideUrl : null, 10000);
                    } catch (Exception e) {
                        Log.w("norladex-player", "re-open failed: " + e);
                    }
                }
            });
            // The early return above stops the loop without reposting, so it has to be posted
            // again when a session opens.
            mUi.postDelayed(this, 60000L);
        }
    };
    private final int[] mFrameWindow = new int[12];
    private final Runnable mFrameWatchRun = this::checkFrameProgress;
    private long mLastSpeedRetuneMs = 0L;
    private int mFailoverOrigin = -1;
    private int mFailoverItem = -1;

    // Reverts an auto-quality step whose new source lacks the audio language
    // the previous one offered, and blocks that ladder entry.
    private final Runnable mAutoStepAudit = new Runnable() {
        @Override
        public void run() {
            // The pending step is read into locals before clearAutoStepAudit() so the checks below
            // use this step's values.
            int item = mAutoStepItem;
            int fromIdx = mAutoStepFromIdx;
            String lang = mAutoStepLang;
            clearAutoStepAudit();
            if (item < 0 || fromIdx < 0 || mPlayer == null) return;
            // The user moved to another item since the step, so the step no longer applies.
            if (item != curItem()) return;
            if (offersLanguage(mPlayer.getCurrentTracks(), lang)) return;
            Log.w("norladex-player",
                    "auto-quality: reverting step \u2014 new encode has no " + lang
                    + " audio; provider source tags can't be trusted");
            // mLadderBlocked may be null or shorter than the item index; the revert still happens
            // then.
            if (mLadderBlocked != null && item < mLadderBlocked.length) {
                mLadderBlocked[item] = true;
            }
            // mReverting is set only for the duration of applySource and is reset even if that
            // call throws.
            mReverting = true;
            try {
                applySource(item, fromIdx, SourceSwitch.AUTO_STEP);
            } finally {
                mReverting = false;
            }
        }
    };

    // Periodic auto-quality check for VOD, every 30 s.
    private final Runnable mQualityProbe = new Runnable() {
        @Override
        public void run() {
            // Live never steps quality, but the probe keeps rescheduling itself every 30 s
            // regardless.
            if (mPlayer != null && !mIsLive) maybeAutoStepUp();
            mUi.postDelayed(this, 30000L);
        }
    };
    private String mEdidRaw = "";
    private volatile long mAudioSyncUs = 0L;
    private int mAudioSyncMs = 0;
    private boolean mSyncBusy = false;
    private final Runnable mSyncPollRun = this::pollSyncJob;
    private int mSyncSentAttempt = 0;
    private boolean mSyncUploading = false;
    private long mSyncSampleEndMs = -1L;
    private final Runnable mSyncPersistRun = this::persistManualSync;

    private int cwIndex() {
        // Prefer the index Qt reported for a playlist, else position 0.
        return (mPlaylist && mReportedIndex >= 0) ? mReportedIndex : 0;
    }

    // Human label for a playlist item: SxEy when known, else its title, else its index.
    private String itemLabel(int i) {
        try {
            if (mCwItems != null && i >= 0 && i < mCwItems.length()) {
                JSONObject it = mCwItems.getJSONObject(i);
                // isNull is true for both a missing key and JSON null. A non-numeric season or
                // episode throws and falls back to the title.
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
                    // A missing extra defaults to 0 and is logged as disconnected.
                    boolean on = in.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
                    PlayerJournal.log("hdmi " + (on ? "connected" : "disconnected"));
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        // A null mScreenWatch marks that no receiver is registered.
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
        // For example, with dur 3000 s, pos 2700 s counts as finished. When the duration is 0 or
        // unknown, only state 2 can finish an item.
        boolean finish = (state == 2) || (dur > 0 && pos >= dur * 0.9);
        // Progress before 30 s of play is never posted, and neither is its dedup state recorded.
        if (!finish && pos < 30) return;

        if (finish) {
            // A finish is posted at most once per item. A later progress beat on that same item
            // clears the mark so a rewatch can finish again.
            if (i == mCwFinishedIndex) return;   // already posted for this item
            mCwFinishedIndex = i;
        } else if (i == mCwFinishedIndex) {
            mCwFinishedIndex = -1;                     // rewatch: allow next finish
        }
        // Dedup only progress beats; finish events are guarded above.
        if (!finish && i == mCwLastIndex && posMs == mCwLastPosMs) {
            return;   // idle heartbeat: nothing moved
        }
        // This is recorded before the post is attempted, so a failed post still counts for dedup;
        // the event is queued instead.
        mCwLastIndex = i;
        mCwLastPosMs = posMs;

        // Merge position into the Qt-provided item.
        String body;
        try {
            // Parsing a string copy leaves the item in mCwItems unmodified for later events.
            JSONObject payload = new JSONObject(mCwItems.getJSONObject(i).toString());
            payload.put("kind", (finish ? WatchKind.FINISH : WatchKind.PROGRESS).wire);
            // A finish reports the full duration as the position: at 2700 s of 3000 s it sends
            // 3000.
            payload.put("position_secs", finish && dur > 0 ? dur : pos);
            payload.put("duration_secs", dur);
            body = payload.toString();
        } catch (Exception e) {
            return;
        }
        if (finish) PlayerJournal.log("watched " + itemLabel(i)
                + " to the end (" + fmt(durMs) + ")");
        postWatchEvent(body);
    }

    // Posts a watch event off-thread; renews the token once on 401 and queues
    // the event for Qt when the post fails.
    private void postWatchEvent(String body) {
        ExecutorService exec = mCwExec;
        if (exec == null || mCwUrl == null || body == null) return;
        try {
            exec.execute(() -> {
                // mCwToken is read afresh on each attempt, so the retry uses the renewed token.
                // There is only one retry. Code -1 (transport failure) also falls into the queue
                // branch.
                int code = httpPost(mCwUrl, body, mCwToken, 8000, "cw post");
                // renewCwToken blocks on the network; here it runs on the executor, never on the
                // UI thread.
                if (code == 401 && renewCwToken()) {
                    code = httpPost(mCwUrl, body, mCwToken, 8000, "cw post (renewed)");
                }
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
            Log.w("norladex-player",
                    "token renewal skipped: no device credentials in the launch intent");
            return false;
        }
        String api = apiBase();
        if (api == null) {
            Log.w("norladex-player",
                    "token renewal skipped: cw_url has an unexpected shape");
            return false;
        }
        String tokenUrl = api + "/devices/token";
        java.net.HttpURLConnection c = null;
        try {
            JSONObject body = new JSONObject();
            body.put("machine_id", mCwMachineId);
            body.put("device_secret", mCwDeviceSecret);
            // The profile_id is carried over from the current token so the renewed token keeps the
            // same profile. It is left out when that claim is absent.
            String profileId = jwtClaim(mCwToken, "profile_id");
            if (profileId != null && !profileId.isEmpty()) body.put("profile_id", profileId);
            c = (java.net.HttpURLConnection) new java.net.URL(tokenUrl).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w("norladex-player", "token renewal http " + code);
                return false;
            }
            String raw = new String(readAll(c.getInputStream()), "UTF-8");
            String fresh = new JSONObject(raw).optString("token", "");
            if (fresh.isEmpty()) {
                Log.w("norladex-player", "token renewal returned no token");
                return false;
            }
            // mCwToken is volatile, so the UI thread and later posts see the fresh token.
            mCwToken = fresh;
            Log.i("norladex-player", "token renewed mid-session");
            return true;
        } catch (Exception e) {
            Log.w("norladex-player", "token renewal failed: " + e);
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
        // A JWT has exactly header.payload.signature; any other shape yields null.
        if (parts.length != 3) return null;
        try {
            // JWT segments are base64url without '=' padding, which is why these flags are used.
            byte[] json = android.util.Base64.decode(parts[1],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING
                            | android.util.Base64.NO_WRAP);
            return new JSONObject(new String(json, "UTF-8")).optString(claim, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // POST JSON to urlStr, with a bearer token when given; returns the HTTP
    // code, or -1 if the request itself failed.
    private static int httpPost(String urlStr, String body, String token, int readTimeoutMs,
                                String tag) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // With a null token, the request goes out with no Authorization header.
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes("UTF-8"));
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w("norladex-player", tag + " http " + code);
            }
            return code;
        } catch (Exception e) {
            Log.w("norladex-player", tag + " failed: " + e);
            // -1 keeps transport failures apart from real HTTP codes, while still failing every
            // 2xx check.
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
            String key = ev.optString("entry_key", "");
            boolean isFinish = WatchKind.FINISH.wire.equals(ev.optString("kind"));
            File f = new File(mCwQueueFile);
            // The new event supersedes queued events for the same entry_key,
            // except that a progress event never replaces a queued finish.
            java.util.List<String> lines = new java.util.ArrayList<>();
            if (f.exists()) {
                try (java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.isEmpty()) continue;
                        JSONObject old = parseQueuedLine(line);
                        // An older line is dropped only when it has the same non-empty entry_key,
                        // and either the new event is a finish or the old one isn't. With a queued
                        // progress for key A, a new progress for A replaces it. With a queued
                        // finish for A, a new progress for A is appended beside it. A new finish
                        // for A replaces both. Unparseable lines are kept as they are.
                        boolean superseded = old != null && !key.isEmpty()
                                && key.equals(old.optString("entry_key", ""))
                                && (isFinish || !WatchKind.FINISH.wire.equals(
                                old.optString("kind")));
                        if (!superseded) lines.add(line);
                    }
                }
            }
            // Line breaks are flattened so each event stays on one line.
            lines.add(body.replace('\n', ' ').replace('\r', ' '));
            StringBuilder sb = new StringBuilder();
            for (String l : lines) { sb.append(l).append('\n'); }
            byte[] data = sb.toString().getBytes("UTF-8");
            // The size test covers the whole rewritten file, not just the new event. When it would
            // reach 256 KB, nothing is written: the file keeps its old content and the pruning
            // above is discarded too.
            if (data.length >= 256L * 1024) {
                Log.w("norladex-player", "cw queue full \u2014 dropping event");
                return;
            }
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            // The file is written to a temp file and then renamed, so a reader never sees a
            // half-written queue. A failed rename throws and lands in the catch below.
            File tmp = new File(f.getPath() + ".tmp");
            fos = new java.io.FileOutputStream(tmp, false);
            fos.write(data);
            fos.close();
            // Nulled after a successful close so the finally block doesn't close it a second time.
            fos = null;
            if (!tmp.renameTo(f)) throw new java.io.IOException("rename failed");
            Log.i("norladex-player", "cw post queued for Qt to replay ("
                    + lines.size() + " queued)");
        } catch (Exception e) {
            Log.w("norladex-player", "cw queue write failed: " + e);
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    private static JSONObject parseQueuedLine(String line) {
        try { return new JSONObject(line); } catch (Exception e) { return null; }
    }

    /** POST `json` to `url` off-thread, logging under `tag`. No-op when any
     *  input is missing or the background executor has already gone away. */
    private void postJson(final String url, final String json, final String token,
                          final int readTimeoutMs, final String tag, final boolean sync) {
        ExecutorService exec = mCwExec;
        if (exec == null || url == null || json == null) return;
        try {
            exec.execute(() -> {
                int code = httpPost(url, json, token, readTimeoutMs, tag);
                // sync only controls whether success is logged.
                if (sync && code >= 200 && code < 300) Log.i("norladex-player", tag + " posted ok");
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
        if (base == null || tok == null || mCwExec == null) return;
        String url = base + "/client/playback-error";
        String json;
        try {
            JSONObject o = new JSONObject();
            o.put("error_code", errorCode != null ? errorCode : "UNKNOWN");
            // A local file: source is reported as a download.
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
        long now = android.os.SystemClock.elapsedRealtime();
        // Zero means no beacon has been sent yet. elapsedRealtime is monotonic, so wall-clock
        // changes don't affect the 5-minute throttle.
        if (mLastStreamHealthBeaconMs != 0
                && now - mLastStreamHealthBeaconMs < 300000L) return;
        String tok = mCwToken;
        String base = apiBase();
        if (base == null || tok == null) return;
        // The timestamp is set before posting, so a failed post still holds off the next beacon
        // for 5 minutes.
        mLastStreamHealthBeaconMs = now;
        String url = base + "/client/stream-health";
        String json;
        try {
            JSONObject o = new JSONObject();
            o.put("kind", mIsLive ? "live" : "vod");
            if (mTitle != null) o.put("title", mTitle);
            // Sent as -1 when there is no delivery sample.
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
        String uri = mUrl;
        ExoPlayer p = mPlayer;
        if (p != null) {
            MediaItem cur = p.getCurrentMediaItem();
            // The current media item's URI takes precedence; mUrl is used only with no player or
            // no local configuration.
            if (cur != null && cur.localConfiguration != null) {
                uri = cur.localConfiguration.uri.toString();
            }
        }
        return uri != null && uri.startsWith("file:");
    }
}
