/*
 * Bridges JavaScript calls to the shared AudioEngine, and engine events back to JavaScript. load
 * hooks NowPlayingService and registers one listener that turns state and queue changes into
 * "state" and "queue" events carrying the engine's JSON, and level changes into "level" events;
 * handleOnDestroy removes that listener and switches level watching off. Most methods read their
 * arguments on the calling thread, then go through on(), which runs the engine work inside
 * AudioEngine.run and resolves the call, or rejects it with the exception message. The car-library
 * and favourites methods work directly on storage reached through CarLibrary and
 * NowPlayingService.
 */
package com.lanrono.player;

import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Capacitor facade over AudioEngine. Engine work is posted through AudioEngine.run(),
 * and engine events are forwarded to JS listeners.
 */
@CapacitorPlugin(name = "Engine")
public class EnginePlugin extends Plugin {
    /**
     * The single listener instance, kept so handleOnDestroy removes the same object that load
     * added.
     */
    private AudioEngine.Listener events;

    @Override
    public void load() {
        NowPlayingService.hook(getContext());
        events = new AudioEngine.Listener() {
            @Override public void onState() {
                emit("state", AudioEngine.get(getContext()).stateJson());
            }
            @Override public void onQueue() {
                emit("queue", AudioEngine.get(getContext()).queueJson());
            }
            @Override public void onLevel(float level) {
                JSObject o = new JSObject();
                o.put("level", level);
                notifyListeners("level", o);
            }
        };
        // Registration goes through AudioEngine.run like every other engine access in this class.
        AudioEngine.run(getContext(), () -> AudioEngine.get(getContext()).listeners.add(events));
    }

    @Override
    protected void handleOnDestroy() {
        AudioEngine.run(getContext(), () -> {
            AudioEngine e = AudioEngine.get(getContext());
            e.listeners.remove(events);
            // Level watching is switched off because this plugin no longer receives "level"
            // events.
            e.watchLevel(false);
        });
    }

    private void emit(String name, JSONObject json) {
        // A conversion failure drops that one event instead of throwing out of the engine
        // callback.
        try { notifyListeners(name, JSObject.fromJSONObject(json)); } catch (Exception ignored) {}
    }

    /**
     * Engine operation that may throw; on() turns a throw into a rejected call.
     */
    private interface Op { void run(AudioEngine e) throws Exception; }

