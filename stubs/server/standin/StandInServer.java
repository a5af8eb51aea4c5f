/*
 * Stand-in for the servers this app talks to and that can't be had here: the IPTV provider and
 * the app's backend. One small server on the JDK's own HTTP server, on 127.0.0.1 with the port
 * given, keeping real state (devices, tokens, provider lines and their sessions, the events it
 * receives) and serving the sample media in stubs/media.
 *
 * Provider (paths carry a line's two credentials, as providers' do):
 *   /movie/<user>/<pass>/<file>, /series/<user>/<pass>/<file>  a sample file, with Range requests;
 *                                  "cut-<file>" cuts a transfer asked without a Range after 100 KB
 *   /live/<user>/<pass>/<id>.ts   an endless live MPEG-TS stream, paced in real time, timestamps
 *                                  rising; ids starting "drop" end after a few seconds, "quiet" go
 *                                  silent, "dead" redirect to /black.ts, "refuse" answer 403
 *   /live/<user>/<pass>/<id>.m3u8 the same channel as a live HLS playlist of its last loops
 *   /black.ts                     the provider's dead-channel placeholder
 *   unknown credentials get 403.
 * Backend, under /api (the cw_url is /api/watch-events):
 *   /watch-events, /client/playback-error, /client/stream-health  bearer token, else 401
 *   /devices/token                 a fresh token for a known device
 *   /streams/start|multiview|heartbeat|stop  provider lines handed out up to their capacity
 *   /subtitles?tmdb_id=&season=&episode=&lang=  a title's file from stubs/subtitles, or 404
 *   /audio-sync/anchors            a TV in sync posts a channel's reference capture (WAV)
 *   /audio-sync/report, /audio-sync/jobs/<id>[/sample], /sync-upload/<id>  a sync job measures a
 *                                  clip against the reference ("ch-skew" runs its audio 300 ms late)
 *   /audio-sync/manual             manual offsets, kept per device and channel
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    /** A device the backend knows: its credentials and the name other TVs see. */
    static final class Device {
        final String machineId, secret, name;
        Device(String machineId, String secret, String name) {
            this.machineId = machineId;
            this.secret = secret;
            this.name = name;
        }
    }

    /** A provider login and how many streams it allows at once. */
    static final class Line {
        final String user, pass;
        final int capacity;
        Line(String user, String pass, int capacity) {
            this.user = user;
            this.pass = pass;
            this.capacity = capacity;
        }
    }

    /** One stream a device holds on a line. */
    static final class Hold {
        final Device device;
        final Line line;
        final int slot;
        final String what;
        Hold(Device device, Line line, int slot, String what) {
            this.device = device;
            this.line = line;
            this.slot = slot;
            this.what = what;
        }
    }

    final Map<String, Device> devices = new LinkedHashMap<>();
    final List<Line> lines = new ArrayList<>();
    /** Channel uuid to the provider's stream id. */
    final Map<String, String> channels = new LinkedHashMap<>();
    /** Issued tokens and when they expire (ms since the epoch). */
    final Map<String, Long> tokens = new LinkedHashMap<>();
    /** The device each token was issued to. */
    final Map<String, Device> tokenDevices = new LinkedHashMap<>();
    /** Audio-sync references by channel key: 11025 Hz mono PCM a TV in sync captured. */
    final Map<String, short[]> anchors = new LinkedHashMap<>();
    /** Manual audio offsets by "machine id|channel uuid". */
    public final Map<String, Integer> manualOffsets = new LinkedHashMap<>();
    final Map<String, SyncJob> jobs = new LinkedHashMap<>();

    /** One automatic audio-sync measurement for a device and channel. */
    static final class SyncJob {
        final String id = UUID.randomUUID().toString();
        final Device device;
        final String channel;
        String status = "awaiting_sample";
        String error;
        int offsetMs;
        byte[] clip;

        SyncJob(Device device, String channel) {
            this.device = device;
            this.channel = channel;
        }
    }
    final List<Hold> holds = new ArrayList<>();
    /** Everything the backend received, as "path body", for runs and tests to read. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final File media;
    private final File subtitles;
    /** When every live channel's timeline began. */
    private final long epochMs = System.currentTimeMillis();
    private HttpServer http;
    private int port;

    public StandInServer(File media) {
        this.media = media;
        this.subtitles = new File(media.getParentFile(), "subtitles");
        devices.put("tv-1", new Device("tv-1", "secret-1", "Living room TV"));
        devices.put("tv-2", new Device("tv-2", "secret-2", "Bedroom TV"));
        lines.add(new Line("alice", "a1pass", 2));
        lines.add(new Line("bob", "b2pass", 1));
        channels.put("ch-news", "news");
        channels.put("ch-sport", "sport");
        channels.put("ch-drop", "drop-news");
        channels.put("ch-quiet", "quiet-news");
        channels.put("ch-dead", "dead-news");
        channels.put("ch-refuse", "refuse-news");
        channels.put("ch-skew", "skew-news");
        tokens.put("valid-token", Long.MAX_VALUE);
        tokens.put("expired-token", 0L);
        tokenDevices.put("valid-token", devices.get("tv-1"));
        tokenDevices.put("expired-token", devices.get("tv-1"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StandInServer(new File(args.length > 1 ? args[1] : "stubs/media")).start(port);
    }

    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        log("listening on " + base());
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + port;
    }

    static void log(String s) {
        System.out.println("standin: " + s);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                api(ex, path.substring(4), in, body);
            } else {
                provider(ex, path);
            }
        } catch (IllegalStateException cut) {
            throw cut;
        } catch (Exception e) {
            log(ex.getRequestMethod() + " " + path + " failed: " + e);
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) {}
        } finally {
            ex.close();
        }
    }

    /* ------------------------------ backend -------------------------------- */

    private void api(HttpExchange ex, String path, JSONObject in, String body) throws Exception {
        switch (path) {
            case "/watch-events":
            case "/client/playback-error":
            case "/client/stream-health": {
                if (!tokenOk(ex)) {
                    log("POST /api" + path + " 401 (token not valid)");
                    json(ex, 401, new JSONObject().put("error", "token expired"));
                    return;
                }
                received.add(path + " " + body);
                log("POST /api" + path + " 200 " + body);
                json(ex, 200, new JSONObject().put("ok", true));
                return;
            }
            case "/subtitles": {
                if (!tokenOk(ex)) {
                    json(ex, 401, new JSONObject().put("error", "token expired"));
                    return;
                }
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String key = q.containsKey("season")
                        ? "t" + q.get("tmdb_id") + "s" + q.get("season") + "e" + q.get("episode")
                        : "m" + q.get("tmdb_id");
                received.add(path + " " + key + "-" + q.get("lang"));
                for (String ext : new String[] {"srt", "vtt", "ass"}) {
                    File f = new File(subtitles, key + "-" + q.get("lang") + "." + ext);
                    if (f.isFile()) {
                        log("GET /api/subtitles " + key + " " + q.get("lang") + ": " + f.getName());
                        send(ex, 200, ext.equals("srt") ? "application/x-subrip" : ext.equals("vtt") ? "text/vtt" : "text/x-ssa",
                                Files.readAllBytes(f.toPath()));
                        return;
                    }
                }
                log("GET /api/subtitles " + key + " " + q.get("lang") + ": none");
                json(ex, 404, new JSONObject().put("error", "no subtitles"));
                return;
            }
            case "/devices/token": {
                Device d = device(in);
                if (d == null) {
                    json(ex, 401, new JSONObject().put("error", "unknown device"));
                    return;
                }
                String token = "tok-" + UUID.randomUUID();
                synchronized (this) {
                    tokens.put(token, System.currentTimeMillis() + 3_600_000L);
                    tokenDevices.put(token, d);
                }
                received.add(path + " " + d.machineId);
                log("POST /api/devices/token: new token for " + d.machineId);
                json(ex, 200, new JSONObject().put("token", token));
                return;
            }
            default:
                break;
        }
        if (path.startsWith("/audio-sync/")) {
            audioSync(ex, path, in);
            return;
        }
        Device d = device(in);
        if (d == null) {
            json(ex, 401, new JSONObject().put("error", "unknown device"));
            return;
        }
        received.add(path + " " + in);
        switch (path) {
            case "/streams/start":
                json(ex, 200, streamStart(d, in));
                return;
            case "/streams/multiview":
                json(ex, 200, multiview(d, in));
                return;
            case "/streams/heartbeat": {
                boolean ok;
                synchronized (this) { ok = holds.stream().anyMatch(h -> h.device == d); }
                log("heartbeat from " + d.machineId + " " + in.optJSONArray("slots") + " -> ok=" + ok);
                json(ex, 200, new JSONObject().put("ok", ok));
                return;
            }
            case "/streams/stop":
                synchronized (this) { holds.removeIf(h -> h.device == d); }
                log("stop from " + d.machineId + ": its lines are free");
                json(ex, 200, new JSONObject().put("ok", true));
                return;
            default:
                json(ex, 404, new JSONObject().put("error", "no such endpoint " + path));
        }
    }

    private synchronized JSONObject streamStart(Device d, JSONObject in) throws Exception {
        // A device holds one stream at a time: a new start replaces its old one.
        holds.removeIf(h -> h.device == d);
        String uuid = in.optString("channel_uuid", "");
        String guide = in.optString("stream_url", "");
        Line line = freeLine();
        JSONObject out = new JSONObject().put("allowed", true);
        if (line == null) {
            log("start from " + d.machineId + ": every line held");
            return out.put("unfilled", "held").put("holds", holders(d));
        }
        String url;
        if (!uuid.isEmpty()) {
            String id = channels.get(uuid);
            if (id == null) return new JSONObject().put("allowed", false).put("reason", "unknown channel");
            url = base() + "/live/" + line.user + "/" + line.pass + "/" + id + ".ts";
        } else {
            // A VOD start returns the same path on the free line's credentials.
            Matcher m = Pattern.compile("^(https?://[^/]+)/(movie|series)/[^/]+/[^/]+/(.+)$").matcher(guide);
            url = m.matches() ? m.group(1) + "/" + m.group(2) + "/" + line.user + "/" + line.pass + "/" + m.group(3) : guide;
        }
        holds.add(new Hold(d, line, 0, uuid.isEmpty() ? guide : uuid));
        log("start from " + d.machineId + " (" + (uuid.isEmpty() ? "vod" : uuid) + "): line " + line.user);
        return out.put("stream_url", url).put("line_id", line.user).put("holds", holders(d));
    }

    /**
     * A multiview grid: each slot takes a free line, in slot order, up to the lines' capacity; the
     * rest stay unfilled, "held" while other TVs hold lines, else "capacity". try_anyway fills
     * them anyway on the first line, beyond what it allows. A device's grid replaces its streams.
     */
    private synchronized JSONObject multiview(Device d, JSONObject in) throws Exception {
        holds.removeIf(h -> h.device == d);
        JSONArray uuids = in.optJSONArray("channel_uuids");
        boolean tryAnyway = in.optBoolean("try_anyway", false);
        JSONArray tiles = new JSONArray(), unfilled = new JSONArray();
        int capacity = 0;
        for (Line l : lines) capacity += l.capacity;
        for (int slot = 0; uuids != null && slot < uuids.length(); slot++) {
            String uuid = uuids.getString(slot);
            String id = channels.get(uuid);
            Line line = freeLine();
            if (id == null || (line == null && !tryAnyway)) {
                boolean othersHold = holds.stream().anyMatch(h -> h.device != d);
                unfilled.put(new JSONObject().put("slot", slot).put("channel_uuid", uuid)
                        .put("reason", id == null ? "unknown_channel" : othersHold ? "held" : "capacity"));
                continue;
            }
            if (line == null) line = lines.get(0);
            holds.add(new Hold(d, line, slot, uuid));
            tiles.put(new JSONObject().put("slot", slot).put("channel_uuid", uuid)
                    .put("stream_url", base() + "/live/" + line.user + "/" + line.pass + "/" + id + ".ts"));
        }
        log("multiview from " + d.machineId + ": " + tiles.length() + " tiles, " + unfilled.length()
                + " unfilled" + (tryAnyway ? " (try anyway)" : ""));
        return new JSONObject().put("allowed", true).put("capacity", capacity).put("tiles", tiles)
                .put("unfilled", unfilled).put("holds", holders(d));
    }

    /* ----------------------------- audio sync ------------------------------ */

    private void audioSync(HttpExchange ex, String path, JSONObject in) throws Exception {
        if (path.equals("/audio-sync/anchors")) {
            // A reference capture from a TV in sync, posted with its device credentials.
            if (device(in) == null) {
                json(ex, 401, new JSONObject().put("error", "unknown device"));
                return;
            }
            byte[] wav = java.util.Base64.getDecoder().decode(in.getString("audio_wav_b64"));
            short[] pcm = new short[(wav.length - 44) / 2];
            java.nio.ByteBuffer.wrap(wav, 44, pcm.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            synchronized (this) { anchors.put(in.getString("channel_key_b64"), pcm); }
            received.add(path + " " + in.getString("channel_key_b64"));
            log("anchor for channel key " + in.getString("channel_key_b64") + ": " + pcm.length + " samples");
            json(ex, 200, new JSONObject().put("ok", true));
            return;
        }
        Device d = tokenDevice(ex);
        if (d == null) {
            json(ex, 401, new JSONObject().put("error", "token expired"));
            return;
        }
        received.add(path + " " + in);
        if (path.equals("/audio-sync/manual")) {
            synchronized (this) { manualOffsets.put(d.machineId + "|" + in.optString("channel_uuid"), in.optInt("offset_ms")); }
            log("manual audio offset " + in.optInt("offset_ms") + "ms for " + d.machineId + " on " + in.optString("channel_uuid"));
            json(ex, 200, new JSONObject().put("ok", true));
            return;
        }
        SyncJob job;
        if (path.equals("/audio-sync/report")) {
            job = new SyncJob(d, in.optString("channel_uuid"));
            synchronized (this) { jobs.put(job.id, job); }
            if (anchor(job.channel) == null) finish(job, null, "no_anchor");
            log("audio-sync report from " + d.machineId + " on " + job.channel + ": job " + job.id + " " + job.status);
        } else {
            Matcher m = Pattern.compile("^/audio-sync/jobs/([^/]+)(/sample)?$").matcher(path);
            synchronized (this) { job = m.matches() ? jobs.get(m.group(1)) : null; }
            if (job == null) {
                json(ex, 404, new JSONObject().put("error", "no such job"));
                return;
            }
            if (m.group(2) != null && "awaiting_sample".equals(job.status)) analyse(job);
        }
        JSONObject out = new JSONObject().put("job_id", job.id).put("status", job.status).put("attempt", 1);
        if ("awaiting_sample".equals(job.status)) out.put("upload_url", base() + "/sync-upload/" + job.id);
        if ("done".equals(job.status)) out.put("offset_ms", job.offsetMs);
        if ("failed".equals(job.status)) out.put("error", job.error);
        json(ex, 200, out);
    }

    private void finish(SyncJob job, Integer offsetMs, String error) {
        job.status = error == null ? "done" : "failed";
        job.error = error;
        if (offsetMs != null) job.offsetMs = offsetMs;
        log("audio-sync job " + job.id + " " + job.status + (error != null ? ": " + error : ", offset " + offsetMs + "ms"));
    }

    /** The reference for a channel: the anchor posted for its stream URL on any line. */
    private synchronized short[] anchor(String channelUuid) throws Exception {
        String id = channels.get(channelUuid);
        for (Line l : lines) {
            String url = base() + "/live/" + l.user + "/" + l.pass + "/" + id + ".ts";
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            short[] a = anchors.get(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
            if (a != null) return a;
        }
        return null;
    }

    /**
     * Measures a clip: its audio, as the stand-in decoder plays it (one level per AAC frame), must
     * match the channel's reference (one level per frame's length of the 11025 Hz capture), or the
     * clip is unusable. The offset is how far the sound runs behind the picture: each audio PES
     * ends (its next one's PTS less a frame) where the video beside it in the stream has got to,
     * give or take the muxer's interleave, so the median of that difference, to 50 ms.
     */
    private void analyse(SyncJob job) throws Exception {
        short[] ref = anchor(job.channel);
        if (job.clip == null) {
            finish(job, null, "no sample");
            return;
        }
        List<Double> levels = new ArrayList<>();
        List<long[]> audioPes = new ArrayList<>();
        java.io.ByteArrayOutputStream audio = new java.io.ByteArrayOutputStream();
        long lastVideoPts = -1;
        int audioPid = -1;
        byte[] p = new byte[188];
        for (int off = 0; off + 188 <= job.clip.length; off += 188) {
            System.arraycopy(job.clip, off, p, 0, 188);
            int afc = (p[3] >> 4) & 3;
            if (p[0] != 0x47 || (afc & 1) == 0) continue;
            int h = (afc & 2) != 0 ? 5 + (p[4] & 0xff) : 4;
            if (h >= 188) continue;
            int pes = pesHeader(p);
            boolean isAudio = pes > 0 && (p[pes + 3] & 0xE0) == 0xC0;
            if (pes > 0 && (p[pes + 7] & 0x80) != 0) {
                long pts = readTs(p, pes + 9);
                if ((p[pes + 3] & 0xF0) == 0xE0) lastVideoPts = pts;
                else if (isAudio && lastVideoPts >= 0) audioPes.add(new long[] {pts, lastVideoPts});
            }
            int pid = ((p[1] & 0x1f) << 8) | (p[2] & 0xff);
            if (isAudio) audioPid = pid;
            if (pid != audioPid) continue;
            int data = pes > 0 ? pes + 9 + (p[pes + 8] & 0xff) : h;
            if (data < 188) audio.write(p, data, 188 - data);
        }
        byte[] es = audio.toByteArray();
        long frameTicks = 0;
        for (int i = 0; i + 7 <= es.length; ) {
            if ((es[i] & 0xff) != 0xff || (es[i + 1] & 0xf0) != 0xf0) { i++; continue; }
            if (frameTicks == 0) frameTicks = 1024L * 90000 / ADTS_RATES[Math.min(12, (es[i + 2] >> 2) & 0xF)];
            int len = ((es[i + 3] & 0x03) << 11) | ((es[i + 4] & 0xff) << 3) | ((es[i + 5] & 0xe0) >> 5);
            int hdr = (es[i + 1] & 1) == 1 ? 7 : 9;
            if (len <= hdr || i + len > es.length) break;
            levels.add((double) toneLevel(java.util.Arrays.copyOfRange(es, i + hdr, i + len)));
            i += len;
        }
        if (ref == null || levels.size() < 40 || audioPes.size() < 2) {
            finish(job, null, ref == null ? "no_anchor" : "unusable sample");
            return;
        }
        double[] r = new double[ref.length / 512];
        for (int b = 0; b < r.length; b++) {
            double sum = 0;
            for (int k = 0; k < 512; k++) sum += (double) ref[b * 512 + k] * ref[b * 512 + k];
            r[b] = Math.sqrt(sum / 512);
        }
        double best = -1;
        for (int lag = 0; lag + r.length <= levels.size(); lag++) best = Math.max(best, correlation(levels, lag, r));
        log("audio-sync clip matches the reference at " + Math.round(best * 100) / 100.0);
        if (best < 0.6) {
            finish(job, null, "unusable sample");
            return;
        }
        List<Long> lags = new ArrayList<>();
        for (int i = 0; i + 1 < audioPes.size(); i++) lags.add(audioPes.get(i + 1)[0] - frameTicks - audioPes.get(i)[1]);
        java.util.Collections.sort(lags);
        finish(job, (int) (Math.round(lags.get(lags.size() / 2) / 4500.0) * 50), null);
    }

    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    private static double correlation(List<Double> a, int lag, double[] r) {
        double ma = 0, mr = 0;
        for (int i = 0; i < r.length; i++) { ma += a.get(lag + i); mr += r[i]; }
        ma /= r.length;
        mr /= r.length;
        double num = 0, da = 0, dr = 0;
        for (int i = 0; i < r.length; i++) {
            double x = a.get(lag + i) - ma, y = r[i] - mr;
            num += x * y;
            da += x * x;
            dr += y * y;
        }
        return da == 0 || dr == 0 ? 0 : num / Math.sqrt(da * dr);
    }

    /**
     * The level the stand-in AAC decoder (tv.norladex.qttv.StartApp.ToneDecoder) plays a frame
     * at: the device can't decode AAC here, so both stand-ins derive it from the frame's bytes.
     */
    public static int toneLevel(byte[] frame) {
        return 1000 + Math.floorMod(java.util.Arrays.hashCode(frame), 7000);
    }

    private Line freeLine() {
        for (Line l : lines) {
            long used = holds.stream().filter(h -> h.line == l).count();
            if (used < l.capacity) return l;
        }
        return null;
    }

    /** The other TVs holding lines, each once: the asking one is left out. */
    private JSONArray holders(Device asking) throws Exception {
        JSONArray a = new JSONArray();
        List<Device> seen = new ArrayList<>();
        for (Hold h : holds) {
            if (h.device == asking || seen.contains(h.device)) continue;
            seen.add(h.device);
            a.put(new JSONObject().put("device_name", h.device.name).put("line_id", h.line.user));
        }
        return a;
    }

    private Device device(JSONObject in) {
        Device d = devices.get(in.optString("machine_id", ""));
        return d != null && d.secret.equals(in.optString("device_secret", "")) ? d : null;
    }

    private boolean tokenOk(HttpExchange ex) {
        return tokenDevice(ex) != null;
    }

    /** The device a valid bearer token belongs to, or null. */
    private synchronized Device tokenDevice(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Long exp = tokens.get(auth.substring(7));
        return exp != null && exp > System.currentTimeMillis() ? tokenDevices.get(auth.substring(7)) : null;
    }

    /* ------------------------------ provider ------------------------------- */

    private void provider(HttpExchange ex, String path) throws Exception {
        received.add("GET " + path);
        if (path.startsWith("/sync-upload/")) {
            SyncJob job;
            synchronized (this) { job = jobs.get(path.substring("/sync-upload/".length())); }
            if (job == null) {
                send(ex, 404, "text/plain", "no such job".getBytes(StandardCharsets.UTF_8));
                return;
            }
            job.clip = readAll(ex.getRequestBody());
            log("audio-sync clip for job " + job.id + ": " + job.clip.length + " bytes");
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        if (path.equals("/black.ts")) {
            log("GET /black.ts (placeholder)");
            live(ex, new File(media, "black.ts"), 0, 0);
            return;
        }
        Matcher m = Pattern.compile("^/(movie|series|live)/([^/]+)/([^/]+)/(.+)$").matcher(path);
        if (!m.matches() || !known(m.group(2), m.group(3))) {
            log("GET " + path + " 403 (unknown credentials)");
            send(ex, 403, "text/plain", "unknown credentials".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String file = m.group(4);
        if (!m.group(1).equals("live")) {
            // "cut-<file>": the first transfer, asked without a Range, stops after 100 KB.
            boolean cut = file.startsWith("cut-") && ex.getRequestHeaders().getFirst("Range") == null;
            serveFile(ex, new File(media, file.replaceFirst("^cut-", "")), cut ? 100 * 1024 : Long.MAX_VALUE);
            return;
        }
        if (file.endsWith(".m3u8") || file.matches(".*-seg\\d+\\.ts")) {
            hls(ex, path, file);
            return;
        }
        String id = file.replaceFirst("\\.ts$", "");
        if (id.startsWith("refuse")) {
            log("GET " + path + " 403 (refused)");
            send(ex, 403, "text/plain", "max connections reached".getBytes(StandardCharsets.UTF_8));
        } else if (id.startsWith("dead")) {
            log("GET " + path + " 302 to /black.ts");
            ex.getResponseHeaders().set("Location", base() + "/black.ts");
            ex.sendResponseHeaders(302, -1);
        } else {
            log("GET " + path + " live");
            live(ex, new File(media, "live.ts"), id.startsWith("drop") ? 6000 : id.startsWith("quiet") ? -6000 : 0,
                    id.startsWith("skew") ? 300 * 90 : 0);
        }
    }

    private boolean known(String user, String pass) {
        for (Line l : lines) if (l.user.equals(user) && l.pass.equals(pass)) return true;
        return false;
    }

    private void serveFile(HttpExchange ex, File f, long cutAfter) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        boolean partial = m != null && m.matches();
        if (partial) {
            if (!m.group(1).isEmpty()) from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(len - 1, Long.parseLong(m.group(2)));
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".mp4") ? "video/mp4"
                : f.getName().endsWith(".html") ? "text/html" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[16384];
            for (long left = to - from + 1, sent = 0; left > 0; ) {
                if (sent >= cutAfter) {
                    log("GET " + f.getName() + ": transfer cut after " + sent + " bytes");
                    out.flush();
                    // Thrown out of the handler, it makes the HTTP server drop the connection.
                    throw new IllegalStateException("cut");
                }
                int n = raf.read(buf, 0, (int) Math.min(Math.min(buf.length, left), cutAfter - sent));
                sent += n;
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // The player closed the connection.
        }
    }

    /**
     * Loops a TS file as an endless live stream in real time, adding one loop's length to every
     * PCR, PTS and DTS on each pass so the timestamps keep rising. Every channel runs on one
     * timeline from the server's start, as a provider's do: a connection joins it at the start of
     * the loop now playing. cutAfterMs > 0 ends the connection after that long; < 0 stops sending
     * after -cutAfterMs but keeps it open.
     */
    private void live(HttpExchange ex, File f, long cutAfterMs, long audioSkewTicks) throws IOException {
        byte[] ts = Files.readAllBytes(f.toPath());
        long[] span = ptsSpan(ts);
        long loopTicks = loopTicks(span);
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        try (OutputStream out = ex.getResponseBody()) {
            byte[] pkt = new byte[188];
            for (long loop = (start - epochMs) * 90 / loopTicks; ; loop++) {
                for (int off = 0; off + 188 <= ts.length; off += 188) {
                    System.arraycopy(ts, off, pkt, 0, 188);
                    int pes = pesHeader(pkt);
                    long pcr = shiftTimestamps(pkt, loop * loopTicks
                            + (pes > 0 && (pkt[pes + 3] & 0xE0) == 0xC0 ? audioSkewTicks : 0));
                    if (pcr >= 0) {
                        long wait = epochMs + (pcr - span[2]) / 90 - System.currentTimeMillis();
                        if (wait > 0) { out.flush(); Thread.sleep(wait); }
                    }
                    long alive = System.currentTimeMillis() - start;
                    if (cutAfterMs > 0 && alive > cutAfterMs) {
                        log("live: provider ended the connection after " + alive + "ms");
                        return;
                    }
                    if (cutAfterMs < 0 && alive > -cutAfterMs) {
                        log("live: provider went quiet after " + alive + "ms");
                        out.flush();
                        Thread.sleep(60_000);
                        return;
                    }
                    out.write(pkt);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The player closed the connection.
        }
    }

    /**
     * A live channel as HLS, on the same timeline as its TS stream: "<id>.m3u8" lists the last
     * three loops of the channel as segments, "<id>-seg<n>.ts" is loop n with its timestamps
     * moved on by n loops.
     */
    private void hls(HttpExchange ex, String path, String file) throws IOException {
        byte[] ts = Files.readAllBytes(new File(media, "live.ts").toPath());
        long[] span = ptsSpan(ts);
        long loopTicks = loopTicks(span);
        Matcher seg = Pattern.compile("^(.+)-seg(\\d+)\\.ts$").matcher(file);
        if (seg.matches()) {
            long n = Long.parseLong(seg.group(2));
            byte[] pkt = new byte[188];
            for (int off = 0; off + 188 <= ts.length; off += 188) {
                System.arraycopy(ts, off, pkt, 0, 188);
                shiftTimestamps(pkt, n * loopTicks);
                System.arraycopy(pkt, 0, ts, off, 188);
            }
            send(ex, 200, "video/mp2t", ts);
            return;
        }
        String id = file.replaceFirst("\\.m3u8$", "");
        long now = (System.currentTimeMillis() - epochMs) * 90 / loopTicks;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(loopTicks / 90000 + 1).append("\n#EXT-X-MEDIA-SEQUENCE:").append(Math.max(0, now - 2)).append('\n');
        for (long n = Math.max(0, now - 2); n <= now; n++) {
            m3u8.append("#EXTINF:").append(loopTicks / 90000.0).append(",\n").append(id).append("-seg").append(n).append(".ts\n");
        }
        log("GET " + path + " (HLS, loops " + Math.max(0, now - 2) + ".." + now + ")");
        send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One pass of a looped file, in 90 kHz ticks: its PTS span plus one 15 fps frame. */
    private static long loopTicks(long[] span) {
        return span[1] - span[0] + 6000;
    }

    /** {first PTS, last PTS, first PCR} of a TS file, in 90 kHz ticks. */
    private static long[] ptsSpan(byte[] ts) {
        long min = Long.MAX_VALUE, max = 0, pcr0 = -1;
        byte[] pkt = new byte[188];
        for (int off = 0; off + 188 <= ts.length; off += 188) {
            System.arraycopy(ts, off, pkt, 0, 188);
            long pcr = shiftTimestamps(pkt, 0);
            if (pcr >= 0 && pcr0 < 0) pcr0 = pcr;
            int p = pesHeader(pkt);
            if (p > 0 && (pkt[p + 7] & 0x80) != 0) {
                long pts = readTs(pkt, p + 9);
                min = Math.min(min, pts);
                max = Math.max(max, pts);
            }
        }
        return new long[] {min, max, Math.max(0, pcr0)};
    }

    /** Adds ticks to the packet's PCR, PTS and DTS; returns the new PCR base, or -1 if none. */
    private static long shiftTimestamps(byte[] p, long ticks) {
        long pcr = -1;
        int afc = (p[3] >> 4) & 3;
        if ((afc & 2) != 0 && (p[4] & 0xff) > 0 && (p[5] & 0x10) != 0) {
            long base = ((p[6] & 0xffL) << 25) | ((p[7] & 0xffL) << 17) | ((p[8] & 0xffL) << 9)
                    | ((p[9] & 0xffL) << 1) | ((p[10] & 0xffL) >> 7);
            pcr = (base + ticks) & 0x1FFFFFFFFL;
            p[6] = (byte) (pcr >> 25);
            p[7] = (byte) (pcr >> 17);
            p[8] = (byte) (pcr >> 9);
            p[9] = (byte) (pcr >> 1);
            p[10] = (byte) ((p[10] & 0x7f) | ((pcr & 1) << 7));
        }
        int h = pesHeader(p);
        if (h > 0 && ticks != 0) {
            int flags = (p[h + 7] >> 6) & 3;
            if ((flags & 2) != 0) writeTs(p, h + 9, readTs(p, h + 9) + ticks);
            if (flags == 3) writeTs(p, h + 14, readTs(p, h + 14) + ticks);
        }
        return pcr;
    }

    /** Offset of a PES header that starts in this packet, or -1. */
    private static int pesHeader(byte[] p) {
        if ((p[1] & 0x40) == 0) return -1;
        int afc = (p[3] >> 4) & 3;
        if ((afc & 1) == 0) return -1;
        int h = (afc & 2) != 0 ? 5 + (p[4] & 0xff) : 4;
        if (h + 19 > 188 || p[h] != 0 || p[h + 1] != 0 || p[h + 2] != 1) return -1;
        return (p[h + 3] & 0xff) >= 0xC0 ? h : -1;
    }

    private static long readTs(byte[] p, int o) {
        return (((p[o] >> 1) & 7L) << 30) | ((p[o + 1] & 0xffL) << 22) | (((p[o + 2] & 0xffL) >> 1) << 15)
                | ((p[o + 3] & 0xffL) << 7) | ((p[o + 4] & 0xffL) >> 1);
    }

    private static void writeTs(byte[] p, int o, long v) {
        v &= 0x1FFFFFFFFL;
        p[o] = (byte) ((p[o] & 0xF1) | ((v >> 29) & 0x0E));
        p[o + 1] = (byte) (v >> 22);
        p[o + 2] = (byte) (((v >> 14) & 0xFE) | 1);
        p[o + 3] = (byte) (v >> 7);
        p[o + 4] = (byte) (((v << 1) & 0xFE) | 1);
    }

    /* ------------------------------- helpers ------------------------------- */

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
