/*
 * Exercises the NowPlaying plug-in and NowPlayingService through the bridge harness. Page calls
 * publish state, deliver() runs the service, and the test reads back the notification, the media
 * session's playback state and metadata, and the events the page would receive. Notification
 * buttons are pressed by replaying each PendingIntent's saved Intent into startService. Session
 * transport is driven through controller() with a package name and uid. Results are checked
 * against the page's events or against the engine from AudioEngine.get, and TestServer supplies
 * queue items as short WAV tracks.
 */
package com.lanrono.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class NowPlayingTest extends BridgeHarness {
    /**
     * A fresh server for each test instance, which closeServer stops after every test.
     */
    private final TestServer server = new TestServer();

    /**
     * Declared only because the TestServer constructor can throw IOException.
     */
    public NowPlayingTest() throws Exception {}

    @After public void closeServer() { server.close(); }

    private Notification shown() {
        // Reads the notification posted under id 7 through Robolectric's NotificationManager
        // shadow; null when nothing is posted under that id.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
    }

    /**
     * Casts what the harness publishes under mPlaybackState, so each call reads the latest state
     * rather than a copy taken earlier.
     */
    private PlaybackStateCompat playback() throws Exception { return (PlaybackStateCompat) published("mPlaybackState"); }

    private String customAction(String id) throws Exception {
        // Returns the display name of the custom action with this id, or null when the session
        // offers no such action; the tests use it to watch labels flip.
        for (PlaybackStateCompat.CustomAction a : playback().getCustomActions()) if (a.getAction().equals(id)) return a.getName().toString();
        return null;
    }

    /** The system pressing a notification button. */
    private void press(Notification n, int button) throws Exception {
        // Buttons are indexed as the service orders them: the last test shows 0 goes back, 1
        // toggles play and pause, and 2 goes forward.
        PendingIntent pi = n.actions[button].actionIntent;
        activity.startService(shadowOf(pi).getSavedIntent());
        deliver();
    }

    /**
     * Position and duration are in seconds here, so 12.5 must reach the session as 12500 ms.
     */
    private static final String SONG = "{\"key\":\"s1\",\"title\":\"Song\",\"artist\":\"Band\",\"album\":\"LP\",\"playing\":true,\"position\":12.5,\"duration\":200}";

    @Test
    public void pageStateShowsTheNotificationAndActionsGoBackToThePage() throws Exception {
        String actions = listen("NowPlaying", "action");
        call("NowPlaying", "update", SONG);
        deliver();
        Notification n = shown();
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().getState());
        assertEquals(12500, playback().getPosition());
        assertEquals("Song", ((MediaMetadataCompat) published("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        press(n, 1);
        // The session takes milliseconds and the page gets seconds: 30000 ms arrives as position
        // 30.0.
        controller("com.android.systemui", 1000, "onSeekTo", 30000L);
        settle();
        List<JSONObject> ev = events(actions);
        // Events keep their order, so the button press is first and the seek second.
        assertEquals("pause", ev.get(0).getString("action"));
        assertEquals("seek", ev.get(1).getString("action"));
        assertEquals(30.0, ev.get(1).getDouble("position"), 0);

        // Handed back to an engine with nothing loaded: the service goes.
        call("NowPlaying", "clear", "{}");
        assertNull(deliver());
        assertNull(shown());
    }

    @Test
    public void taskShowsProgressThenGoes() throws Exception {
        // Progress 3 of max 10 must come through unchanged into the notification's progress
        // extras.
        call("NowPlaying", "task", "{\"text\":\"Descargando\",\"progress\":3,\"max\":10}");
        deliver();
        Notification n = shown();
        assertEquals("Descargando", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        call("NowPlaying", "taskDone", "{}");
        assertNull(deliver());
        assertNull(shown());
    }

    @Test
    public void favouritesFromThePageTheSessionAndShuffleFromTheCar() throws Exception {
        call("NowPlaying", "update", SONG);
        deliver();
        // Before the page marks s1, the fav action offers to add.
        assertEquals("Favorito", customAction("fav"));
        // The page marking the current key s1 flips the label to the remove wording.
        call("NowPlaying", "fav", "{\"key\":\"s1\",\"fav\":true}");
        deliver();
        assertEquals("Quitar de favoritos", customAction("fav"));

        // While the page lives, the session's fav is the page's to answer.
        String actions = listen("NowPlaying", "action");
        controller("com.google.android.projection.gearhead", 5000, "onCustomAction", "fav", null);
        assertEquals("fav", events(actions).get(0).getString("action"));
        // An untrusted controller is ignored.
        controller("com.other.app", 5001, "onCustomAction", "fav", null);
        assertEquals(1, events(actions).size());

        // Without the page, the engine's track is marked natively and kept for the page.
        call("NowPlaying", "clear", "{}");
        // Clearing this static listener is what takes the page away for the rest of the test.
        NowPlayingService.listener = null;
        call("Engine", "setQueue", "{\"items\":" + server.items(3, 8000) + ",\"index\":0,\"start\":true}");
        deliver();
        controller("com.google.android.projection.gearhead", 5000, "onCustomAction", "fav", null);
        deliver();
        // With index 0 current, the mark is stored natively as "1" under that item's key k0,
        // waiting for the page.
        assertEquals("1", NowPlayingService.pendingFavs(activity).getString("k0", null));
        assertEquals("Quitar de favoritos", customAction("fav"));
        controller("com.google.android.projection.gearhead", 5000, "onCustomAction", "shuffle", null);
        deliver();
        // Shuffle from the car goes straight to the engine, and the label then shows the new
        // value.
        assertTrue(AudioEngine.get(activity).shuffle);
        assertEquals("Aleatorio: sí", customAction("shuffle"));
    }

    @Test
    public void notificationPermissionAndScreenFlag() throws Exception {
        // send leaves the call pending; it is answered only once the permission result arrives.
        String pending = send("NowPlaying", "requestNotifications", "{}");
        settle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(await(pending).getJSONObject("data").getBoolean("granted"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission already held, the same call resolves at once with granted true.
        assertTrue(call("NowPlaying", "requestNotifications", "{}").getBoolean("granted"));

        call("NowPlaying", "keepScreenOn", "{\"on\":true}");
        settle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("NowPlaying", "keepScreenOn", "{\"on\":false}");
        settle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void notificationButtonsAndSessionTransportDriveTheEngine() throws Exception {
        AudioEngine e = AudioEngine.get(activity);
        call("Engine", "setQueue", "{\"items\":" + server.items(3, 8000) + ",\"index\":1,\"start\":true}");
        // Waits until more than 100 ms have played, so the service reads a queue that is really
        // playing.
        until(() -> e.position() > 100);
        NowPlayingService s = deliver();
        assertNotNull(s);
        Notification n = shown();
        assertEquals("T1", n.extras.getString(Notification.EXTRA_TITLE));
        press(n, 2);
        assertEquals(2, e.index);
        // The notification is read again, since its buttons are rebuilt after each change.
        press(shown(), 0);
        assertEquals(1, e.index);
        press(shown(), 1);
        assertFalse(e.isPlaying());
        assertEquals("Reproducir", shown().actions[1].title.toString());
        controller("com.android.bluetooth", 5002, "onPlay");
        assertTrue(e.isPlaying());
        controller("com.android.bluetooth", 5002, "onNext");
        assertEquals(2, e.index);
        controller("com.android.bluetooth", 5002, "onPrevious");
        assertEquals(1, e.index);
        controller("com.android.bluetooth", 5002, "onSeekTo", 4000L);
        // Polled, because the seek takes effect asynchronously.
        until(() -> e.position() >= 4000);
        controller("com.android.bluetooth", 5002, "onPause");
        assertFalse(e.isPlaying());
    }
}
