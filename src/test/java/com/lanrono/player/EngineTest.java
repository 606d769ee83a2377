/*
 * Drives the AudioEngine through the Engine plugin, using tracks served by a local TestServer, and
 * checks the engine's own fields, some read by reflection. It covers queue playback and advancing,
 * transport, audio focus, shuffle and repeat, volume, EQ and ReplayGain settings, the sleep timer,
 * level events, crossfade and skipping a broken track. It also covers persistence: settings and
 * the queue survive clearing the engine singleton, which stands for a process restart. The helpers
 * wait on real positions with until, so assertions follow actual playback progress.
 */
package com.lanrono.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

public class EngineTest extends BridgeHarness {
    /**
     * One server per test instance, closed after each test.
     */
    private final TestServer server = new TestServer();

    public EngineTest() throws Exception {}

    @After public void closeServer() { server.close(); }

    /**
     * Every call fetches the current singleton, so after INSTANCE is cleared a fresh engine is
     * seen.
     */
    private AudioEngine engine() { return AudioEngine.get(activity); }

    /**
     * The engine's private player array; index 0 is the first player.
     */
    private ExoPlayer[] players() throws Exception { return (ExoPlayer[]) get(engine(), "p"); }

    /**
     * Queues n items of ms milliseconds each and waits until the position passes 200 ms, so
     * playback is really moving before any assertion.
     */
    private void play(int n, int ms, int index) throws Exception {
        call("Engine", "setQueue", "{\"items\":" + server.items(n, ms) + ",\"index\":" + index + ",\"start\":true}");
        until(() -> engine().position() > 200);
    }

    @Test
    public void queuePlaysOverHttpAndMovesToTheNextTrack() throws Exception {
        String states = listen("Engine", "state"), queues = listen("Engine", "queue");
        play(2, 1500, 0);
        assertTrue(engine().isPlaying());
        // Each track lasts 1.5 s, so waiting for index 1 means the first track ended and the queue
        // moved on.
        until(() -> engine().index == 1);
        settle();
        List<JSONObject> ev = events(states);
        assertTrue(ev.stream().anyMatch(e -> e.optBoolean("playing") && "k0".equals(e.optString("key"))));
        assertTrue(ev.stream().anyMatch(e -> "k1".equals(e.optString("key"))));
        // The page's queue view hears of the new list.
        assertEquals(2, events(queues).get(0).getJSONArray("items").length());
    }

    @Test
    public void transportTogglesSkipsSeeksAndStops() throws Exception {
        // Three 8 s tracks starting at index 1, so both next and prev have a neighbour.
        play(3, 8000, 1);
        call("Engine", "toggle", "{}");
        assertFalse(engine().isPlaying());
        call("Engine", "toggle", "{}");
        assertTrue(engine().isPlaying());
        call("Engine", "next", "{}");
        assertEquals(2, engine().index);
        call("Engine", "prev", "{}");
        // Right after next the position is under 3 s, so prev goes back a track instead of
        // restarting.
        assertEquals(1, engine().index);
        call("Engine", "seek", "{\"t\":5.5}");
        until(() -> engine().position() >= 5500);
        // Past 3 s, prev restarts the track.
        call("Engine", "prev", "{}");
        // After the seek to 5.5 s, prev keeps index 1 and the position falls back under 3000 ms.
        assertEquals(1, engine().index);
        until(() -> engine().position() < 3000);
        call("Engine", "stop", "{}");
        assertFalse(engine().isPlaying());
        assertEquals(androidx.media3.common.Player.STATE_IDLE, players()[0].getPlaybackState());
        // The last track's next pauses rather than wrapping.
        call("Engine", "setQueue", "{\"items\":" + server.items(2, 8000) + ",\"index\":1,\"start\":true}");
        // Starting on the last of two tracks, next leaves index 1 and stops playing.
        call("Engine", "next", "{}");
        assertFalse(engine().isPlaying());
        assertEquals(1, engine().index);
    }

