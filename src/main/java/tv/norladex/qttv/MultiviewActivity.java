package tv.norladex.qttv;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multiview: up to 4 tiles decoding concurrently. Pure coordinator: the
 * decoding lives in {@link MultiviewTile}, the grid math in {@link MultiviewLayout}.
 *
 * <p>Grid state lives on the backend too, so this reconciles by calling
 * {@code issue()} with the desired slot list rather than tracking open
 * streams itself.
 */
public class MultiviewActivity extends Activity implements MultiviewTile.Listener {
    private static final String TAG = "norladex-multiview";

    /** Path of the JSON handoff file (channels + picker lineup). */
    public static final String EXTRA_HANDOFF_FILE = "multiview_file";
    /** Result extras returned on finish. */
    public static final String EXTRA_RESULT_CHANNELS = "multiview_channels";
    public static final String EXTRA_RESULT_DECODER_CAP = "multiview_decoder_cap";

    private static final int MAX_TILES = 4;

    // Modal sheet palette: raised panel, accent, primary/secondary/muted text.
    private static final int BG_RAISED = 0xF215161A;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFD7DBE2;
    private static final int TEXT_MUTED = 0xFF9098A4;
    private static final int ACCENT = 0xFFDB2777;

    /** Heartbeat cadence. */
    private static final long HEARTBEAT_MS = 60_000L;
    /** Minimum gap between accepted OK presses. */
    private static final long OK_QUIET_MS = 400L;
    /** SharedPreferences flag for the one-time OK-menu hint. */
    private static final String PREF_HINT_SHOWN = "multiview_hint_shown_ok_menu";

    private final Handler mUi = new Handler(Looper.getMainLooper());
    /**
     * A single-threaded executor runs stop(), issue and heartbeat calls one at a time in
     * submission order. So a stop() queued in onStop always reaches the backend before the
     * re-issue queued in onStart.
     */
    private final ExecutorService mNet = Executors.newSingleThreadExecutor();
    private StreamsApi mApi;
    private String mAudioMode = "auto";

    private static final class Pick {
        final String uuid, name, group, now;
        Pick(String uuid, String name, String group, String now) {
            this.uuid = uuid; this.name = name; this.group = group; this.now = now;
        }
    }
    private final List<Pick> mPicker = new ArrayList<>();

    /** Current grid slots, index order == slot numbers in issue() calls. */
    private final List<String> mChannels = new ArrayList<>();
    private final MultiviewTile[] mTiles = new MultiviewTile[MAX_TILES];
    /** Last server-reported reason per slot — picks the modal's copy. */
    private final String[] mReasonOf = new String[MAX_TILES];
    private int mFocused = 0;
    private boolean mFullscreen = false;
    private boolean mMuted = false;
    private TextView mToast;
    private FrameLayout mRoot, mSheet;
    /** The open modal sheet's rows; {@code mRowFocus} indexes this list. */
    private final List<Row> mRows = new ArrayList<>();
    private ListView mRowList;
    private BaseAdapter mRowAdapter;
    private int mRowFocus = 0;
    private Runnable mSheetBack;
    private LinearLayout mHint;
    private String mLastGroup;

    /** Keep-alive binding held while this Activity lives. */
    private ServiceConnection mUiKeepAlive;
    /** Decoder-instance budget, handed back in the result extras. */
    private int mDecoderCap = MAX_TILES;

    // --- provider-truth bookkeeping from the latest issue() ---
    private int mCapacity = 0;
    private final List<String> mHolders = new ArrayList<>();
    /** True while an issue() call is in flight. */
    private boolean mIssuing = false;
    /** Set when onStop released live tiles; the grid is re-issued on the next onStart. */
    private boolean mNeedsIssue = false;
    /** Token of the newest issue(); only the latest response may touch the grid. */
    private int mIssueSerial = 0;

    /** Refusals accumulate here; the heartbeat tick piggybacks them. */
    private final List<StreamsApi.SlotReport> mPendingReports = new ArrayList<>();
    private final Runnable mHeartbeat = new Runnable() {
        @Override public void run() {
            List<StreamsApi.SlotReport> batch = new ArrayList<>();
            synchronized (mPendingReports) {
                batch.addAll(mPendingReports);
                mPendingReports.clear();
            }
            // Refusals already travel through mPendingReports.
            for (int i = 0; i < mChannels.size(); i++) {
                String state = mTiles[i].heartbeatState();
                // Refused slots are skipped here because onRefused already queued them, with the
                // HTTP status, in mPendingReports.
                if (state != null && !"refused".equals(state))
                    batch.add(new StreamsApi.SlotReport(i, state, null));
            }
            boolean anyLive = false;
            // Checks all MAX_TILES tiles, not just visible ones. A heartbeat is still sent with an
            // empty batch while anything is live, which keeps the session asserted.
            for (MultiviewTile tile : mTiles) if (tile.isLive()) anyLive = true;
            if (!batch.isEmpty() || anyLive) mNet.execute(() -> {
                if (!mApi.heartbeat(batch))
                    // Heartbeat rejected — re-assert the grid.
                    mUi.post(() -> { if (!mIssuing) issue(false); });
            });
            // Re-arms itself. onStart posts the first tick, onStop removes it, and onRefused
            // reposts it early. The next tick after that returns to the 60 s cadence.
            mUi.postDelayed(this, HEARTBEAT_MS);
        }
    };

