/*
 * Serves in-memory byte arrays over HTTP on a loopback port chosen at bind time. Tests fill files
 * and status and may set hold or clear ranges. They then read requests and posted to see what the
 * code under test asked for. handle logs a request only after any hold is released, so a held
 * request shows up late.
 */
package com.lanrono.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** What remote servers would answer, served on 127.0.0.1: bytes by path, with byte ranges. */
final class TestServer implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Integer> status = new ConcurrentHashMap<>();
    /** "METHOD path Range" of each request, and the bodies POSTed. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> posted = new CopyOnWriteArrayList<>();
    /**
     * When false, Range headers are ignored and the whole body comes back as a 200, like a server
     * without range support.
     */
    boolean ranges = true;
    /** While set, requests wait for it. */
    volatile java.util.concurrent.CountDownLatch hold;
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    private void handle(HttpExchange x) throws IOException {
        // Every request blocks until the latch is counted down; an interrupt surfaces as an
        // IOException.
        try { if (hold != null) hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
        String path = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
        requests.add(x.getRequestMethod() + " " + path + " " + range);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        x.getRequestBody().transferTo(in);
        if (in.size() > 0) posted.add(in.toByteArray());
        byte[] body = files.get(path);
        // A status override wins; otherwise a known path answers 200 and an unknown one 404 with
        // an empty body.
        int code = status.getOrDefault(path, body == null ? 404 : 200);
        if (body == null) body = new byte[0];
        int from = 0, to = body.length - 1;
        // Ranges apply only to 200s. For example, bytes=5242880-10485759 on a 6291456-byte file
        // clamps to to 6291455 and sends 1048576 bytes as a 206.
        if (code == 200 && ranges && range != null && range.startsWith("bytes=")) {
            // The -1 limit keeps a trailing empty part, so "bytes=100-" leaves to at the last
            // byte.
            String[] p = range.substring(6).split("-", -1);
            from = Integer.parseInt(p[0]);
            if (!p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
            code = 206;
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // An empty body is announced as length -1, which HttpExchange takes as no body at all.
        x.sendResponseHeaders(code, to - from + 1 > 0 ? to - from + 1 : -1);
        try (OutputStream out = x.getResponseBody()) { out.write(body, from, Math.max(0, to - from + 1)); }
    }

    /** n tracks of ms milliseconds served here, as the page's queue items (keys k0, k1, …). */
    String items(int n, int ms) {
        // Each track is /t{i}.wav with a 100 Hz sine at 8000 Hz; items(3, 8000) gives keys k0 to
        // k2, titles T0 to T2 and artist A.
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            files.put("/t" + i + ".wav", wav(ms, 8000, 100, 0.5));
            b.append(i > 0 ? "," : "").append("{\"k\":\"k").append(i).append("\",\"u\":\"")
                .append(url("/t" + i + ".wav")).append("\",\"t\":\"T").append(i).append("\",\"a\":\"A\"}");
        }
        return b.append("]").toString();
    }

    @Override public void close() { server.stop(0); }

    /** A mono 16-bit WAV of a sine wave. */
    static byte[] wav(int ms, int rate, double hz, double amplitude) {
        // Computed in long so rate times ms cannot overflow; 8000 Hz for 8000 ms gives 64000
        // samples, or 128044 bytes with the header.
        int n = (int) ((long) rate * ms / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte header: RIFF size of 36 plus data, a 16-byte PCM fmt chunk, one
        // channel, byte rate rate*2, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (amplitude * 32767 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }
}
