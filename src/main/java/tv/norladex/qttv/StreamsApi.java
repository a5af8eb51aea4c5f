/*
 * Turns the TV's stream requests into JSON POSTs against a configured server and parses the
 * replies into small result holders. Every call starts from a fresh credentials object built by
 * creds(), adds its own fields, and sends it through post(), which returns the parsed JSON reply
 * or throws on any non-2xx status. start() and multiview() pass those exceptions on to the caller.
 * heartbeat() and stop() catch them and only log a warning. The only state is the three final
 * strings set in the constructor, and configured() reports whether all three are non-empty.
 */
package tv.norladex.qttv;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the norladex server stream endpoints. Every request carries the
 * TV's own (machine_id + device_secret) credentials in the JSON body.
 */
final class StreamsApi {
    private static final String TAG = "norladex-streams";

    /**
     * The base is joined to paths such as "/streams/start" by plain string concatenation, so a
     * base ending in a slash gives a double slash in the URL.
     */
    private final String mBase;
    private final String mMachineId;
    private final String mDeviceSecret;

    StreamsApi(String base, String machineId, String deviceSecret) {
        mBase = base;
        mMachineId = machineId;
        mDeviceSecret = deviceSecret;
    }

    /**
     * Returns false if any one of the three values is null or empty.
     */
    boolean configured() {
        return mBase != null && !mBase.isEmpty()
                && mMachineId != null && !mMachineId.isEmpty()
                && mDeviceSecret != null && !mDeviceSecret.isEmpty();
    }

    /** Result of POST /streams/start. */
    static final class Start {
        /**
         * Defaults to true, and start() also parses it with a true fallback, so a reply without
         * "allowed" counts as allowed.
         */
        boolean allowed = true;
        String blockedReason;
        /** Stream URL from the server, or null when absent or empty. */
        String streamUrl;
        String lineId;
        boolean speculative;
        String unfilled;
        final List<String> holders = new ArrayList<>();
    }

    /**
     * A non-empty channel UUID takes precedence, and the stream URL is sent only when the UUID is
     * null or empty; with org.json, putting a null value leaves the key out.
     */
    Start start(String channelUuid, String streamUrl, int timeoutMs) throws Exception {
        JSONObject body = creds();
        if (channelUuid != null && !channelUuid.isEmpty()) {
            body.put("channel_uuid", channelUuid);
        } else {
            body.put("stream_url", streamUrl);
        }
        body.put("accepts_held", true);
        JSONObject r = post("/streams/start", body, timeoutMs);
        final Start out = new Start();
        out.allowed = r.optBoolean("allowed", true);
        out.blockedReason = r.optString("reason", null);
        // isNull is true both for a missing key and for a JSON null, so either case yields a Java
        // null rather than text; an empty string is then folded to null as well.
        out.streamUrl = r.isNull("stream_url") ? null : r.optString("stream_url", null);
        if (out.streamUrl != null && out.streamUrl.isEmpty()) out.streamUrl = null;
        out.lineId = r.isNull("line_id") ? null : r.optString("line_id", null);
        out.speculative = r.optBoolean("speculative", false);
        out.unfilled = r.isNull("unfilled") ? null : r.optString("unfilled", null);
        JSONArray holds = r.optJSONArray("holds");
        // The null check in the loop condition handles a reply with no "holds" array; an element
        // that is not an object makes getJSONObject throw, which aborts the whole call.
        for (int i = 0; holds != null && i < holds.length(); i++) {
            out.holders.add(holds.getJSONObject(i).optString("device_name", "Another TV"));
        }
        return out;
    }

    static final class Issue {
        boolean allowed = true;
        String blockedReason;
        int capacity;
        final List<IssuedTile> tiles = new ArrayList<>();
        final List<UnfilledTile> unfilled = new ArrayList<>();
        final List<String> holders = new ArrayList<>();
    }

    static final class IssuedTile {
        final int slot;
        final String channelUuid;
        final String streamUrl;

        /**
         * The opt* getters fall back to 0 and "", so missing fields appear as slot 0 or empty
         * strings, never null.
         */
        IssuedTile(JSONObject o) {
            slot = o.optInt("slot");
            channelUuid = o.optString("channel_uuid");
            streamUrl = o.optString("stream_url");
        }
    }

    /** A requested slot the server left unfilled. */
    static final class UnfilledTile {
        final int slot;
        final String channelUuid;
        final String reason;

