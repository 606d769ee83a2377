/*
 * Downloads the audio of a YouTube video on the device and stores it as a tagged M4A in shared
 * storage, exposed to JavaScript as a Capacitor plugin method. download checks its input, then on
 * one background thread sets up the extractor once, picks the highest-bitrate progressive
 * original-track M4A stream, fetches it in ranged chunks while emitting "progress" events, remuxes
 * it into an audio-only MP4, tags it and inserts it through the content resolver. Artist and title
 * come first from call arguments, then from the video name split on " - ", then from the uploader.
 * A per-call cache folder holds the intermediate files and is emptied in finally whether the call
 * resolves or rejects.
 */
package com.lanrono.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/**
 * "YouTube" — descarga de audio de YouTube en el móvil con NewPipeExtractor:
 * elige el mejor stream M4A y lo baja por Range en trozos de 5 MB,
 * reportando progreso vía el evento "progress" {url, percent}.
 */
@CapacitorPlugin(name = "YouTube")
public class YouTubePlugin extends Plugin {

    /**
     * Sent by the extractor's HTTP client, by the ranged stream requests and by the thumbnail
     * download, so all of them carry the same browser identity.
     */
    private static final String UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";
    /**
     * 5 MiB, so the first request asks for bytes=0-5242879.
     */
    private static final long CHUNK = 5 * 1024 * 1024;
    /**
     * Static, so extractor setup happens once per process, not once per plugin instance.
     */
    private static boolean ready = false;

    /**
     * Synchronized so two callers cannot both run NewPipe.init; every later call returns at the
     * first check.
     */
    private static synchronized void init() {
        if (ready) return;
        NewPipe.init(new HttpDownloader(),
            new Localization("es", "ES"), new ContentCountry("ES"));
        ready = true;
    }

    /**
     * One worker thread means downloads run one after another in submission order, while the
     * bridge call returns at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void download(PluginCall call) {
        final String url = call.getString("url", "").trim();
        final String folder = call.getString("folder", "Music/Descargas/");
        if (url.isEmpty()) { call.reject("Falta el enlace"); return; }
        // Calls below API level 30 are rejected before any work is queued.
        if (Build.VERSION.SDK_INT < 30) {
            call.reject("Descargar al móvil requiere Android 11 o superior");
            return;
        }
        io.execute(() -> {
            // The timestamped name keeps each download's raw and remuxed files in their own
            // folder.
            File work = new File(getContext().getCacheDir(), "yt-" + System.currentTimeMillis());
            work.mkdirs();
            try {
                // Runs inside the try, so any setup failure ends in the reject path below.
                init();
                StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, url);
                AudioStream a = pickAudio(info.getAudioStreams());
                // A null pick means no stream passed pickAudio's filters.
                if (a == null) throw new IOException("Este vídeo no tiene audio M4A descargable");

                File raw = new File(work, "raw.m4a");
                fetch(a.getContent(), raw, url);
                File outFile = new File(work, "out.m4a");
                remux(raw, outFile);

                String[] ts = parseArtistTitle(info.getName());
                // Order: the "artist" argument, the part before " - " in the cleaned video name,
                // the uploader without Topic/VEVO suffixes, then the default; blank values are
                // skipped and the winner is trimmed.
                String artist = firstNonEmpty(call.getString("artist"), ts[0],
                    cleanUploader(info.getUploaderName()), "Desconocido");
                String title = firstNonEmpty(call.getString("title"), ts[1], "Pista");

                MediaFiles.tagFile(outFile, title, artist, null, null,
                    title, null, call.getString("genre"),
                    MediaFiles.download(bestThumb(info.getThumbnails()), UA));

                long id;
                // try-with-resources closes the stream once insertAudio returns, before finally
                // deletes the folder.
                try (FileInputStream fis = new FileInputStream(outFile)) {
                    // Characters illegal in file names are dropped, so artist "A/B" and title "X"
                    // give "AB - X.m4a".
                    id = MediaFiles.insertAudio(getContext().getContentResolver(), fis, folder,
                        safeName(artist + " - " + title) + ".m4a");
                }
                JSObject result = new JSObject();
                result.put("id", id);
                result.put("title", title);
                result.put("artist", artist);
                call.resolve(result);
            } catch (Exception e) {
                // Exceptions without a message report their simple class name instead.
                call.reject("No se pudo descargar: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            } finally {
                // Only files directly inside work are removed, which covers the two this method
                // creates; work.delete succeeds only once the folder is empty.
                File[] ws = work.listFiles();
                if (ws != null) {
                    for (File f : ws) f.delete();
                }
                work.delete();
            }
        });
    }

    /** M4A progresivo de la pista original con mayor bitrate. */
    private static AudioStream pickAudio(List<AudioStream> streams) {
        AudioStream best = null;
        for (AudioStream s : streams) {
            if (s.getFormat() != MediaFormat.M4A) continue;
            if (s.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP) continue;
            if (!s.isUrl()) continue;
            AudioTrackType t = s.getAudioTrackType();
            // A null track type still qualifies; only tracks typed as something other than
            // ORIGINAL are skipped.
            if (t != null && t != AudioTrackType.ORIGINAL) continue;
            // Strict > keeps the first stream on ties; the result is null for an empty list or
            // when nothing matches.
            if (best == null || s.getAverageBitrate() > best.getAverageBitrate()) best = s;
        }
        return best;
    }

