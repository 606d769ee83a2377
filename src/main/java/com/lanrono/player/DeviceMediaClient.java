/*
 * Intercepts WebView requests to localhost under /_device_/ and answers them from the device's
 * MediaStore, passing every other request on to the Capacitor bridge client. serve is the shared
 * entry point: it checks the audio-read permission, parses the path segments and dispatches either
 * to audio or to art. audio streams a track and handles HTTP byte ranges; art returns a JPEG
 * produced and cached by artFile. Audio bodies are wrapped in BoundedInputStream, which stops at
 * the last requested byte and closes the file descriptor along with the stream, so each successful
 * audio response owns its descriptor.
 */
package com.lanrono.player;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves on-device audio to the WebView at localhost paths:
 *   /_device_/audio/<id>                — raw file bytes, with byte-range support (MediaElement seek)
 *   /_device_/art/<albumId>/<songId>    — cached album art JPEG
 */
public class DeviceMediaClient extends BridgeWebViewClient {
    /**
     * Path prefix that marks a request for on-device media; anything outside it, or on another
     * host, falls through to the bridge.
     */
    private static final String PREFIX = "/_device_/";
    private final Context ctx;

    public DeviceMediaClient(Bridge bridge) {
        super(bridge);
        this.ctx = bridge.getContext();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        if (!"localhost".equals(url.getHost()) || path == null || !path.startsWith(PREFIX)) {
            return super.shouldInterceptRequest(view, request);
        }
        // getPathSegments yields the decoded segments without slashes, so the example above
        // becomes [_device_, audio, 42].
        return serve(ctx, url.getPathSegments(), request.getRequestHeaders());
    }

    /** Answers a /_device_/ path, given as its segments; LanMediaServer serves the same. */
    static WebResourceResponse serve(Context ctx, List<String> seg, Map<String, String> headers) {
        // Permission is checked before any parsing, so a denied permission answers 403 even for
        // malformed paths.
        if (!hasPermission(ctx)) return status(403, "Forbidden");

        // [_device_, audio|art, id, (songId)]
        try {
            // Segment counts must match exactly: /_device_/audio/42/x or /_device_/art/7 match
            // neither branch and end as 404, while a non-numeric id such as audio/abc ends as 400.
            if (seg.size() == 3 && "audio".equals(seg.get(1))) {
                return audio(ctx, Long.parseLong(seg.get(2)), headers);
            }
            if (seg.size() == 4 && "art".equals(seg.get(1))) {
                return art(ctx, Long.parseLong(seg.get(2)), Long.parseLong(seg.get(3)));
            }
        } catch (NumberFormatException ignored) {
            return status(400, "Bad Request");
        }
        return status(404, "Not Found");
    }

    /** Older Androids lack READ_MEDIA_AUDIO; READ_EXTERNAL_STORAGE is checked there. */
    private static boolean hasPermission(Context ctx) {
        String p = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_AUDIO
            : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED;
    }

    private static WebResourceResponse audio(Context ctx, long id, Map<String, String> reqHeaders) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        ContentResolver cr = ctx.getContentResolver();
        AssetFileDescriptor afd;
        try {
            // Any failure to open the MediaStore entry, such as an unknown id, is reported as 404
            // rather than propagated.
            afd = cr.openAssetFileDescriptor(uri, "r");
        } catch (Exception e) {
            return status(404, "Not Found");
        }
        if (afd == null) return status(404, "Not Found");

        long total = afd.getLength();
        // getLength is negative when the descriptor covers the whole file, so the size is then
        // taken from the file itself.
        if (total < 0) total = afd.getParcelFileDescriptor().getStatSize();
        String type = cr.getType(uri);
        if (type == null) type = "audio/mpeg";