    private void on(PluginCall call, Op op) {
        AudioEngine.run(getContext(), () -> {
            // resolve runs only after op returns, so JS learns of completion, not just acceptance;
            // String.valueOf keeps a null message from breaking the reject.
            try { op.run(AudioEngine.get(getContext())); call.resolve(); }
            catch (Exception ex) { call.reject(String.valueOf(ex.getMessage())); }
        });
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        JSArray arr = call.getArray("items");
        List<AudioEngine.Track> items = new ArrayList<>();
        // A missing "items" array gives an empty queue, and non-object entries are skipped, so
        // later positions in items can differ from the JS array.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) items.add(AudioEngine.Track.from(o));
        }
        // "original" is passed as null when absent; when present, optInt reads missing or
        // non-numeric entries as 0.
        List<Integer> orig = null;
        JSArray oa = call.getArray("original");
        if (oa != null) {
            orig = new ArrayList<>();
            for (int i = 0; i < oa.length(); i++) orig.add(oa.optInt(i));
        }
        // Copied into final locals because the lambda runs later inside AudioEngine.run.
        final List<Integer> original = orig;
        final int index = call.getInt("index", 0);
        final boolean start = Boolean.TRUE.equals(call.getBoolean("start", false));
        final boolean shuffle = Boolean.TRUE.equals(call.getBoolean("shuffle", false));
        on(call, e -> e.setQueue(items, index, start, original, shuffle));
    }

    @PluginMethod public void toggle(PluginCall call) { on(call, AudioEngine::toggle); }
    @PluginMethod public void next(PluginCall call) { on(call, AudioEngine::next); }
    @PluginMethod public void prev(PluginCall call) { on(call, AudioEngine::prev); }
    @PluginMethod public void stop(PluginCall call) { on(call, AudioEngine::stopAll); }

    @PluginMethod
    public void seek(PluginCall call) {
        // JS sends seconds; e.g. t = 12.3456 becomes Math.round(12345.6) = 12346 ms.
        final long ms = Math.round(call.getDouble("t", 0.0) * 1000.0);
        on(call, e -> e.seek(ms));
    }

    @PluginMethod
    public void repeat(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        on(call, e -> e.setRepeat(on));
    }

    @PluginMethod
    public void volume(PluginCall call) {
        final float v = call.getFloat("v", 1.0f);
        on(call, e -> e.setVolume(v));
    }

    @PluginMethod
    public void eq(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        JSArray g = call.getArray("gains");
        // Always FREQS.length (8) gains: extra values from JS are ignored and missing ones stay 0.
        final float[] gains = new float[EqProcessor.FREQS.length];
        for (int i = 0; g != null && i < g.length() && i < gains.length; i++)
            gains[i] = (float) g.optDouble(i, 0.0);
        on(call, e -> e.setEq(on, gains));
    }

    @PluginMethod
    public void config(PluginCall call) {
        // Crossfade arrives in seconds and becomes milliseconds as in seek; the other settings
        // pass through, with unplugPause defaulting to true.
        final long xfade = Math.round(call.getDouble("crossfade", 0.0) * 1000.0);
        final String mode = call.getString("rgMode", "off");
        final double preamp = call.getDouble("rgPreamp", 0.0);
        final boolean unplug = Boolean.TRUE.equals(call.getBoolean("unplugPause", true));
        on(call, e -> e.config(xfade, mode, preamp, unplug));
    }

    @PluginMethod
    public void rg(PluginCall call) {
        final String key = call.getString("key", "");
        final JSObject rg = call.getObject("rg", new JSObject());
        on(call, e -> e.setReplayGain(key, rg));
    }

    @PluginMethod
    public void sleep(PluginCall call) {
        // Unlike seek, "ms" is already in milliseconds and is only rounded to a long.
        final long ms = Math.round(call.getDouble("ms", 0.0));
        on(call, e -> e.sleep(ms));
    }

    @PluginMethod
    public void watchLevel(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        on(call, e -> e.watchLevel(on));
    }

    @PluginMethod
    public void getState(PluginCall call) {
        AudioEngine.run(getContext(), () -> {
            // The resolved object is built from queueJson.
            try { call.resolve(JSObject.fromJSONObject(AudioEngine.get(getContext()).queueJson())); }
            catch (Exception ex) { call.reject(String.valueOf(ex.getMessage())); }
        });
    }

    @PluginMethod
    public void carLibrary(PluginCall call) {
        String json = call.getString("json", "");
        try {
            // Saving runs on the calling thread, then NowPlayingService is told the TABS node
            // changed; a failure in either rejects the call.
            CarLibrary.save(getContext(), json);
            NowPlayingService.childrenChanged(NowPlayingService.TABS);
            call.resolve();
        } catch (Exception ex) {
            call.reject(String.valueOf(ex.getMessage()));
        }
    }

    @PluginMethod
    public void pendingFavs(PluginCall call) {
        JSObject out = new JSObject();
        // Each pending key maps to true only when its stored value prints as "1"; any other value
        // becomes false.
        for (Map.Entry<String, ?> en : NowPlayingService.pendingFavs(getContext()).getAll().entrySet())
            out.put(en.getKey(), "1".equals(String.valueOf(en.getValue())));
        call.resolve(out);
    }

    @PluginMethod
    public void ackFavs(PluginCall call) {
        JSArray keys = call.getArray("keys");
        SharedPreferences.Editor ed = NowPlayingService.pendingFavs(getContext()).edit();
        // All keys are removed in one editor and committed with apply; a missing "keys" array just
        // resolves.
        for (int i = 0; keys != null && i < keys.length(); i++) ed.remove(keys.optString(i));
        ed.apply();
        call.resolve();
    }
}
