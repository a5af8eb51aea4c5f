package tv.norladex.qttv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {
    private String[] mPlUrls;
    /** Entries of the "Also on" menu, by uuid. */
    private String[] mAlsoOnUuid;

    private ExoPlayer mPlayer;

    private String mAudioLang;          /* preferred audio languages, comma-separated */
    private String mAudioSelLang;       /* deliberate audio pick - outranks mAudioLang */
    private JSONObject mCcOffsets = new JSONObject();  /* {title key: ms} caption delay */
    private JSONObject mCcAnchors = new JSONObject();  /* {episode key: [[pos, ms]]} turn points */
    private long mCcBaseMs = 0;                        /* title-wide caption delay */
    private final List<long[]> mCcAnchorList = new ArrayList<>(); /* current episode's {pos,ms}, ascending */
    private long mCcBurstPos = -1;     /* >=0 while a keypress burst is open */
    private final Runnable mCcBurstEnd = () -> mCcBurstPos = -1;
    private String mCcTimelinePath;

    private SharedPreferences mSrcPrefs;
    private int[] mPinnedSource;         /* per-item: pinned source index */
    private boolean mRememberSource = true;
    private String[] mPlSources;         /* per-item source-list JSON, '' = no sources */
    private int[] mPlActiveSource;       /* per-item: index of the live source URL */
    private JSONArray mSrcCur;           /* open picker's source list */
    private List<TrackRef> mTrackCur;    /* open picker's track list */
    private boolean mCcFindRow;          /* open CC card has a Find-subtitles row */
    private View mSrcPicker;
    private TextView mPickerHead, mPickerSub;
    private String mPickerKind = "";
    private View mPickerCard;
    private LinearLayout mSrcList;
    private int mSrcSel;
    private boolean mSrcOpen;

    private JSONArray mCwItems;          /* playlist items, [idx] = playlist item */
    private boolean mErrorShown = false; /* true once a fatal load error owns the overlay */

    private final Handler mUi = new Handler(Looper.getMainLooper());

    /** A selectable audio or text track, flattened out of ExoPlayer's track groups. */
    private static class TrackRef {
        Format format; TrackGroup group; int index; boolean selected;
    }

    private static String readFileUtf8(File f) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[16384];
        try (FileInputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
        }
        // Bytes are decoded only after the whole file is read, so multibyte characters split
        // across reads stay intact.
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
        // A label match with an empty URL is skipped, and the search goes on. A later entry with
        // the same label can still match.
        for (int i = 0; i < srcs.length(); i++) {
            if (pin.equals(srcField(srcs, i, "label"))) {
                String u = srcField(srcs, i, "url");
                if (u.isEmpty()) continue;
                // The active index and the pin both move before returning, so the pickers mark the
                // remembered source.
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
                // An entry is dropped only when it equals the first list entry, ignoring case.
                // Example: pick "fr" with preset "en, fr" gives [fr, en].
                if (!lang.isEmpty() && !lang.equalsIgnoreCase(langs.isEmpty() ? "" : langs.get(0))) {
                    langs.add(lang);
                }
            }
        }
        return langs.toArray(new String[0]);
    }

    private void rememberAudioLang(int idx, String lang) {
        // Empty or null languages are never stored, so a stored value is never empty.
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
        // -1 means no pin, including whenever remembering is off.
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
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF0B0C10);
        bg.setCornerRadius(dp(14));
        // Keeps the border at least 1 px on low-density screens where dp(1) rounds to 0.
        bg.setStroke(Math.max(1, dp(1)), 0xFF2A2D34);
        card.setBackground(bg);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        mPickerHead = label(28, 0xFFFFFFFF, true);
        card.addView(mPickerHead);
        mPickerSub = label(20, 0xFF9098A4, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams sublp = new LinearLayout.LayoutParams(-1, -2);
        sublp.topMargin = dp(6);
        sublp.bottomMargin = dp(16);
        card.addView(mPickerSub, sublp);
        mSrcList = new LinearLayout(this);
        mSrcList.setOrientation(LinearLayout.VERTICAL);
        card.addView(mSrcList);
        pick.addView(card, frame(dp(640), -2, Gravity.CENTER));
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
        // The overlay is hidden here; hidePicker brings it back.
        if (videoToned) hideOverlay();
    }

    private void openPicker(String kind, int rows, int selected, String head, String sub) {
        // No rows means nothing opens and the current picker state is left untouched.
        if (rows <= 0) return;
        mPickerKind = kind;
        mPickerHead.setText(head);
        mPickerSub.setText(sub == null ? "" : sub);
        mPickerSub.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
        // A selection outside the rows is clamped. Example: selected 7 with 4 rows marks row 3,
        // and -1 marks row 0.
        mSrcSel = Math.max(0, Math.min(selected, rows - 1));
        mSrcList.removeAllViews();
        for (int i = 0; i < rows; i++) {
            TextView r = new TextView(this);
            r.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(24));
            r.setTypeface(r.getTypeface(), Typeface.BOLD);
            r.setPadding(dp(20), dp(14), dp(20), dp(14));
            final int pickedRow = i;
            // The tapped row becomes the selection before activation, so taps and keys go through
            // the same path.
            r.setOnClickListener(v -> { mSrcSel = pickedRow; pickerActivate(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) lp.topMargin = dp(8);
            mSrcList.addView(r, lp);
        }
        mSrcOpen = true;
        // Only the size & timing card floats over the video, so the caption changes stay visible
        // while it is open.
        layoutPicker(mPickerKind.equals("ccstyle"));  // size & timing floats at the top
        mSrcPicker.setVisibility(View.VISIBLE);
        refreshPicker();
    }

    private void showSourcePicker() {
        int idx = curItem();
        mSrcCur = parseSources(idx);
        // With fewer than two sources there is nothing to switch to, so no picker opens.
        if (mSrcCur == null || mSrcCur.length() < 2) return;
        // Without a recorded active source, row 0 is marked.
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
        // The find row appears only in caption state 0 and only when a title to look up exists.
        mCcFindRow = state == 0 && captionTitle(idx) != null;
        String sub = state == 1 ? "Looking for subtitles\u2026"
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
        // Timing needs a caption timeline path; without one only this note shows.
        if (mCcTimelinePath == null) {
            return "Timing works on subtitles Norladex found for this title.";
        }
        // Shows the delay in force at the playhead, not the title-wide one. Without a player the
        // title-wide delay is shown.
        long off = mPlayer != null ? ccOffsetAt(mPlayer.getCurrentPosition()) : mCcBaseMs;
        if (off == 0) {
            return mCcAnchorList.isEmpty()
                    ? "Captions are on their file's timing. If they trail the voices, show them earlier."
                    : "Captions are on their file's timing here.";
        }
        // Example: -1500 reads "1.5 s earlier". Locale.US keeps the decimal point a dot.
        return String.format(java.util.Locale.US,
                "Captions shown %.1f s %s from here on. Remembered for this episode.",
                Math.abs(off) / 1000.0, off < 0 ? "earlier" : "later");
    }

    /** Caption delay at a position: the last anchor at or before pos
     *  carries the offset until the next one; before the first anchor its
     *  offset applies. */
    private long ccOffsetAt(long pos) {
        // With no anchors the title-wide delay applies. Example: anchors (60000, -500) and
        // (120000, 800) give -500 at 30000 and at 90000, and 800 at 130000.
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
        // Cancelling the burst keeps a pending keypress burst from editing an anchor of the
        // previously loaded item.
        mUi.removeCallbacks(mCcBurstEnd);
        mCcBurstPos = -1;
        mCcAnchorList.clear();
        String ck = ccTitleKey(idx), ek = ccEpisodeKey(idx);
        mCcBaseMs = ck != null ? mCcOffsets.optLong(ck, 0) : 0;
        JSONArray ja = ek != null ? mCcAnchors.optJSONArray(ek) : null;
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONArray e = ja.optJSONArray(i);
            // Entries that are not two-element arrays are skipped. Missing numbers read as 0.
            if (e != null && e.length() == 2) mCcAnchorList.add(new long[]{ e.optLong(0), e.optLong(1) });
        }
        mCcAnchorList.sort((a, b) -> Long.compare(a[0], b[0]));  // keep anchors in position order
    }

    /** Shifts the captions by deltaMs from the current position on.
     *  Presses within 1.5 s of each other edit one anchor. */
    private void shiftCaptions(long deltaMs) {
        if (mPlayer == null) return;
        // A burst stays open for 1.5 s after the last press. Later presses in it reuse
        // mCcBurstPos, so one anchor accumulates the deltas.
        if (mCcBurstPos < 0) {
            // Reuse an anchor set within the last 15 s instead of adding a new one.
            long pos = mPlayer.getCurrentPosition();
            mCcBurstPos = pos;
            for (long[] a : mCcAnchorList) {
                // The list is ascending, so the last match wins: the newest anchor at most 15 s
                // behind pos.
                if (a[0] <= pos && pos - a[0] < 15000) mCcBurstPos = a[0];
            }
        }
        // The delta adds to the offset already in force at the burst position. Example: -500 in
        // force and a -100 press gives -600.
        setCcAnchor(mCcBurstPos, ccOffsetAt(mCcBurstPos) + deltaMs);
        mUi.removeCallbacks(mCcBurstEnd);
        mUi.postDelayed(mCcBurstEnd, 1500);
        saveCcTiming();
        tickFetchedCaptions();  // repaint captions under the new delay
    }

    /** Clears all caption timing of the current title and episode. */
    private void resetCaptionTiming() {
        mUi.removeCallbacks(mCcBurstEnd);
        mCcBurstPos = -1;
        mCcAnchorList.clear();
        mCcBaseMs = 0;
        // The list is empty and the base is 0, so both the title and episode entries are removed.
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
        // The old anchor at pos is already gone, so setting a position back to the previous
        // anchor's offset removes its anchor outright.
        if (i > 0 && mCcAnchorList.get(i - 1)[1] == off) return;
        mCcAnchorList.add(i, new long[]{ pos, off });
        // When the new anchor sits at index 0, index 1 is dropped instead, so the edit just made
        // always survives the cap.
        if (mCcAnchorList.size() > 50) mCcAnchorList.remove(i == 0 ? 1 : 0);
    }

    private void saveCcTiming() {
        int idx = curItem();
        String ek = ccEpisodeKey(idx);
        if (ek != null) {
            JSONArray ja = new JSONArray();
            for (long[] a : mCcAnchorList) ja.put(new JSONArray().put(a[0]).put(a[1]));
            // An empty anchor list removes the episode key.
            putNewest(mCcAnchors, ek, ja.length() > 0 ? ja : null);
        }
        String ck = ccTitleKey(idx);
        if (ck != null) {
            // With anchors present, the stored title-wide delay becomes the first anchor's offset,
            // which is what ccOffsetAt uses before that anchor.
            if (!mCcAnchorList.isEmpty()) mCcBaseMs = mCcAnchorList.get(0)[1];  // base delay follows the first anchor
            // A zero delay is stored as removal, not as 0.
            putNewest(mCcOffsets, ck, mCcBaseMs != 0 ? mCcBaseMs : null);
        }
    }

    /** Re-puts a key as the newest entry (a null value removes it), then
     *  drops the oldest entries beyond 200. */
    private static void putNewest(JSONObject o, String k, Object v) {
        // Removing before putting moves the key to the end of the key order. keys() then yields
        // the oldest entries first, and those are the ones trimmed.
        o.remove(k);
        if (v != null) try { o.put(k, v); } catch (JSONException ignored) {}
        java.util.Iterator<String> it = o.keys();
        // Example: 203 keys drop the 3 oldest. At 200 or fewer, nothing is dropped.
        for (int n = o.length() - 200; n > 0 && it.hasNext(); n--) {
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
        // The find row sits right after the last track.
        return mCcFindRow && mTrackCur != null && row == mTrackCur.size() + 1;
    }

    private void showAudioPicker() {
        if (mPlayer == null) return;
        mTrackCur = collectTracks(C.TRACK_TYPE_AUDIO);
        if (mTrackCur.isEmpty()) return;
        int sel = 0;
        for (int i = 0; i < mTrackCur.size(); i++) {
            // No break here, so with several selected tracks the last one is marked. With none,
            // row 0 is marked.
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
            // Two rows beyond the uuid entries.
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

}