        // The header name may arrive in either case, so both spellings are tried.
        String range = reqHeaders.get("Range");
        if (range == null) range = reqHeaders.get("range");
        // Without a usable Range header the response covers bytes 0 through total-1 with status
        // 200.
        long start = 0, end = total - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && total > 0) {
            // Only the first range of a multi-range header is used. With total = 1000:
            // "bytes=100-199" gives 100..199, "bytes=-300" gives 700..999, "bytes=500-" keeps end
            // at 999, and "bytes=900-5000" is clamped to 900..999.
            String[] parts = range.substring(6).split(",")[0].trim().split("-", -1);
            try {
                if (parts[0].isEmpty()) {          // suffix range: last N bytes
                    start = Math.max(0, total - Long.parseLong(parts[1]));
                } else {
                    start = Long.parseLong(parts[0]);
                    if (parts.length > 1 && !parts[1].isEmpty())
                        end = Math.min(Long.parseLong(parts[1]), total - 1);
                }
                // Reached only when every number parsed; otherwise partial stays false and the
                // whole file is sent with 200.
                partial = true;
            } catch (NumberFormatException ignored) {}
        }

        Map<String, String> h = new HashMap<>();
        h.put("Accept-Ranges", "bytes");
        h.put("Cache-Control", "no-cache");

        if (partial && start > end) {
            closeQuietly(afd);
            h.put("Content-Range", "bytes */" + total);
            return new WebResourceResponse(type, null, 416, "Range Not Satisfiable", h, null);
        }
        try {
            FileInputStream fis = afd.createInputStream();
            // The cap is end + 1 because it counts from the file's first byte; for 100..199 the
            // stream stops right after byte 199.
            InputStream body = new BoundedInputStream(fis, end + 1, afd);
            // Skipped bytes count against the cap, so the body runs from start to end.
            body.skip(start);
            if (partial) {
                h.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                return new WebResourceResponse(type, null, 206, "Partial Content", h, body);
            }
            return new WebResourceResponse(type, null, 200, "OK", h, body);
        } catch (IOException e) {
            // When creating or skipping the stream fails, the descriptor is closed here, since no
            // response will carry it.
            closeQuietly(afd);
            return status(500, "Internal Server Error");
        }
    }

    private static WebResourceResponse art(Context ctx, long albumId, long songId) {
        File jpg = artFile(ctx, albumId, songId);
        if (jpg == null) return status(404, "Not Found");
        try {
            Map<String, String> h = new HashMap<>();
            // Art files are cached per album, so the WebView may reuse them for a day.
            h.put("Cache-Control", "max-age=86400");
            return new WebResourceResponse("image/jpeg", null, 200, "OK", h, new FileInputStream(jpg));
        } catch (IOException e) {
            // A file that disappeared between the existence check and the open is reported as 404.
            return status(404, "Not Found");
        }
    }

    /**
     * The cached album-art JPEG for an album, generated once from on-device art.
     * albumId keys the cache; songId is used for the thumbnail lookup on API 29+.
     */
    static File artFile(Context ctx, long albumId, long songId) {
        File dir = new File(ctx.getCacheDir(), "art");
        dir.mkdirs();
        // One file per album: the JPEG when art was found, or the .none marker when none was.
        File jpg = new File(dir, albumId + ".jpg");
        File none = new File(dir, albumId + ".none"); // negative cache: avoid re-probing every time
        // Either file ends the lookup; as long as the marker exists, the album answers null
        // without querying MediaStore.
        if (jpg.exists() || none.exists()) return jpg.exists() ? jpg : null;

        Bitmap bmp = null;
        try {
            // API 29+ asks the resolver for a 512x512 thumbnail of the song; older releases read
            // the album-art content URI by album id.
            if (Build.VERSION.SDK_INT >= 29) {
                Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                bmp = ctx.getContentResolver().loadThumbnail(song, new Size(512, 512), null);
            } else {
                Uri album = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), albumId);
                try (InputStream is = ctx.getContentResolver().openInputStream(album)) {
                    if (is != null) bmp = BitmapFactory.decodeStream(is);
                }
            }
        } catch (Exception ignored) {}

        // Any probe failure leaves bmp null and so falls into the marker branch.
        try {
            if (bmp != null) {
                try (FileOutputStream out = new FileOutputStream(jpg)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 88, out);
                }
            } else {
                none.createNewFile();
            }
        } catch (IOException ignored) {}
        // Write errors are ignored above; the result depends only on whether the JPEG exists now.
        return jpg.exists() ? jpg : null;
    }

    /**
     * Error responses carry a plain-text type and no body stream.
     */
    private static WebResourceResponse status(int code, String reason) {
        return new WebResourceResponse("text/plain", "utf-8",
            code, reason, new HashMap<>(), null);
    }

    /**
     * Close errors are swallowed because the caller is already returning a response.
     */
    private static void closeQuietly(AssetFileDescriptor afd) {
        try { afd.close(); } catch (IOException ignored) {}
    }

    /** Caps an unbounded AssetFileDescriptor stream at the requested byte count. */
    private static class BoundedInputStream extends FilterInputStream {
        /**
         * Descriptor closed together with the wrapped stream, so the WebView closing the body
         * releases it.
         */
        private final AssetFileDescriptor afd;
        /**
         * Bytes still allowed, counted from the start of the file, skipped bytes included.
         */
        private long remaining;
        BoundedInputStream(InputStream in, long limit, AssetFileDescriptor afd) {
            super(in); this.remaining = limit; this.afd = afd;
        }
        @Override public int read() throws IOException {
            if (remaining <= 0) return -1;
            int b = super.read();
            if (b >= 0) remaining--;
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) return -1;
            // Each read is shortened to the remaining allowance; once it hits zero, -1 ends the
            // stream even if the file holds more.
            int n = super.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) remaining -= n;
            return n;
        }
        @Override public long skip(long n) throws IOException {
            // Skipping is capped and charged against the allowance too.
            long s = super.skip(Math.min(n, remaining));
            if (s > 0) remaining -= s;
            return s;
        }
        /**
         * Reports the allowance rather than what the underlying stream holds.
         */
        @Override public int available() {
            return (int) Math.min(remaining, Integer.MAX_VALUE);
        }
        @Override public void close() throws IOException {
            // The file stream is closed first, then the descriptor.
            super.close();
            closeQuietly(afd);
        }
    }
}
