/*
 * Turns a list of art URLs plus a shape and optional ring color into a stable content URI, then
 * renders and caches the image lazily when that URI is opened. uriFor filters the URLs, hashes
 * them with the shape and ring into a key, and stores an Entry in the static keys map. openFile
 * looks the key up, loads art through loadFirst or mosaic, composes it with VinylArt or square,
 * and writes it to the cache directory. A key can be rendered only after uriFor has registered it
 * in the same process; an already cached file is served without an entry.
 */
package com.lanrono.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Serves rendered art at content://com.lanrono.player.carart/<hash> URIs to
 *  trusted callers. The rendered image is cached on disk as car-art/<hash>.img
 *  and regenerated once it is older than a week. */
public class CarArtProvider extends ContentProvider {
    static final String AUTHORITY = "com.lanrono.player.carart";
    static final char MOSAIC = 'm';
    /** Part of the key, so a change in drawing yields new URIs. */
    private static final int DRAW_VERSION = 4;
    static final char VINYL = 'v', COVER = 'c', ROUND = 'r';

    /**
     * A ring of 0 leaves the ring out of the key entirely.
     */
    static Uri uriFor(List<String> urls, char shape) { return uriFor(urls, shape, 0); }
    /** ring = ring color, 0 = none given. Part of the key. */
    static Uri uriFor(List<String> urls, char shape, int ring) {
        // Null, empty and blob: URLs are dropped before hashing, so they never change the key or
        // reach the loaders.
        List<String> ok = new ArrayList<>();
        for (String u : urls) if (u != null && !u.isEmpty() && !u.startsWith("blob:")) ok.add(u);
        // Keys are built from strings like these: DRAW_VERSION 4, shape 'v', ring 0 and URLs a, b
        // give "4|v||a|b"; ring 0xff0000 gives "4|v|ff0000||a|b".
        String key = hash(DRAW_VERSION + "|" + shape + "|"
                + (ring == 0 ? "" : Integer.toHexString(ring) + "|") + "|" + TextUtils.join("|", ok));
        // Each call overwrites any entry for the same key with the same content; openFile needs
        // this entry to render.
        keys.put(key, new Entry(ok, shape, ring));
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(key).build();
    }

    /** Returns the first URL that loads as real art. URLs that gave a
     *  placeholder, and device art that failed to load, are remembered and
     *  skipped. */
    private static final Set<String> bad = ConcurrentHashMap.newKeySet();
    static Bitmap loadFirst(Context ctx, List<String> urls, int size) {
        for (String u : urls) {
            // bad lives for the whole process, so a skipped URL is not retried until restart.
            if (bad.contains(u)) continue;
            Bitmap b = load(ctx, u, size);
            // A null bitmap or one only 1 pixel wide counts as a failed load.
            if (b != null && b.getWidth() > 1) {
                if (!isPlaceholder(b)) return b;
                bad.add(u);
            } else if (u.startsWith("/_device_/")) bad.add(u);
        }
        // Null when every URL was skipped, failed or was a placeholder.
        return null;
    }

    /** Blue on every probe point, a dark centre and a transparent or dark corner. */
    static boolean isPlaceholder(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        // Each of the four probes, at 15% and 85% along the midlines, must have red at most 40,
        // green 60 to 130 and blue at least 170.
        for (float[] p : new float[][]{{.5f,.15f},{.15f,.5f},{.85f,.5f},{.5f,.85f}}) {
            int c = b.getPixel((int)(p[0]*w), (int)(p[1]*h));
            int r = c>>16 & 255, g = c>>8 & 255, bl = c & 255;
            if (r > 40 || g < 60 || g > 130 || bl < 170) return false;
        }
        // The centre fails the test if any channel is above 70.
        int c = b.getPixel(w/2, h/2);
        if (Math.max(c>>16 & 255, Math.max(c>>8 & 255, c & 255)) > 70) return false;
        // The corner sample sits at 1/32 of width and height; it must have alpha below 20 or every
        // channel below 25.
        int corner = b.getPixel(w/32, h/32);
        return corner>>>24 < 20
                || Math.max(corner>>16 & 255, Math.max(corner>>8 & 255, corner & 255)) < 25;
    }
    private static Bitmap mosaic(Context ctx, List<String> urls, int size) {
        List<Bitmap> got = new ArrayList<>();
        // Each URL is tried on its own, so a failed one does not stop the rest; tiles load at half
        // size and stop at four.
        for (int i = 0; i < urls.size() && got.size() < 4; i++) {
            Bitmap b = loadFirst(ctx, urls.subList(i, i + 1), size / 2);
            if (b != null) got.add(b);
        }
        // With fewer than two tiles, there is no mosaic: the single cover, or null, is returned
        // instead.
        if (got.size() < 2) return got.isEmpty() ? null : got.get(0);
        return VinylArt.mosaic(got, size);
    }

