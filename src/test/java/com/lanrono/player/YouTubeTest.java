/*
 * Tests the YouTube plug-in's download path end to end. A TestServer serves the video's JSON info,
 * two thumbnails and a 6 MB audio file. The download call runs through the bridge, and the saved
 * file is checked in MediaStore and by reading its tags back with jaudiotagger. Title cleaning is
 * checked directly on the static helpers.
 */
package com.lanrono.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public class YouTubeTest extends BridgeHarness {
    private final TestServer server = new TestServer();

    public YouTubeTest() throws Exception {}

    @After public void closeServer() { server.close(); }

    /**
     * Builds one audioStreams entry; a null track leaves trackType out entirely.
     */
    private static JSONObject stream(String url, String format, String delivery, String track, int bitrate) throws Exception {
        JSONObject s = new JSONObject().put("url", url).put("format", format).put("delivery", delivery).put("bitrate", bitrate);
        return track == null ? s : s.put("trackType", track);
    }

    /** The video site's part: stream info, thumbnails and a 6 MB audio stream. */
    private String video(JSONArray streams) throws Exception {
        // The saved artwork must equal cover.jpg, so the 360-high thumbnail has to win over the
        // 3-byte one at height 90.
        server.files.put("/hq.jpg", DeviceMusicTest.resource("cover.jpg"));
        server.files.put("/lo.jpg", new byte[]{1, 2, 3});
        // With 5 MB ranges this takes two requests: 5242880 of 6291456 bytes is 83 percent, then
        // 100.
        server.files.put("/a.m4a", new byte[6 * 1024 * 1024]);
        server.files.put("/watch", new JSONObject().put("name", "Artista - Canción (Official Video) | Sello HD")
            .put("uploader", "Artista - Topic").put("audioStreams", streams)
            .put("thumbnails", new JSONArray().put(new JSONObject().put("url", server.url("/lo.jpg")).put("height", 90))
                .put(new JSONObject().put("url", server.url("/hq.jpg")).put("height", 360)))
            .toString().getBytes(StandardCharsets.UTF_8));
        return server.url("/watch");
    }

    /**
     * A download as the page starts it, with the host's demuxer set up for the file it fetches:
     * one AAC track whose samples are a whole M4A.
     */
    private JSONObject download(String options) throws Exception {
        // Answers are held until the extractor is registered for the file the plug-in is about to
        // write.
        server.hold = new java.util.concurrent.CountDownLatch(1);
        String id = send("YouTube", "download", options);
        File[] work = {};
        // Polls every 10 ms, up to 500 times, for the plug-in's yt- work folder; if none appears,
        // work[0] throws.
        for (int i = 0; i < 500 && work.length == 0; i++) {
            Thread.sleep(10);
            work = activity.getCacheDir().listFiles((d, n) -> n.startsWith("yt-"));
        }
        // Registers one AAC track for raw.m4a whose sample data is song.m4a, so extraction under
        // Robolectric yields a whole M4A.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(work[0], "raw.m4a").getAbsolutePath()),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), DeviceMusicTest.resource("song.m4a"));
        server.hold.countDown();
        JSONObject a = await(id);
        // A failed download becomes an AssertionError carrying the plug-in's message.
        if (!a.getBoolean("success")) throw new AssertionError(a.getJSONObject("error").optString("message"));
        return a.getJSONObject("data");
    }

    /**
     * The download test expects /a.m4a, the progressive original M4A, to be fetched, so the
     * dubbed, DASH and WEBMA entries must be passed over.
     */
    private JSONArray good() throws Exception {
        return new JSONArray().put(stream(server.url("/dub.m4a"), "M4A", "PROGRESSIVE_HTTP", "DUBBED", 256))
            .put(stream(server.url("/dash.m4a"), "M4A", "DASH", "ORIGINAL", 192))
            .put(stream(server.url("/a.webm"), "WEBMA", "PROGRESSIVE_HTTP", "ORIGINAL", 160))
            .put(stream(server.url("/a.m4a"), "M4A", "PROGRESSIVE_HTTP", "ORIGINAL", 128));
    }

    @Test
    public void downloadsTagsAndSavesTheVideosAudio() throws Exception {
        String progress = listen("YouTube", "progress");
        String url = video(good());
        JSONObject r = download("{\"url\":\"" + url + "\"}");
        // The name "Artista - Canción (Official Video) | Sello HD" is cleaned and split into
        // artist and title.
        assertEquals("Canción", r.getString("title"));
        assertEquals("Artista", r.getString("artist"));
        assertTrue(server.requests.contains("GET /a.m4a bytes=0-5242879"));
        assertTrue(server.requests.contains("GET /a.m4a bytes=5242880-10485759"));
        List<JSONObject> ev = events(progress);
        assertEquals(83, ev.get(0).getInt("percent"));
        assertEquals(100, ev.get(1).getInt("percent"));

        Uri uri = Uri.parse(Media.EXTERNAL_CONTENT_URI + "/" + r.getLong("id"));
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{Media.DISPLAY_NAME, Media.RELATIVE_PATH}, null, null, null)) {
            c.moveToFirst();
            assertEquals("Artista - Canción.m4a", c.getString(0));
            // With no folder option given, the file lands in Music/Descargas/.
            assertEquals("Music/Descargas/", c.getString(1));
        }
        File back = new File(activity.getCacheDir(), "back.m4a");
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { Files.write(back.toPath(), in.readAllBytes()); }
        Tag t = AudioFileIO.read(back).getTag();
        assertEquals("Canción", t.getFirst(FieldKey.TITLE));
        assertEquals("Artista", t.getFirst(FieldKey.ARTIST));
        assertArrayEquals(DeviceMusicTest.resource("cover.jpg"), t.getFirstArtwork().getBinaryData());
    }

    @Test
    public void serverIgnoringRangesCallerNamesAndRefusals() throws Exception {
        server.ranges = false;
        String url = video(good());
        // A caller's title replaces the parsed one, while the artist still comes from the video
        // name.
        JSONObject r = download("{\"url\":\"" + url + "\",\"title\":\"Mi título\",\"folder\":\"Music/YT/\"}");
        assertEquals("Mi título", r.getString("title"));
        assertEquals("Artista", r.getString("artist"));
        // Without range support the whole file arrives in one GET.
        assertEquals(1, server.requests.stream().filter(q -> q.startsWith("GET /a.m4a")).count());

        assertEquals("Falta el enlace", reject("YouTube", "download", "{\"url\":\"  \"}"));
        // Neither entry is an original progressive M4A, so the download is refused.
        JSONArray none = new JSONArray().put(stream(server.url("/dub.m4a"), "M4A", "PROGRESSIVE_HTTP", "DUBBED", 256))
            .put(stream(server.url("/dash.m4a"), "M4A", "DASH", null, 192));
        assertEquals("No se pudo descargar: Este vídeo no tiene audio M4A descargable",
            reject("YouTube", "download", "{\"url\":\"" + video(none) + "\"}"));
    }

    @Test
    public void titlesAreCleanedOfNoise() {
        assertEquals("A - B", YouTubePlugin.cleanTitle("A - B (Official Video) | Label HD"));
        // A bracketed tag goes, but a pipe suffix that is not noise stays.
        assertEquals("A - B | Live at Home", YouTubePlugin.cleanTitle("A - B [Lyrics] | Live at Home"));
        // With no " - " separator there is no artist, and the cleaned name is the title.
        String[] at = YouTubePlugin.parseArtistTitle("Solo Title (Audio)");
        assertEquals(null, at[0]);
        assertEquals("Solo Title", at[1]);
    }
}
