/*
 * Tests the DeviceMusic plugin against a Robolectric media provider and a local TestServer. It
 * covers the audio permission flow, listing songs, user-confirmed write and delete, folder moves
 * and renames, downloads into the store, uploads, and tag writing in four formats. It also covers
 * the in-WebView /_device_/ routes that stream audio with byte ranges and serve embedded cover
 * art. Songs are inserted with fixed metadata and real resource bytes, then read back through the
 * content resolver to check the plugin's effect.
 */
package com.lanrono.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class DeviceMusicTest extends BridgeHarness {
    private final TestServer server = new TestServer();

    public DeviceMusicTest() throws Exception {}

    @After public void closeServer() { server.close(); }

    /**
     * Reads a test file from the /audio/ classpath folder; CastTest reuses it.
     */
    static byte[] resource(String name) throws Exception {
        try (InputStream in = DeviceMusicTest.class.getResourceAsStream("/audio/" + name)) { return in.readAllBytes(); }
    }

    /** A song on the phone, as the media provider holds it. */
    private long song(String file, String folder, String title) throws Exception {
        // The fixed metadata is what listSongs reports. The ALBUM_ID of 9 is what the art route
        // later expects in its path.
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, file);
        v.put(Media.RELATIVE_PATH, folder);
        v.put(Media.TITLE, title);
        v.put(Media.ARTIST, "Band");
        v.put(Media.ALBUM, "LP");
        v.put(Media.ALBUM_ID, 9);
        v.put(Media.DURATION, 6000);
        v.put(Media.YEAR, 2020);
        v.put(Media.GENRE, "Rock");
        v.put(Media.MIME_TYPE, "audio/mpeg");
        Uri uri = activity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { out.write(resource(file)); }
        // The row id is the last segment of the URI the provider returns on insert.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Reads the stored bytes back from the provider, so tests can compare them with the source
     * resource after a move or a tag write.
     */
    private byte[] bytes(long id) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/" + id))) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the row's RELATIVE_PATH, or null when no row has that id.
     */
    private String folder(long id) {
        try (Cursor c = activity.getContentResolver().query(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/" + id),
                new String[]{Media.RELATIVE_PATH}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void grant() { shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO); }

    @Test
    public void audioPermissionAndListingSongs() throws Exception {
        long id = song("song.mp3", "Music/Rock/", "Uno");
        // Without the permission, checkAudio says not granted and listSongs fails with the
        // NO_PERMISSION code.
        assertFalse(call("DeviceMusic", "checkAudio", "{}").getBoolean("granted"));
        JSONObject denied = await(send("DeviceMusic", "listSongs", "{}"));
        assertEquals("NO_PERMISSION", denied.getJSONObject("error").getString("code"));

        // The request stays pending until the permission result is dispatched below.
        String pending = send("DeviceMusic", "requestAudio", "{}");
        settle();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting before dispatching the result means the plugin sees the permission in place
        // when it answers.
        grant();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(await(pending).getJSONObject("data").getBoolean("granted"));

        // file comes from DISPLAY_NAME and folder from RELATIVE_PATH, trailing slash included.
        JSONObject s = call("DeviceMusic", "listSongs", "{}").getJSONArray("songs").getJSONObject(0);
        assertEquals(id, s.getLong("id"));
        assertEquals("Uno", s.getString("title"));
        assertEquals("Band", s.getString("artist"));
        assertEquals(9, s.getLong("albumId"));
        assertEquals(2020, s.getInt("year"));
        assertEquals("song.mp3", s.getString("file"));
        assertEquals("Music/Rock/", s.getString("folder"));
        assertEquals("Rock", s.getString("genre"));
    }

    @Test
    public void writeAndDeleteAskTheUser() throws Exception {
        long id = song("song.mp3", "Music/", "Uno");
        // Four rounds: each method once confirmed and once cancelled by the user.
        for (String method : new String[]{"requestWrite", "deleteSongs"}) {
            for (int answer : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
                String pending = send("DeviceMusic", method, "{\"ids\":[" + id + "]}");
                settle();
                // The plugin launches a system IntentSender. Dispatching that request code through
                // the ActivityResultRegistry resolves the pending call, and RESULT_OK maps to
                // granted true while RESULT_CANCELED maps to false.
                int request = shadowOf(activity).getLastIntentSenderRequest().requestCode;
                activity.getActivityResultRegistry().dispatchResult(request, answer, null);
                assertEquals(answer == Activity.RESULT_OK, await(pending).getJSONObject("data").getBoolean("granted"));
            }
        }
        // An empty id list resolves as granted with no user answer dispatched.
        assertTrue(call("DeviceMusic", "requestWrite", "{\"ids\":[]}").getBoolean("granted"));
        // Without an ids field, deleteSongs rejects instead of prompting.
        assertEquals("Lista de canciones no válida", reject("DeviceMusic", "deleteSongs", "{}"));
    }

    @Test
    public void renameFolderAndMoveSongs() throws Exception {
        // Song a sits in a subfolder and b directly in Music/, which gives one success and one
        // failure below.
        long a = song("song.mp3", "Music/Rock/", "A"), b = song("song.flac", "Music/", "B");
        // Renaming replaces the last folder segment, so Music/Rock/ becomes Music/Metal/. Song b
        // has no folder of its own below Music/, so it counts as failed with that message.
        JSONObject r = call("DeviceMusic", "renameFolder", "{\"name\":\"Metal\",\"ids\":[" + a + "," + b + "]}");
        assertEquals(1, r.getInt("ok"));
        assertEquals(1, r.getInt("failed"));
        assertEquals("Está en la raíz, no en una carpeta", r.getString("error"));
        assertEquals("Music/Metal/", folder(a));
        // A name containing a slash is rejected for the whole call.
        assertEquals("Nombre no válido", reject("DeviceMusic", "renameFolder", "{\"name\":\"a/b\",\"ids\":[" + a + "]}"));

        // The folder is normalised: surrounding spaces are trimmed, // collapses and a trailing
        // slash is added, giving Music/Nuevo/. Id 999 has no row and counts as the one failure.
        r = call("DeviceMusic", "moveSongs", "{\"folder\":\" Music//Nuevo \",\"ids\":[" + a + "," + b + ",999]}");
        assertEquals(2, r.getInt("ok"));
        assertEquals(1, r.getInt("failed"));
        assertEquals("Music/Nuevo/", folder(b));
        // Moving changes only the path and leaves the file's bytes intact.
        assertArrayEquals(resource("song.flac"), bytes(b));
        // A .. segment is rejected before any song is moved.
        assertEquals("Carpeta no válida", reject("DeviceMusic", "moveSongs", "{\"folder\":\"Music/../x\",\"ids\":[" + a + "]}"));
    }

    @Test
    public void savesADownloadIntoTheMediaStore() throws Exception {
        server.files.put("/a.mp3", resource("song.mp3"));
        // Music/Web is stored as Music/Web/, the same trailing-slash form the provider reports.
        long id = call("DeviceMusic", "saveFromUrl", "{\"url\":\"" + server.url("/a.mp3") + "\",\"folder\":\"Music/Web\",\"name\":\"a.mp3\"}").getLong("id");
        assertArrayEquals(resource("song.mp3"), bytes(id));
        assertEquals("Music/Web/", folder(id));
        // IS_PENDING of 0 shows the row was published once the download finished.
        try (Cursor c = activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{Media.IS_PENDING}, "_id = ?", new String[]{"" + id}, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        // The HTTP status is appended to the error message.
        assertEquals("No se pudo guardar en el móvil: El servidor respondió 404",
            reject("DeviceMusic", "saveFromUrl", "{\"url\":\"" + server.url("/none") + "\"}"));
    }

    @Test
    public void uploadsASongAndReportsTheServersDetail() throws Exception {
        long id = song("song.opus", "Music/", "A");
        server.files.put("/up", "{\"ok\":1}".getBytes(StandardCharsets.UTF_8));
        // The server's reply body comes back verbatim, and the bytes posted are exactly the opus
        // file.
        assertEquals("{\"ok\":1}", call("DeviceMusic", "uploadSong", "{\"id\":" + id + ",\"url\":\"" + server.url("/up") + "\"}").getString("body"));
        assertArrayEquals(resource("song.opus"), server.posted.get(0));
        server.files.put("/bad", "{\"detail\":\"Ya existe\"}".getBytes(StandardCharsets.UTF_8));
        // On a 409 with a JSON detail field, that detail is appended to the rejection message.
        server.status.put("/bad", 409);
        assertEquals("No se pudo subir: Ya existe", reject("DeviceMusic", "uploadSong", "{\"id\":" + id + ",\"url\":\"" + server.url("/bad") + "\"}"));
        // A request without an id is rejected as invalid data.
        assertEquals("Datos no válidos", reject("DeviceMusic", "uploadSong", "{\"url\":\"x\"}"));
    }

    @Test
    public void writesTagsAndCoversInEveryFormat() throws Exception {
        server.files.put("/cover.jpg", resource("cover.jpg"));
        // The shared tail of the writeTags request, appended after each song's id.
        String tags = ",\"title\":\"Nuevo\",\"artist\":\"Otra\",\"album\":\"Disco\",\"year\":\"1999\",\"genre\":\"Pop\",\"coverUrl\":\"" + server.url("/cover.jpg") + "\"}";
        for (String f : new String[]{"song.mp3", "song.m4a", "song.flac"}) {
            long id = song(f, "Music/", "A");
            JSONObject r = call("DeviceMusic", "writeTags", "{\"id\":" + id + tags);
            assertTrue(r.getBoolean("cover"));
            // The copy keeps the original extension because jaudiotagger picks the format reader
            // from the file's extension.
            File back = new File(activity.getCacheDir(), "back-" + f);
            Files.write(back.toPath(), bytes(id));
            Tag t = AudioFileIO.read(back).getTag();
            assertEquals(f, "Nuevo", t.getFirst(FieldKey.TITLE));
            assertEquals("Otra", t.getFirst(FieldKey.ARTIST));
            assertEquals("Disco", t.getFirst(FieldKey.ALBUM));
            assertEquals("Pop", t.getFirst(FieldKey.GENRE));
            assertArrayEquals(f, resource("cover.jpg"), t.getFirstArtwork().getBinaryData());
        }
        long opus = song("song.opus", "Music/", "A");
        call("DeviceMusic", "writeTags", "{\"id\":" + opus + tags);
        byte[] out = bytes(opus);
        String text = new String(out, StandardCharsets.ISO_8859_1);
        // Opus is checked on raw bytes. ISO-8859-1 maps each byte to one char, so the comment text
        // can be searched directly. The artist is expected as ALBUMARTIST, and the cover as
        // METADATA_BLOCK_PICTURE.
        assertTrue(text.contains("TITLE=Nuevo") && text.contains("ALBUMARTIST=Otra") && text.contains("METADATA_BLOCK_PICTURE="));
        assertTrue(OggCheck.valid(out));

        // A JPEG stored as a song cannot be tagged; only the message prefix is checked.
        long broken = song("cover.jpg", "Music/", "Roto");
        assertTrue(reject("DeviceMusic", "writeTags", "{\"id\":" + broken + "}").startsWith("No se pudo etiquetar: El archivo está vacío o roto"));
        assertEquals("Canción no encontrada", reject("DeviceMusic", "writeTags", "{\"id\":999}"));
    }

    private WebResourceResponse get(String path, String range) {
        WebResourceRequest req = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost" + path); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return range == null ? Map.of() : Map.of("Range", range); }
        };
        return bridge.getWebViewClient().shouldInterceptRequest(bridge.getWebView(), req);
    }

    /**
     * Drains the response stream into an array.
     */
    private static byte[] body(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) { return in.readAllBytes(); }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webViewReadsDeviceAudioWithRangesAndArt() throws Exception {
        long id = song("withcover.mp3", "Music/", "A");
        // Without the audio permission the route answers 403.
        assertEquals(403, get("/_device_/audio/" + id, null).getStatusCode());
        grant();
        byte[] all = resource("withcover.mp3");
        WebResourceResponse r = get("/_device_/audio/" + id, null);
        assertEquals(200, r.getStatusCode());
        assertArrayEquals(all, body(r));
        // bytes=100-199 is inclusive, 100 bytes, and Content-Range reports the full file length
        // after the slash.
        r = get("/_device_/audio/" + id, "bytes=100-199");
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 100-199/" + all.length, r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(all, 100, 200), body(r));
        // A suffix range bytes=-50 returns the last 50 bytes.
        assertArrayEquals(java.util.Arrays.copyOfRange(all, all.length - 50, all.length), body(get("/_device_/audio/" + id, "bytes=-50")));
        // A start offset equal to the length is the first byte past the end, so the range cannot
        // be met and the route answers 416.
        assertEquals(416, get("/_device_/audio/" + id, "bytes=" + all.length + "-").getStatusCode());
        // A non-numeric id gives 400, while a numeric id with no row gives 404.
        assertEquals(400, get("/_device_/audio/x", null).getStatusCode());
        assertEquals(404, get("/_device_/audio/999", null).getStatusCode());

        // The art route takes /art/<albumId>/<id>; 9 matches what song() stores. The body must
        // begin with the JPEG start marker 0xFF 0xD8.
        r = get("/_device_/art/9/" + id, null);
        assertEquals(200, r.getStatusCode());
        byte[] jpg = body(r);
        assertEquals(0xFF, jpg[0] & 0xFF);
        assertEquals(0xD8, jpg[1] & 0xFF);
        long plain = song("song.mp3", "Music/", "B");
        // A song with no embedded picture gives 404.
        assertEquals(404, get("/_device_/art/10/" + plain, null).getStatusCode());
    }
}
