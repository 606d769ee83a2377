package com.lanrono.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The start: the bridge with the app's plug-ins, and DeviceMediaClient serving the WebView. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EnginePlugin.class);
        registerPlugin(NowPlayingPlugin.class);
        registerPlugin(DeviceMusicPlugin.class);
        registerPlugin(YouTubePlugin.class);
        registerPlugin(CastPlugin.class);
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new DeviceMediaClient(bridge));
    }
}
