/*
 * Plays a queue of Track entries through two ExoPlayer slots driven from the main looper: cur is
 * the foreground slot and 1 - cur holds a silent preload or a fading-out track. Queue edits
 * (setQueue, playList, enqueue, toggleShuffle) replace or extend queue, bump queueVersion and
 * notify listeners, while load() prepares a queue entry into the foreground slot. A repeating tick
 * preloads the next entry near the end of a track, then either swaps slots when the track ends or
 * ramps the per-slot factors in xf for a crossfade. Every state path ends in changed(), which
 * notifies listeners, reschedules the tick and calls remember() to save a queue window to a file
 * on a single I/O thread and a resume point to preferences; play() on an empty queue rebuilds from
 * both. Per-track ReplayGain and EQ reach the audio through one EqProcessor per slot, installed in
 * that player's audio sink.
 */
package com.lanrono.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player core: two ExoPlayers for gapless playback and crossfade,
 * ReplayGain with peak guard, EQ and loudness metering, shuffle, repeat-one,
 * volume, sleep timer, audio-focus handling and resume after process death.
 *
 * Player state is handled on the main thread; the saved queue file is read
 * and written on a single I/O thread.
 */
final class AudioEngine {
    /**
     * One shared engine, created on the first get() with the application context rather than the
     * caller's context.
     */
    private static AudioEngine INSTANCE;
    /**
     * Shared random source for shuffledFrom.
     */
    private static final Random rnd = new Random();

