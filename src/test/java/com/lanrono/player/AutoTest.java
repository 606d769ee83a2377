/*
 * Robolectric tests of NowPlayingService as a media browser and media session, as Android Auto and
 * other apps reach it. serviceRuns binds one service instance. browser() connects a
 * MediaBrowserCompat under a chosen package and calling uid. children() subscribes until one load
 * arrives, and library() saves a three-song library through the Engine plug-in. The tests cover
 * the root each kind of caller gets, the children and search results built from the saved library,
 * playback commands sent to the session through controller(), and custom browser actions that
 * shuffle or queue a collection. Every wait drives the looper and bridge with settle() and
 * until(), because answers come from other threads.
 */
package com.lanrono.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

public class AutoTest extends BridgeHarness {
    /**
     * The package name the tests connect as when acting as the car.
     */
    static final String AUTO = "com.google.android.projection.gearhead";
    /**
     * Serves the WAV files that the library and the queues point to.
     */
    private final TestServer server = new TestServer();

    public AutoTest() throws Exception {}

    @Before public void serviceRuns() throws Exception {
        // The system binds the service for a browser: one service, created now.
        service = org.robolectric.Robolectric.buildService(NowPlayingService.class,
            new Intent("android.media.browse.MediaBrowserService")).create();
        // bindService for this component returns the service's own browser binder, so connect()
        // lands on the instance above.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(activity, NowPlayingService.class),
            service.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
    }

    @After public void closeServer() {
        // Puts back the calling uid each browser() call sets.
        ShadowBinder.reset();
        server.close();
    }

    /** A browser of that package and uid, connected the way Android Auto connects. */
    private MediaBrowserCompat browser(String pkg, int uid, Bundle hints) throws Exception {
        // The uid is mapped to pkg, and that uid is made the binder's calling uid, so a package
        // check by uid during connect sees pkg.
        shadowOf(activity.getPackageManager()).setPackagesForUid(uid, pkg);
        ShadowBinder.setCallingUid(uid);
        // This context reports pkg as its package name, so the connection request carries pkg
        // instead of the app's own package.
        Context as = new ContextWrapper(activity.getApplication()) {
            @Override public String getPackageName() { return pkg; }
        };
        MediaBrowserCompat b = new MediaBrowserCompat(as, new ComponentName(activity, NowPlayingService.class),
            new MediaBrowserCompat.ConnectionCallback(), hints);
        b.connect();
        settle();
        // A refused connection fails here rather than in a later wait.
        assertTrue(b.isConnected());
        return b;
    }

    /** Runs the clock, letting the service's threads answer, until the condition holds. */
    private void untilAnswered(java.util.function.BooleanSupplier ok) throws Exception {
        until(() -> {
            try { settle(); } catch (Exception e) { throw new RuntimeException(e); }
            return ok.getAsBoolean();
        });
    }

