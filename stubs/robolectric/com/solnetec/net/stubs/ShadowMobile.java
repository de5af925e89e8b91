package com.solnetec.net.stubs;

import com.solnetec.net.mobile.Mobile;
import com.solnetec.net.mobile.SocketProtector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Go core and its enroll server, which can't be had here: a Robolectric shadow
 * of the gomobile binding Mobile, with only the natives that the app calls.
 *
 * Enrolling keeps the enrollment in enrollment.json in the state folder, with an address in
 * 100.64.0.0/10 computed from the code or the words. What the server announces (routes, dns,
 * approved) and the approval requests that wait (pending: [{id, name}]) are read from server.json
 * in the state folder, which a test or a run writes in the server's place.
 */
@Implements(Mobile.class)
public class ShadowMobile {

    private static final String PREFIX = "XSNET1:";

    /** Whether the core runs, and what it was started with, for a test to read; reset() clears them. */
    public static volatile boolean running;
    public static volatile String stateDir;
    public static volatile int tunFd;
    public static volatile String hostname;
    public static volatile SocketProtector protector;
    /** The last values the app handed in. */
    public static volatile String upstreamDns;
    public static volatile String posture;
    private static File log;

    public static void reset() {
        running = false;
        stateDir = null;
        tunFd = 0;
        hostname = null;
        protector = null;
        upstreamDns = null;
        posture = null;
        log = null;
    }

    @Implementation
    protected static void enroll(String stateDir, String enrollServer, String code) throws Exception {
        requireServer(enrollServer);
        if (code == null || !code.trim().toUpperCase(Locale.ROOT).startsWith(PREFIX)) {
            throw new Exception("not an enrollment code");
        }
        keep(stateDir, code.trim());
    }

    @Implementation
    protected static void enrollWords(String stateDir, String enrollServer, String words,
            String network) throws Exception {
        requireServer(enrollServer);
        if (words == null || words.trim().isEmpty()) {
            throw new Exception("no words");
        }
        keep(stateDir, words.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " "));
    }

    private static void requireServer(String enrollServer) throws Exception {
        if (enrollServer == null || enrollServer.trim().isEmpty()) {
            throw new Exception("no enroll server");
        }
    }

    /** Keeps the enrollment, its address being a host of 100.64.0.0/10 picked by the secret. */
    private static void keep(String stateDir, String secret) throws Exception {
        int host = 1 + Math.floorMod(secret.hashCode(), (1 << 22) - 2);
        int address = (100 << 24) | (64 << 16) | host;
        String text = new JSONObject()
                .put("address", (address >>> 24) + "." + (address >> 16 & 255) + "."
                        + (address >> 8 & 255) + "." + (address & 255))
                .put("prefix_bits", 10)
                .put("network", "100.64.0.0/10")
                .put("mtu", 1280)
                .toString();
        Files.write(new File(stateDir, "enrollment.json").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String network(String stateDir) {
        return read(new File(stateDir, "enrollment.json"));
    }

    @Implementation
    protected static void start(String stateDir, int tunFd, String hostname,
            SocketProtector protector) throws Exception {
        if (network(stateDir).isEmpty()) {
            throw new Exception("not enrolled");
        }
        ShadowMobile.stateDir = stateDir;
        ShadowMobile.tunFd = tunFd;
        ShadowMobile.hostname = hostname;
        ShadowMobile.protector = protector;
        running = true;
    }

    @Implementation
    protected static void stop() {
        running = false;
    }

    @Implementation
    protected static String status(String stateDir) {
        try {
            String net = network(stateDir);
            JSONObject server = server(stateDir);
            JSONObject status = new JSONObject()
                    .put("address", net.isEmpty() ? "" : new JSONObject(net).getString("address"))
                    .put("running", running)
                    .put("routes", server.optJSONArray("routes") == null
                            ? new JSONArray() : server.getJSONArray("routes"))
                    .put("dns", server.optString("dns"));
            if (server.has("approved")) {
                status.put("approved", server.getBoolean("approved"));
            }
            return status.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits at most seconds for the number of pending approval requests to differ from floor (when
     * changed) or to rise above it, and returns {"pending": n}.
     */
    @Implementation
    protected static String waitApprovals(int seconds, boolean changed, int floor) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        int pending;
        while (true) {
            String dir = stateDir;
            pending = dir == null ? 0 : pending(dir).length();
            if ((changed ? pending != floor : pending > floor) || System.currentTimeMillis() >= end) {
                return "{\"pending\":" + pending + "}";
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return "{\"pending\":" + pending + "}";
            }
        }
    }

    /** The first limit pending requests, as a JSON array. */
    @Implementation
    protected static String pendingApprovals(String stateDir, int limit) throws Exception {
        JSONArray all = pending(stateDir);
        JSONArray some = new JSONArray();
        for (int i = 0; i < Math.min(limit, all.length()); i++) {
            some.put(all.get(i));
        }
        return some.toString();
    }

    @Implementation
    protected static void setUpstreamDNS(String servers) {
        upstreamDns = servers;
    }

    @Implementation
    protected static void setPosture(String postureJson) throws Exception {
        new JSONObject(postureJson);
        posture = postureJson;
    }

    @Implementation
    protected static void startLogs(String dir) throws Exception {
        log = new File(dir, "core.log");
        appLog("logs started");
    }

    @Implementation
    protected static synchronized void appLog(String entry) {
        if (log == null) {
            return;
        }
        try {
            Files.write(log.toPath(), (Instant.now() + " " + entry + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // A log line that can't be written is dropped.
        }
    }

    private static JSONObject server(String stateDir) throws Exception {
        String text = read(new File(stateDir, "server.json"));
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONArray pending(String stateDir) {
        try {
            JSONArray arr = server(stateDir).optJSONArray("pending");
            return arr == null ? new JSONArray() : arr;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