    /** GET por Range a la URL del stream, en trozos de CHUNK bytes. */
    private void fetch(String streamUrl, File out, String videoUrl) throws IOException {
        // -1 keeps the loop going until the first response reveals the full size.
        long total = -1;
        long done = 0;
        try (FileOutputStream fos = new FileOutputStream(out)) {
            while (total < 0 || done < total) {
                long end = done + CHUNK - 1;
                // Position before this chunk, used to detect a response that delivered no bytes.
                long before = done;
                HttpURLConnection c = (HttpURLConnection) new URL(streamUrl).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", UA);
                // On the last chunk end may pass the file size; per HTTP range rules the server
                // returns only the bytes that exist.
                c.setRequestProperty("Range", "bytes=" + done + "-" + end);
                int code = c.getResponseCode();
                if (code != 206 && code != 200) throw new IOException("YouTube respondió " + code);
                if (total < 0) {
                    String cr = c.getHeaderField("Content-Range");
                    // From "Content-Range: bytes 0-5242879/12000000" this yields 12000000; without
                    // that header the response's Content-Length is used.
                    total = (cr != null && cr.contains("/"))
                        ? Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim())
                        : c.getContentLengthLong();
                    if (total <= 0) throw new IOException("YouTube no dijo el tamaño");
                }
                // Done before reading the body, so the full 200 body is written from offset zero.
                if (code == 200 && done > 0) {
                    // El servidor ignoró el Range: reempezar limpio para no mezclar trozos
                    fos.getChannel().truncate(0);
                    fos.getChannel().position(0);
                    done = 0;
                }
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                    }
                }
                // Without this check an empty body would repeat the same range forever.
                if (done == before) throw new IOException("La descarga se cortó");
                // A 200 body is the whole resource, so no further range is requested and no
                // progress event is sent.
                if (code == 200) break; // stream completo entregado de una
                JSObject ev = new JSObject();
                ev.put("url", videoUrl);
                // With 5242880 of 12000000 bytes done, 524288000 / 12000000 gives 43; long math
                // avoids overflow, and min caps at 100 if more bytes arrived than announced.
                ev.put("percent", Math.min(100, (int) (100 * done / total)));
                notifyListeners("progress", ev);
            }
        }
    }

    /** Recoloca el audio M4A en un MP4 con solo la pista de audio. */
    private static void remux(File in, File out) throws IOException {
        // Copies the samples of the first audio track unchanged into a new MPEG-4 container, with
        // no decoding.
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ex.setDataSource(in.getAbsolutePath());
            int track = -1;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String mime = ex.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; break; }
            }
            if (track < 0) throw new IOException("El archivo no trae audio");
            ex.selectTrack(track);
            mux = new MediaMuxer(out.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int mt = mux.addTrack(ex.getTrackFormat(track));
            mux.start();
            // Each sample must fit in 1 MiB; readSampleData writes from offset 0 every time.
            ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int size = ex.readSampleData(buf, 0);
                if (size < 0) break;
                // The extractor's sync flag becomes the muxer's key-frame flag so sync samples
                // stay marked.
                info.set(0, size, ex.getSampleTime(),
                    (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                mux.writeSampleData(mt, buf, info);
                ex.advance();
            }
            // Inside the try, so when a step fails stop is skipped and release still runs.
            mux.stop();
        } finally {
            ex.release();
            // Release errors are swallowed so they do not replace the exception already thrown.
            if (mux != null) try { mux.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Example: "Artist - Song (Official Video) | HD" loses " (Official Video)", splits into
     * "Artist - Song" and "HD", drops "HD" as a noise segment, and returns "Artist - Song";
     * leading and trailing spaces, dashes and bars are stripped last.
     */
    static String cleanTitle(String t) {
        String s = Normalizer.normalize(t == null ? "" : t, Normalizer.Form.NFKC);
        s = PAREN_NOISE.matcher(s).replaceAll("");
        String[] parts = s.split("\\s*[|｜]\\s*");
        StringBuilder out = new StringBuilder(parts.length > 0 ? parts[0] : "");
        for (int i = 1; i < parts.length; i++) {
            if (!NOISE_WORDS.matcher(parts[i]).find()) out.append(" | ").append(parts[i]);
        }
        return out.toString().replaceAll("\\s{2,}", " ").replaceAll("^[\\s\\-–—|]+|[\\s\\-–—|]+$", "");
    }

    static String[] parseArtistTitle(String raw) {
        String t = cleanTitle(raw);
        // Index must be above 0: "Artist - Song" gives {"Artist","Song"}, while "Song" gives
        // {null,"Song"}.
        int i = t.indexOf(" - ");
        return i > 0 ? new String[]{ t.substring(0, i).trim(), t.substring(i + 3).trim() }
                     : new String[]{ null, t };
    }

    private static String cleanUploader(String u) {
        if (u == null) return null;
        // "Band - Topic" and "BandVEVO" both become "Band".
        return u.replaceAll("\\s*-\\s*Topic$", "").replaceAll("VEVO$", "").trim();
    }

    private static String firstNonEmpty(String... vals) {
        for (String v : vals) if (v != null && !v.trim().isEmpty()) return v.trim();
        return null;
    }

    private static String safeName(String s) {
        // Removes \ / : * ? " < > |, trims, then keeps at most 120 characters.
        String n = s.replaceAll("[\\\\/:*?\"<>|]", "").trim();
        return n.length() > 120 ? n.substring(0, 120) : n;
    }

    private static String bestThumb(List<Image> images) {
        Image best = null;
        for (Image im : images) {
            // Keeps the tallest image, the first one on ties; null for an empty list.
            if (best == null || im.getHeight() > best.getHeight()) best = im;
        }
        return best != null ? best.getUrl() : null;
    }

    /**
     * Matches one bracket group with no nested brackets that contains a noise word, plus the
     * whitespace before it.
     */
    private static final Pattern PAREN_NOISE = Pattern.compile(
        "\\s*[(\\[{][^()\\[\\]{}]*\\b(official|video|audio|lyrics?|visuali[sz]er|videoclip|hq|hd|4k|mv|m/v|clip)\\b[^()\\[\\]{}]*[)\\]}]",
        Pattern.CASE_INSENSITIVE);
    /**
     * Same words as PAREN_NOISE except "clip", found anywhere in a "|"-separated segment.
     */
    private static final Pattern NOISE_WORDS = Pattern.compile(
        "\\b(official|video|audio|lyrics?|visuali[sz]er|videoclip|hq|hd|4k|mv|m/v)\\b",
        Pattern.CASE_INSENSITIVE);

    /** Downloader HTTP que usa HttpURLConnection. */
    static class HttpDownloader extends Downloader {
        @Override
        public Response execute(Request request) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(request.url()).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(request.httpMethod());
            c.setRequestProperty("User-Agent", UA);
            // Multi-valued headers are joined with ", "; set after the default, so a request
            // header named User-Agent replaces UA.
            for (Map.Entry<String, List<String>> e : request.headers().entrySet()) {
                c.setRequestProperty(e.getKey(), String.join(", ", e.getValue()));
            }
            byte[] data = request.dataToSend();
            if (data != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
            }
            int code = c.getResponseCode();
            String body = "";
            // Status 400 and up reads the error stream, which can be null, leaving body empty.
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            if (is != null) {
                try (ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                    MediaFiles.copy(is, bo);
                    // Decoded as UTF-8 whatever charset the response declares.
                    body = bo.toString(StandardCharsets.UTF_8.name());
                }
            }
            Map<String, List<String>> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped; each
                // value list is copied.
                if (e.getKey() != null) headers.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            // getURL gives the address after any redirects the connection followed.
            return new Response(code, c.getResponseMessage(), headers, body, c.getURL().toString());
        }
    }
}
