/*
 * Records the form posts from ScoreSubmitter in memory so tests can read back each parsed JSON
 * payload and the ids it was given.
 */
package se.valranor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the score server, the maker's, which can't be had here. It listens on 127.0.0.1
 * on a free port and takes the form POST that ScoreSubmitter sends: "data" (the submission's
 * JSON) and "sig", which it does not check. It keeps every submission, gives submissions from the
 * same device (the same sysinfo model) the same device id and each submission a new score id, and
 * answers 200 with {@code <result identifier="DEVICE_ID" submit_id="SCORE_ID"/>}, or 400 with a
 * plain-text reason when data is missing, isn't JSON or has no score.
 */
public class ScoreServer {
    /** One stored submission and the ids it was given. */
    public static final class Submission {
        public final JSONObject data;
        public final int deviceId;
        public final int scoreId;

        Submission(JSONObject data, int deviceId, int scoreId) {
            this.data = data;
            this.deviceId = deviceId;
            this.scoreId = scoreId;
        }
    }

    private final HttpServer server;
    private final List<Submission> submissions = new ArrayList<>();
    private final Map<String, Integer> deviceIds = new HashMap<>();

    public ScoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/submit", this::handle);
        server.start();
    }

    /** Where Server.nena_submit_url points to submit here. */
    public URI submitUri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/submit");
    }

    public synchronized List<Submission> submissions() {
        return new ArrayList<>(submissions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            String name = eq < 0 ? field : field.substring(0, eq);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
        }
        int status = 400;
        String reply;
        if (form.get("data") == null) {
            reply = "Missing data.";
        } else {
            try {
                JSONObject data = new JSONObject(form.get("data"));
                if (data.has("score")) {
                    reply = store(data);
                    status = 200;
                } else {
                    reply = "data has no score.";
                }
            } catch (JSONException e) {
                reply = "data is not JSON: " + e.getMessage();
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Keeps a submission and returns the XML answer with its ids. */
    private synchronized String store(JSONObject data) {
        JSONObject sysinfo = data.optJSONObject("sysinfo");
        String model = sysinfo == null ? "" : sysinfo.optString("model");
        Integer deviceId = deviceIds.get(model);
        if (deviceId == null) {
            deviceId = deviceIds.size() + 1;
            deviceIds.put(model, deviceId);
        }
        Submission s = new Submission(data, deviceId, submissions.size() + 1);
        submissions.add(s);
        return "<result identifier=\"" + s.deviceId + "\" submit_id=\"" + s.scoreId + "\"/>";
    }
}
