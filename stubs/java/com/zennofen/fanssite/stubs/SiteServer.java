/*
 * Serves a song catalogue read from tab-separated rows over HTTP on the loopback address, and logs
 * each request with its decoded URI, its body and whether an azi_session cookie came with it. A
 * heartbeat GET answers with the first row whose name is not excluded, was not named in an earlier
 * heartbeat POST, and, when night=1, has "1" in its seventh column; skips last as long as the
 * server object does. A media GET returns a WAV tone whose length and pitch come from the row's
 * eighth and ninth columns.
 */
package com.zennofen.fanssite.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the fans' site's server, on 127.0.0.1: the heartbeat API (next song, skips), the
 * songs' audio (a generated PCM WAV tone) and the client-info log, over the catalogue in
 * stubs/songs.tsv. Prints a line for each request. Run: java ... SiteServer PORT
 */
public class SiteServer {
    public final HttpServer http;
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final List<String[]> songs = new ArrayList<>();
    private final Set<String> skipped = ConcurrentHashMap.newKeySet();

    public SiteServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/songs.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) songs.add(line.split("\t", -1));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        SiteServer s = new SiteServer(Integer.parseInt(args[0]));
        System.out.println("site stand-in on " + s.origin());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String line = ex.getRequestMethod() + " " + URLDecoder.decode(ex.getRequestURI().toString(), StandardCharsets.UTF_8) + (body.isEmpty() ? "" : " " + body)
                + " [azi_session " + (cookie != null && cookie.contains("azi_session=") ? "yes" : "no") + "]";
        log.add(line);
        System.out.println("site: " + line);
        if (path.equals("/api/heartbeat") && ex.getRequestMethod().equals("POST")) {
            Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            if (m.find()) skipped.add(m.group(1));
            send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/heartbeat")) {
            List<String> exclude = Arrays.asList(q.getOrDefault("exclude", "").split(","));
            boolean night = "1".equals(q.get("night"));
            String song = "null";
            for (String[] s : songs) {
                if (exclude.contains(s[1]) || skipped.contains(s[1]) || (night && !"1".equals(s[6]))) continue;
                song = "{\"bvid\":\"" + s[0] + "\",\"name\":\"" + s[1] + "\",\"title\":\"" + s[2] + "\",\"part\":\"" + s[3]
                        + "\",\"date\":\"" + s[4] + "\",\"clipDate\":\"" + s[5] + "\"}";
                break;
            }
            send(ex, 200, "application/json", ("{\"song\":" + song + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/media")) {
            for (String[] s : songs) {
                if (s[0].equals(q.get("id"))) {
                    send(ex, 200, "audio/wav", wav(Integer.parseInt(s[7]), Integer.parseInt(s[8])));
                    return;
                }
            }
            send(ex, 404, "text/plain", "no such song".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/client-info") && ex.getRequestMethod().equals("POST")) {
            send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** A tone as 8 kHz mono 16-bit PCM WAV. */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000, samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF"); writeInt(out, 36 + samples * 2, 4); writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4); writeInt(out, 1, 2); writeInt(out, 1, 2); writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4); writeInt(out, 2, 2); writeInt(out, 16, 2);
        writeAscii(out, "data"); writeInt(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / rate)), 2);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.US_ASCII)); }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
