package com.lanrono.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class EngineTest extends BridgeHarness {
    private final TestServer server = new TestServer();

    public EngineTest() throws Exception {}

    @After public void closeServer() { server.close(); }

    private String items(int n, int ms) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            server.files.put("/t" + i + ".wav", TestServer.wav(ms, 8000, 440, 0.5));
            b.append(i > 0 ? "," : "").append("{\"k\":\"k").append(i).append("\",\"u\":\"")
                .append(server.url("/t" + i + ".wav")).append("\",\"t\":\"T").append(i).append("\",\"a\":\"A\"}");
        }
        return b.append("]").toString();
    }

    /** Runs the clock in small steps until the condition holds (at most 60 s of app time). */
    private void until(BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 3000 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue("condition not reached", ok.getAsBoolean());
    }

    private AudioEngine engine() { return AudioEngine.get(activity); }

    @Test
    public void queuePlaysOverHttpAndMovesToTheNextTrack() throws Exception {
        String states = listen("Engine", "state"), queues = listen("Engine", "queue");
        call("Engine", "setQueue", "{\"items\":" + items(2, 1500) + ",\"index\":0,\"start\":true}");
        until(() -> engine().position() > 300);
        assertTrue(engine().isPlaying());
        until(() -> engine().index == 1);
        settle();
        List<JSONObject> ev = events(states);
        assertTrue(ev.stream().anyMatch(e -> e.optBoolean("playing") && "k0".equals(e.optString("key"))));
        assertTrue(ev.stream().anyMatch(e -> "k1".equals(e.optString("key"))));
    }
}
