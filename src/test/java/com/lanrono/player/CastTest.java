/*
 * Exercises the Cast plugin end to end through the bridge harness: device availability, connecting
 * through the route chooser, disconnecting, and the rejection when no Cast context exists. It also
 * covers loading a phone song, which the plugin re-serves over the phone's Wi-Fi address so the
 * receiver can fetch it. The helpers reach into the plugin's private fields by reflection to read
 * the Cast context, the session and the LAN server. The tests assert on the newest event of each
 * listener, so every check runs after the call or the settle that produced it.
 */
package com.lanrono.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore.Audio.Media;

import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class CastTest extends BridgeHarness {
    /**
     * Reads the plugin's private castCtx field by reflection and rethrows any failure unchecked,
     * so callers need no throws clause.
     */
    private CastContext cast() {
        try { return (CastContext) get(bridge.getPlugin("Cast").getInstance(), "castCtx"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private RemoteMediaClient receiver() {
        // Only meaningful after select has created a session; the tests call it only after
        // selecting a device.
        return cast().getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    /**
     * Gives the newest event, which reflects the state after the latest call; an empty list makes
     * List.get(-1) throw.
     */
    private JSONObject last(String listener) throws Exception {
        List<JSONObject> ev = events(listener);
        return ev.get(ev.size() - 1);
    }

    /** The phone's Wi-Fi address, pointed at this machine. */
    private void wifi() throws Exception {
        // Loopback makes the LAN URLs the plugin builds reachable from this JVM, which the ranged
        // read below relies on.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /**
     * Inserts an untagged copy of the mp3 resource into the media provider. The returned row id is
     * the one used in /_device_/audio/ URLs.
     */
    private long song() throws Exception {
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, "song.mp3");
        Uri uri = activity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { out.write(DeviceMusicTest.resource("song.mp3")); }
        return Long.parseLong(uri.getLastPathSegment());
    }

    @Test
    public void stateConnectAndDisconnect() throws Exception {
        String state = listen("Cast", "state");
        // Before any device is reported, the first state event already says unavailable.
        assertFalse(last(state).getBoolean("available"));
        cast().setDeviceAvailable(true);
        settle();
        assertTrue(last(state).getBoolean("available"));
        assertFalse(last(state).getBoolean("connected"));

        // Connect opens the media route chooser, and select then stands in for the user picking
        // the device.
        call("Cast", "connect", "{}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        cast().select("Salón");
        settle();
        assertTrue(last(state).getBoolean("connected"));
        assertEquals("Salón", last(state).getString("device"));

        // After disconnect the device name is reported as an empty string, not removed.
        call("Cast", "disconnect", "{}");
        assertFalse(last(state).getBoolean("connected"));
        assertEquals("", last(state).getString("device"));

        // A phone without Google Play services has no Cast context.
        controller.pause().stop().destroy();
        set(CastContext.class, "instance", null);
        // The order matters: the activity is destroyed and the cached singleton is cleared before
        // Play services are switched off. Only then does the relaunched plugin start with no Cast
        // context, so connect rejects.
        CastContext.playServices = false;
        launch();
        assertEquals("Cast no disponible", reject("Cast", "connect", "{}"));
    }

    @Test
    public void loadsPhoneSongsThroughTheLanServerAndFollowsThem() throws Exception {
        // The audio permission lets the plugin read the phone song it has to serve.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        long id = song();
        String media = listen("Cast", "media");
        cast().setDeviceAvailable(true);
        cast().select("Salón");
        settle();
        String url = "https://localhost/_device_/audio/" + id;
        String load = "{\"url\":\"" + url + "\",\"title\":\"T\",\"artist\":\"A\",\"contentType\":\"audio/mpeg\",\"cover\":\"https://localhost/_device_/art/1/" + id + "\"}";
        // With no Wi-Fi address there is nothing the receiver could reach, so load rejects before
        // anything is sent.
        assertEquals("El móvil no está en una wifi: el Chromecast no puede leer esta canción", reject("Cast", "load", load));

        wifi();
        call("Cast", "load", load);
        String lan = receiver().getMediaInfo().getContentId();
        assertTrue(lan, lan.matches("http://127\\.0\\.0\\.1:\\d+/audio/" + id));
        // The cover is rewritten the same way, so its URL equals the audio URL with /audio/
        // swapped for /art/1/.
        assertEquals(lan.replace("/audio/", "/art/1/"), receiver().getMediaInfo().getMetadata().getImages().get(0).getUrl().toString());
        until(() -> receiver().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        settle();
        JSONObject playing = last(media);
        assertTrue(playing.getBoolean("playing"));
        // Duration is in seconds, and the test song lasts about 6 s.
        assertEquals(6.0, playing.getDouble("duration"), 0.1);

        // The receiver's ranged reads.
        HttpURLConnection c = (HttpURLConnection) new URL(lan).openConnection();
        // The range is inclusive: bytes=10-19 is 10 bytes, offsets 10 through 19, hence
        // copyOfRange(10, 20) and status 206.
        c.setRequestProperty("Range", "bytes=10-19");
        assertEquals(206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(DeviceMusicTest.resource("song.mp3"), 10, 20), in.readAllBytes());
        }

        call("Cast", "toggle", "{}");
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver().getMediaStatus().getPlayerState());
        // Seeking to 4.5 s of the roughly 6 s song means the 2000 ms played after the next toggle
        // runs past the end: 4.5 + 2 = 6.5 s.
        call("Cast", "seek", "{\"t\":4.5}");
        assertEquals(4.5, last(media).getDouble("time"), 0.01);
        call("Cast", "volume", "{\"level\":0.3}");
        assertEquals(0.3, ((CastSession) get(bridge.getPlugin("Cast").getInstance(), "session")).getVolume(), 0);
        call("Cast", "toggle", "{}");
        run(2000);
        // Exactly one finished event is expected, so a duplicate end report would fail here.
        long finished = events(media).stream().filter(e -> e.optBoolean("finished")).count();
        assertEquals(1, finished);
        assertFalse(last(media).getBoolean("playing"));

        // Outside URLs go as they are; stop reaches the receiver.
        call("Cast", "load", "{\"url\":\"http://127.0.0.1:9/x.mp3\"}");
        // A URL not under /_device_/ reaches the receiver unchanged.
        assertEquals("http://127.0.0.1:9/x.mp3", receiver().getMediaInfo().getContentId());
        call("Cast", "stop", "{}");
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, receiver().getMediaStatus().getIdleReason());

        // Session end stops the server.
        call("Cast", "disconnect", "{}");
        // After disconnect the LAN helper's server field is null.
        assertNull(get(get(bridge.getPlugin("Cast").getInstance(), "lan"), "server"));
    }
}