    /** Event time of the last OK press, for the quiet-window guard. */
    private long mLastOkMs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Activity runs in a separate process and needs its own Sentry init.
        try { SentryAndroid.init(getApplicationContext()); }
        catch (Throwable t) { Log.w(TAG, "Sentry init (player process) failed: " + t); }
        // Keep the screen awake while multiview plays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mUiKeepAlive = UiKeepAlive.bind(this, TAG);
        Intent intent = getIntent();
        String cwUrl = intent.getStringExtra("cw_url");
        // CW base = the URL with the trailing /watch-events chopped off.
        String cwBase = (cwUrl != null && cwUrl.endsWith("/watch-events"))
                ? cwUrl.substring(0, cwUrl.length() - "/watch-events".length()) : null;
        mApi = new StreamsApi(cwBase, intent.getStringExtra("cw_machine_id"),
                intent.getStringExtra("cw_device_secret"));
        String audioMode = intent.getStringExtra("audio_mode");
        if (audioMode != null && !audioMode.isEmpty()) mAudioMode = audioMode;

        readHandoff(intent.getStringExtra(EXTRA_HANDOFF_FILE));
        // Initial cap from the decoder enumeration; it shrinks later when a
        // tile gives up for lack of decoders.
        mDecoderCap = Math.min(MAX_TILES, claimedDecoderInstances());

        mRoot = new FrameLayout(this);
        mRoot.setBackgroundColor(Color.BLACK);
        setContentView(mRoot);

        // All SurfaceViews first, so FrameLayout's later-sibling-on-top rule
        // keeps every overlay above every surface.
        for (int i = 0; i < MAX_TILES; i++) {
            mTiles[i] = new MultiviewTile(this, i, mAudioMode, this);
            mRoot.addView(mTiles[i].surface);
        }
        for (int i = 0; i < MAX_TILES; i++) mRoot.addView(mTiles[i].overlay);
        buildChrome();

        // Seed tiles with names from the handoff lineup before the issue
        // round-trip fills in URLs.
        for (int i = 0; i < mChannels.size(); i++) {
            Pick pick = pickFor(mChannels.get(i));
            mTiles[i].setChannel(mChannels.get(i), pick != null ? pick.name : "");
        }

