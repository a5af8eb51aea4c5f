package tv.norladex.qttv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.TsExtractor;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Native ExoPlayer-based playback activity.
 */
public class NativePlayerActivity extends Activity {

    private ExecutorService mCwExec;
    private BroadcastReceiver mScreenWatch;

    private SurfaceView mVideo;
    private VideoSize mVideoSize = VideoSize.UNKNOWN;

    private final ExecutorService mSubsExec = Executors.newSingleThreadExecutor();
    private ServiceConnection mUiKeepAlive;
    private float mScale = 1f;
    private int mAppliedModeId = 0;
    private final Handler mUi = new Handler(Looper.getMainLooper());

    private void applyPreferredMode(int w, int h, float fps) {
        if (w <= 0 || h <= 0) return;
        try {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            Display.Mode best = null;
            long bestScore = Long.MAX_VALUE;
            for (Display.Mode m : d.getSupportedModes()) {
                // Modes smaller than the video in either dimension are never chosen; if none fit,
                // best stays null and the window is left unchanged.
                if (m.getPhysicalWidth() < w || m.getPhysicalHeight() < h) continue;
                // Resolution excess dominates the score: 1 spare pixel costs as much as 1 Hz of
                // refresh mismatch. For 1920x1080 at 25 fps, a 1920x1080@50 mode scores 25,000
                // while 3840x2160@25 scores 3,000,000, so the smaller mode wins.
                long score = (long) (m.getPhysicalWidth() - w)
                               + (m.getPhysicalHeight() - h);
                score *= 1000;
                if (fps > 0f) score += (long) (Math.abs(m.getRefreshRate() - fps) * 1000f);
                if (score < bestScore) { bestScore = score; best = m; }
            }
            // The same mode is not reapplied.
            if (best == null || best.getModeId() == mAppliedModeId) return;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
            mAppliedModeId = best.getModeId();
            Log.i("norladex-player", "preferredDisplayModeId=" + best.getModeId()
                + " (" + w + "x" + h + " @ " + fps + " -> " + best.getRefreshRate() + "Hz)");
        } catch (Throwable t) {
            Log.e("norladex-player", "applyPreferredMode failed: " + t);
        }
    }
    private void releasePreferredMode() {
        // Zero means no mode applied; the field is cleared before the try, so a failure is not
        // retried.
        if (mAppliedModeId == 0) return;
        mAppliedModeId = 0;
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // A preferredDisplayModeId of 0 means no preference, handing the choice back to the
            // system.
            if (lp.preferredDisplayModeId != 0) {
                lp.preferredDisplayModeId = 0;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignored) {}
    }
    private int dp(float v) { return Math.round(v * mScale); }

    /**
     * Volatile because shouldStartPlayback reads it on the player's playback thread.
     */
    private volatile boolean mWeakStream;
    private final ExecutorService mStreamsExec = Executors.newSingleThreadExecutor();

