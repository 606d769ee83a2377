/*
 * Serves a browsable music tree and playback queues from a single JSON file kept in the app's
 * files directory. save writes that file through a temporary copy and parses it at once. Every
 * reader goes through ensure, which parses again only when the file's stamp has changed, and keeps
 * the last good snapshot if parsing fails. children turns node arrays, song lists or search
 * results into item objects whose ids encode container, position and key. plan, planCollection and
 * planSearch turn such ids back into track lists with a start index.
 */
package com.lanrono.player;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Navegador de Android Auto: todo sale de car-library.json.
 *
 * Cada contenedor del árbol es una LISTA de índices de canción; los datos
 * (t/a/k/art/dl) se cruzan por índice al pedirlo.
 *
 * ids MediaId de canción: "parent|idx|key".
 */
final class CarLibrary {

    /**
     * Caps only how many songs children returns for one container, not counting the shuffle entry;
     * tracks has no cap, so a queue built by plan can hold more songs than were listed.
     */
    private static final int MAX_ITEMS = 400;
    /**
     * Caps search hits at the first 60 songs, in file order, whose q field matches.
     */
    private static final int MAX_FOUND = 60;

    /** Snapshot del JSON ya digerido; se recarga solo si el fichero cambia. */
    private static final class Snap {
        /**
         * The stamp() value of the file this snapshot was parsed from; ensure compares it with the
         * file's current stamp to decide whether to parse again.
         */
        final long stamp;
        final List<JSONObject> songs;
        final Map<String, int[]> lists;   // listId → índices de canción
        final JSONObject nodes;           // contenedor virtual → array id
        /**
         * Built once in parse from the "fav" list, so isFav is a plain set lookup.
         */
        final Set<String> favs;           // keys en la lista "fav"

        Snap(long stamp, List<JSONObject> songs, Map<String, int[]> lists,
             JSONObject nodes, Set<String> favs) {
            this.stamp = stamp;
            this.songs = songs;
            this.lists = lists;
            this.nodes = nodes;
            this.favs = favs;
        }
    }

