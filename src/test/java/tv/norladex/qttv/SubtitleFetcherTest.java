/*
 * Checks SubtitleFetcher's two offline pieces. The first is Title.fromCwItem, which reads a
 * continue-watching JSON item as a movie when it has only tmdb_id and as an episode when it also
 * has season and episode. It returns null without tmdb_id or for a null item. The second is
 * cached, which looks in a subtitles folder under the given root for a file named from the title
 * and language, and accepts it only if it is non-empty.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFetcherTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aContinueWatchingItemNamesAMovieOrAnEpisodeOrNothing() throws Exception {
        SubtitleFetcher.Title movie = SubtitleFetcher.Title.fromCwItem(new JSONObject("{\"tmdb_id\":603}"));
        assertTrue(movie.movie);
        assertEquals(603L, movie.tmdbId);
        SubtitleFetcher.Title ep = SubtitleFetcher.Title.fromCwItem(
                new JSONObject("{\"tmdb_id\":1399,\"season\":2,\"episode\":5}"));
        assertFalse(ep.movie);
        assertEquals(2, ep.season);
        assertEquals(5, ep.episode);
        // Season and episode without tmdb_id identify nothing, so the result is null.
        assertNull(SubtitleFetcher.Title.fromCwItem(new JSONObject("{\"season\":1,\"episode\":1}")));
        assertNull(SubtitleFetcher.Title.fromCwItem(null));
    }

    @Test
    public void cachedFindsOnlyANonEmptyFileForThatTitleAndLanguage() throws Exception {
        // Only the cache lookup is tested here, so the fetch base points at port 1 on localhost.
        SubtitleFetcher subs = new SubtitleFetcher("http://127.0.0.1:1", tmp.getRoot());
        SubtitleFetcher.Title ep = SubtitleFetcher.Title.fromCwItem(
                new JSONObject("{\"tmdb_id\":1399,\"season\":2,\"episode\":5}"));
        assertNull(subs.cached(ep, "en"));
        File dir = new File(tmp.getRoot(), "subtitles");
        dir.mkdirs();
        // The names follow t<tmdb>s<season>e<episode>-<lang>.<ext>, here t1399s2e5.
        Files.write(new File(dir, "t1399s2e5-en.vtt").toPath(), "WEBVTT\n".getBytes());
        Files.write(new File(dir, "t1399s2e5-de.srt").toPath(), new byte[0]);
        assertEquals("t1399s2e5-en.vtt", subs.cached(ep, "en").getName());
        // The de file exists but is empty, so it is not a cache hit.
        assertNull(subs.cached(ep, "de"));
        assertNull(subs.cached(SubtitleFetcher.Title.fromCwItem(
                new JSONObject("{\"tmdb_id\":1399,\"season\":2,\"episode\":6}")), "en"));
    }
}
