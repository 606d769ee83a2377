/*
 * Checks that the app starts with its five plug-ins, DeviceMediaClient as the WebView client and
 * two engine listeners. It also checks that Engine.getState reports an empty queue.
 */
package com.lanrono.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends BridgeHarness {
    @Test
    public void appStartsWithItsPluginsAndAnswersThePage() throws Exception {
        for (String p : new String[]{"Engine", "NowPlaying", "DeviceMusic", "YouTube", "Cast"}) {
            assertNotNull(p, bridge.getPlugin(p));
        }
        assertTrue(bridge.getWebViewClient() instanceof DeviceMediaClient);
        // The Engine plug-in's listener and the service's hook.
        assertEquals(2, AudioEngine.get(activity).listeners.size());

        JSONObject state = call("Engine", "getState", "{}");
        assertEquals(0, state.getJSONArray("items").length());
        // With no items queued, -1 marks that no item is current.
        assertEquals(-1, state.getInt("index"));
    }
}