    static synchronized AudioEngine get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new AudioEngine(ctx.getApplicationContext());
        return INSTANCE;
    }

    /** Run on the main thread with the engine already created. */
    static void run(Context ctx, Runnable r) {
        // A new Handler on the main looper posts the work, and get() runs first, so the
        // constructor has built both players and restored settings before r touches the engine.
        new Handler(Looper.getMainLooper()).post(() -> { AudioEngine.get(ctx); r.run(); });
    }

    /**
     * onState fires from every changed(), onQueue when the queue is replaced or edited, and
     * onLevel from the tick with the meter value while level watching is on and something is
     * playing.
     */
    interface Listener { void onState(); default void onQueue() {} default void onLevel(float v) {} }
    /**
     * Copy-on-write lets a listener add or remove itself while a notification loop is iterating.
     */
    final List<Listener> listeners = new CopyOnWriteArrayList<>();

    // ── one logical track ──────────────────────────────────────────────────
    static final class Track {
        String key, url, title, artist, album;
        List<String> art = new ArrayList<>();
        long durMs;                 // 0 = unknown
        /**
         * rgLinear prefers ag and ap in album mode and tg and tp otherwise, falling back to the
         * other pair when one is null.
         */
        Double tg, ag, tp, ap;      // ReplayGain dB / sample peak
        /**
         * Parses the short-keyed form written by full(); missing strings become empty, a missing
         * duration becomes 0, and seconds turn into milliseconds, e.g. 215.4 becomes 215400.
         */
        static Track from(JSONObject o) {
            Track t = new Track();
            t.key = o.optString("k"); t.url = o.optString("u");
            t.title = o.optString("t"); t.artist = o.optString("a"); t.album = o.optString("al");
            JSONArray a = o.optJSONArray("art");
            for (int i = 0; a != null && i < a.length(); i++) t.art.add(a.optString(i));
            t.durMs = Math.round(o.optDouble("d", 0) * 1000);
            JSONObject g = o.optJSONObject("rg");
            if (g != null) t.setRg(g);
            return t;
        }
        /**
         * All four values are replaced, and absent or JSON-null keys become null rather than 0, so
         * a partial object clears the values it leaves out.
         */
        void setRg(JSONObject g) {
            tg = num(g, "tg"); ag = num(g, "ag"); tp = num(g, "tp"); ap = num(g, "ap");
        }
        private static Double num(JSONObject o, String k) { return o.has(k) && !o.isNull(k) ? o.optDouble(k) : null; }
        /**
         * Compact form for listeners: key, labels and duration back in seconds, without URL,
         * artwork or gain; a failing put leaves a partly filled object.
         */
        JSONObject brief() {
            JSONObject o = new JSONObject();
            try { o.put("k", key).put("t", title).put("a", artist).put("al", album).put("d", durMs / 1000.0); }
            catch (Exception ignore) {}
            return o;
        }
        /**
         * Adds URL, artwork and only the non-null gain values, since putOpt skips nulls; rg is
         * left out when none are set, which from() reads back as no gain. writeQueue stores this
         * form.
         */
        JSONObject full() {
            JSONObject o = brief();
            try {
                o.put("u", url).put("art", new JSONArray(art));
                JSONObject g = new JSONObject();
                g.putOpt("tg", tg); g.putOpt("ag", ag); g.putOpt("tp", tp); g.putOpt("ap", ap);
                if (g.length() > 0) o.put("rg", g);
            } catch (Exception ignore) {}
            return o;
        }
    }

    // ── players ────────────────────────────────────────────────────────────
    private final Context ctx;
    private final AudioManager am;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Slot cur is the foreground player; slot 1 - cur holds a paused preload or the track being
     * faded out.
     */
    private final ExoPlayer[] p = new ExoPlayer[2];
    /**
     * One processor per slot, so each slot carries its own track's gain and its own level meter.
     */
    private final EqProcessor[] fx = { new EqProcessor(), new EqProcessor() };
    /**
     * Track prepared into each slot, or null when empty; tick and ended compare it with the next
     * queue entry through same().
     */
    private final Track[] loaded = new Track[2];
    /**
     * position() minus base[cur] is the offset handed to levelAt.
     */
    private final long[] base = new long[2];          // start position (ms) of each slot's media
    /**
     * Crossfade factor per slot, multiplied by volume in applyVolumes; the foreground slot starts
     * at 1 and the other at 0.
     */
    private final float[] xf = { 1f, 0f };
    private int cur = 0;

    // ── queue state ────────────────────────────────────────────────────────
    List<Track> queue = new ArrayList<>();
    /**
     * -1 when nothing is chosen; current() turns any out-of-range value into null.
     */
    int index = -1;
    /**
     * Bumped on each queue replacement or edit; remember() compares it with savedVersion to decide
     * whether to rewrite the queue file.
     */
    int queueVersion = 0;
    /**
     * Pre-shuffle order holding the same Track references as queue, matched by identity; null when
     * shuffle is off or no order is known.
     */
    private List<Track> original = null;
    boolean shuffle = false, repeat = false;
    private float volume = 1f;
    /**
     * 0 turns crossfade off.
     */
    private long crossfadeMs = 0;
    /**
     * "off" and "album" are tested by name; any other value uses track values first.
     */
    private String rgMode = "off";
    private double rgPreamp = 0;
    private boolean pauseOnUnplug = true;
    private boolean crossfading = false;
    private long fadeStart;
    /**
     * retries counts retries of the current track and is reset by load() and READY; failures
     * counts consecutive skips after errors.
     */
    private int retries = 0, failures = 0;
    /**
     * Key whose background preload errored; tick will not preload it again until load() clears
     * this.
     */
    private String preloadFailed = null;

    // ── sleep / level ──────────────────────────────────────────────────────
    private long sleepAt = 0;
    private boolean watchLevel = false;
    /**
     * Time of the last changed() issued by tick, which throttles those updates to every 500 ms.
     */
    private long lastTick = 0;

    // ── audio focus ────────────────────────────────────────────────────────
    private AudioFocusRequest focus;
    /**
     * resumeOnFocus records that a transient focus loss paused playback that should resume on
     * regain.
     */
    private boolean hasFocus = false, resumeOnFocus = false;

    private AudioEngine(Context context) {
        ctx = context;
        am = ctx.getSystemService(AudioManager.class);
        // Both players must exist before restore(), because its applyVolumes() sets the volume of
        // p[0] and p[1].
        p[0] = build(0);
        p[1] = build(1);
        restore();
        ContextCompat.registerReceiver(ctx,  new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // The becoming-noisy broadcast, such as headphones being unplugged, pauses only
                // while playing and only when pauseOnUnplug is set.
                main.post(() -> { if (pauseOnUnplug && isPlaying()) pause(); });
            }
        }, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A player carrying its own EQ processor chain and network data source. */
    private ExoPlayer build(final int side) {
        final EqProcessor eq = fx[side];
        // Custom audio sink so this player's audio runs through its EQ processor.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(ctx) {
            // The sink gets exactly one processor, this slot's, so gain and metering follow the
            // track in this slot.
            @Override protected AudioSink buildAudioSink(Context c, boolean enable, boolean applySkip) {
                return new DefaultAudioSink.Builder(c).setAudioProcessors(new AudioProcessor[]{ eq }).build();
            }
        };
        // 15 s connect and 20 s read timeouts; cross-protocol redirects allow an http URL to
        // redirect to https and back.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent("Musikote")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        ExoPlayer exo = new ExoPlayer.Builder(ctx, rf)
            .setLooper(Looper.getMainLooper())
            .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(ctx, http)))
            .setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 300000, 1500, 3000).build())
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
            .setHandleAudioBecomingNoisy(false)   // we manage focus/unplug ourselves
            .setWakeMode(C.WAKE_MODE_NETWORK)     // Wi-Fi lock: keep streaming with screen off
            .build();
        exo.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Reaching READY in the foreground clears both error counters, so the next error
                // gets a fresh retry and skip budget.
                if (state == Player.STATE_READY && side == cur) { retries = 0; failures = 0; }
                // Passed on for both slots; ended() ignores the background one.
                if (state == Player.STATE_ENDED) ended(side);
                if (side == cur) changed();
            }
            @Override public void onPlayWhenReadyChanged(boolean pwr, int reason) {
                if (side == cur) changed();
            }
            // Errors from both slots go to error(), which treats the background slot as a failed
            // preload.
            @Override public void onPlayerError(PlaybackException e) { error(side); }
        });
        return exo;
    }

    // ── reads ──────────────────────────────────────────────────────────────
    Track current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }
    /**
     * Uses playWhenReady, so a track that is buffering with intent to play counts as playing.
     */
    boolean isPlaying() { return current() != null && p[cur].getPlayWhenReady(); }
    long position() { return current() == null ? 0 : Math.max(0, p[cur].getCurrentPosition()); }
    /**
     * Before the player knows the length, e.g. while preparing, falls back to the track's saved
     * duration; 0 when neither is known.
     */
    long duration() {
        long d = p[cur].getDuration();
        Track t = current();
        if (d != C.TIME_UNSET && d > 0) return d;
        return t == null ? 0 : t.durMs;
    }
    /**
     * True while paused by a transient focus loss and waiting for focus to come back.
     */
    boolean suspended() { return resumeOnFocus && current() != null; }

    /**
     * Times are in seconds as doubles; key is empty when there is no current track.
     */
    JSONObject stateJson() {
        JSONObject o = new JSONObject();
        Track t = current();
        try {
            o.put("index", index).put("key", t == null ? "" : t.key)
                .put("playing", isPlaying()).put("position", position() / 1000.0)
                .put("duration", duration() / 1000.0).put("shuffle", shuffle)
                .put("repeat", repeat).put("volume", volume);
        } catch (Exception ignore) {}
        return o;
    }

    /**
     * original is sent as indices into the current queue: queue [B,C,A] with original [A,B,C]
     * gives [2,0,1]; original entries no longer in the queue are dropped.
     */
    JSONObject queueJson() {
        JSONObject o = stateJson();
        JSONArray items = new JSONArray();
        for (Track t : queue) items.put(t.brief());
        try {
            o.put("items", items);
            if (original != null) {
                Map<Track, Integer> pos = positions(queue);
                JSONArray orig = new JSONArray();
                for (Track t : original) { Integer i = pos.get(t); if (i != null) orig.put(i); }
                o.put("original", orig);
            }
        } catch (Exception ignore) {}
        return o;
    }

    // ── notify / schedule ──────────────────────────────────────────────────
    private void changed() { for (Listener l : listeners) l.onState(); schedule(); remember(); }
    private void queueChanged() { for (Listener l : listeners) l.onQueue(); changed(); }

    // ── queue mutations ────────────────────────────────────────────────────
    void setQueue(List<Track> items, int at, boolean start, List<Integer> orig, boolean sh) {
        Track currentTrack = current();
        // Duplicate keys in the old queue collapse to the last one, which is then the donor for
        // the new items.
        Map<String, Track> known = new HashMap<>();
        for (Track t : queue) known.put(t.key, t);
        for (Track t : items) {
            // Keep whatever URL, artwork and ReplayGain the live queue already
            // resolved for the same key.
            Track k = known.get(t.key);
            if (k == null) continue;
            // Gain is copied only when the new item has neither gain, and all four values move
            // together so the peaks match their gains.
            if (t.tg == null && t.ag == null) {
                t.tg = k.tg;
                t.ag = k.ag;
                t.tp = k.tp;
                t.ap = k.ap;
            }
            if (t.art.isEmpty()) t.art = k.art;
            if (t.url.isEmpty()) t.url = k.url;
        }
        // The caller's items list itself becomes the live queue.
        queue = items; queueVersion++; shuffle = sh; original = null;
        if (orig != null) {
            original = new ArrayList<>();
            for (int i : orig) if (i >= 0 && i < items.size()) original.add(items.get(i));
        }
        for (Listener l : listeners) l.onQueue();
        // load() ignores an out-of-range at, leaving the player as it was.
        if (start) { load(at, true, 0); return; }
        // Re-anchor on the playing track when the given position no longer
        // holds it, so the current song is not restarted.
        if (currentTrack != null && !(at >= 0 && at < items.size() && same(items.get(at), currentTrack))) {
            int f = find(items, currentTrack.key, index);
            if (f >= 0) at = f;
        }
        // An empty list gives index -1 and stops both players.
        index = Math.min(at, items.size() - 1);
        if (items.isEmpty()) stopAll();
        changed();
    }

    void playList(List<Track> songs, int at, boolean forceShuffle) {
        if (songs.isEmpty()) return;
        // forceShuffle can only turn shuffle on; an existing shuffle stays on either way.
        if (forceShuffle) shuffle = true;
        int start;
        // The chosen song leads and the rest are shuffled behind it, so playback starts at 0; a
        // single song is never shuffled and keeps original null.
        if (shuffle && songs.size() > 1) {
            original = new ArrayList<>(songs);
            queue = shuffledFrom(songs, at);
            start = 0;
        } else {
            original = null;
            queue = new ArrayList<>(songs);
            // A negative at starts at the first song.
            start = Math.max(0, at);
        }
        queueVersion++;
        index = start;
        for (Listener l : listeners) l.onQueue();
        load(index, true, 0);
    }

    void enqueue(List<Track> songs) {
        if (songs.isEmpty()) return;
        // With nothing current the songs start as a new list from the first entry.
        if (current() == null) { playList(songs, 0, false); return; }
        // Copying first keeps the list that setQueue adopted from its caller unchanged.
        queue = new ArrayList<>(queue);
        queue.addAll(songs);
        // Added to original too, so turning shuffle off keeps the new songs in place at the end.
        if (original != null) original.addAll(songs);
        queueVersion++;
        queueChanged();
    }

    /** Play the entry matching {@code key} near {@code i}. */
    void playAt(int i, String key) {
        // The key check catches an index that went stale after a queue edit; the search starts
        // from i clamped into the queue's range.
        if (i < 0 || i >= queue.size() || !queue.get(i).key.equals(key)) {
            i = find(queue, key, Math.max(0, Math.min(i, queue.size() - 1)));
        }
        if (i >= 0) load(i, true, 0);
    }

    void toggleShuffle() {
        Track currentTrack = current();
        if (!shuffle) {
            shuffle = true;
            // The current track leads the shuffled order, so index becomes 0; with one track or
            // none only the flag changes.
            if (queue.size() > 1 && index >= 0) {
                original = new ArrayList<>(queue);
                queue = shuffledFrom(queue, index);
                index = 0;
            }
        } else {
            shuffle = false;
            if (original != null) {
                // Restored order keeps original entries still queued, then appends queued entries
                // never in original: original [A,B,C,D] and queue [C,A,E] give [A,C,E], and index
                // follows C to 1.
                Map<Track, Integer> in = positions(queue), was = positions(original);
                List<Track> restored = new ArrayList<>();
                for (Track t : original) if (in.containsKey(t)) restored.add(t);
                for (Track t : queue) if (!was.containsKey(t)) restored.add(t);
                queue = restored;
                index = Math.max(0, currentTrack == null ? 0 : indexOf(queue, currentTrack));
            }
            original = null;
        }
        queueVersion++;
        queueChanged();
    }

    void setRepeat(boolean on) { repeat = on; changed(); }

    /** Apply fresh ReplayGain numbers to the queued copies of a track and to
     *  any slot currently decoding it. */
    void setReplayGain(String key, JSONObject rg) {
        // Every queued copy of the key is updated; a slot prepared from the queue holds the same
        // object, so rgLinear then sees the new values.
        for (Track t : queue) if (t.key.equals(key)) t.setRg(rg);
        for (int s = 0; s < 2; s++) {
            if (loaded[s] != null && loaded[s].key.equals(key)) {
                fx[s].setGain(rgLinear(loaded[s]));
            }
        }
    }

    void config(long xfadeMs, String mode, double preamp, boolean unplugPause) {
        // Negative crossfade becomes 0 and a null mode means off.
        crossfadeMs = Math.max(0, xfadeMs);
        rgMode = mode == null ? "off" : mode;
        rgPreamp = preamp;
        pauseOnUnplug = unplugPause;
        // Gains of loaded slots are recomputed so a mode or preamp change is heard at once;
        // restore() reads back these preference keys.
        for (int s = 0; s < 2; s++) {
            if (loaded[s] != null) fx[s].setGain(rgLinear(loaded[s]));
        }
        prefs().edit().putLong("xfade", crossfadeMs).putString("rg", rgMode)
            .putFloat("preamp", (float) rgPreamp).putBoolean("unplug", pauseOnUnplug).apply();
    }

    void setVolume(float v) {
        // Clamped to 0..1, e.g. 1.4 becomes 1.
        volume = Math.max(0, Math.min(1, v));
        applyVolumes();
        prefs().edit().putFloat("volume", volume).apply();
    }

    void setEq(boolean on, float[] g) {
        EqProcessor.setEq(on, g);
        StringBuilder b = new StringBuilder();
        // Stored as a comma-joined string, e.g. {1.5f, -2f, 0f} becomes "1.5,-2.0,0.0".
        for (float v : g) b.append(b.length() > 0 ? "," : "").append(v);
        prefs().edit().putBoolean("eqOn", on).putString("eq", b.toString()).apply();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("engine", Context.MODE_PRIVATE);
    }

    private void restore() {
        SharedPreferences s = prefs();
        volume = s.getFloat("volume", 1f);
        crossfadeMs = s.getLong("xfade", 0);
        rgMode = s.getString("rg", "off");
        rgPreamp = s.getFloat("preamp", 0);
        pauseOnUnplug = s.getBoolean("unplug", true);
        String eq = s.getString("eq", null);
        if (eq != null) {
            // Sized to EqProcessor.FREQS: extra saved values are ignored, and missing or
            // unparsable ones stay 0.
            float[] g = new float[EqProcessor.FREQS.length];
            String[] parts = eq.split(",");
            for (int i = 0; i < g.length && i < parts.length; i++) {
                try { g[i] = Float.parseFloat(parts[i]); } catch (NumberFormatException ignore) {}
            }
            EqProcessor.setEq(s.getBoolean("eqOn", false), g);
        }
        // Pushes the saved volume into both players, which the constructor has already built.
        applyVolumes();
    }

    // ── sleep / level toggles ──────────────────────────────────────────────
    void sleep(long ms) {
        // Zero or negative cancels; the deadline uses elapsedRealtime, so wall-clock changes do
        // not move it.
        sleepAt = ms > 0 ? SystemClock.elapsedRealtime() + ms : 0;
        // schedule() keeps the tick alive while sleepAt is set even when paused, so the deadline
        // is still checked.
        schedule();
    }
    /**
     * Metering also shortens the tick to 66 ms so levels update more often.
     */
    void watchLevel(boolean on) { watchLevel = on; EqProcessor.metering = on; schedule(); }

    // ── resume after the process dies ──────────────────────────────────────
    // The current window of the queue is serialized to a file; only the
    // resume point and its labels go to prefs.
    private static final int KEEP_BEFORE = 50, KEEP_AFTER = 500;
    /**
     * One thread runs writes in submission order, and the read in restoreLast queues behind any
     * pending write.
     */
    private final java.util.concurrent.ExecutorService io =
        java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Last written window: the queue version it came from and the range [savedFrom, savedTo) of
     * queue indices.
     */
    private int savedVersion = -1, savedFrom = 0, savedTo = 0;
    private String savedKey = "";
    private boolean savedPlaying = false;
    private long savedAt = 0;
    /**
     * Set while restoreLast's read is pending, so a second play() does not start another read.
     */
    private boolean restoring = false;

    private java.io.File queueFile() {
        return new java.io.File(ctx.getFilesDir(), "engine-queue.json");
    }

    private SharedPreferences resumePrefs() {
        return ctx.getSharedPreferences("engine-resume", Context.MODE_PRIVATE);
    }

    /**
     * Persist enough queue to resume the current song. Index, position,
     * shuffle flag and labels go to prefs; the bounded queue window goes to a
     * file holding full tracks.
     */
    private void remember() {
        Track t = current();
        if (t == null || loaded[cur] == null) return;
        boolean playing = isPlaying();
        long now = SystemClock.elapsedRealtime();
        boolean stateChanged = savedVersion != queueVersion || !t.key.equals(savedKey)
            || (savedPlaying && !playing);
        boolean tick = playing && now - savedAt >= 15_000;
        savedPlaying = playing;
        if (!stateChanged && !tick) return;

        // The file is rewritten only when the queue changed or the index left the saved window.
        if (savedVersion != queueVersion || index < savedFrom || index >= savedTo) {
            int[] w = window(index, queue.size());
            int from = w[0], to = w[1];
            // A copy taken here means the I/O thread never reads the live queue.
            List<Track> win = new ArrayList<>(queue.subList(from, to));
            java.io.File f = queueFile();
            io.execute(() -> writeQueue(f, win));
            savedVersion = queueVersion; savedFrom = from; savedTo = to;
        }
        // Index is stored relative to the window start, e.g. index 120 with savedFrom 70 stores
        // 50, which matches the index into the saved file.
        resumePrefs().edit()
            .putInt("index", index - savedFrom)
            .putLong("pos", position())
            .putBoolean("shuffle", shuffle)
            .putString("key", t.key).putString("title", t.title)
            .putString("artist", t.artist)
            .putString("art", new JSONArray(t.art).toString())
            .apply();
        savedKey = t.key;
        savedAt = now;
    }

    /** Saved slice: up to 50 tracks before the current one and 500 from it on. */
    static int[] window(int index, int size) {
        // E.g. index 120 in 1000 tracks saves [70, 620); index 10 in 30 tracks saves [0, 30).
        return new int[]{Math.max(0, index - KEEP_BEFORE), Math.min(size, index + KEEP_AFTER)};
    }

    private static void writeQueue(java.io.File f, List<Track> win) {
        JSONArray arr = new JSONArray();
        for (Track t : win) arr.put(t.full());
        // Writing to a temporary file and renaming it means an interrupted write leaves the last
        // complete file in place.
        java.io.File tmp = new java.io.File(f.getPath() + ".tmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(arr.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            return; // Keep the previous complete snapshot.
        }
        // If the rename fails while the target exists, the old file is deleted and the rename
        // tried once more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
    }

    /**
     * Labels for the saved resume point without constructing a player.
     * Null when nothing has been saved.
     */
    static JSONObject lastPlayed(Context ctx) {
        // Reads the same preferences as resumePrefs() without needing an engine instance; bad
        // artwork JSON yields null.
        SharedPreferences r =
            ctx.getSharedPreferences("engine-resume", Context.MODE_PRIVATE);
        String key = r.getString("key", "");
        if (key.isEmpty()) return null;
        try {
            return new JSONObject()
                .put("title", r.getString("title", ""))
                .put("subtitle", r.getString("artist", ""))
                .put("art", new JSONArray(r.getString("art", "[]")));
        } catch (Exception e) { return null; }
    }

    /**
     * Rebuild the queue saved by remember(). The file is read on the I/O
     * thread; the result replaces a still-empty queue on the main thread.
     */
    private boolean restoreLast() {
        if (!queue.isEmpty()) return false;
        if (restoring) return true;
        SharedPreferences r = resumePrefs();
        String key = r.getString("key", "");
        if (key.isEmpty()) return false;
        java.io.File f = queueFile();
        int saved = r.getInt("index", 0);
        long savedPos = r.getLong("pos", 0);
        boolean savedShuffle = r.getBoolean("shuffle", false);
        restoring = true;

        io.execute(() -> {
            List<Track> items = readQueue(f);
            main.post(() -> {
                restoring = false;
                // Anything queued while the file was read wins, and the restored list is dropped.
                if (!queue.isEmpty()) return;
                // An unreadable or empty file still calls changed(), so listeners learn that play
                // did nothing.
                if (items.isEmpty()) { changed(); return; }
                int at = find(items, key, saved);
                // The saved position is used only when the key is still at the saved index: saved
                // 50 but the key found at 52 starts 52 from 0.
                long pos = at == saved ? savedPos : 0;
                if (at < 0) at = Math.max(0, Math.min(saved, items.size() - 1));
                queue = items; original = null; shuffle = savedShuffle;
                index = at; queueVersion++;
                // The restored queue is exactly the saved window, so the saved range is marked as
                // the whole list and remember() does not rewrite it at once.
                savedVersion = queueVersion; savedFrom = 0; savedTo = items.size();
                for (Listener l : listeners) l.onQueue();
                load(index, true, pos);
            });
        });
        return true;
    }

    /**
     * Runs on the I/O thread; each saved entry is swapped for the library's current track with the
     * same key when present, falling back to the saved copy.
     */
    private List<Track> readQueue(java.io.File f) {
        List<Track> items = new ArrayList<>();
        try {
            if (!f.exists()) return items;
            JSONArray arr = new JSONArray(new String(
                java.nio.file.Files.readAllBytes(f.toPath()),
                java.nio.charset.StandardCharsets.UTF_8));
            Map<String, Track> now = new HashMap<>();
            CarLibrary.Plan lib = CarLibrary.planCollection(ctx, "all", false);
            if (lib != null) for (Track t : lib.tracks) now.put(t.key, t);
            for (int i = 0; i < arr.length(); i++) {
                Track old = Track.from(arr.getJSONObject(i));
                Track t = now.get(old.key);
                items.add(t != null ? t : old);
            }
        } catch (Exception ignore) { items.clear(); }
        return items;
    }

    // ── transport ──────────────────────────────────────────────────────────
    void play() {
        // Tries a restore first; when one starts, its callback loads and plays later.
        if (current() == null && restoreLast()) return;
        // Without focus nothing starts; changed() still reports the state.
        if (current() == null || !requestFocus()) { changed(); return; }
        if (loaded[cur] == null) { load(index, true, 0); return; }
        ExoPlayer x = p[cur];
        // IDLE follows a stop or error and needs prepare; ENDED restarts from 0.
        if (x.getPlaybackState() == Player.STATE_IDLE) x.prepare();
        if (x.getPlaybackState() == Player.STATE_ENDED) seekInternal(0);
        x.setPlayWhenReady(true);
        changed();
    }

    void pause() {
        // Both players are paused, so neither a preload nor a fading-out slot keeps sounding.
        finishFade();
        p[0].setPlayWhenReady(false);
        p[1].setPlayWhenReady(false);
        changed();
    }

    void toggle() { if (isPlaying()) pause(); else play(); }

    void next() {
        finishFade();
        // Repeat replays the current track instead of moving on; at the last entry next only
        // pauses.
        if (repeat && current() != null) { seekInternal(0); play(); return; }
        if (index < queue.size() - 1) load(index + 1, true, 0);
        else pause();
    }

    void prev() {
        finishFade();
        // Within the first 3 s it goes back a track, otherwise it restarts: 2.5 s into index 3
        // loads 2, 10 s in seeks to 0.
        if (position() <= 3000 && index > 0) load(index - 1, true, 0);
        else seekInternal(0);
        changed();
    }

    void seek(long ms) {
        finishFade();
        if (loaded[cur] == null) {
            // Nothing loaded yet: load the current track paused at the target.
            if (current() != null) load(index, false, ms);
            return;
        }
        seekInternal(ms);
        changed();
    }

    void stopAll() {
        finishFade();
        // index is kept, so play() afterwards reloads the same entry.
        for (int s = 0; s < 2; s++) { p[s].stop(); p[s].setPlayWhenReady(false); p[s].clearMediaItems(); loaded[s] = null; }
        changed();
    }

    /** Seek the foreground slot and record the new start for level metering. */
    private void seekInternal(long ms) {
        base[cur] = ms;
        p[cur].seekTo(ms);
    }

    /**
     * Drops any preload from the other slot, resets the crossfade factors and reuses the
     * foreground slot; an out-of-range i does nothing.
     */
    private void load(int i, boolean play, long pos) {
        if (i < 0 || i >= queue.size()) return;
        finishFade();
        int o = 1 - cur;
        p[o].stop(); p[o].clearMediaItems(); loaded[o] = null;
        xf[o] = 0f; xf[cur] = 1f; applyVolumes();
        index = i; retries = 0; preloadFailed = null;
        prepare(cur, queue.get(i), pos);
        // play() may be refused focus, in which case the track stays prepared but paused.
        if (play) play(); else p[cur].setPlayWhenReady(false);
        changed();
    }

    private void prepare(int side, Track t, long pos) {
        // Gain is set before the media is queued, so the first samples already carry it.
        fx[side].setGain(rgLinear(t));
        base[side] = pos;
        p[side].setMediaItem(MediaItem.fromUri(Uri.parse(t.url)), pos);
        p[side].prepare();
        loaded[side] = t;
    }

    // ── transitions ────────────────────────────────────────────────────────
    private void ended(int side) {
        // The background slot ending is ignored.
        if (side != cur) return;
        finishFade();
        if (repeat) { seekInternal(0); p[cur].setPlayWhenReady(true); return; }
        // At the last entry playback stops with play intent cleared.
        if (index >= queue.size() - 1) { p[cur].setPlayWhenReady(false); changed(); return; }
        int o = 1 - cur;
        Track next = queue.get(index + 1);
        // A swap needs a preload with the same key and URL that has not errored; otherwise the
        // next entry is loaded into the foreground slot.
        if (same(loaded[o], next) && p[o].getPlayerError() == null) {
            int old = cur; cur = o; index++;   // next track was masked & pre-buffered
            xf[cur] = 1f; xf[old] = 0f; applyVolumes();
            p[cur].setPlayWhenReady(true);
            p[old].stop(); p[old].clearMediaItems(); loaded[old] = null;
            changed();
        } else {
            load(index + 1, true, 0);
        }
    }

    /**
     * A background error records the failed preload unless it happened mid-fade, when the erroring
     * slot is the outgoing track; either way the slot is emptied.
     */
    private void error(int side) {
        if (side != cur) {
            if (loaded[side] != null && !crossfading) preloadFailed = loaded[side].key;
            p[side].stop(); loaded[side] = null;
            return;
        }
        Track t = current();
        if (t == null) return;
        final long at = position();
        boolean wanted = p[cur].getPlayWhenReady();
        // The first foreground error retries once after 1.5 s from the same position, only if the
        // same track is still current and loaded, so a user change in between cancels it.
        if (retries++ < 1) {
            main.postDelayed(() -> {
                Track c = current();
                if (c != null && loaded[cur] != null && c.key.equals(t.key) && loaded[cur].key.equals(t.key)) {
                    boolean play = p[cur].getPlayWhenReady();
                    prepare(cur, c, at);
                    p[cur].setPlayWhenReady(play);
                }
            }, 1500);
            return;
        }
        // Later errors skip ahead keeping play intent; failures counts to 1, 2, 3 to skip and
        // stops on the fourth, or at the last entry.
        if (++failures < 4 && index < queue.size() - 1) { load(index + 1, wanted, 0); return; }
        failures = 0;
        p[cur].setPlayWhenReady(false);
        changed();
    }

    // ── ticker: crossfade window, preload-near-end, sleep timer, level ────
    private final Runnable tick = this::tick;

    private void schedule() {
        // Removing first keeps at most one tick queued; 33 ms during a fade, 66 ms while metering,
        // otherwise 250 ms, and none when paused with no fade and no timer.
        main.removeCallbacks(tick);
        if (isPlaying() || crossfading || sleepAt > 0)
            main.postDelayed(tick, crossfading ? 33 : (watchLevel ? 66 : 250));
    }

    private void tick() {
        long now = SystemClock.elapsedRealtime();
        if (sleepAt > 0 && now >= sleepAt) { sleepAt = 0; pause(); }

        if (crossfading) {
            // The fade lasts at least 100 ms: with crossfadeMs 4000 and 1000 ms elapsed, e is
            // 0.25, so the incoming slot plays at 0.25 and the outgoing at 0.75.
            float e = Math.min(1f, (float) (now - fadeStart) / Math.max(100, crossfadeMs));
            int from = 1 - cur;
            xf[cur] = e; xf[from] = 1f - e;   // linear ramps: the two just sum to 1
            applyVolumes();
            if (e >= 1f) {
                p[from].stop(); p[from].clearMediaItems(); loaded[from] = null;
                crossfading = false;
            }
        } else if (isPlaying() && index < queue.size() - 1 && !repeat) {
            long d = p[cur].getDuration();
            // Unknown duration makes rem the maximum, so neither crossfade nor preload triggers.
            long rem = d == C.TIME_UNSET ? Long.MAX_VALUE : d - position();
            Track next = queue.get(index + 1);
            int o = 1 - cur;
            // Crossfade starts once the remaining time is within crossfadeMs and the current track
            // is READY.
            if (crossfadeMs > 0 && rem > 0 && rem <= crossfadeMs && p[cur].getPlaybackState() == Player.STATE_READY) {
                startCrossfade();
            } else if (rem < 20000 && !same(loaded[o], next) && !next.key.equals(preloadFailed)) {
                xf[o] = 0f; applyVolumes();
                prepare(o, next, 0);
                p[o].setPlayWhenReady(false);   // silent preload; real start on switch
            }
        }

        if (watchLevel && isPlaying()) {
            float lvl = fx[cur].levelAt(position() - base[cur]);
            for (Listener l : listeners) l.onLevel(lvl);
        }
        // changed() every 500 ms or more reports position and reschedules through schedule();
        // other ticks reschedule directly.
        if (now - lastTick >= 500) { lastTick = now; changed(); } else schedule();
    }

    private void startCrossfade() {
        Track next = queue.get(index + 1);
        int o = 1 - cur;
        // Uses the preload when present; otherwise prepares the next entry now.
        if (!same(loaded[o], next)) prepare(o, next, 0);
        xf[o] = 0f; applyVolumes();
        p[o].setPlayWhenReady(true);
        // index, position and duration report the incoming track from here on while tick fades the
        // old slot.
        cur = o;   // incoming slot becomes foreground; the old one fades out
        index++;
        crossfading = true;
        fadeStart = SystemClock.elapsedRealtime();
        changed();
    }

    /**
     * Cuts a running fade short: the outgoing slot is cleared and the incoming one jumps to full
     * volume. Transport calls run it first so both slots are in a known state.
     */
    private void finishFade() {
        if (!crossfading) return;
        crossfading = false;
        int from = 1 - cur;
        p[from].stop(); p[from].clearMediaItems(); loaded[from] = null;
        xf[from] = 0f; xf[cur] = 1f; applyVolumes();
    }

    private void applyVolumes() {
        p[0].setVolume(volume * xf[0]);
        p[1].setVolume(volume * xf[1]);
    }

    // ── ReplayGain ─────────────────────────────────────────────────────────
    /** Linear gain for a track under the current mode, peak-guarded, clamped to
     *  +12 dB. */
    private float rgLinear(Track t) {
        return rgLinear(t, rgMode, rgPreamp);
    }

    /** Static core of {@link #rgLinear}, usable without an engine. */
    static float rgLinear(Track t, String rgMode, double rgPreamp) {
        if (t == null || "off".equals(rgMode)) return 1f;
        boolean album = "album".equals(rgMode);
        Double g = album ? (t.ag != null ? t.ag : t.tg) : (t.tg != null ? t.tg : t.ag);
        Double peak = album ? (t.ap != null ? t.ap : t.tp) : (t.tp != null ? t.tp : t.ap);
        if (g == null) return 1f;   // untagged: play unity, never invent gain
        double lin = Math.pow(10, (g + rgPreamp) / 20);
        if (peak != null && peak > 0) lin = Math.min(lin, 1 / peak); // never clip
        return (float) Math.min(lin, 4.0);   // ≈ +12 dB ceiling
    }

    // ── audio focus ────────────────────────────────────────────────────────
    private boolean requestFocus() {
        // Returns the held focus without asking again; onFocus clears it on loss.
        if (hasFocus) return true;
        // The request is built once, so abandonAudioFocusRequest in onFocus receives the same
        // object that was requested.
        if (focus == null) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(this::onFocus, main)
                .build();
        }
        hasFocus = am.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    /**
     * Callbacks arrive through the main handler. Ducking changes are not handled here; with
     * setWillPauseWhenDucked(false) the system lowers the volume itself.
     */
    private void onFocus(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                // Resumes only when a transient loss had paused active playback.
                if (resumeOnFocus) { resumeOnFocus = false; play(); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // On a transient loss, remember whether we were playing so that regaining focus
                // resumes. Until then play() has to ask for focus again.
                hasFocus = false;
                resumeOnFocus = isPlaying(); pause(); break;
            case AudioManager.AUDIOFOCUS_LOSS:
                hasFocus = false;
                resumeOnFocus = false; pause();
                // After a permanent loss focus is given up, so the next play() requests it anew.
                am.abandonAudioFocusRequest(focus);
                break;
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────
    private static boolean same(Track a, Track b) {
        // A changed URL for the same key counts as a different track, so a stale preload is
        // replaced rather than swapped in.
        return a != null && b != null && a.key.equals(b.key) && a.url.equals(b.url);
    }

    /** Find an entry matching key, preferring the one nearest {@code near}
     *  (keys are not unique within a queue). */
    static int find(List<Track> l, String key, int near) {
        for (int d = 0; d < l.size(); d++) {
            if (near + d >= 0 && near + d < l.size() && l.get(near + d).key.equals(key)) return near + d;
            if (d > 0 && near - d >= 0 && near - d < l.size() && l.get(near - d).key.equals(key)) return near - d;
        }
        return -1;
    }

    /**
     * Matches by reference, so the exact queue entry is found among duplicates of a key.
     */
    private static int indexOf(List<Track> l, Track needle) {
        for (int i = 0; i < l.size(); i++) if (l.get(i) == needle) return i;
        return -1;
    }

    /** Reference→index map (by identity), so duplicates of the same key are
     *  distinct slots when reconciling the shuffle permutation. */
    private static Map<Track, Integer> positions(List<Track> l) {
        Map<Track, Integer> m = new IdentityHashMap<>();
        for (int i = 0; i < l.size(); i++) m.put(l.get(i), i);
        return m;
    }

    /** The track at {@code first} leads; everything else is shuffled after it. */
    static List<Track> shuffledFrom(List<Track> list, int first) {
        List<Track> rest = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) if (i != first) rest.add(list.get(i));
        Collections.shuffle(rest, rnd);
        if (first >= 0 && first < list.size()) rest.add(0, list.get(first));
        return rest;
    }
}