    private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat b, String id) throws Exception {
        // Collects each load, and only the first is returned.
        List<List<MediaBrowserCompat.MediaItem>> got = new ArrayList<>();
        b.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) { got.add(items); }
        });
        untilAnswered(() -> !got.isEmpty());
        // Unsubscribing lets a later call for the same id load afresh.
        b.unsubscribe(id);
        return got.get(0);
    }

    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> out = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem i : items) out.add(i.getMediaId());
        return out;
    }

    /** A library as the page saves it: songs, lists and nodes. */
    private void library() throws Exception {
        JSONArray songs = new JSONArray();
        // Three songs, two of them by the same artist, so an artist search and artist list give
        // two results.
        String[][] s = {{"Under Pressure", "Queen"}, {"Bohemian Rhapsody", "Queen"}, {"Heroes", "Bowie"}};
        for (int i = 0; i < s.length; i++) {
            // Each song gets its own path on the server, all serving the same generated WAV.
            server.files.put("/s" + i + ".wav", TestServer.wav(8000, 8000, 100, 0.5));
            // q is the search text CarLibrary.norm makes from title and artist, which search
            // matches against.
            songs.put(new JSONObject().put("k", "s" + i).put("u", server.url("/s" + i + ".wav")).put("t", s[i][0])
                .put("a", s[i][1]).put("q", CarLibrary.norm(s[i][0] + " " + s[i][1])).put("art", new JSONArray()));
        }
        // The two "c" stamps are now and 40 days earlier (40 × 86 400 000 ms), so the "new" node
        // should split them into two groups.
        long now = System.currentTimeMillis();
        // Each list holds indexes into songs: all is 0–2, fav is 2, artist:queen is 0 and 1,
        // folder:rock is 1 and 2.
        JSONObject lib = new JSONObject().put("songs", songs)
            .put("lists", new JSONObject().put("all", new JSONArray("[0,1,2]")).put("fav", new JSONArray("[2]"))
                .put("artist:queen", new JSONArray("[0,1]")).put("folder:rock", new JSONArray("[1,2]")))
            .put("nodes", new JSONObject()
                .put("root", new JSONArray().put(new JSONObject().put("id", "all").put("title", "Todo").put("browsable", true).put("icon", "disc")))
                .put("new", new JSONArray().put(new JSONObject().put("id", "folder:rock").put("title", "Rock").put("c", now).put("browsable", true))
                    .put(new JSONObject().put("id", "artist:queen").put("title", "Queen").put("c", now - 40 * 86400000L).put("browsable", true))));
        // The library goes in as one JSON string, as the page sends it.
        call("Engine", "carLibrary", new JSONObject().put("json", lib.toString()).toString());
    }

    @Test
    public void rootsForTrustedUntrustedAndRecentCallers() throws Exception {
        MediaBrowserCompat car = browser(AUTO, 5000, null);
        assertEquals("root", car.getRoot());
        // A car root also carries the custom browser action list in its extras.
        assertNotNull(car.getExtras().getParcelableArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ROOT_LIST"));
        // No library yet: only the hint.
        assertEquals(List.of("hint"), ids(children(car, "root")));
        car.disconnect();

        // Another package with another uid gets the "empty" root, which has no children.
        MediaBrowserCompat other = browser("com.other.app", 5001, null);
        assertEquals("empty", other.getRoot());
        assertTrue(children(other, "empty").isEmpty());
        other.disconnect();

        // The last played track, after a restart, for the system's resumption.
        call("Engine", "setQueue", "{\"items\":" + server.items(2, 8000) + ",\"index\":1,\"start\":true}");
        until(() -> AudioEngine.get(activity).position() > 0);
        Bundle recent = new Bundle();
        // The RECENT hint, as the system sends it when it asks for the resumption root.
        recent.putBoolean("android.service.media.extra.RECENT", true);
        MediaBrowserCompat system = browser("com.android.systemui", 1000, recent);
        assertEquals("recent", system.getRoot());
        List<MediaBrowserCompat.MediaItem> last = children(system, "recent");
        // The recent item is index 1, the one that played, and it can be played directly.
        assertEquals("T1", last.get(0).getDescription().getTitle().toString());
        assertTrue(last.get(0).isPlayable());
    }

    @Test
    public void tabsListsNewAndSearch() throws Exception {
        library();
        MediaBrowserCompat car = browser(AUTO, 5000, null);
        List<MediaBrowserCompat.MediaItem> root = children(car, "root");
        // Once a library exists, the root lists only its root nodes and the hint is gone.
        assertEquals(List.of("all"), ids(root));
        // The node's icon "disc" becomes the URI of the drawable ic_car_disc.
        assertTrue(root.get(0).getDescription().getIconUri().toString().endsWith("drawable/ic_car_disc"));
        // A shuffle entry comes first, then one id per song as list|index|key in list order.
        assertEquals(List.of("shuffle:all", "all|0|s0", "all|1|s1", "all|2|s2"), ids(children(car, "all")));
        List<MediaBrowserCompat.MediaItem> fresh = children(car, "new");
        // The first node, stamped now, is grouped under one title and the one from 40 days back
        // under another.
        assertEquals("Hoy", fresh.get(0).getDescription().getExtras().getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"));
        assertEquals("Antes", fresh.get(1).getDescription().getExtras().getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"));

        List<List<MediaBrowserCompat.MediaItem>> found = new ArrayList<>();
        car.search("queen", null, new MediaBrowserCompat.SearchCallback() {
            @Override public void onSearchResult(String q, Bundle extras, List<MediaBrowserCompat.MediaItem> items) { found.add(items); }
        });
        untilAnswered(() -> !found.isEmpty());
        // "queen" matches s0 and s1 through q, and search results use "search:queen" as their list
        // name.
        assertEquals(List.of("shuffle:search:queen", "search:queen|0|s0", "search:queen|1|s1"), ids(found.get(0)));
    }

    @Test
    public void playsFromTheCarAndPublishesTheQueue() throws Exception {
        library();
        // Runs onStartCommand on the bound instance, as a start request would.
        service.startCommand(0, 1);
        AudioEngine e = AudioEngine.get(activity);
        // Playing "all|1|s1" queues the whole "all" list and starts at its second song.
        controller(AUTO, 5000, "onPlayFromMediaId", "all|1|s1", null);
        until(() -> e.current() != null);
        assertEquals("s1", e.current().key);
        assertEquals(3, e.queue.size());
        // The session's own published queue is read, and it holds the same three songs in order.
        List<?> queue = (List<?>) published("mQueue");
        assertEquals(3, queue.size());
        assertEquals("s0", ((MediaSessionCompat.QueueItem) queue.get(0)).getDescription().getMediaId());

        // Skipping to queue item id 2 plays s2, the third song.
        controller(AUTO, 5000, "onSkipToTrack", 2L);
        assertEquals("s2", e.current().key);

        // "Queen" matches two songs, which are queued with shuffle on.
        controller(AUTO, 5000, "onPlayFromSearch", "Queen", null);
        until(() -> e.queue.size() == 2);
        assertTrue(e.shuffle);
        // Lower-case "heroes" still finds the single Heroes song.
        controller(AUTO, 5000, "onPlayFromSearch", "heroes", null);
        until(() -> e.queue.size() == 1 && e.current().key.equals("s2"));
        controller(AUTO, 5000, "onPlayFromMediaId", "shuffle:all", null);
        // "shuffle:all" queues all three songs.
        until(() -> e.queue.size() == 3);
        // An untrusted controller plays nothing.
        controller("com.other.app", 5001, "onPlayFromMediaId", "all|0|s0", null);
        // Half a second of app time passes, and the queue must still hold the three songs from
        // before.
        run(500);
        assertEquals(3, e.queue.size());
    }

    @Test
    public void browserActionsShuffleAndQueueACollection() throws Exception {
        library();
        MediaBrowserCompat car = browser(AUTO, 5000, null);
        AudioEngine e = AudioEngine.get(activity);
        List<Bundle> results = new ArrayList<>();
        MediaBrowserCompat.CustomActionCallback cb = new MediaBrowserCompat.CustomActionCallback() {
            @Override public void onResult(String action, Bundle extras, Bundle result) { results.add(result); }
            @Override public void onError(String action, Bundle extras, Bundle data) { results.add(Bundle.EMPTY); }
        };
        Bundle item = new Bundle();
        // One bundle is reused, and its item id is overwritten for each later action.
        item.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_MEDIA_ITEM_ID", "artist:queen");
        car.sendCustomAction("col_shuffle", item, cb);
        untilAnswered(() -> results.size() == 1);
        assertTrue(results.get(0).getBoolean("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_RESULT_SHOW_PLAYING_ITEM"));
        // Shuffling artist:queen replaces the queue with its two songs and turns shuffle on.
        assertEquals(2, e.queue.size());
        assertTrue(e.shuffle);

        item.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_MEDIA_ITEM_ID", "folder:rock");
        // Queuing folder:rock appends its two songs to the two already queued, giving 4, and the
        // result message reports the count.
        car.sendCustomAction("col_queue", item, cb);
        untilAnswered(() -> results.size() == 2);
        assertEquals("2 canciones añadidas a la cola",
            results.get(1).getString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_RESULT_MESSAGE"));
        assertEquals(4, e.queue.size());

        // While casting, the page owns the queue.
        call("NowPlaying", "update", "{\"key\":\"x\",\"title\":\"X\"}");
        // The NowPlaying update above puts the service in the casting state, and the same action
        // must now leave the queue alone.
        car.sendCustomAction("col_queue", item, cb);
        untilAnswered(() -> results.size() == 3);
        assertEquals("Con Chromecast, añade desde la app",
            results.get(2).getString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_RESULT_MESSAGE"));
        assertEquals(4, e.queue.size());
        // onError would have added Bundle.EMPTY, so a non-empty result shows the refusal came back
        // through onResult with its message.
        assertFalse(results.get(2).isEmpty());
    }
}