        UnfilledTile(JSONObject o) {
            slot = o.optInt("slot");
            channelUuid = o.optString("channel_uuid");
            reason = o.optString("reason");
        }
    }

    /**
     * POST /streams/multiview — one batched request for several channels.
     *
     * @param channelUuids channels to request.
     * @param tryAnyway sent to the server as "try_anyway".
     */
    Issue multiview(List<String> channelUuids, boolean tryAnyway) throws Exception {
        JSONObject body = creds();
        body.put("channel_uuids", new JSONArray(channelUuids));
        body.put("try_anyway", tryAnyway);
        // This uses a fixed 20-second timeout, longer than the 10 seconds for heartbeat and 8
        // seconds for stop, since one request covers several channels.
        JSONObject r = post("/streams/multiview", body, 20000);
        final Issue out = new Issue();
        out.allowed = r.optBoolean("allowed", true);
        out.blockedReason = r.optString("reason", null);
        // Stays 0 when the server omits "capacity".
        out.capacity = r.optInt("capacity", 0);
        JSONArray tiles = r.optJSONArray("tiles");
        for (int i = 0; tiles != null && i < tiles.length(); i++) {
            out.tiles.add(new IssuedTile(tiles.getJSONObject(i)));
        }
        JSONArray unfilled = r.optJSONArray("unfilled");
        for (int i = 0; unfilled != null && i < unfilled.length(); i++) {
            out.unfilled.add(new UnfilledTile(unfilled.getJSONObject(i)));
        }
        JSONArray holds = r.optJSONArray("holds");
        for (int i = 0; holds != null && i < holds.length(); i++) {
            out.holders.add(holds.getJSONObject(i).optString("device_name", "Another TV"));
        }
        return out;
    }

    static final class SlotReport {
        final int slot;
        final String state;
        /**
         * Boxed so it can be null, and a null code leaves the "http" key out of that slot's
         * heartbeat entry.
         */
        final Integer http;

        SlotReport(int slot, String state, Integer http) {
            this.slot = slot;
            this.state = state;
            this.http = http;
        }
    }

    /**
     * POST /streams/heartbeat — one batched POST covering every reported
     * slot. Returns the server's "ok" flag; transport errors are treated as ok.
     */
    boolean heartbeat(List<SlotReport> slots) {
        // Any failure, including building the body, is mapped to true, so only an explicit "ok":
        // false from the server yields false.
        try {
            JSONObject body = creds();
            JSONArray arr = new JSONArray();
            for (SlotReport s : slots) {
                JSONObject o = new JSONObject().put("slot", s.slot).put("state", s.state);
                if (s.http != null) o.put("http", s.http.intValue());
                arr.put(o);
            }
            body.put("slots", arr);
            return post("/streams/heartbeat", body, 10000).optBoolean("ok", true);
        } catch (Exception e) {
            Log.w(TAG, "heartbeat failed: " + e);
            return true;
        }
    }

    /** Best-effort POST /streams/stop; failures are only logged. */
    void stop() {
        try {
            post("/streams/stop", creds(), 8000);
        } catch (Exception e) {
            Log.w(TAG, "stop failed: " + e);
        }
    }

    /**
     * A new object is built on each call, so fields one request adds never leak into another
     * request.
     */
    private JSONObject creds() throws Exception {
        return new JSONObject()
                .put("machine_id", mMachineId)
                .put("device_secret", mDeviceSecret);
    }

    private JSONObject post(String path, JSONObject body, int timeoutMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Each request opens its own connection, and the finally block disconnects it even
            // when an exception is thrown.
            conn = (HttpURLConnection) new URL(mBase + path).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
            int code = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, because
            // getInputStream throws for such codes; the error stream can be null, which gives
            // empty text.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in != null ? new String(readAll(in), "UTF-8") : "";
            // For example, a 401 reply with {"error":"bad secret"} throws "bad secret", while a
            // 503 reply with an unparsable body throws "HTTP 503".
            if (code < 200 || code >= 300) {
                String err = "";
                try { err = new JSONObject(text).optString("error", ""); } catch (Exception ignored) {}
                throw new Exception(err.isEmpty() ? "HTTP " + code : err);
            }
            // An empty 2xx body becomes an empty object, so callers' opt* defaults apply; start()
            // would then report allowed with every other field null.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; a read of 0 bytes would also stop
        // it.
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
