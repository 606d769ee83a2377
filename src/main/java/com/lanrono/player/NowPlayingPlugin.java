/*
 * Bridges the WebView to NowPlayingService through its static members. load installs a listener
 * that sends the service's actions to JavaScript as "action" events. The plugin methods copy call
 * arguments into the shared NowPlayingService.state inside runnables handed to
 * NowPlayingService.post, then call refresh, stop or releaseToEngine. Times cross the bridge in
 * seconds and are stored in the state as milliseconds. Each call is resolved right after posting,
 * without waiting for the posted work.
 */
package com.lanrono.player;

import android.Manifest;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Puente JS ↔ {@link NowPlayingService}:
 *  · el WebView (motor) empuja estado para la notificación y la pantalla de bloqueo;
 *  · las acciones (play/pause/siguiente/…) vuelven al motor como evento "action".
 */
@CapacitorPlugin(
    name = "NowPlaying",
    permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class NowPlayingPlugin extends Plugin {

    @Override
    public void load() {
        NowPlayingService.hook(getContext());
        // Action events carry the position in seconds, so a positionMs of 90500 becomes 90.5; arg
        // is added only when it is non-null.
        NowPlayingService.listener = (action, positionMs, arg) -> {
            JSObject data = new JSObject();
            data.put("action", action);
            data.put("position", positionMs / 1000.0);
            if (arg != null) data.put("arg", arg);
            notifyListeners("action", data);
        };
    }

    @Override
    protected void handleOnDestroy() {
        // The listener is cleared before releasing so that no further events are sent to a
        // destroyed plugin.
        NowPlayingService.listener = null;
        NowPlayingService.releaseToEngine(getContext());
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below API 33 there is no runtime notification permission to ask for, so the call
        // resolves as granted; at 33 or later an already granted permission also resolves at once.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notifCallback");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("granted", true);
        call.resolve(ret);
    }

    @PermissionCallback
    private void notifCallback(PluginCall call) {
        // Reports the permission state after the user's answer, which may be false.
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void fav(PluginCall call) {
        // Boolean.TRUE.equals turns a null from getBoolean into false; a missing key becomes an
        // empty string.
        NowPlayingService.setFav(getContext(), call.getString("key", ""), Boolean.TRUE.equals(call.getBoolean("fav", false)));
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        String key = call.getString("key", "");
        String title = call.getString("title", "");
        String artist = call.getString("artist", "");
        String album = call.getString("album", "");
        List<String> arts = new ArrayList<>();
        // Any exception while reading artworks is swallowed so a malformed array never rejects the
        // update; items read before the failure stay in the list.
        try {
            JSArray arr = call.getArray("artworks");
            if (arr != null) for (int i = 0; i < arr.length(); i++) arts.add(arr.getString(i));
        } catch (Exception ignored) {}
        boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
        boolean fav = Boolean.TRUE.equals(call.getBoolean("fav", false));
        boolean shuffle = Boolean.TRUE.equals(call.getBoolean("shuffle", false));
        // Seconds become rounded milliseconds: 12.3456 s gives 12346 ms.
        long position = Math.round(call.getDouble("position", 0d) * 1000);
        long duration = Math.round(call.getDouble("duration", 0d) * 1000);

        // All arguments are read from the call before posting, so the runnable only writes the
        // shared state; every update marks the state as holding a track.
        NowPlayingService.post(() -> {
            NowPlayingService.State s = NowPlayingService.state;
            s.jsDriven = true;
            s.hasTrack = true;
            s.key = key;
            s.title = title;
            s.artist = artist;
            s.album = album;
            s.artworks = arts;
            s.playing = playing;
            s.fav = fav;
            s.shuffle = shuffle;
            s.positionMs = position;
            s.durationMs = duration;
            NowPlayingService.refresh(getContext());
        });
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        NowPlayingService.releaseToEngine(getContext());
        call.resolve();
    }

    @PluginMethod
    public void task(PluginCall call) {
        // Missing fields default to the placeholder text and to 0 for progress and max.
        String text = call.getString("text", "Trabajando…");
        int progress = call.getInt("progress", 0);
        int max = call.getInt("max", 0);
        NowPlayingService.post(() -> {
            NowPlayingService.State s = NowPlayingService.state;
            s.task = text;
            s.taskProgress = progress;
            s.taskMax = max;
            NowPlayingService.refresh(getContext());
        });
        call.resolve();
    }

    @PluginMethod
    public void taskDone(PluginCall call) {
        NowPlayingService.post(() -> {
            NowPlayingService.state.task = null;
            // Once the task is cleared, a track set by update keeps the service refreshed; with no
            // track the service is stopped.
            if (NowPlayingService.state.hasTrack) {
                NowPlayingService.refresh(getContext());
            } else {
                NowPlayingService.stop(getContext());
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags are changed on the UI thread through runOnUiThread; the call resolves
        // before that runs.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }
}
