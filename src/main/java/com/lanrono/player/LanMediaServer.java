/*
 * Runs a small HTTP/1.1 server on the phone's Wi-Fi address and answers each request with what
 * DeviceMediaClient.serve returns for the same path under "_device_". base() works out the dotted
 * host from WifiManager's int address. It binds a new ServerSocket on a free port when there is
 * none, when it is closed, or when it is bound to another address, and starts one accept thread
 * for that socket. Each accepted connection gets its own thread, which reads the request line and
 * headers, builds the path segments, and writes back the status, the headers and the body, then
 * closes. base() and stop() are synchronized and share the server field.
 */
package com.lanrono.player;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on the phone's Wi-Fi address, so a Cast receiver can fetch what the WebView
 * reads under /_device_/: base() + "/audio/<id>" and "/art/<albumId>/<songId>", answered by
 * DeviceMediaClient.
 */
final class LanMediaServer {
    private final Context ctx;
    private ServerSocket server;

    LanMediaServer(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** "http://<address>:<port>", starting the server when needed; null without a Wi-Fi address. */
    synchronized String base() {
        WifiManager wm = ctx.getSystemService(WifiManager.class);
        // An address of 0 covers three cases: no WifiManager, no connection info, or no address
        // assigned. getConnectionInfo() is asked twice.
        int ip = wm == null || wm.getConnectionInfo() == null ? 0 : wm.getConnectionInfo().getIpAddress();
        if (ip == 0) return null;
        // The address comes little-endian: 0x0100007f is 127.0.0.1.
        String host = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
        try {
            // After the phone joins another network the socket is still bound to the old address,
            // so stop() closes it and a new one is bound.
            if (server == null || server.isClosed() || !server.getInetAddress().getHostAddress().equals(host)) {
                stop();
                // Port 0 lets the system pick a free port. The backlog is 16, and binding only to
                // the Wi-Fi address keeps loopback and other interfaces out.
                server = new ServerSocket(0, 16, InetAddress.getByName(host));
                // The thread gets its own reference, so it keeps serving only this socket and ends
                // when this socket is closed, even after server is replaced.
                ServerSocket s = server;
                new Thread(() -> accept(s), "lan-media").start();
            }
        } catch (IOException e) {
            // If binding fails after stop(), server stays null and callers get null, the same as
            // having no Wi-Fi.
            return null;
        }
        return "http://" + host + ":" + server.getLocalPort();
    }

    synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
    }

    private void accept(ServerSocket s) {
        // accept() throws once stop() closes the socket, and the return in the catch ends the
        // thread.
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                new Thread(() -> answer(c), "lan-media-request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket c) {
        try (Socket sock = c) {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader r = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            // A connection that closes before sending anything gives a null line, which becomes
            // "null". line.length is then 1, so the path is empty and the segments are only
            // "_device_".
            String[] line = String.valueOf(r.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = r.readLine()) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
            }
            // "/audio/7" is asked of DeviceMediaClient as /_device_/audio/7.
            List<String> seg = new ArrayList<>(Arrays.asList("_device_"));
            // The query is dropped: "GET /audio/7?x=1 HTTP/1.1" gives "/audio/7".
            String path = line.length > 1 ? line[1].split("\\?")[0] : "";
            // Empty pieces are skipped, so "//art/3/9" gives _device_, art, 3, 9.
            for (String p : path.split("/")) if (!p.isEmpty()) seg.add(p);
            WebResourceResponse res = DeviceMediaClient.serve(ctx, seg, headers);

            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.getStatusCode()).append(' ')
                .append(res.getReasonPhrase()).append("\r\nContent-Type: ").append(res.getMimeType())
                .append("\r\nConnection: close\r\n");
            if (res.getResponseHeaders() != null) {
                for (Map.Entry<String, String> h : res.getResponseHeaders().entrySet())
                    head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            OutputStream out = sock.getOutputStream();
            // The extra CRLF ends the header block before any body bytes.
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            try (InputStream body = res.getData()) {
                // A HEAD request gets the headers only. The body stream is closed in both cases.
                if (body != null && !"HEAD".equals(line[0])) MediaFiles.copy(body, out);
            }
            out.flush();
        } catch (IOException ignored) {}
    }
}
