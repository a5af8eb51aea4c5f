package tv.norladex.qttv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class NativePlayerActivity extends Activity {

    private ExoPlayer mPlayer;
    private String mAudioLang;
    // mAudioSelLang / mAudioSelCh hold the user's manual audio choice (language + channel
    // count), re-asserted after every track-table change.
    private String mSelAudioTrackLang;
    private String mAudioSelLang;
    private int mAudioSelCh = -1;
    // Labels shown on the subtitle and audio pills.
    private String mCcLabel = "", mAudioLabel = "";
    private boolean mCcEnabled = false;             // subtitles follow the user's toggle
    private String mCcSize = "medium";              // small | medium | large | xlarge
    // Controller picker: one overlay of rows shared by the source, subtitle, audio,
    // caption-style, sync and "Also on" lists.
    private static final String[] CC_SIZES = {"small", "medium", "large", "xlarge"};
    private static final String[] CC_SIZE_NAMES = {"Small", "Medium", "Large", "Extra large"};
    private LinearLayout mSrcList;
    private SharedPreferences mSrcPrefs;
    private String mAlsoOnTitle;                    // title the "Also on" sheet is offering
    private String[] mAlsoOnName;                   // service names shown as the sheet's rows
    private int mPlActiveSource[];                  // playlist: source index each item is playing
    private JSONArray mSrcCur; private int mSrcSel;
    private static class TrackRef { TrackGroup group; int index; Format format; boolean selected; }
    private List<TrackRef> mTrackCur;
    private String mAutoStepLang;
    // Auto-step audio audit: mAutoStepItem/FromIdx >= 0 = armed.
    private int mAutoStepItem = -1, mAutoStepFromIdx = -1;
    private boolean mErrorShown, mReverting;
    private int mCcState;   // 0 = off, 1+ = override track index + 1
    private String mPickerKind = "";  // what the picker rows show: source | cc | audio | ccstyle | sync | alsoon
    private final Handler mUi = new Handler(Looper.getMainLooper());
    // Source failover: the item being failed over, the source it started from, and when.
    private int mFailoverOrigin = -1;
    private int mFailoverItem = -1;
    private long mFailoverStartedAt;
    private boolean mSyncBusy = false;
    private final Runnable mSyncPersistRun = this::persistManualSync;

    private enum SourceSwitch { MANUAL, AUTO_STEP, FAILOVER }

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
            if (isCcFindRow(i)) return "Find " + new java.util.Locale(captionLang()).getDisplayLanguage(java.util.Locale.ENGLISH) + " subtitles";
            // Row 0 is "Off", so row i maps to mTrackCur[i - 1]. Row 3 with no language reads
            // "Track 3".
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
        // The sync, caption-style and "Also on" lists return early, so the picker stays open
        // across repeated presses. Only the source, subtitle and audio picks close it.
        if (mPickerKind.equals("sync")) {
            if (mSrcSel == 0) { if (!mSyncBusy) startSyncFix(); }
            else if (mSrcSel == 1) adjustSync(-50);
            else if (mSrcSel == 2) adjustSync(50);
            else if (mSrcSel == 3) { setAudioSyncMs(0); mUi.removeCallbacks(mSyncPersistRun); mUi.postDelayed(mSyncPersistRun, 1200); refreshSyncPicker(); }
            refreshPills();
            return;
        }
        if (mPickerKind.equals("ccstyle")) {
            // The text size cycles and wraps, so "xlarge" (3) becomes (3 + 1) % 4 = 0, "small". A
            // negative ccSizeIndex is clamped to 0, so an unrecognised size moves on to "medium".
            if (mSrcSel == 0) { mCcSize = CC_SIZES[(Math.max(0, ccSizeIndex(mCcSize)) + 1) % CC_SIZES.length]; applyCcSize(); }
            else if (mSrcSel == 1) shiftCaptions(-500);
            else if (mSrcSel == 2) shiftCaptions(500);
            else if (mSrcSel == 3) resetCaptionTiming();
            refreshCcStylePicker();
            return;
        }
        if (mPickerKind.equals("alsoon")) { alsoOnActivate(mSrcSel); return; }
        // This check must come before the track branch below, or the style row would be passed to
        // applyCc as a track index. It opens another picker, so hidePicker is skipped.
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
            bg.setCornerRadius(dp(10)); bg.setColor(sel ? 0xFFDB2777 : 0xFF15161A);
            // The stroke is kept at least 1 px even where dp() rounds down.
            bg.setStroke(Math.max(1, dp(sel ? 2 : 1)), sel ? 0xFFDB2777 : 0xFF2A2D34);
            row.setBackground(bg);
            row.setTextColor(sel ? 0xFF000000 : 0xFFFFFFFF);
        }
    }

    private void applyCc(int idx) {
        if (mPlayer == null || mTrackCur == null) return;
        if (isCcFindRow(idx)) { findCaptions(); return; }   // the find row is a verb, not a track
        TrackSelectionParameters.Builder b = mPlayer.getTrackSelectionParameters().buildUpon();
        b.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        // An index of 0 or below turns text off and drops the explicit pick. An index past the
        // list still clears text overrides, but leaves the disabled flag and the labels as they
        // were.
        if (idx <= 0) { b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true); mCcLabel = ""; mCcState = 0; mCcEnabled = false; }
        else if (idx - 1 < mTrackCur.size()) {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            TrackRef r = mTrackCur.get(idx - 1);
            b.setOverrideForType(new TrackSelectionOverride(r.group, r.index));
            // A nonzero mCcState marks an explicit track pick, which reassertCc then leaves alone.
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
        // The language and channel count stored here are what reassertAudio re-asserts after each
        // track-table change.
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
                // A negative mAudioSelCh accepts any channel count.
                boolean chOk = (mAudioSelCh < 0) || (f.channelCount == mAudioSelCh);
                // A selected track in the right language but with the wrong channel count does not
                // stop the scan. With "en" 6ch picked and "en" 2ch selected, the override moves to
                // an "en" 6ch track if one is offered.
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
            // If several text tracks are selected, the last one wins. If none is selected, the
            // label becomes "" and the pill is cleared.
            for (int t = 0; t < g.length; t++) if (g.isTrackSelected(t)) lbl = langOf(g.getTrackFormat(t));
        }
        // The pills are redrawn only when the label actually changes.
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
            // mAudioLang may hold a comma-separated list, so "de,en" becomes ["de", "en"] in order
            // of preference.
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
        // This runs only with subtitles on and no explicit track (mCcState == 0), so a manual pick
        // is never overridden here.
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
            // When no wanted language is offered and nothing is selected, the parameters are left
            // untouched.
            if (!anySelected) return;
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        }
        mPlayer.setTrackSelectionParameters(b.build());
    }

    private void switchSource(int idx) {
        applySource(curItem(), idx, SourceSwitch.MANUAL);
        // Forgetting the failover item means the next failure starts a fresh round and budget,
        // counted from the source chosen here.
        mFailoverItem = -1;
    }

    /** False when the failure is an HTTP refusal (401/403/429/513) rather than a missing encode. */
    private static boolean encodeLooksMissing(PlaybackException e) {
        Throwable cause = e != null ? e.getCause() : null;
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            // Other codes, a non-HTTP cause, and a null exception all count as a missing encode.
            // For example, 404 returns true.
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
        // The origin is fixed on the first call for an item. Each later call starts from the
        // source applySource just recorded.
        if (mFailoverItem != item) { mFailoverItem = item; mFailoverOrigin = cur; mFailoverStartedAt = 0L; }
        long now = SystemClock.elapsedRealtime();
        // A zero start time means not started yet. elapsedRealtime is monotonic, so wall-clock
        // changes don't affect the 20 s budget.
        if (mFailoverStartedAt == 0L) mFailoverStartedAt = now;
        else if (now - mFailoverStartedAt > 20000L) {
            Log.w("norladex-player", "failover: budget spent on item " + item + " — giving up");
            return false;
        }
        for (int k = 1; k < n; k++) {
            int next = (cur + k) % n;
            // With 4 sources and origin 1, successive calls try 2, 3 and then 0. Reaching 1 again
            // ends the round.
            if (next == mFailoverOrigin) return false;
            String url = srcField(s, next, "url");
            if (url != null && !url.isEmpty()) {
                Log.w("norladex-player", "failover: encode " + cur + " gave no picture → trying " + next + " of " + n + " on item " + item);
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
        // If the same source is requested while an error is present, it is reloaded, which lets a
        // failed source be retried.
        if (tracked && idx == mPlActiveSource[item] && mPlayer.getPlayerError() == null) return;   // already playing it
        String url = srcField(s, idx, "url");
        if (url == null || url.isEmpty()) return;
        long pos = mPlayer.getCurrentPosition();
        // The source being left is read before it is overwritten, so the audit knows where it came
        // from.
        int fromIdx = tracked ? mPlActiveSource[item] : 0;
        if (tracked) mPlActiveSource[item] = idx;
        // A step made while reverting, and any other kind of switch, clears a pending audit
        // instead of arming a new one.
        if (how == SourceSwitch.AUTO_STEP && !mReverting) armAutoStepAudit(item, fromIdx);
        else clearAutoStepAudit();
        if (how == SourceSwitch.MANUAL) {
            pinSource(item, idx);
            String key = itemKey(item), label = srcField(s, idx, "label");
            // Only manual picks are pinned and remembered, under the item's key with the source
            // label.
            if (mSrcPrefs != null && !key.isEmpty() && !label.isEmpty()) mSrcPrefs.edit().putString(key, label).apply();
        }
        mPlayer.replaceMediaItem(item, buildItem(Uri.parse(restamp(url)), item));
        // A position of 0 or below is not restored.
        if (pos > 0L) mPlayer.seekTo(item, pos);
        // prepare is needed because a player stopped by an error stays idle until prepared again.
        mPlayer.prepare();
        mPlayer.play();
    }

    private String currentAudioLang() {
        // The language is upper-cased with Locale.US, so the result does not depend on the device
        // locale.
        return mSelAudioTrackLang != null ? mSelAudioTrackLang.toUpperCase(Locale.US) : "";
    }

    private void armAutoStepAudit(int idx, int fromIdx) {
        mAutoStepItem = idx; mAutoStepFromIdx = fromIdx;
        mAutoStepLang = currentAudioLang();
        // At most one audit is pending at a time. It fires 6 s later unless noteAutoStepTracks
        // clears it first.
        mUi.removeCallbacks(mAutoStepAudit);
        mUi.postDelayed(mAutoStepAudit, 6000);
    }
    private void clearAutoStepAudit() { mAutoStepItem = -1; mAutoStepFromIdx = -1; mAutoStepLang = null; mUi.removeCallbacks(mAutoStepAudit); }
    /** Settles an armed audit as soon as any audio group offers the audited language. */
    private void noteAutoStepTracks(Tracks tracks) {
        if (mAutoStepItem < 0) return;
        // An empty or null audited language never matches, so the audit then waits for the timer.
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
        // Tags are trimmed and upper-cased, so " 1080p " ranks 1 and null ranks 4.
        switch (q == null ? "" : q.trim().toUpperCase(java.util.Locale.US)) {
            case "4K": case "UHD": case "2160P": return 0;
            case "FHD": case "1080": case "1080P": return 1;
            case "HD": case "720": case "720P": return 2;
            case "SD": case "480P": return 3;
            default: return 4;
        }
    }
    private static String srcLang(JSONArray s, int i) { return srcField(s, i, "language").trim().toUpperCase(java.util.Locale.US); }
    /** Nearest source after (up) or before the current one with the same language whose
     *  quality rank is strictly higher (up) or lower. -1 = none; a source without a
     *  language never steps. */
    private int adjacentRung(JSONArray s, int cur, boolean up) {
        if (s == null || cur < 0 || cur >= s.length()) return -1;
        String lang = srcLang(s, cur);
        if (lang.isEmpty()) return -1;
        int curRank = qualityRank(srcField(s, cur, "quality"));
        // The walk goes outward one source at a time and compares only same-language entries. For
        // [EN 4K, EN HD, FR SD, EN SD] with cur = 1 (rank 2), up skips FR and returns 3 (rank 3),
        // while down returns 0 (rank 0).
        for (int i = cur + (up ? 1 : -1); i >= 0 && i < s.length(); i += (up ? 1 : -1)) {
            if (!lang.equals(srcLang(s, i))) continue;
            int r = qualityRank(srcField(s, i, "quality"));
            if (up ? r > curRank : r < curRank) return i;
        }
        return -1;
    }
}