    /**
     * Written only under the class lock (save is static synchronized, ensure locks
     * CarLibrary.class); volatile lets isFav read it without that lock.
     */
    private static volatile Snap snap = null;

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), "car-library.json");
    }

    /** Guarda el JSON de forma atómica. */
    static synchronized void save(Context ctx, String json) throws Exception {
        File f = file(ctx);
        // The JSON is written in full to a sibling .tmp file first, so the real file is replaced
        // only by a complete copy; if the rename fails, the old file is deleted and the rename is
        // tried once more, and a second failure throws.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) throw new Exception("no se pudo guardar"); }
        // The snapshot is built from the string just written, with the renamed file's stamp, so
        // the next ensure finds a matching stamp and does not read the file again.
        snap = parse(json, stamp(f));
    }

    /**
     * XOR of modification time and length, so a rewrite that changes only the size is still seen
     * as a change.
     */
    private static long stamp(File f) { return f.lastModified() ^ f.length(); }

    /** ¿Hay biblioteca útil? */
    static boolean available(Context ctx) {
        Snap s = ensure(ctx);
        return s != null && !s.songs.isEmpty();
    }

    /**
     * Returns null when the file does not exist and the cached snapshot when the stamps match; if
     * reading or parsing fails, it returns the previous snapshot (possibly null) and leaves snap
     * unchanged, so the next call tries again.
     */
    private static Snap ensure(Context ctx) {
        synchronized (CarLibrary.class) {
            File f = file(ctx);
            if (!f.exists()) return null;
            long st = stamp(f);
            Snap s = snap;
            if (s != null && s.stamp == st) return s;
            try {
                snap = parse(new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8), st);
                return snap;
            } catch (Exception e) {
                return s;
            }
        }
    }

    /**
     * Song indices used by lists and favs are positions in the "songs" array, in array order.
     */
    private static Snap parse(String json, long st) throws Exception {
        JSONObject o = new JSONObject(json);
        List<JSONObject> songs = new ArrayList<>();
        JSONArray arr = o.optJSONArray("songs");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            songs.add(arr.optJSONObject(i));
        }
        Map<String, int[]> lists = new HashMap<>();
        JSONObject lo = o.optJSONObject("lists");
        if (lo != null) {
            java.util.Iterator<String> it = lo.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONArray a = lo.optJSONArray(k);
                // A missing or non-array list becomes empty; a non-numeric element becomes 0
                // through optInt and so points at the first song.
                int[] idx = new int[a == null ? 0 : a.length()];
                for (int i = 0; i < idx.length; i++) idx[i] = a.optInt(i);
                lists.put(k, idx);
            }
        }
        Set<String> favs = new HashSet<>();
        int[] favIdx = lists.get("fav");
        if (favIdx != null) {
            for (int i : favIdx) {
                // Favourite indices outside the songs array are skipped.
                if (i >= 0 && i < songs.size()) favs.add(songs.get(i).optString("k"));
            }
        }
        // A missing "nodes" object becomes an empty one, so children can look up any id without a
        // null check.
        JSONObject nodes = o.optJSONObject("nodes") != null ? o.optJSONObject("nodes") : new JSONObject();
        return new Snap(st, songs, lists, nodes, favs);
    }

    /**
     * Reads the cached snapshot only and never calls ensure, so it returns false until something
     * else has loaded the library.
     */
    static boolean isFav(String key) {
        Snap s = snap;
        return s != null && s.favs.contains(key);
    }

    // ── Navegación ────────────────────────────────────────────────────

    /** Hijos de un contenedor (id de nodo o lista), en formato MediaItem. */
    static List<JSONObject> children(Context ctx, String parent) {
        List<JSONObject> out = new ArrayList<>();
        Snap s = ensure(ctx);
        if (s == null) return out;
        // Nodos virtuales: arrays de ítems del propio JSON.
        JSONArray na = s.nodes.optJSONArray(parent);
        if (na != null) {
            // En "new" cada ítem se agrupa por su fecha
            boolean grouped = "new".equals(parent);
            long now = System.currentTimeMillis();
            for (int i = 0; i < na.length(); i++) {
                JSONObject it = na.optJSONObject(i);
                if (it != null) out.add(grouped ? dated(it, now) : it);
            }
            return out;
        }
        int[] list;
        // The 7-character "search:" prefix is stripped, e.g. "search:Queen" searches for "Queen".
        if (parent.startsWith("search:")) list = search(s, parent.substring(7));
        else list = s.lists.get(parent);
        if (list == null) return out;
        // Aleatorio delante (no en "new")
        if (!"new".equals(parent) && list.length > 1) {
            out.add(obj("id", "shuffle:" + parent, "title", "Aleatorio",
                    "subtitle", count(list.length), "icon", "shuffle", "playable", true));
        }
        for (int i = 0; i < list.length && i < MAX_ITEMS; i++) {
            JSONObject song = song(s, list[i]);
            if (song == null) continue;
            // The id holds the position within this list, not the song index; e.g. parent "fav",
            // position 3, key "x1" gives "fav|3|x1". dl is passed as null when false, so obj
            // leaves it out.
            out.add(obj(
                    "id", parent + "|" + i + "|" + song.optString("k"),
                    "title", song.optString("t"),
                    "subtitle", song.optString("a"),
                    "art", song.optJSONArray("art"),
                    "dl", song.optBoolean("dl") ? true : null,
                    "playable", true));
        }
        return out;
    }

    /** Copia un ítem de contenedor añadiéndole "group" (Hoy / Esta semana…). */
    static JSONObject dated(JSONObject src, long now) {
        JSONObject o = new JSONObject();
        try {
            java.util.Iterator<String> it = src.keys();
            while (it.hasNext()) { String k = it.next(); o.put(k, src.opt(k)); }
            long c = src.optLong("c");
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTimeInMillis(now);
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            cal.set(java.util.Calendar.MINUTE, 0);
            cal.set(java.util.Calendar.SECOND, 0);
            cal.set(java.util.Calendar.MILLISECOND, 0);
            long day = 86400000L;                       // milisegundos de un día
            String g = c >= cal.getTimeInMillis() ? "Hoy"
                    : c > now - 7 * day ? "Esta semana"
                    : c > now - 30 * day ? "Este mes" : "Antes";
            o.put("group", g);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Plan de cola para un mediaId: pistas, posición inicial y si es mezcla. */
    static final class Plan {
        final List<AudioEngine.Track> tracks;
        final int at;
        final boolean shuffle;
        Plan(List<AudioEngine.Track> tracks, int at, boolean shuffle) {
            this.tracks = tracks; this.at = at; this.shuffle = shuffle;
        }
    }

    static Plan plan(Context ctx, String id) {
        Snap s = ensure(ctx);
        if (s == null) return null;
        if (id.startsWith("shuffle:")) {
            List<AudioEngine.Track> t = tracks(s, id.substring(8));
            // Shuffle starts at a random index in 0..size-1; an empty container gives null.
            return t.isEmpty() ? null : new Plan(t, (int) (Math.random() * t.size()), true);
        }
        // "ctx|posición|key": posición primero, key como respaldo
        int b = id.lastIndexOf('|');
        int a = b > 0 ? id.lastIndexOf('|', b - 1) : -1;
        if (a < 0) return null;
        String ctxId = id.substring(0, a);
        String key = id.substring(b + 1);
        int pos;
        try { pos = Integer.parseInt(id.substring(a + 1, b)); }
        catch (NumberFormatException e) { return null; }
        List<AudioEngine.Track> tracks = tracks(s, ctxId);
        // The position is trusted only if the song there still has the same key, which picks the
        // right copy when a key appears twice; otherwise the first song with that key is used, and
        // null is returned if the key is gone.
        int at = (pos >= 0 && pos < tracks.size() && tracks.get(pos).key.equals(key)) ? pos : -1;
        for (int i = 0; at < 0 && i < tracks.size(); i++) {
            if (tracks.get(i).key.equals(key)) at = i;
        }
        return at >= 0 ? new Plan(tracks, at, false) : null;
    }

    /**
     * Play/shuffle de un contenedor entero: con shuffle equivale a su
     * botón Aleatorio; sin él, orden del contenedor desde la primera.
     */
    static Plan planCollection(Context ctx, String listId, boolean shuffle) {
        if (shuffle) return plan(ctx, "shuffle:" + listId);
        Snap s = ensure(ctx);
        if (s == null) return null;
        List<AudioEngine.Track> tracks = tracks(s, listId);
        return tracks.isEmpty() ? null : new Plan(tracks, 0, false);
    }

    /**
     * Búsqueda: artista/carpeta (exacta y luego parcial) → mezcla;
     * si no, las canciones encontradas en orden.
     */
    static Plan planSearch(Context ctx, String query) {
        Snap s = ensure(ctx);
        if (s == null) return null;
        // An empty normalized query shuffles the "all" list.
        String nq = norm(query);
        if (nq.isEmpty()) return plan(ctx, "shuffle:all");
        // Looks for an exact list id "artist:" or "folder:" plus the normalized query, checking
        // artists before folders.
        for (String pre : new String[]{"artist:", "folder:"}) {
            if (s.lists.containsKey(pre + nq)) return plan(ctx, "shuffle:" + pre + nq);
        }
        // Partial match takes the first matching key in HashMap order, so which of several
        // matching artists or folders wins is not defined.
        for (String pre : new String[]{"artist:", "folder:"}) {
            for (String k : s.lists.keySet()) {
                if (k.startsWith(pre) && k.substring(pre.length()).contains(nq)) {
                    return plan(ctx, "shuffle:" + k);
                }
            }
        }
        List<AudioEngine.Track> hits = new ArrayList<>();
        // search normalizes the raw query itself; the hits are played in file order from the first
        // one.
        for (int i : search(s, query)) hits.add(AudioEngine.Track.from(s.songs.get(i)));
        return hits.isEmpty() ? null : new Plan(hits, 0, false);
    }

    /**
     * Indices outside the songs array are skipped; a missing list gives an empty result.
     */
    private static List<AudioEngine.Track> tracks(Snap s, String id) {
        List<AudioEngine.Track> out = new ArrayList<>();
        int[] list = id.startsWith("search:") ? search(s, id.substring(7)) : s.lists.get(id);
        if (list == null) return out;
        for (int i : list) {
            JSONObject song = song(s, i);
            if (song != null) out.add(AudioEngine.Track.from(song));
        }
        return out;
    }

    // ── Búsqueda / normalización ──────────────────────────────────────

    private static int[] search(Snap s, String q) {
        // The normalized query is tested with contains against each song's q field as stored, so a
        // song matches only if q uses the same normalized form.
        String k = norm(q);
        if (k.isEmpty()) return new int[0];
        List<Integer> hit = new ArrayList<>();
        for (int i = 0; i < s.songs.size() && hit.size() < MAX_FOUND; i++) {
            if (s.songs.get(i).optString("q").contains(k)) hit.add(i);
        }
        int[] out = new int[hit.size()];
        for (int i = 0; i < out.length; i++) out[i] = hit.get(i);
        return out;
    }

    private static JSONObject song(Snap s, int i) {
        return i >= 0 && i < s.songs.size() ? s.songs.get(i) : null;
    }

    /**
     * Normalización: minúsculas, sin acentos (à→a, ñ→n) y solo letras
     * y dígitos.
     */
    static String norm(String s) {
        if (s == null) return "";
        String nfkd = Normalizer.normalize(s, Normalizer.Form.NFKD);
        String stripped = nfkd.replaceAll("\\p{M}", "");
        return stripped.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    private static String count(int n) {
        return n == 1 ? "1 canción" : n + " canciones";
    }

    /**
     * An odd trailing key with no value is ignored, and every key must be a String because of the
     * cast.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        // Pares clave/valor; los valores null se omiten
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return o;
    }
}
