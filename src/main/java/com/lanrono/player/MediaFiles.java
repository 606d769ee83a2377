/*
 * Static helpers with no shared state. download reads a URL into memory through copy, and copy
 * also streams response bodies in LanMediaServer. insertAudio creates a pending MediaStore audio
 * row, using cleanFolder for its relative path, streams the song into it and then clears the
 * pending flag; if any step fails it deletes the row. tagFile uses jaudiotagger to write the text
 * tags through set and to replace the cover art, then commits the file.
 */
package com.lanrono.player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;
import org.jaudiotagger.tag.reference.PictureTypes;

/** Helpers shared by the plug-ins and the art provider: HTTP, streams, MediaStore and tags. */
final class MediaFiles {
    /**
     * Only static members, so there are no instances.
     */
    private MediaFiles() {}

    /** GET with that User-Agent, redirects followed: the body, or null for a null URL or any failure. */
    static byte[] download(String url, String userAgent) {
        if (url == null) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // A stalled server ends in a timeout after 15 s to connect or 30 s between reads. The
            // timeout is caught below and returns null instead of blocking the caller.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", userAgent);
            // Integer division keeps 200–299; a 304 or 404 returns null. getResponseCode can
            // itself throw, and that lands in the catch.
            if (c.getResponseCode() / 100 != 2) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                copy(in, bo);
                return bo.toByteArray();
            }
        } catch (Exception e) {
            // This also catches a malformed URL, and the ClassCastException a non-HTTP scheme
            // would raise at the cast.
            return null;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        // Copying stops at end of stream. Neither stream is closed here: the caller owns both.
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** "Music//Rock " gives "Music/Rock/"; null for a missing folder or one with a bad segment. */
    static String cleanFolder(String folder) {
        if (folder == null) return null;
        StringBuilder out = new StringBuilder();
        // Trimming first and skipping empty segments turns "Music//Rock " into Music, Rock.
        // Leading and trailing slashes vanish.
        for (String seg : folder.trim().split("/")) {
            String s = seg.trim();
            if (s.isEmpty()) continue;
            // One bad segment rejects the whole path: "a/../b" and "Rock:Live" both give null.
            if (s.equals(".") || s.equals("..") || s.matches(".*[\\\\:*?\"<>|].*")) return null;
            out.append(s).append('/');
        }
        // Input of only slashes or spaces has no segments and gives null, so insertAudio leaves
        // RELATIVE_PATH unset.
        return out.length() == 0 ? null : out.toString();
    }

    /** A new MediaStore song written from the stream, pending until complete; its id. */
    static long insertAudio(ContentResolver cr, InputStream in, String folder, String name) throws IOException {
        ContentValues v = new ContentValues();
        if (name != null && !name.isEmpty()) v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        String rel = cleanFolder(folder);
        if (rel != null) v.put(MediaStore.Audio.Media.RELATIVE_PATH, rel);
        // While IS_PENDING is 1 the row stays hidden from other apps, so no one sees a
        // half-written file.
        v.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // If insert fails there is no row yet, so nothing needs deleting.
        if (uri == null) throw new IOException("MediaStore no creó la canción");
        try {
            try (OutputStream out = cr.openOutputStream(uri)) {
                if (out == null) throw new IOException("No se pudo escribir la canción");
                copy(in, out);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Audio.Media.IS_PENDING, 0);
            // Clearing IS_PENDING only after the stream is fully copied and closed makes the song
            // visible complete.
            cr.update(uri, done, null, null);
            // The id is the numeric last segment of the inserted URI.
            return ContentUris.parseId(uri);
        } catch (IOException | RuntimeException e) {
            // The partly written row is removed, and the same exception is rethrown to the caller.
            cr.delete(uri, null, null);
            throw e;
        }
    }

    /**
     * Writes the tags with jaudiotagger, which picks the format by the file's extension. A null
     * value leaves that tag as it is; the album artist falls back to albumArtistFrom.
     */
    static void tagFile(File f, String title, String artist, String albumArtist, String albumArtistFrom,
                        String album, String year, String genre, byte[] cover) throws Exception {
        AudioFile af = AudioFileIO.read(f);
        // A file without a tag gets a default one for its format, so the set calls always have
        // somewhere to write.
        Tag tag = af.getTagOrCreateAndSetDefault();
        set(tag, FieldKey.TITLE, title);
        set(tag, FieldKey.ARTIST, artist);
        set(tag, FieldKey.ALBUM_ARTIST, albumArtist != null ? albumArtist : albumArtistFrom);
        set(tag, FieldKey.ALBUM, album);
        set(tag, FieldKey.YEAR, year);
        set(tag, FieldKey.GENRE, genre);
        if (cover != null) {
            // The MIME type comes from the image's leading bytes, not from any name.
            String mime = ImageFormats.getMimeTypeForBinarySignature(cover);
            // Existing pictures are deleted first, so the new cover replaces them instead of
            // adding one more.
            tag.deleteArtworkField();
            if (tag instanceof FlacTag) {
                // Android's artwork cannot measure the image, which FLAC's field asks for: 0 = unknown.
                tag.setField(((FlacTag) tag).createArtworkField(cover, PictureTypes.DEFAULT_ID, mime, "", 0, 0, 0, 0));
            } else {
                Artwork art = ArtworkFactory.getNew();
                art.setBinaryData(cover);
                art.setMimeType(mime);
                art.setPictureType(PictureTypes.DEFAULT_ID);
                tag.setField(art);
            }
        }
        // Nothing reaches the file until commit writes the changed tag.
        af.commit();
    }

    private static void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value == null) return;
        // Whitespace-only text deletes the field; anything else is stored trimmed, so " Queen "
        // becomes "Queen".
        if (value.trim().isEmpty()) tag.deleteField(key);
        else tag.setField(key, value.trim());
    }
}
