package tv.norladex.qttv;

import android.util.Log;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.ssa.SsaParser;
import androidx.media3.extractor.text.subrip.SubripParser;
import androidx.media3.extractor.text.webvtt.WebvttParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * A fetched subtitle file (SubRip, WebVTT or SSA, by its extension as subtitleMime reads it),
 * parsed with Media3's parsers into cues looked up by source time.
 */
final class CaptionTimeline {

    private final Subtitle mSubtitle;

    private CaptionTimeline(Subtitle subtitle) {
        mSubtitle = subtitle;
    }

    /** Parses the file; blocking, so call it off the main thread. Null when it can't. */
    static CaptionTimeline load(String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            String lower = path.toLowerCase(Locale.US);
            SubtitleParser parser = lower.endsWith(".vtt") ? new WebvttParser()
                    : lower.endsWith(".ass") || lower.endsWith(".ssa") ? new SsaParser()
                    : new SubripParser();
            Subtitle subtitle = parser.parseToLegacySubtitle(data, 0, data.length);
            // A file that yields no cue at all is not a subtitle file.
            return subtitle.getEventTimeCount() == 0 ? null : new CaptionTimeline(subtitle);
        } catch (Exception e) {
            Log.w("norladex-player", "caption parse failed: " + path + ": " + e);
            return null;
        }
    }

    /** The cues showing at this source time, in microseconds. */
    List<Cue> at(long timeUs) {
        return mSubtitle.getCues(timeUs);
    }
}
