package tv.norladex.qttv;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Fetches a title's subtitles from the app's backend ({apiBase}/subtitles) into the cache dir.
 * The backend answers 200 with the file (its Content-Type gives the format) or 404 when it has
 * none for that title and language.
 */
final class SubtitleFetcher {

    /** A movie, or an episode of a show, by its TMDB id. */
    static final class Title {
        final boolean movie;
        final long tmdbId;
        final int season;
        final int episode;

        Title(boolean movie, long tmdbId, int season, int episode) {
            this.movie = movie;
            this.tmdbId = tmdbId;
            this.season = season;
            this.episode = episode;
        }

        /**
         * A continue-watching item names its title by tmdb_id; with a season and an episode it is
         * an episode of a show, else a movie. Null when the item names no title.
         */
        static Title fromCwItem(JSONObject item) {
            if (item == null || item.optLong("tmdb_id", 0L) <= 0L) return null;
            if (!item.isNull("season") && !item.isNull("episode")) {
                return new Title(false, item.optLong("tmdb_id"), item.optInt("season"),
                        item.optInt("episode"));
            }
            return new Title(true, item.optLong("tmdb_id"), 0, 0);
        }

        String key() {
            return movie ? "m" + tmdbId : "t" + tmdbId + "s" + season + "e" + episode;
        }
    }

    private static final String[] EXTENSIONS = {".srt", ".vtt", ".ass"};

    private final String mApiBase;
    private final File mDir;

    SubtitleFetcher(String apiBase, File cacheDir) {
        mApiBase = apiBase;
        mDir = new File(cacheDir, "subtitles");
    }

    /** The file fetched earlier for this title and language, or null. */
    File cached(Title title, String lang) {
        for (String ext : EXTENSIONS) {
            File f = new File(mDir, title.key() + "-" + lang + ext);
            if (f.length() > 0L) return f;
        }
        return null;
    }

    /**
     * Asks the backend for the title's subtitles in this language and stores them. Null when it
     * has none; IOException when the backend can't be reached or refuses.
     */
    File fetch(Title title, String lang, String token) throws IOException {
        if (mApiBase == null) throw new IOException("no backend");
        String url = mApiBase + "/subtitles?tmdb_id=" + title.tmdbId
                + (title.movie ? "" : "&season=" + title.season + "&episode=" + title.episode)
                + "&lang=" + URLEncoder.encode(lang, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            if (code == 404) return null;
            if (code != 200) throw new IOException("subtitles http " + code);
            String type = String.valueOf(conn.getContentType()).toLowerCase(Locale.US);
            String ext = type.contains("vtt") ? ".vtt" : type.contains("ssa") || type.contains("ass") ? ".ass" : ".srt";
            if (!mDir.isDirectory() && !mDir.mkdirs()) throw new IOException("no cache dir");
            File file = new File(mDir, title.key() + "-" + lang + ext);
            File part = new File(mDir, file.getName() + ".part");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            if (!part.renameTo(file)) throw new IOException("could not store " + file);
            return file;
        } finally {
            conn.disconnect();
        }
    }
}