    /** Device art is decoded with power-of-two downsampling; http URLs are
     *  downloaded. Any failure gives null. */
    private static Bitmap load(Context ctx, String url, int size) {
        // Any exception, including a bad number in a device path, falls through to null.
        try {
            if (url.startsWith("/_device_/art/")) {
                // Device URLs have the form /_device_/art/<a>/<b>, where both parts parse as
                // longs.
                String[] p = url.substring("/_device_/art/".length()).split("/");
                File f = DeviceMediaClient.artFile(ctx, Long.parseLong(p[0]), Long.parseLong(p[1]));
                if (f == null) return null;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                o.inSampleSize = 1;
                // The sample size doubles while the smaller side stays at least size: 1200x1000
                // with size 320 stops at 2, decoding 600x500.
                while (Math.min(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= size)
                    o.inSampleSize *= 2;
                o.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            } else if (url.startsWith("http")) {
                byte[] b = MediaFiles.download(url, "Musikote");
                return b != null ? BitmapFactory.decodeByteArray(b, 0, b.length) : null;
            }
        } catch (Exception e) {}
        return null;
    }

    /** Renders the art for the key if it is missing or older than MAX_AGE and
     *  returns the cached file read-only. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String key = uri.getLastPathSegment();
        // The key must be 24 lowercase hex characters, the length hash produces, and
        // NowPlayingService.trusted must accept the caller.
        if (key == null || !key.matches("[0-9a-f]{24}")
                || !NowPlayingService.trusted(getCallingPackage(), Binder.getCallingUid()))
            throw new FileNotFoundException(String.valueOf(uri));
        File dir = new File(getContext().getCacheDir(), "car-art");
        File f = new File(dir, key + ".img");
        // Render once per key even when requests arrive together.
        synchronized (key.intern()) {
            Entry e = keys.get(key);
            // A stale file is regenerated only when its entry is known; without one, the old file
            // is still served.
            if (!f.exists() || (e != null && System.currentTimeMillis() - f.lastModified() > MAX_AGE)) {
                if (e == null) throw new FileNotFoundException(String.valueOf(uri));
                // Vinyl and mosaic both render at VINYL_SIZE.
                boolean vinyl = e.shape == VINYL || e.shape == MOSAIC;
                Bitmap cover = e.shape == MOSAIC
                        ? mosaic(getContext(), e.urls, VINYL_SIZE) : loadFirst(getContext(), e.urls, vinyl ? VINYL_SIZE : COVER_SIZE);
                // With no cover, COVER and ROUND fall back to a vinyl render with a null cover.
                Bitmap bmp = (vinyl || cover == null)
                        ? VinylArt.render(cover, VINYL_SIZE, e.ring)
                        : e.shape == ROUND ? VinylArt.round(square(cover, COVER_SIZE), e.ring) : square(cover, COVER_SIZE);
                dir.mkdirs();
                // JPEG for plain covers, PNG otherwise. Written to a temp file
                // and renamed so a partly written file is never served.
                File tmp = new File(dir, key + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    // JPEG is used only for a cover shape that found real art.
                    if (e.shape == COVER && cover != null)
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    else bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception ex) { throw new FileNotFoundException(ex.getMessage()); }
                // If the rename fails, the old file is deleted and the rename is tried once more.
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
            }
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Held only in memory, so keys registered before a process restart cannot be rendered again.
     */
    private static final Map<String, Entry> keys = new ConcurrentHashMap<>();
    /**
     * Seven days in milliseconds: 604,800,000.
     */
    private static final long MAX_AGE = 7 * 24 * 3_600_000L;
    private static final class Entry {
        final List<String> urls; final char shape; final int ring;
        Entry(List<String> u, char s, int r) { urls = u; shape = s; ring = r; }
    }
    /**
     * Output sizes in pixels.
     */
    private static final int VINYL_SIZE = 320, COVER_SIZE = 600;

    /**
     * Centre-crops to a square and scales down only above max: 1000x800 crops at x offset 100 to
     * 800x800, then scales to 600.
     */
    private static Bitmap square(Bitmap b, int max) {
        int side = Math.min(b.getWidth(), b.getHeight());
        Bitmap sq = Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
        return side > max ? Bitmap.createScaledBitmap(sq, max, max, true) : sq;
    }

    /**
     * The 24 hex characters come from the first 12 SHA-1 bytes, which is the pattern openFile
     * accepts.
     */
    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 12; i++) b.append(String.format("%02x", d[i])); // first 96 bits as hex
            return b.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/*"; }
    /**
     * Only openFile and getType serve data; the table operations return null or 0.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
