/*
 * Checks that CaptionTimeline.load parses SubRip and WebVTT files and that at() returns a cue only
 * inside its window, starting at the cue's start time. It also checks that an unparseable file or
 * an absent file loads as null. Each test writes a file with write(), loads it, then probes times
 * in milliseconds through text().
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CaptionTimelineTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file goes under the rule's per-test folder, so each test starts empty; the path returned
     * is what load takes.
     */
    private String write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static String text(CaptionTimeline tl, long ms) {
        // at() takes microseconds, so 1000 ms becomes 1,000,000; an empty list maps to null,
        // otherwise only the first cue's text is compared.
        return tl.at(ms * 1000L).isEmpty() ? null : tl.at(ms * 1000L).get(0).text.toString();
    }

    @Test
    public void subRipCuesShowAtTheirTimesOnly() throws Exception {
        CaptionTimeline tl = CaptionTimeline.load(write("a.srt",
                "1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n"
                        + "2\n00:00:04,000 --> 00:00:05,000\nSecond line\n"));
        assertNull(text(tl, 500));
        assertEquals("Hello there", text(tl, 1000));
        // 2400 ms is still before the 2,500 ms end, so the first cue stays; 3000 falls in the gap
        // before the second cue.
        assertEquals("Hello there", text(tl, 2400));
        assertNull(text(tl, 3000));
        assertEquals("Second line", text(tl, 4500));
        assertNull(text(tl, 6000));
    }

    @Test
    public void webVttCuesShowAtTheirTimesOnly() throws Exception {
        CaptionTimeline tl = CaptionTimeline.load(write("a.vtt",
                "WEBVTT\n\n00:00:02.000 --> 00:00:03.000\nVTT cue\n"));
        assertNull(text(tl, 1999));
        assertEquals("VTT cue", text(tl, 2500));
        // 3.5 s is past the 3.0 s end, so no cue is active.
        assertTrue(tl.at(3_500_000L).isEmpty());
    }

    @Test
    public void aFileItCannotParseGivesNull() throws Exception {
        assertNull(CaptionTimeline.load(write("junk.srt", "this is not a subtitle file\n")));
        assertNull(CaptionTimeline.load(new File(tmp.getRoot(), "missing.vtt").getPath()));
    }
}