    @Test
    public void aCallHoldingTheFocusKeepsPlayWaitingUntilItEnds() throws Exception {
        // A 5-minute track, so it cannot end during the test.
        play(1, 300000, 0);
        ShadowAudioManager am = shadowOf(activity.getApplicationContext().getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener focus = am.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(engine().isPlaying());
        // The next focus request is refused, so toggle cannot start playback. Only the later
        // AUDIOFOCUS_GAIN resumes it.
        am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        call("Engine", "toggle", "{}");
        assertFalse(engine().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(engine().isPlaying());
    }

    @Test
    public void shuffleKeepsTheOriginalOrderAndRepeatReplays() throws Exception {
        // Items k0, k1 and k2 are passed in the order k2, k0, k1 with original [1,2,0]. getState
        // echoes both the list order and the original array.
        JSONArray it = new JSONArray(server.items(3, 1000));
        JSONArray shuffled = new JSONArray().put(it.get(2)).put(it.get(0)).put(it.get(1));
        call("Engine", "setQueue", "{\"items\":" + shuffled + ",\"index\":0,\"start\":true,\"shuffle\":true,\"original\":[1,2,0]}");
        JSONObject st = call("Engine", "getState", "{}");
        assertEquals("[1,2,0]", st.getJSONArray("original").toString());
        assertTrue(st.getBoolean("shuffle"));
        assertEquals("k2", st.getJSONArray("items").getJSONObject(0).getString("k"));

        call("Engine", "repeat", "{\"on\":true}");
        // With 1 s tracks, the position rising past 700 ms and then dropping under 300 ms while
        // index stays 0 shows the same track was replayed.
        until(() -> engine().position() > 700);
        until(() -> engine().position() < 300);
        assertEquals(0, engine().index);
        assertTrue(engine().isPlaying());
    }

    @Test
    public void volumeEqAndConfigReachThePlayersAndSurviveARestart() throws Exception {
        play(1, 8000, 0);
        call("Engine", "volume", "{\"v\":0.4}");
        assertEquals(0.4f, players()[0].getVolume(), 1e-6);
        // Nine gains are sent; only the first (3) and the eighth (-2) are checked below.
        call("Engine", "eq", "{\"on\":true,\"gains\":[3,0,0,0,0,0,0,-2,9]}");
        call("Engine", "config", "{\"crossfade\":2.5,\"rgMode\":\"track\",\"rgPreamp\":6,\"unplugPause\":false}");
        call("Engine", "rg", "{\"key\":\"k0\",\"rg\":{\"tg\":-12,\"tp\":0.5}}");
        // The EQ processor attached to the first player.
        EqProcessor fx = ((EqProcessor[]) get(engine(), "fx"))[0];
        // -12 dB + 6 dB preamp, with a peak of 0.5 allowing up to 2.
        assertEquals(Math.pow(10, -6 / 20.0), (float) get(fx, "gain"), 1e-4);

        set(AudioEngine.class, "INSTANCE", null);
        // After the singleton is cleared, the static EQ is reset to eight zeros. The values
        // checked below must therefore come back from saved settings when the fresh engine is
        // built.
        EqProcessor.setEq(false, new float[8]);
        AudioEngine fresh = AudioEngine.get(activity);
        assertEquals(0.4, fresh.stateJson().getDouble("volume"), 1e-6);
        // A crossfade of 2.5 s is stored as 2500 ms.
        assertEquals(2500L, get(fresh, "crossfadeMs"));
        assertEquals("track", get(fresh, "rgMode"));
        assertEquals(6.0, (double) get(fresh, "rgPreamp"), 1e-6);
        assertEquals(false, get(fresh, "pauseOnUnplug"));
        float[] gains = (float[]) get(fx, "eqGains");
        assertEquals(3f, gains[0], 0);
        assertEquals(-2f, gains[7], 0);
    }

    @Test
    public void sleepTimerPausesAndLevelEventsFollowTheAudio() throws Exception {
        String levels = listen("Engine", "level");
        // Level watching is switched on before playback starts.
        call("Engine", "watchLevel", "{\"on\":true}");
        play(1, 300000, 0);
        // A 1.5 s sleep timer: at 1 s the track still plays, and the engine pauses afterwards.
        call("Engine", "sleep", "{\"ms\":1500}");
        run(1000);
        assertTrue(engine().isPlaying());
        until(() -> !engine().isPlaying());
        settle();
        List<JSONObject> ev = events(levels);
        assertFalse(ev.isEmpty());
        // At least one level event above 0.5 shows the events follow real audio.
        assertTrue(ev.stream().anyMatch(e -> e.optDouble("level") > 0.5));
    }

    @Test
    public void resumesTheSavedQueueAfterTheProcessDied() throws Exception {
        // Index 1 at 4 s, then paused. The players are released and the singleton cleared, as if
        // the process had died.
        play(3, 300000, 1);
        call("Engine", "seek", "{\"t\":4}");
        until(() -> engine().position() >= 4000);
        call("Engine", "toggle", "{}");
        run(500);
        for (ExoPlayer x : players()) x.release();
        set(AudioEngine.class, "INSTANCE", null);

        // Toggle on a fresh engine is expected to reload the saved queue, its current track and
        // its position.
        call("Engine", "toggle", "{}");
        until(() -> engine().isPlaying() && engine().position() > 0);
        assertEquals(3, engine().queue.size());
        assertEquals("k1", engine().current().key);
        assertTrue(engine().position() >= 4000);
    }

    @Test
    public void carLibraryIsSavedAndFavouritesFromTheCarAreHandedOver() throws Exception {
        // The library JSON travels as a string inside the call's JSON. A child id such as all|0|a
        // joins the list name, the position 0 and the song key a.
        call("Engine", "carLibrary", "{\"json\":\"{\\\"songs\\\":[{\\\"k\\\":\\\"a\\\",\\\"t\\\":\\\"A\\\"}],\\\"lists\\\":{\\\"all\\\":[0]}}\"}");
        assertTrue(CarLibrary.available(activity));
        assertEquals("all|0|a", CarLibrary.children(activity, "all").get(0).getString("id"));
        // Favourites are stored as the strings 1 and 0 and come back as booleans.
        NowPlayingService.pendingFavs(activity).edit().putString("a", "1").putString("b", "0").commit();
        JSONObject favs = call("Engine", "pendingFavs", "{}");
        assertTrue(favs.getBoolean("a"));
        assertFalse(favs.getBoolean("b"));
        // Acknowledging key a removes only that entry and leaves b.
        call("Engine", "ackFavs", "{\"keys\":[\"a\"]}");
        assertEquals("{\"b\":false}", call("Engine", "pendingFavs", "{}").toString());
        // An empty library string is rejected.
        assertNotNull(reject("Engine", "carLibrary", "{\"json\":\"\"}"));
    }

    @Test
    public void crossfadeOverlapsTheNextTrackAndABrokenTrackIsSkipped() throws Exception {
        // A 2 s crossfade on 6 s tracks.
        call("Engine", "config", "{\"crossfade\":2}");
        JSONArray it = new JSONArray(server.items(2, 6000));
        // The first track points at a missing file, so the engine must give up on it and move on.
        it.getJSONObject(0).put("u", server.url("/missing.wav"));
        call("Engine", "setQueue", "{\"items\":" + it + ",\"index\":0,\"start\":true}");
        // A retry, then the next track.
        until(() -> engine().index == 1 && engine().position() > 0);

        // Robolectric's audio track can take a whole track while the player still buffers, and the
        // track then ends before a tick sees the crossfade window: the queue is then started again.
        for (int tries = 0; tries < 3 && !(boolean) get(engine(), "crossfading"); tries++) {
            // Restarting with two good tracks gives another chance to catch the crossfade window;
            // the loop stops after three tries.
            call("Engine", "setQueue", "{\"items\":" + server.items(2, 6000) + ",\"index\":0,\"start\":true}");
            until(() -> engine().index == 1);
        }
        // Both players sound while the first fades out.
        assertTrue(players()[0].getPlayWhenReady() && players()[1].getPlayWhenReady());
        // While crossfading, both players are set to play and the first fades out.
        assertTrue((boolean) get(engine(), "crossfading"));
        // When the crossfade ends, index stays on the second track.
        until(() -> !(boolean) get0(engine(), "crossfading"));
        assertEquals(1, engine().index);
    }

    /**
     * Rethrows any reflection failure unchecked so the read can sit inside the until lambda above.
     */
    private static Object get0(Object o, String name) {
        try { return get(o, name); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void replayGainPicksTheModesValueAndGuardsThePeak() {
        // A track with no gain values plays at unity, 1.
        AudioEngine.Track t = new AudioEngine.Track();
        assertEquals(1f, AudioEngine.rgLinear(t, "track", 0), 0);
        // With only ag = -6 dB, track mode falls back to it: 10^(-6/20) ≈ 0.501.
        t.ag = -6.0;
        // Track mode falls back to the album gain.
        assertEquals(0.501f, AudioEngine.rgLinear(t, "track", 0), 1e-3);
        // tg = 8 plus 4 dB preamp is 12 dB, about 3.98 linear, but a peak of 0.5 allows at most 1
        // / 0.5 = 2.
        t.tg = 8.0;
        t.tp = 0.5;
        assertEquals(2f, AudioEngine.rgLinear(t, "track", 4), 1e-6);
        // Album mode uses ag, giving 0.501, even with tg set.
        assertEquals(0.501f, AudioEngine.rgLinear(t, "album", 0), 1e-3);
        t.tp = null;
        // The +12 dB ceiling.
        assertEquals(4f, AudioEngine.rgLinear(t, "track", 6), 0);
        // Mode off gives 1 whatever the gains and preamp.
        assertEquals(1f, AudioEngine.rgLinear(t, "off", 6), 0);
    }
}
