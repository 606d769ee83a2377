/*
 * Robolectric tests of the car art provider and the playback notification's cover. cover() draws a
 * solid-colour PNG, serves it from TestServer and returns its URL; open() reads a provider URI
 * back as a Bitmap through the ContentResolver. assertColor compares pixels with a small
 * tolerance. The tests check the output size and pixels of each art mode, reuse without a second
 * fetch, refusal of unknown keys and of another calling uid, and the large icon that a NowPlaying
 * update puts on notification 7.
 */
package com.lanrono.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

/**
 * Native graphics mode makes Robolectric draw and decode bitmaps with real pixels, which the
 * getPixel checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtTest extends BridgeHarness {
    private final TestServer server = new TestServer();

    /**
     * The field initializer can throw a checked exception, so the constructor has to declare it.
     */
    public ArtTest() throws Exception {}

    @After public void closeServer() {
        // Puts back the calling uid changed by refusesUntrustedCallersAndUnknownKeys, so later
        // tests run as the app again.
        ShadowBinder.reset();
        server.close();
    }

    /**
     * Makes a w×h bitmap of one colour, stores it as PNG under "/name" on the server, and returns
     * the URL that serves it.
     */
    private String cover(String name, int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        server.files.put("/" + name, out.toByteArray());
        return server.url("/" + name);
    }

    private Bitmap open(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void rendersCoversVinylMosaicAndRoundArtForTrustedCallers() throws Exception {
        // Red is 800×600, not square, so the 'c' result shows both the crop and the cap.
        String red = cover("red.png", Color.RED, 800, 600), green = cover("green.png", Color.GREEN, 200, 200);
        Bitmap c = open(CarArtProvider.uriFor(List.of(red), 'c'));
        // Cropped square, capped at 600.
        assertEquals(600, c.getWidth());
        assertEquals(600, c.getHeight());
        // (300, 300) is the centre of the 600×600 result.
        assertColor(Color.RED, c.getPixel(300, 300));

        Bitmap v = open(CarArtProvider.uriFor(List.of(red), 'v'));
        assertEquals(320, v.getWidth());
        // The label round the hole carries the cover; the disc around it is dark.
        assertColor(Color.RED, v.getPixel(160, 120));
        // (160, 8) is near the top centre, outside the label, where the red channel must stay
        // under 60.
        assertTrue(Color.red(v.getPixel(160, 8)) < 60);

        Bitmap m = open(CarArtProvider.uriFor(Arrays.asList(red, green), 'm'));
        // The 2x2 mosaic is the vinyl's label.
        assertColor(Color.RED, m.getPixel(120, 120));
        // The two probes lie on either side of x = 160, so the two covers take different tiles.
        assertColor(Color.GREEN, m.getPixel(200, 120));
        // The 'r' mode with an extra colour: its corner must be fully transparent and its centre
        // must show the green cover.
        Bitmap r = open(CarArtProvider.uriFor(List.of(green), 'r', Color.BLUE));
        assertEquals(0, Color.alpha(r.getPixel(0, 0)));
        assertColor(Color.GREEN, r.getPixel(r.getWidth() / 2, r.getHeight() / 2));

        // Served again from the cache, not fetched.
        int fetched = server.requests.size();
        open(CarArtProvider.uriFor(List.of(red), 'c'));
        assertEquals(fetched, server.requests.size());
        // A missing cover gives the vinyl.
        assertEquals(320, open(CarArtProvider.uriFor(List.of(server.url("/none.png")), 'c')).getWidth());
    }

    @Test
    public void refusesUntrustedCallersAndUnknownKeys() throws Exception {
        Uri uri = CarArtProvider.uriFor(List.of(cover("red.png", Color.RED, 100, 100)), 'c');
        // One key has the right shape but is unknown, and one carries dots and an encoded slash;
        // opening either must fail with FileNotFoundException.
        for (Uri u : new Uri[]{Uri.parse("content://com.lanrono.player.carart/0123456789abcdef01234567"),
                Uri.parse("content://com.lanrono.player.carart/..%2Fx")}) {
            try { open(u); fail(u.toString()); } catch (FileNotFoundException expected) {}
        }
        // Uid 5001 has no package mapped, and either refusal exception is accepted.
        ShadowBinder.setCallingUid(5001);
        try { open(uri); fail(); } catch (FileNotFoundException | SecurityException expected) {}
    }

    @Test
    public void notificationShowsTheCover() throws Exception {
        String red = cover("red.png", Color.RED, 300, 300);
        // The update carries the cover URL in artworks, and deliver() hands the started-service
        // intents to NowPlayingService.
        call("NowPlaying", "update", "{\"key\":\"s\",\"title\":\"S\",\"playing\":true,\"artworks\":[\"" + red + "\"]}");
        deliver();
        // Each step calls deliver() again, so intents sent later are also run, until notification
        // 7 carries a large icon.
        until(() -> {
            try { deliver(); } catch (Exception e) { throw new RuntimeException(e); }
            Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
            return n != null && n.extras.getParcelable(Notification.EXTRA_LARGE_ICON) != null;
        });
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        Bitmap big = ((android.graphics.drawable.Icon) n.extras.getParcelable(Notification.EXTRA_LARGE_ICON)).getBitmap();
        assertNotNull(big);
        assertColor(Color.RED, big.getPixel(big.getWidth() / 2, big.getHeight() / 2));
    }

    /** Each channel within 16 (JPEG moves them a little). */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 16);
        }
    }

    /**
     * Wraps Shadows.shadowOf for the NotificationManager, whose shadow lists the posted
     * notifications.
     */
    private static org.robolectric.shadows.ShadowNotificationManager shadowOf(NotificationManager nm) {
        return org.robolectric.Shadows.shadowOf(nm);
    }
}