        mRoot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Re-lays the grid only when the root's size actually changed.
            if (r - l != or - ol || b - t != ob - ot) applyLayout();
        });
        // Posted so the root has been measured before the first layout and issue.
        mRoot.post(() -> {
            applyLayout();
            if (!mApi.configured()) {
                showToast("Sign in to use multiview", 6000);
                return;
            }
            if (!mChannels.isEmpty()) issue(false);
            else openPicker(0); // direct entry: straight to choosing the first game
            maybeShowHint();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mNeedsIssue) {
            mNeedsIssue = false;
            issue(false);
        }
        // The first heartbeat fires one full interval after the Activity becomes visible.
        mUi.postDelayed(mHeartbeat, HEARTBEAT_MS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUi.removeCallbacks(mHeartbeat);
        // An issue still in flight counts as live: the provider has allocated its streams.
        boolean anyLive = mIssuing;
        for (MultiviewTile tile : mTiles) {
            if (tile.isLive()) anyLive = true;
            // Every tile is released, live or not, so no decoder is held while the Activity is
            // stopped.
            tile.release();
        }
        // Free the provider streams, then rebuild on return.
        if (anyLive) {
            // Supersedes a response still in flight, so it starts no tile while stopped.
            mIssueSerial++;
            mNet.execute(mApi::stop);
            // Only set when something was live or being issued, so returning from a stop with
            // nothing playing does not trigger a request.
            mNeedsIssue = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears every pending runnable, including heartbeat ticks and the toast and hint hiders.
        mUi.removeCallbacksAndMessages(null);
        for (MultiviewTile tile : mTiles) tile.release();
        UiKeepAlive.unbind(this, mUiKeepAlive);
        mUiKeepAlive = null;
        // Bounded drain: the pending stop() should fire, but a dead network
        // can't delay teardown indefinitely.
        mNet.shutdown();
        // Waits at most 1.5 s for queued stop() calls, then continues teardown regardless.
        try { mNet.awaitTermination(1500, TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignored) { }
        // When the Activity is finishing, end this dedicated process outright.
        boolean allDone = isFinishing();
        super.onDestroy();
        if (allDone) System.exit(0);
    }

    /** Hands the grid's channel list and the decoder cap back as the result. */
    @Override
    public void finish() {
        Intent result = new Intent();
        // Channel uuids are returned in slot order as a JSON array string.
        result.putExtra(EXTRA_RESULT_CHANNELS, new JSONArray(mChannels).toString());
        result.putExtra(EXTRA_RESULT_DECODER_CAP, mDecoderCap);
        setResult(RESULT_OK, result);
        // stop() is queued here; onDestroy then gives the executor a bounded time to drain it.
        mNet.execute(mApi::stop);
        super.finish();
    }

    private void readHandoff(String path) {
        if (path == null || path.isEmpty()) return;
        try {
            String raw = new String(Files.readAllBytes(new File(path).toPath()),
                    StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(raw);
            JSONArray channels = payload.optJSONArray("channels");
            // Keeps at most MAX_TILES channels, skipping empty and duplicate entries.
            for (int i = 0; channels != null && i < channels.length()
                    && mChannels.size() < MAX_TILES; i++) {
                String uuid = channels.optString(i);
                if (!uuid.isEmpty() && !mChannels.contains(uuid)) mChannels.add(uuid);
            }
            JSONArray picker = payload.optJSONArray("picker");
            if (picker != null) for (int i = 0; i < picker.length(); i++) {
                // A non-object entry throws and ends parsing. Picks read so far, and the channels,
                // are kept.
                JSONObject entry = picker.getJSONObject(i);
                mPicker.add(new Pick(entry.optString("uuid"), entry.optString("name"),
                        entry.optString("group"), entry.optString("now")));
            }
        } catch (Exception e) {
            Log.w(TAG, "handoff unreadable: " + e);
        }
    }

    private Pick pickFor(String uuid) {
        for (Pick p : mPicker) if (p.uuid.equals(uuid)) return p;
        return null;
    }

    /** Instances the first AVC decoder claims, enumerated without opening a
     *  codec. On Android 10+ only hardware decoders count. Falls back to
     *  MAX_TILES when no decoder states a limit. */
    private static int claimedDecoderInstances() {
        try {
            for (MediaCodecInfo info
                    : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!type.equals(android.media.MediaFormat.MIMETYPE_VIDEO_AVC)) continue;
                    // isHardwareAccelerated exists from API 29, so older releases count every AVC
                    // decoder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && !info.isHardwareAccelerated()) continue;
                    int max = info.getCapabilitiesForType(type).getMaxSupportedInstances();
                    // A zero or negative value states no limit, so the search moves on to the next
                    // decoder.
                    if (max > 0) return max;
                }
            }
        } catch (Exception e) {
            // Codec list unreadable: fall back to the full grid.
        }
        return MAX_TILES;
    }
    private int visibleTiles() { return mChannels.size(); }
    /**
     * Limited by both the grid size and the learned decoder budget.
     */
    private boolean canAddGame() { return mChannels.size() < Math.min(MAX_TILES, mDecoderCap); }

    private Rect[] currentRects() {
        int n = visibleTiles(), w = mRoot.getWidth(), h = mRoot.getHeight();
        Rect[] rects = new Rect[n];
        for (int i = 0; i < n; i++) rects[i] = MultiviewLayout.rectFor(i, n, w, h);
        return rects;
    }

    /** Apply the grid (or fullscreen swap) to all tiles. */
    private void applyLayout() {
        int w = mRoot.getWidth(), h = mRoot.getHeight();
        // A zero size means no layout has happened yet.
        if (w == 0 || h == 0) return; // pre-layout; the layout listener re-runs us
        int n = visibleTiles();
        // Focus can point past the grid after a close. It is clamped to the last tile, or 0 when
        // no tile is shown.
        if (mFocused >= n) mFocused = Math.max(0, n - 1);
        Rect[] rects = currentRects();
        for (int i = 0; i < MAX_TILES; i++) {
            MultiviewTile tile = mTiles[i];
            if (i >= n) {
                // Hidden tiles are parked in a 1x1 rect at the bottom-right corner. For a
                // 1920x1080 root that is (1919,1079)-(1920,1080). In fullscreen, unfocused tiles
                // are parked the same way but keep VISIBLE surfaces.
                tile.applyRect(new Rect(w - 1, h - 1, w, h), true);
                tile.surface.setVisibility(View.GONE);
                continue;
            }
            tile.surface.setVisibility(View.VISIBLE);
            if (mFullscreen) {
                if (i == mFocused) tile.applyRect(new Rect(0, 0, w, h), false);
                else tile.applyRect(new Rect(w - 1, h - 1, w, h), true);
            } else tile.applyRect(rects[i], false);
            // No focus ring in fullscreen, where only the focused tile is shown.
            tile.setFocused(i == mFocused && !mFullscreen);
        }
        updateAudio();
    }

    /** At most one audible tile: the focused one if live, else the first
     *  live tile. -1 = none (muted, or no live tile). */
    private void updateAudio() {
        int audible = -1;
        if (!mMuted) {
            // The bounds check covers an empty grid, where mFocused is 0 but no slot exists.
            if (mFocused < mChannels.size() && mTiles[mFocused].isLive()) audible = mFocused;
            else for (int i = 0; i < mChannels.size(); i++)
                if (mTiles[i].isLive()) { audible = i; break; }
        }
        // Loops over all MAX_TILES so parked tiles are silenced too.
        for (int i = 0; i < MAX_TILES; i++) mTiles[i].setAudio(i == audible);
    }

    // --- provider truth ------------------------------------------------

    /** Ask the provider for the shown grid; apply its allocation. */
    private void issue(boolean override) {
        // An empty grid sends no request; the layout still runs to park every tile.
        if (mChannels.isEmpty()) { applyLayout(); return; }
        // Snapshot + serial: a response can lag its own request, so only
        // the latest issue may touch the grid.
        List<String> requested = new ArrayList<>(mChannels);
        // The serial is bumped before the request leaves, and both the success and failure paths
        // compare against it on the UI thread. Only the newest request's response may touch tiles,
        // because an older, slower response would otherwise overwrite a newer grid.
        int serial = ++mIssueSerial;
        mIssuing = true;
        // Show every tile's channel name immediately; URLs arrive with the response.
        for (int i = 0; i < requested.size(); i++) {
            MultiviewTile tile = mTiles[i];
            // Leave a tile alone if it already shows this channel and is live, so a re-issue does
            // not blank a playing stream while the request is in flight.
            if (!requested.get(i).equals(tile.channelUuid()) || !tile.isLive()) {
                Pick pick = pickFor(requested.get(i));
                tile.setChannel(requested.get(i), pick != null ? pick.name : "");
            }
        }
        mNet.execute(() -> {
            StreamsApi.Issue result;
            try { result = mApi.multiview(requested, override); }
            catch (Exception e) {
                Log.w(TAG, "multiview issue failed: " + e);
                mUi.post(() -> {
                    // A failure from a superseded request is ignored. Only tiles not already live
                    // get the error text.
                    if (serial != mIssueSerial) return; // superseded
                    mIssuing = false;
                    for (int i = 0; i < requested.size(); i++)
                        if (!mTiles[i].isLive()) mTiles[i].showExplained("Can't reach Norladex");
                });
                return;
            }
            // Latest-winner: a slower response from an older request no-ops.
            mUi.post(() -> {
                if (serial != mIssueSerial) return;
                mIssuing = false;
                applyIssue(requested, result);
            });
        });
    }

    /** Reconcile the tiles against an issue() response. */
    private void applyIssue(List<String> requested, StreamsApi.Issue r) {
        // When not allowed, every requested tile shows the message, and the capacity and holders
        // from earlier responses stay as they were.
        if (!r.allowed) {
            for (int i = 0; i < requested.size(); i++)
                mTiles[i].showExplained("Subscription inactive");
            return;
        }
        mCapacity = r.capacity;
        mHolders.clear();
        mHolders.addAll(r.holders);
        for (StreamsApi.IssuedTile it : r.tiles) {
            // Slots are checked against the snapshot that was sent, which also keeps the index
            // inside mTiles because the snapshot holds at most MAX_TILES entries.
            if (it.slot < 0 || it.slot >= requested.size()) continue;
            MultiviewTile tile = mTiles[it.slot];
            // A filled slot loses its old reason, so the actions sheet stops offering held or
            // capacity rows for it.
            mReasonOf[it.slot] = null;
            // Only rebind a tile that isn't already playing this exact stream.
            if (!(it.channelUuid.equals(tile.channelUuid())
                    && it.streamUrl.equals(tile.url()) && tile.isLive())) {
                Pick pick = pickFor(it.channelUuid);
                tile.setChannel(it.channelUuid, pick != null ? pick.name : "");
                tile.start(it.streamUrl, false);
            }
        }
        for (StreamsApi.UnfilledTile u : r.unfilled) {
            if (u.slot < 0 || u.slot >= requested.size()) continue;
            MultiviewTile tile = mTiles[u.slot];
            Pick pick = pickFor(u.channelUuid);
            tile.setChannel(u.channelUuid, pick != null ? pick.name : "");
            mReasonOf[u.slot] = u.reason;
            tile.showExplained(explain(u.reason));
        }
        applyLayout();
    }

    private static String games(int n) { return n + (n == 1 ? " game" : " games"); }

    private String explain(String reason) {
        switch (reason) {
            case "held":
                // Names only the first holder the response listed.
                return (mHolders.isEmpty() ? "Another TV" : mHolders.get(0)) + " is watching";
            case "unsupported": return "Needs an Xtream login";
            case "unknown_channel": return "No longer in your lineup";
            // The default covers "capacity" and any unrecognised reason. Capacity is floored at 1,
            // so 0 reads "1 game" and 3 reads "3 games".
            default: return "Your provider allows " + games(Math.max(mCapacity, 1));
        }
    }

    // --- tile listener ---------------------------------------------------

    @Override
    public void onRefused(MultiviewTile tile, Integer status) {
        tile.showRefused(status != null ? "Provider refused (" + status + ")" : "Provider closed it");
        synchronized (mPendingReports) {
            // The tile's place in the grid now: closing an earlier game shifts it down from the
            // slot it was made for.
            mPendingReports.add(new StreamsApi.SlotReport(Arrays.asList(mTiles).indexOf(tile), "refused", status));
        }
        // Report the refusal promptly instead of waiting for the next tick.
        mUi.removeCallbacks(mHeartbeat);
        // Replaces the pending tick with one 1.5 s out, so the refusal is reported without waiting
        // up to a full minute.
        mUi.postDelayed(mHeartbeat, 1500);
        updateAudio();
    }

    @Override
    public void onFirstFrame(MultiviewTile tile) { updateAudio(); }

    @Override
    public void onGaveUp(MultiviewTile tile, boolean decoderLimited) {
        if (decoderLimited) {
            // The cap becomes however many tiles actually decode right now.
            int live = 0;
            for (MultiviewTile t : mTiles) if (t.isLive()) live++;
            // The cap becomes the number of tiles decoding now, never below 1. With 3 live when a
            // 4th gives up, the cap is 3, and canAddGame() is false once 3 channels are in the
            // grid.
            mDecoderCap = Math.max(1, live);
        }
        updateAudio();
        // One toast for a fully-dead grid (all tiles failed).
        int failed = 0, total = mChannels.size();
        for (int i = 0; i < total; i++)
            if (mTiles[i].state() == MultiviewTile.State.FAILED) failed++;
        // A single-tile grid is excluded; the toast needs at least 2 tiles, all FAILED.
        if (total >= 2 && failed == total)
            showToast("Internet too slow for " + games(total), 6000);
    }

    // --- input ---------------------------------------------------------

    /** True = accept this OK. Swallows key-repeats and presses that follow
     *  the previous one within the quiet window. */
    private boolean okPress(KeyEvent event) {
        if (event.getRepeatCount() > 0) return false;
        // The window is measured from the last press, even a rejected one, so a burst keeps
        // extending it. With presses at 0, 300 and 650 ms, only the first is accepted: 300 is
        // within 400 ms of 0, and 650 is within 400 ms of 300.
        long t = event.getEventTime();
        boolean accepted = t - mLastOkMs >= OK_QUIET_MS;
        mLastOkMs = t;
        return accepted;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        // An open sheet gets every key before the grid does.
        if (mSheet.getVisibility() == View.VISIBLE) {
            if (isOk) { if (okPress(event)) sheetSelect(); return true; }
            return sheetKey(keyCode) || super.onKeyDown(keyCode, event);
        }
        if (isOk) {
            if (okPress(event)) onOk();
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: openActions(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mFullscreen) return true; // arrows don't move focus in fullscreen
                // The neighbour is found from the current grid rects, so it follows whatever
                // arrangement MultiviewLayout gives for this tile count.
                setFocused(MultiviewLayout.neighbour(currentRects(), mFocused, keyCode));
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (mFullscreen) { mFullscreen = false; applyLayout(); return true; }
                finish();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Play/Pause scoped to the focused tile — never the whole grid.
                if (mFocused < mChannels.size()) {
                    MultiviewTile t = mTiles[mFocused];
                    t.setPaused(!t.isPaused());
                }
                return true;
            default: return super.onKeyDown(keyCode, event);
        }
    }

    /** OK on a tile opens that tile's actions; on an empty grid it opens
     *  the picker for the first game. */
    private void onOk() {
        if (mChannels.isEmpty()) { openPicker(0); return; }
        openActions();
    }

    private void setFocused(int next) {
        if (next == mFocused) return;
        mFocused = next;
        applyLayout();
    }

    // --- chrome: toast + modal sheet ------------------------------------

    private void buildChrome() {
        // Small pill toast at the bottom center.
        mToast = new TextView(this);
        mToast.setTextColor(TEXT_PRIMARY);
        mToast.setTextSize(16);
        mToast.setPadding(dp(20), dp(12), dp(20), dp(12));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(BG_RAISED);
        pill.setCornerRadius(dp(10));
        mToast.setBackground(pill);
        mToast.setVisibility(View.GONE);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(
                WRAP, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastParams.bottomMargin = dp(40);
        mRoot.addView(mToast, toastParams);

        // One-time hint pill for the OK menu and Back.
        mHint = new LinearLayout(this);
        mHint.setOrientation(LinearLayout.HORIZONTAL);
        mHint.setPadding(dp(20), dp(10), dp(20), dp(10));
        // The copied drawable is mutated so the hint pill gets its own state instead of sharing it
        // with the toast's pill.
        mHint.setBackground(pill.getConstantState().newDrawable().mutate());
        String[][] cues = {{"OK", "game options"}, {"Back", "leave multiview"}};
        for (String[] cue : cues) {
            TextView cueText = new TextView(this);
            cueText.setText(cue[0] + "  " + cue[1]);
            cueText.setTextColor(TEXT_SECONDARY);
            cueText.setTextSize(14);
            cueText.setPadding(dp(10), 0, dp(10), 0);
            mHint.addView(cueText);
        }
        mHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                WRAP, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hintParams.bottomMargin = dp(40);
        mRoot.addView(mHint, hintParams);

        mSheet = new FrameLayout(this);
        mSheet.setBackgroundColor(0x99000000);
        mSheet.setVisibility(View.GONE);
        // Added last, so the scrim and sheet sit above every tile, the toast and the hint.
        mRoot.addView(mSheet, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void showToast(String text, long ms) {
        mToast.setText(text);
        mToast.setVisibility(View.VISIBLE);
        mUi.removeCallbacks(mHideToast);
        // Cancel the previous hide, so a new toast gets its full duration.
        mUi.postDelayed(mHideToast, ms);
    }
    private final Runnable mHideToast = () -> mToast.setVisibility(View.GONE);

    private void maybeShowHint() {
        SharedPreferences prefs = getSharedPreferences(NativePlayerActivity.PLAYER_PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(PREF_HINT_SHOWN, false)) return;
        // The flag is written before the hint appears, so it shows only once even if multiview
        // closes during the 6 s.
        prefs.edit().putBoolean(PREF_HINT_SHOWN, true).apply();
        mHint.setVisibility(View.VISIBLE);
        mUi.postDelayed(() -> mHint.setVisibility(View.GONE), 6000);
    }

    // --- modal sheet: one rows-list for actions and pickers --------------

    private static final class Row {
        final String title, detail; final Runnable action;
        Row(String title, String detail, Runnable action) {
            this.title = title; this.detail = detail; this.action = action;
        }
    }

    private void showSheet(String title, List<Row> rows, int widthDp, Runnable onBack) {
        mRows.clear();
        mRows.addAll(rows);
        mSheetBack = onBack;
        mSheet.removeAllViews();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(BG_RAISED);
        sheetBg.setCornerRadius(dp(14));
        box.setBackground(sheetBg);
        box.setPadding(dp(8), dp(14), dp(8), dp(14));

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(TEXT_MUTED);
        titleView.setTextSize(13);
        titleView.setAllCaps(true);
        titleView.setLetterSpacing(0.08f);
        titleView.setPadding(dp(16), 0, dp(16), dp(10));
        box.addView(titleView);

        // Recycling ListView so long catalogs scroll smoothly; D-pad keys
        // drive the focused row via sheetKey.
        mRowAdapter = new BaseAdapter() {
            @Override public int getCount() { return mRows.size(); }
            @Override public Object getItem(int position) { return mRows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout cell = (LinearLayout) convertView;
                if (cell == null) {
                    cell = new LinearLayout(MultiviewActivity.this);
                    cell.setOrientation(LinearLayout.VERTICAL);
                    cell.setPadding(dp(16), dp(10), dp(16), dp(10));
                    GradientDrawable rowBg = new GradientDrawable();
                    rowBg.setCornerRadius(dp(8));
                    cell.setBackground(rowBg);
                    TextView titleText = new TextView(MultiviewActivity.this);
                    titleText.setTextSize(17);
                    titleText.setMaxLines(1);
                    cell.addView(titleText);
                    TextView subText = new TextView(MultiviewActivity.this);
                    subText.setTextSize(13);
                    subText.setMaxLines(1);
                    cell.addView(subText);
                }
                Row row = mRows.get(position);
                // The highlight follows mRowFocus, so moveRowFocus re-binds the old and new rows
                // to restyle them.
                boolean focused = position == mRowFocus;
                ((GradientDrawable) cell.getBackground())
                        .setColor(focused ? ACCENT : Color.TRANSPARENT);
                TextView titleText = (TextView) cell.getChildAt(0);
                TextView subText = (TextView) cell.getChildAt(1);
                titleText.setText(row.title);
                titleText.setTextColor(TEXT_PRIMARY);
                boolean hasDetail = row.detail != null && !row.detail.isEmpty();
                subText.setVisibility(hasDetail ? View.VISIBLE : View.GONE);
                if (hasDetail) {
                    subText.setText(row.detail);
                    // White on the accent when focused
                    subText.setTextColor(focused ? TEXT_PRIMARY : TEXT_SECONDARY);
                }
                return cell;
            }
        };
        mRowList = new ListView(this);
        mRowList.setAdapter(mRowAdapter);
        mRowList.setDivider(null);
        mRowList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mRowList.setVerticalScrollBarEnabled(false);
        // The list never takes focus itself; D-pad keys reach sheetKey through onKeyDown.
        mRowList.setFocusable(false); // keys route through sheetKey
        // The sheet is content-sized; the 80% cap kicks in only once the
        // list is taller than that, and then the list scrolls the remainder.
        int maxH = (int) (mRoot.getHeight() * 0.8f);
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(
                dp(widthDp), WRAP, Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        box.addView(mRowList, rowParams);
        mSheet.addView(box, sheetParams);
        // Cap known only after layout: measure once, and if the natural
        // height overran, fix the box's height and let the list take the rest.
        box.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Runs once; the listener removes itself on the first layout pass.
                box.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (box.getHeight() > maxH) {
                    sheetParams.height = maxH;
                    box.setLayoutParams(sheetParams);
                    // Zero height with weight 1 makes the list fill what is left of the capped box
                    // and scroll the rest.
                    mRowList.setLayoutParams(new LinearLayout.LayoutParams(MATCH, 0, 1f));
                }
            }
        });

        // Every sheet opens on row 0; focusRow may move it afterwards.
        mRowFocus = 0;
        mSheet.setVisibility(View.VISIBLE);
    }

    /** Moves the focused row, redrawing just the two rows involved and
     *  scrolling an off-screen target into view. */
    private void moveRowFocus(int next) {
        // The target is clamped to the list. With no rows it clamps to 0, which equals the current
        // focus, so nothing happens.
        next = Math.max(0, Math.min(mRows.size() - 1, next));
        if (next == mRowFocus) return;
        int old = mRowFocus;
        mRowFocus = next;
        // Restyle only the two rows involved.
        int first = mRowList.getFirstVisiblePosition(),
                last = mRowList.getLastVisiblePosition();
        for (int pos : new int[] { old, next }) {
            // Child views are indexed from the first visible position. Off-screen rows have no
            // child and are styled when the adapter binds them later.
            View cell = mRowList.getChildAt(pos - first);
            if (cell != null) mRowAdapter.getView(pos, cell, mRowList);
        }
        if (next < first) {
            // Above the fold: put the target at the top.
            mRowList.setSelection(next);
        } else if (next > last) {
            // Below the fold: bottom-aligned, using the first visible row's height.
            View firstRow = mRowList.getChildAt(0);
            int rowH = firstRow != null ? firstRow.getHeight() : 0;
            // The top offset is list height minus row height, so the target sits at the bottom.
            // With a 600 px list and 60 px rows the offset is 540.
            mRowList.setSelectionFromTop(next,
                    Math.max(0, mRowList.getHeight() - rowH));
        } else {
            mRowList.smoothScrollToPosition(next);
        }
    }

    private void focusRow(int index) {
        // index <= 0: nothing to aim at beyond the first row, which is already focused.
        if (index <= 0 || index >= mRows.size()) return;
        mRowFocus = index;
        // Land the target row near the top of the list.
        mRowList.setSelectionFromTop(index, dp(8));
    }

    private void closeSheet() {
        mSheet.setVisibility(View.GONE);
        mSheet.removeAllViews();
        mRows.clear();
        // Dropped so later key handling cannot act on a sheet that is gone.
        mRowList = null;
        mRowAdapter = null;
        mSheetBack = null;
    }

    private void sheetSelect() {
        if (mRowFocus >= mRows.size()) return;
        Runnable action = mRows.get(mRowFocus).action;
        // Rows without an action are informational; OK on them leaves the sheet open.
        if (action == null) return;
        // Close first, because the action may open another sheet through showSheet. Closing
        // afterwards would hide the sheet the action just opened.
        closeSheet();
        action.run();
    }

    private boolean sheetKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Read the back action before closeSheet() sets mSheetBack to null.
                Runnable back = mSheetBack;
                closeSheet();
                if (back != null) back.run();
                else if (mChannels.isEmpty()) finish(); // dismissing the very
                // first picker leaves multiview (nothing to watch yet)
                return true;
            case KeyEvent.KEYCODE_MENU:
                closeSheet();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP: moveRowFocus(mRowFocus - 1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: moveRowFocus(mRowFocus + 1); return true;
            // Page keys jump 8 rows at a time.
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP: moveRowFocus(mRowFocus - 8); return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: moveRowFocus(mRowFocus + 8); return true;
            // Every key is consumed while the sheet is visible.
            default: return true; // the sheet is modal; nothing leaks to the grid
        }
    }

    // --- flows -----------------------------------------------------------

    private void openActions() {
        int slot = mFocused;
        if (slot >= mChannels.size()) return;
        MultiviewTile tile = mTiles[slot];
        List<Row> rows = new ArrayList<>();
        switch (tile.state()) {
            case REFUSED:
            case FAILED:
            case EXPLAINED:
                // Skipped while a request is already in flight.
                rows.add(new Row("Try again", null, () -> { if (!mIssuing) issue(false); }));
                // Offer an override unless the tile failed locally or another
                // TV holds the login.
                if (tile.state() != MultiviewTile.State.FAILED
                        && !"held".equals(mReasonOf[slot]))
                    rows.add(new Row("Try anyway", "Your provider may drop extra streams after a moment",
                            () -> issue(true)));
                if ("held".equals(mReasonOf[slot])
                        || "capacity".equals(mReasonOf[slot]))
                    rows.add(new Row("Watch more at once", "Add another login on norladex.tv", null));
                break;
            default:
                rows.add(mFullscreen
                        ? new Row("Back to the grid", null, () -> { mFullscreen = false; applyLayout(); })
                        : new Row("Full screen", null, () -> { mFullscreen = true; applyLayout(); }));
                break;
        }
        rows.add(new Row("Change game", tile.channelName(), () -> openPicker(slot)));
        if (canAddGame() && !mFullscreen)
            rows.add(new Row("Add a game", null, () -> openPicker(mChannels.size())));
        rows.add(new Row(mMuted ? "Sound on" : "Mute all", null, () -> {
            mMuted = !mMuted;
            updateAudio();
        }));
        rows.add(new Row("Close this game", null, () -> closeTile(slot)));
        rows.add(new Row("Leave multiview", null, this::finish));
        // The game's own name as the sheet header, or its slot number.
        String fallback = tile.channelName();
        showSheet(fallback.isEmpty() ? "Game " + (slot + 1) : fallback, rows, 340, null);
    }

    private void closeTile(int slot) {
        if (slot >= mChannels.size()) return;
        // Order matters. Drop the channel, then rotate the tiles, then shift the reasons, so all
        // three still line up by slot index.
        mChannels.remove(slot);
        // Shift tiles down so slot indices stay compact, parking the
        // vacated (idle) tile at the end where it hides off-screen.
        MultiviewTile idle = mTiles[slot];
        idle.clear();
        // The cleared tile moves to the end, where applyLayout parks it off-screen because its
        // index is at or beyond the channel count.
        for (int i = slot; i < MAX_TILES - 1; i++) mTiles[i] = mTiles[i + 1];
        mTiles[MAX_TILES - 1] = idle;
        // Reasons shift down with the tiles. Closing slot 1 turns [a,b,c,d] into [a,c,d,null].
        System.arraycopy(mReasonOf, slot + 1, mReasonOf, slot, MAX_TILES - 1 - slot);
        mReasonOf[MAX_TILES - 1] = null;
        // Reorder chrome z-order to match the tile shuffle.
        for (MultiviewTile t : mTiles) mRoot.bringChildToFront(t.overlay);
        mRoot.bringChildToFront(mToast);
        mRoot.bringChildToFront(mHint);
        mRoot.bringChildToFront(mSheet);

        // Keeps focus inside the shrunken grid; an empty grid leaves it at 0.
        mFocused = Math.min(mFocused, Math.max(0, visibleTiles() - 1));
        mFullscreen = false;
        applyLayout();
        // An emptied grid goes straight to the picker instead of issuing an empty request.
        if (mChannels.isEmpty()) openPicker(0);
        else issue(false);
    }

    private void openPicker(int slot) {
        // Group menu first — unless there's only one group, where the
        // middle screen would be a menu of one. An empty lineup gets a
        // "nothing to pick" row explaining why.
        List<String> groups = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (Pick pick : mPicker) {
            // A null group is treated as "" and displayed as "Other".
            String group = pick.group != null ? pick.group : "";
            int idx = groups.indexOf(group);
            if (idx < 0) {
                groups.add(group);
                counts.add(1);
            } else counts.set(idx, counts.get(idx) + 1);
        }
        // With a single group the group menu is skipped. Back from that group then has no menu to
        // return to.
        if (groups.size() == 1) {
            openGroup(slot, groups.get(0), false);
            return;
        }
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            String group = groups.get(i);
            int n = counts.get(i);
            rows.add(new Row(group.isEmpty() ? "Other" : group,
                    n + (n == 1 ? " channel" : " channels"),
                    () -> openGroup(slot, group, true)));
        }
        // An empty lineup produces no groups, so one inert row explains why.
        if (rows.isEmpty())
            rows.add(new Row("No channels to pick from", "Publish some channel groups first", null));
        showSheet(slot < mChannels.size() ? "Change game" : "Add a game", rows, 480, null);
        // Steer at the current tile's group, or the last group visited for a fresh add.
        Pick sel = slot < mChannels.size() ? pickFor(mChannels.get(slot)) : null;
        // A fresh add steers to the last group visited. Before any visit that is null, and focus
        // stays on row 0.
        String lastSel = sel != null ? (sel.group != null ? sel.group : "") : mLastGroup;
        if (lastSel != null) focusRow(groups.indexOf(lastSel));
    }

    private void openGroup(int slot, String group, boolean cameFromGroupMenu) {
        mLastGroup = group;
        // A game can only fill one slot: games already in the grid are
        // shown with an explanatory detail and can't be picked.
        Set<String> inGrid = new HashSet<>(mChannels);
        String showing = slot < mChannels.size() ? mChannels.get(slot) : null;
        List<Row> rows = new ArrayList<>();
        int currentRow = -1;
        for (Pick pick : mPicker) {
            if (!group.equals(pick.group != null ? pick.group : "")) continue;
            // Remembers the row of the tile's current channel so focusRow can steer to it.
            if (pick.uuid.equals(showing)) currentRow = rows.size();
            // The tile's own current channel stays pickable; re-picking it is then rejected by
            // chooseChannel.
            boolean taken = inGrid.contains(pick.uuid) && !pick.uuid.equals(showing);
            rows.add(new Row(pick.name, taken ? "Already in your grid" : pick.now,
                    taken ? null : () -> chooseChannel(slot, pick.uuid)));
        }
        showSheet(group.isEmpty() ? "Other" : group, rows, 480,
                cameFromGroupMenu ? () -> openPicker(slot) : null);
        // Steer at the game this tile is showing.
        focusRow(currentRow);
    }

    private void chooseChannel(int slot, String uuid) {
        // A channel already in any slot is rejected; openGroup also disables such rows.
        if (mChannels.contains(uuid)) return; // same game on two tiles is not allowed
        if (slot < mChannels.size()) {
            // Switch: the tile keeps its surface and gets a new URL.
            mChannels.set(slot, uuid);
            // The old stream is released before the new issue binds a URL to this slot.
            mTiles[slot].release();
        } else mChannels.add(uuid);
        Pick pick = pickFor(uuid);
        // For an add, slot equals the old channel count, which is now the index of the appended
        // uuid.
        mTiles[slot].setChannel(uuid, pick != null ? pick.name : "");
        mFocused = slot;
        applyLayout();
        issue(false);
    }

    private int dp(int value) {
        // Rounds to whole pixels: at density 2.0, dp(20) is 40 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
}
