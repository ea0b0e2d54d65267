package com.minobex.stubs;

import com.minobex.blepenlib.utils.ByteUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the firmware update server (update.example:82, which the run's hosts file points
 * at this machine). /Main/Down and /Main/TestDown offer the firmware it holds when it is for the
 * pen type asked about and newer than the version asked about; /firmware.bin serves it. The
 * firmware file is the project's own format: a header of 0x160 bytes, written with
 * ByteUtils.decode, whose bytes 0x118 and 0x119 hold the version as the pen reports it, then the body.
 */
public class UpdateServer implements AutoCloseable {
    public static final String HOST = "update.example";
    private final HttpServer server;
    private final int port;
    private String penType;
    private String version;
    private byte[] file;

    public UpdateServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Main/Down", this::check);
        server.createContext("/Main/TestDown", this::check);
        server.createContext("/firmware.bin", exchange -> reply(exchange, file));
        server.start();
    }

    /** Holds a firmware of this version for this pen type, made from the body's bytes. */
    public void offer(String penType, String version, byte[] body) {
        String[] v = version.split("\\.");
        byte[] header = new byte[0x160];
        header[0x118] = (byte) (Integer.parseInt(v[1]) << 4 | Integer.parseInt(v[2]));
        header[0x119] = (byte) Integer.parseInt(v[0]);
        ByteUtils.decode(header, true);
        byte[] made = new byte[header.length + body.length];
        System.arraycopy(header, 0, made, 0, header.length);
        System.arraycopy(body, 0, made, header.length, body.length);
        this.penType = penType;
        this.version = version;
        this.file = made;
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("State", "0");
            boolean newer = file != null && penType.equals(query.get("pentype")) && compare(version, query.get("version")) > 0;
            answer.put("NewFir", newer ? "0" : "1");
            if (newer) {
                answer.put("Data", new JSONObject().put("Site", "http://" + HOST + ":" + port + "/firmware.bin").put("Version", version));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