    private void applyVideoAspect(VideoSize vs) {
        // Stored before the guards so a later call can reapply once the surface and its parent
        // have a size.
        mVideoSize = vs;
        if (mVideo == null || vs == null) return;
        View parent = (View) mVideo.getParent();
        if (parent == null) return;
        int cw = parent.getWidth(), ch = parent.getHeight();
        if (cw <= 0 || ch <= 0 || vs.width <= 0 || vs.height <= 0) return;
        float par = vs.pixelWidthHeightRatio > 0f ? vs.pixelWidthHeightRatio : 1f;
        // A narrowing PAR on an HD frame is treated as bogus: assume square pixels.
        if (par < 1f && vs.height > 576) {
            Log.i("norladex-player", "ignoring suspicious PAR " + par + " for HD frame "
                + vs.width + "x" + vs.height + " — assuming square pixels");
            par = 1f;
        }
        // With 720x576 and PAR 1.0667, the display aspect is 1.333. In a 1920x1080 container
        // (1.778) the height fills and the width is round(1080 × 1.333) = 1440, centred with side
        // bars.
        float dispAspect = (vs.width * par) / (float) vs.height;
        float containerAspect = cw / (float) ch;
        int targetW, targetH;
        if (dispAspect > containerAspect) { targetW = cw; targetH = Math.round(cw / dispAspect); }
        else                              { targetH = ch; targetW = Math.round(ch * dispAspect); }
        if (!(mVideo.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideo.getLayoutParams();
        // Skips setLayoutParams when nothing changes, since it would request another layout pass.
        if (lp.width == targetW && lp.height == targetH && lp.gravity == Gravity.CENTER) return;
        Log.i("norladex-player", "video aspect " + vs.width + "x" + vs.height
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
        // The size is scaled by mScale and set in pixels, so the system font scale does not apply.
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

    private LinearLayout.LayoutParams linSize(int dpSize, int leftDp, int rightDp) {
        // Only the size goes through dp(); margins are applied as given, in pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize));
        lp.leftMargin = leftDp;
        lp.rightMargin = rightDp;
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    @Override
    protected void onDestroy() {
        // Pending posts are dropped first so none runs against the released player.
        mUi.removeCallbacksAndMessages(null);
        endSession();
        releasePlayer();
        // Captured once; only a real finish waits on the executors, drains the journal and ends
        // the process. A destroy for a configuration change does none of these.
        boolean exiting = isFinishing();
        mStreamsExec.shutdown();
        if (mCwExec != null) mCwExec.shutdown();
        // mSubsExec is interrupted outright, while mStreamsExec and mCwExec may still run their
        // queued tasks.
        mSubsExec.shutdownNow();
        if (exiting) {
            // bounded wait for in-flight requests before the process exits
            try {
                // Each pool gets up to 1.5 s.
                mStreamsExec.awaitTermination(1500, TimeUnit.MILLISECONDS);
                if (mCwExec != null) mCwExec.awaitTermination(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {}
        }
        mCwExec = null;
        if (mScreenWatch != null) {
            // unregisterReceiver throws if the receiver is not registered; that is ignored.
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
            case 19: case 20: case 21: case 22: case 23:  // dpad
            case 85: case 62: case 175: case 86: case 87: case 88:
            case 90: case 89: case 126: case 127:         // transport/skip
            case 4: case 66:                              // back / enter
                return true;
            default: return false;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so a checked exception escapes without a
        // throws clause. It never returns; the RuntimeException return type lets callers write
        // "throw rethrow$(t)" so the compiler sees the path end.
        throw (T) thrown;
    }

    private enum SourceSwitch { MANUAL, AUTO_STEP, FAILOVER }

    private enum WatchKind {
        START("start"),
        PROGRESS("progress"),
        FINISH("finish"),
        ABANDON("abandon"),
        QUEUE("queue");

        /**
         * The fixed string form; renaming a constant does not change it.
         */
        final String wire;

        WatchKind(String wire) {
            this.wire = wire;
        }
    }

    private final class IptvLoadControl extends DefaultLoadControl {
        IptvLoadControl(int bufferForPlaybackAfterRebufferMs) {
            // Minimum and maximum buffer are both 240 s, so loading fills to four minutes and then
            // holds. Time is not prioritized over size, so the 201,326,592-byte (192 MiB) target
            // also caps it. 90 s of back buffer is kept, retained from the preceding keyframe.
            super(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                  240_000, 240_000, 3_000, bufferForPlaybackAfterRebufferMs,
                  201_326_592, false, 90_000, true);
        }

        @Override
        public boolean shouldStartPlayback(LoadControl.Parameters p) {
            // While rebuffering on a stream not flagged weak, playback resumes once 3 s of
            // playback time is buffered, whatever the after-rebuffer threshold; otherwise the
            // default rule decides. At 2x speed that needs 6 s of media; a speed of zero or less
            // counts as 1x.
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
                // Whatever seek map the TS reader builds is discarded and seeks always go through
                // the timeshift index; tracks pass straight through.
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
            // The index is keyed in milliseconds. Its offset is made relative to playStart:
            // 5,000,000 with a base of 4,000,000 gives 1,000,000, and results below the base clamp
            // to byte 0.
            long byteOff = ts.byteForTimeMs(timeUs / 1000L);
            long base = ts.playStart();
            // The point keeps the requested time, not the time of the indexed byte.
            return new SeekPoints(new SeekPoint(timeUs, Math.max(0, byteOff - base)));
        }

        @Override public long getDurationUs() { return C.TIME_UNSET; }
        @Override public boolean isSeekable() { return true; }
    }

    private static class TrackRef {
        TrackGroup group;
        int index;
        boolean selected;
        Format format;
    }

    private interface JsonCb { void done(int entries, String first); }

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
            played.setColor(0xFFFF5470);            // head accent
            thumb.setColor(0xFFFFFFFF);
            handleRing.setColor(0xFFFF5470);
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
            // Values are used unclamped; the live block stays until set() or resetTo() clears it.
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
            // Width is floored at 1 so a touch before layout does not divide by zero.
            float f = clamp01(e.getX() / Math.max(1f, getWidth()));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    // Stops an enclosing view from taking over the drag.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    listener.onScrubStart();
                    // fall through: report the tapped position as the first move
                case MotionEvent.ACTION_MOVE:
                    // Moves and ends without a preceding down on this bar are ignored but still
                    // consumed.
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
            // A preview that just appeared jumps to its target; only later moves are eased.
            scrub     = tScrub < 0 ? -1 : (scrub < 0 ? tScrub : approach(scrub, tScrub));
            grow      = approach(grow, scrubbing ? 1f : 0f);
            // Live edge and block start are copied, not eased, so they are left out of the redraw
            // check below.
            liveEdge  = tLiveEdge;
            liveBufStart = tLiveBufStart;
            float w = getWidth(), cy = getHeight() / 2f;
            // The track is 6d tall; the thumb radius grows from 7d to 11d while scrubbing.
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
            // The scrub fraction is clamped here, since set() passes it unclamped.
            if (scrub >= 0) px = Math.max(0, Math.min(1, scrub)) * w;
            if (grow > 0.02f) {
                // Ring alpha reaches 90 of 255 at full grow.
                handleRing.setAlpha((int) (grow * 90));
                cv.drawCircle(px, cy, dot + 6 * d, handleRing);
            }
            // The thumb is hidden near the very start unless the live block is drawn, so an empty
            // bar shows no dot.
            if (px > d * 2 || liveBufStart >= 0) cv.drawCircle(px, cy, dot, thumb);
            // Redraws continue only while an eased value still differs from its target.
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
