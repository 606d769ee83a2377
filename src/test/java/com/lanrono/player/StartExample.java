package com.lanrono.player;

import org.junit.Test;

/**
 * The start: MainActivity under Robolectric, with the page's part played by one plug-in call
 * through the bridge. Run: mvn -q test -Dtest=StartExample
 */
public class StartExample extends BridgeHarness {
    @Test
    public void start() throws Exception {
        System.out.println("Engine.getState -> " + call("Engine", "getState", "{}"));
    }
}
