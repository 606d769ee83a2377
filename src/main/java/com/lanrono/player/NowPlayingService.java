package com.lanrono.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native media service that surfaces playback to Android Auto and the system media
 * surfaces (lockscreen, Bluetooth, notification), and serves the car's media library.
 *
 * <h3>Two modes</h3>
 * <ul>
 *   <li><b>Engine mode</b> (default): the native {@link AudioEngine} plays the queue and
 *       car browsing is served from the native {@link CarLibrary}. Commands go straight to
 *       the engine.</li>
 *   <li><b>JS-driven mode</b> ({@code State.jsDriven}): set while the WebView plays through
 *       Cast, because the engine plays nothing then. State comes from the page, commands
 *       are relayed over {@link Listener}, and the engine isn't touched.</li>
 * </ul>
 * The two never overlap: {@code State.jsDriven} keeps the engine's own callbacks from
 * overwriting page-driven state, and taking playback back is an explicit call to
 * {@link #releaseToEngine}.
 *
 * Runs as a foreground service while something plays or a task is in progress.
 */
public class NowPlayingService extends MediaBrowserServiceCompat {

    static final String ACTION_UPDATE = "musikote.UPDATE";
    static final String ACTION_STOP = "musikote.STOP";
    static final String ACTION_MEDIA = "musikote.MEDIA";

    private static final String STYLE_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    // Extra del MediaItem con el título de su sección: el coche agrupa los items
    // consecutivos con el mismo grupo.
    private static final String STYLE_GROUP = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    private static final String STYLE_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    private static final int STYLE_LIST = 1;
    private static final int STYLE_GRID = 2;
    private static final String RECENT = "recent";
    private static final String HINT = "hint";
    private static final String EMPTY_ROOT = "empty";
    private static final String ROOT = "root";

    // Acciones contextuales de una colección: reproducirla en aleatorio o añadirla a la cola.
    private static final String ACT_SHUFFLE = "col_shuffle";
    private static final String ACT_QUEUE = "col_queue";
    private static final ArrayList<String> FOLDER_ACTIONS =
            new ArrayList<>(Arrays.asList(ACT_SHUFFLE, ACT_QUEUE));

    // Con Chromecast la cola la lleva la página, no el engine.
    private static final String CAST_NO_QUEUE = "Con Chromecast, añade desde la app";

    // Acciones anunciadas siempre, también sin canción cargada.
    private static final long BASE_ACTIONS = PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    private static final String CHANNEL_PLAY = "playback";
    private static final String CHANNEL_TASK = "tasks";
    private static final int NOTIF_ID = 7;

    private static NowPlayingService instance;

    static final List<String> TABS = Arrays.asList("root", "mix", "new", "folder", "artist", "fav");

    interface Listener {
        /** {@code arg} is an optional extra argument for the action. */
        void onMediaAction(String action, long positionMs, String arg);
    }

    static volatile Listener listener;

    static final class State {
        String key = "", title = "", artist = "", album = "";
        List<String> artworks = new ArrayList<>();
        boolean playing = false, hasTrack = false, fav = false, shuffle = false;
        long positionMs = 0, durationMs = 0;
        String task = null; // tarea en curso (p.ej. "Descargando X")
        int taskProgress = 0, taskMax = 0;

        /** True mientras la WebView controla el reproductor por Cast: ahí el
         *  AudioEngine nativo no suena nada y su estado no vale. */
        boolean jsDriven = false;

        /** Último favorito marcado: para ese key prevalece sobre lo guardado. */
        String favKey = "";
        boolean favValue = false;
    }

    static volatile boolean running = false;
    private static boolean hooked = false;
    static final State state = new State();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Arranca el servicio o actualiza su notificación. Toda la decisión la toma render(). */
    static void refresh(Context ctx) {
        Intent intent = new Intent(ctx, NowPlayingService.class).setAction(ACTION_UPDATE);
        try {
            // Si ya está vivo basta con startService.
            if (!running) {
                // Used while the service isn't running; render then calls startForeground on every
                // path.
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception e) {
            // El SO puede prohibir arrancar el servicio desde segundo plano.
        }
    }

    static void stop(Context ctx) {
        if (running) {
            // Does nothing while the service isn't running, so a stop doesn't start it.
            ctx.startService(new Intent(ctx, NowPlayingService.class).setAction(ACTION_STOP));
        }
    }

    /** Initializes (if it wasn't yet) and cross-wires the engine with the service. Safe to
     *  call from any component; the real work is deferred to the main thread. */
    static void hook(Context ctx) {
        // The application context is used so the long-lived listener doesn't hold on to the
        // calling component.
        Context app = ctx.getApplicationContext();
        main.post(() -> {
            // The check runs inside the posted runnable on the main thread, so concurrent callers
            // are serialized and only the first registers the engine listener.
            if (hooked) return;
            hooked = true;
            // Calienta la biblioteca del coche fuera del hilo principal.
            new Thread(() -> CarLibrary.available(app), "car-library").start();
            AudioEngine.get(app).listeners.add(new AudioEngine.Listener() {
                @Override public void onState() {
                    engineChanged(app);
                }
            });
        });
    }

    /** The engine fires state events very often while the playing {@code key} doesn't
     *  change. Update only when something relevant changed beyond the position predicted
     *  by the clock. */
    private static void engineChanged(Context ctx) {
        if (state.jsDriven) return; // se está escuchando por Cast: lo manda la página
        NowPlayingService s = instance;
        // The queue is synced before the signature check, so queue changes get published even when
        // the notification update is skipped.
        if (s != null) s.syncQueue();
        fromEngine(ctx);
        long now = System.currentTimeMillis();
        // Predicts where playback should be now. While playing it is the last notified position
        // plus the elapsed time, and while paused it is the last notified position. For example, a
        // position of 30000 notified 4000 ms ago while playing predicts 34000. A reported 35000 is
        // within 2500, so nothing is refreshed, but a seek to 60000 is off by 26000 and triggers a
        // refresh.
        long predicted = lastPlaying ? lastPos + (now - lastAt) : lastPos;
        // Duration goes in as whole seconds, so values of 215400 and 215900 both give 215 and
        // small duration jitter doesn't count as a change.
        String sig = state.hasTrack + "|" + state.key + "|" + state.playing + "|" + state.fav + "|" + state.shuffle + "|" + state.durationMs / 1000;
        if (sig.equals(lastSig) && Math.abs(state.positionMs - predicted) < 2500) return;
        // The baseline is reset only when a refresh goes out, so drift accumulates against the
        // last notified point, not the last event.
        lastSig = sig; lastPos = state.positionMs; lastAt = now; lastPlaying = state.playing;
        if (!state.hasTrack && state.task == null) stop(ctx); else refresh(ctx);
    }

    private static String lastSig = "";
    private static long lastPos = 0, lastAt = 0; // posición y hora del último cambio notificado
    private static boolean lastPlaying = false;

    /** Coge el estado de reproducción del engine nativo. */
    private static void fromEngine(Context ctx) {
        AudioEngine e = AudioEngine.get(ctx);
        AudioEngine.Track t = e.current();
        state.hasTrack = t != null;
        if (t == null) { state.playing = false; return; }
        state.key = t.key;
        state.title = t.title;
        state.artist = t.artist;
        state.album = t.album;
        state.artworks = t.art;
        state.playing = e.isPlaying();
        state.positionMs = e.position();
        state.durationMs = e.duration();
        state.shuffle = e.shuffle;
        state.fav = isFav(ctx, t.key);
    }

    private static boolean isFav(Context ctx, String key) {
        // Lo último marcado, luego lo pendiente guardado, y si no la biblioteca.
        if (key.equals(state.favKey)) return state.favValue;
        String pending = pendingFavs(ctx).getString(key, null);
        // Any stored value other than "1" means not a favorite.
        if (pending != null) return "1".equals(pending);
        return CarLibrary.isFav(key);
    }

    static android.content.SharedPreferences pendingFavs(Context ctx) {
        return ctx.getSharedPreferences("car-favs", Context.MODE_PRIVATE);
    }

    /** Marca el favorito del key y refresca la notificación. */
    static void setFav(Context ctx, String key, boolean fav) {
        post(() -> {
            state.favKey = key; state.favValue = fav;
            // In JS-driven mode fromEngine doesn't run, so the flag is set on State directly.
            if (state.jsDriven) { state.fav = fav; refresh(ctx); } else engineChanged(ctx);
        });
    }

    /** Devuelve el control al engine nativo al salir del modo JS-driven. */
    static void releaseToEngine(Context ctx) {
        post(() -> {
            if (!state.jsDriven) return;
            state.jsDriven = false;
            // Clearing the signature makes the next check fail, so the engine's state replaces
            // what the page left in State even when the fields happen to match.
            lastSig = "";
            engineChanged(ctx);
        });
    }

    private AudioEngine engine;
    private MediaSessionCompat session;

    // El trabajo pesado (disco, red, decodificación) va aquí para no bloquear el hilo principal.
    private final java.util.concurrent.ExecutorService io =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        engine = AudioEngine.get(this);
        hook(this); // idempotente; engine + listener de estado

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Importancia baja: no vibra ni suena.
        NotificationChannel ch = new NotificationChannel(CHANNEL_PLAY, "Reproducción", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        // Canal aparte para las tareas en curso.
        NotificationChannel task = new NotificationChannel(CHANNEL_TASK, "Tareas en curso", NotificationManager.IMPORTANCE_LOW);
        task.setShowBadge(false);
        nm.createNotificationChannel(task);

        session = new MediaSessionCompat(this, "Musikote");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { command("play", 0); }
            @Override public void onPause() { command("pause", 0); }
            @Override public void onSkipToNext() { command("next", 0); }
            @Override public void onSkipToPrevious() { command("prev", 0); }
            @Override public void onSeekTo(long pos) { command("seek", pos); }
            @Override public void onStop() {
                // Parar solo pausa: la sesión sigue disponible.
                command("pause", 0);
            }
            @Override public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The hint item is only a placeholder; playing it does nothing. Untrusted
                // controllers are ignored.
                if (HINT.equals(mediaId) || !fromTrusted()) return;
                if (RECENT.equals(mediaId)) {
                    // El elemento reciente: sigue lo que quedó cargado.
                    command("play", 0);
                    return;
                }
                playPlan(() -> CarLibrary.plan(NowPlayingService.this, mediaId), null);
            }
            @Override public void onSkipToQueueItem(long id) {
                // Solo con el engine al mando: en JS-driven no se publica cola.
                if (state.jsDriven || !fromTrusted()) return;
                // An id outside the last published window has no key and is ignored.
                String key = queueKeys.get(id);
                if (key != null) engine.playAt((int) id, key);
            }
            @Override public void onPlayFromSearch(String query, Bundle extras) {
                if (!fromTrusted()) return;
                playPlan(() -> CarLibrary.planSearch(NowPlayingService.this, query), null);
            }
            @Override public void onCustomAction(String action, Bundle extras) {
                if (!fromTrusted()) return;
                if ("shuffle".equals(action)) {
                    // In JS-driven mode shuffle is relayed to the page and the engine isn't
                    // touched.
                    if (state.jsDriven) send("shuffle", 0);
                    else engine.toggleShuffle();
                } else if ("fav".equals(action)) {
                    toggleFav();
                }
            }
        });

        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            session.setSessionActivity(PendingIntent.getActivity(
                    this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }

        setSessionToken(session.getSessionToken());

        session.setQueueTitle("A continuación");
        syncQueue();

        // Al iniciar, coge lo que suene en el engine, o deja la sesión en reposo.
        if (!state.jsDriven) fromEngine(this);
        // In JS-driven mode the session reflects whatever the page last set.
        if (state.hasTrack) updateSession(state); else idleState();
    }

    /** Comando de los botones o de la sesión: al engine si manda, y a la página si manda
     *  ella (Cast). */
    private void command(String action, long posMs) {
        // In JS-driven mode every action, including seek with its position, goes to the page
        // unchanged. Actions the switch doesn't list are ignored.
        if (state.jsDriven) { send(action, posMs); return; }
        switch (action) {
            case "play": engine.play(); break;
            case "pause": engine.pause(); break;
            case "next": engine.next(); break;
            case "prev": engine.prev(); break;
            case "seek": engine.seek(posMs); break;
        }
    }

    /** Recibe el plan construido (o null si no hay nada que reproducir). */
    private interface PlanDone { void run(CarLibrary.Plan plan); }

    /** Construye el plan fuera del hilo principal y lo entrega en él; un plan vacío es null. */
    private void withPlan(Callable<CarLibrary.Plan> make, PlanDone then) {
        io.execute(() -> {
            CarLibrary.Plan plan = null;
            // Any exception from building counts as nothing to play.
            try { plan = make.call(); } catch (Exception ignored) {}
            // An empty plan is folded into null, so callers handle a single no-result case.
            if (plan != null && plan.tracks.isEmpty()) plan = null;
            final CarLibrary.Plan done = plan;
            // The callback always runs on the main thread.
            post(() -> then.run(done));
        });
    }

    private void playPlan(Callable<CarLibrary.Plan> make, PlanDone done) {
        withPlan(make, plan -> {
            if (plan != null) {
                // The page is told to leave Cast only when there is something to play. A failed or
                // empty plan leaves the current mode untouched.
                if (state.jsDriven) send("leaveCast", 0); // la página deja el Cast
                state.jsDriven = false;
                engine.playList(plan.tracks, plan.at, plan.shuffle);
            }
            // done runs even when the plan is null, so callers can report the failure.
            if (done != null) done.run(plan);
        });
    }

    /** Firma de la cola ya publicada: versión de la cola y posición. */
    private String queueSig;
    /** id de la cola (= posición) → key del item, para resolver el onSkipToQueueItem. */
    private final java.util.Map<Long, String> queueKeys = new java.util.HashMap<>();

    /** Publica la cola del engine en la sesión. */
    private void syncQueue() {
        boolean shown = !state.jsDriven && engine.current() != null;
        // The signature is empty when no queue is shown. queueSig starts as null, so the first
        // call always publishes, even if that means clearing the queue.
        String sig = shown ? engine.queueVersion + "|" + engine.index : "";
        if (sig.equals(queueSig)) return;
        queueSig = sig;
        queueKeys.clear();
        if (!shown) { session.setQueue(null); return; }

        List<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        // Las dos ya sonadas y hasta cien siguientes.
        int from = Math.max(0, engine.index - 2);
        int to = Math.min(engine.queue.size(), engine.index + 101);
        for (int i = from; i < to; i++) {
            AudioEngine.Track t = engine.queue.get(i);
            MediaDescriptionCompat.Builder desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(t.key).setTitle(t.title).setSubtitle(t.artist);
            // Uris del CarArtProvider, no bitmaps.
            Uri art = CarArtProvider.uriFor(t.art, CarArtProvider.COVER);
            if (art != null) desc.setIconUri(art);
            // El id de un QueueItem es la posición en la cola.
            items.add(new MediaSessionCompat.QueueItem(desc.build(), i));
            queueKeys.put((long) i, t.key);
        }
        session.setQueue(items);
    }

    static void post(Runnable r) { main.post(r); }

    /** Favorito desde la notificación o el coche. Si la página está viva, se delega allí;
     *  si no, se guarda como pendiente y se marca en nativo. */
    private void toggleFav() {
        // While the page is alive it owns favorites, and nothing is stored natively.
        if (listener != null) { send("fav", 0); return; }
        if (!state.hasTrack || state.key.isEmpty()) return;
        boolean nuevo = !state.fav;
        // Stored as pending before setFav, so isFav finds it once favKey moves on to another
        // track.
        pendingFavs(this).edit().putString(state.key, nuevo ? "1" : "0").apply();
        setFav(this, state.key, nuevo); // marca en nativo y refresca la notificación
    }

    private static void send(String action, long posMs) {
        Listener l = listener;
        if (l != null) l.onMediaAction(action, posMs, null);
    }

    private boolean fromTrusted() {
        MediaSessionManager.RemoteUserInfo controller = session.getCurrentControllerInfo();
        return controller != null && trusted(controller.getPackageName(), controller.getUid());
    }

    /**
     * Only these may drive the transport besides the app itself and the system: Auto, Google
     * Assistant (voice), the system UI (lockscreen) and Bluetooth.
     */
    private static final java.util.Set<String> TRUSTED = new java.util.HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead",
            "com.google.android.googlequicksearchbox",
            "com.google.android.carassistant",
            "com.android.systemui",
            "com.android.bluetooth"));

    /** La propia app y el sistema (uid 1000) siempre valen; el resto, solo la lista. */
    static boolean trusted(String packageName, int uid) {
        // Any other caller passes only by its package name being in the list.
        return uid == android.os.Process.myUid() || uid == android.os.Process.SYSTEM_UID
                || TRUSTED.contains(packageName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Once set, later refresh calls use plain startService.
        running = true;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            running = false;
            session.setActive(false);
            idleState();
            // REMOVE also takes the notification down.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            // START_NOT_STICKY: the system doesn't recreate the service after killing it.
            return START_NOT_STICKY;
        }
        if (ACTION_MEDIA.equals(action)) {
            // Botones propios de la notificación.
            String cmd = intent.getStringExtra("cmd");
            // Only these four commands reach the player; any other value just re-renders.
            if (Arrays.asList("play", "pause", "next", "prev").contains(cmd)) {
                command(cmd, 0);
            }
            render();
            return START_NOT_STICKY;
        }
        render();
        return START_NOT_STICKY;
    }

    /**
     * Decides the notification, the playback status and the lifecycle in a single place,
     * from the state.
     */
    private void render() {
        State s = state;
        // In JS-driven mode State holds what the page sent, so the engine isn't read.
        if (!s.jsDriven) fromEngine(this);
        syncQueue();

        Notification n;
        int type;
        if (s.hasTrack) { updateSession(s); n = mediaNotification(s); type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK; }
        else if (s.task != null) {
            // Tarea en curso sin canción cargada: notificación de progreso.
            n = taskNotification(s); type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        } else {
            // Nada que mostrar: cumple con startForeground y se para.
            try { ServiceCompat.startForeground(this, NOTIF_ID, taskNotification(s), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); }
            catch (Exception ignored) {}
            idleState();
            running = false;
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        // Se mantiene en primer plano si reproduce, tiene una tarea o el engine está suspendido.
        boolean keep = s.playing || s.task != null || (!s.jsDriven && engine.suspended());
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, n, type);
            // DETACH leaves the notification visible but drops foreground status, so a paused
            // track keeps its controls without holding the service in the foreground.
            if (!keep) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH); // deja la notificación sin primer plano
        } catch (Exception ignored) {
            // Sin primer plano permitido: al menos se publica la notificación.
            getSystemService(NotificationManager.class).notify(NOTIF_ID, n);
        }

        // Artwork loads after the notification is posted, and render runs again once it arrives.
        if (s.hasTrack) loadArtworkAsync(s.artworks);
    }

    // Portada de la notificación y su uri.
    private Bitmap artwork = null;
    private Uri artworkUri = null;
    // Las URLs del arte que se cargó; la identidad de la lista es la guarda de carrera.
    private List<String> artworkLoaded = null;

    private void loadArtworkAsync(List<String> artworks) {
        if (artworks.equals(artworkLoaded)) return;      // mismo arte: nada que hacer
        // A copy is made so later changes to the list in State can't alter what this load is
        // checked against.
        final List<String> target = new ArrayList<>(artworks);
        artworkLoaded = target;
        artwork = null; // nunca mostrar el arte anterior mientras carga el nuevo
        artworkUri = null;
        io.execute(() -> {
            // Primer candidato que cargue; si ninguno, un vinilo.
            Bitmap loaded = CarArtProvider.loadFirst(this, target, 512);
            // Falls back to a vinyl image, so once a load finishes the artwork is never null.
            final Bitmap bmp = loaded != null ? loaded : VinylArt.render(null, 512, 0);
            final Uri uri = CarArtProvider.uriFor(target, CarArtProvider.ROUND);
            main.post(() -> {
                // Identity, not equals, on purpose: each new artwork list gets its own copy, so a
                // result from an older load is dropped even if a later list has the same URLs.
                if (target != artworkLoaded) return; // cambió mientras cargaba
                artwork = bmp;
                artworkUri = uri;
                // Re-renders only while something is still shown; otherwise a late bitmap would
                // run render into its stop path.
                if (state.hasTrack || state.task != null) render();
            });
        });
    }

    private void idleState() {
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(BASE_ACTIONS)
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
                .build());
    }

    private void updateSession(State s) {
        MediaMetadataCompat.Builder md = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, s.key)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, s.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, s.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, s.album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, s.durationMs);
        // Arte solo si el cargado es el de esta canción.
        if (s.artworks.equals(artworkLoaded)) {
            if (artwork != null) {
                md.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
            }
            if (artworkUri != null) {
                md.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkUri.toString());
                md.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artworkUri.toString());
            }
        }
        session.setMetadata(md.build());

        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(BASE_ACTIONS
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SEEK_TO
                        | (s.jsDriven ? 0 : PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM))
                .addCustomAction(new PlaybackStateCompat.CustomAction.Builder("fav", s.fav ? "Quitar de favoritos" : "Favorito", s.fav ? R.drawable.ic_car_heart_on : R.drawable.ic_car_heart).build())
                .addCustomAction(new PlaybackStateCompat.CustomAction.Builder("shuffle", s.shuffle ? "Aleatorio: sí" : "Aleatorio: no", s.shuffle ? R.drawable.ic_car_shuffle_on : R.drawable.ic_car_shuffle).build())
                // Qué item de la cola está sonando; -1 → ninguno.
                .setActiveQueueItemId(s.jsDriven ? MediaSessionCompat.QueueItem.UNKNOWN_ID : engine.index)
                .setState(s.playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, s.positionMs, s.playing ? 1f : 0f)
                .build());
        session.setActive(true);
    }

    /** PendingIntent directo al servicio para los botones de la notificación. */
    private PendingIntent mediaButton(String cmd, int code) {
        Intent i = new Intent(this, NowPlayingService.class).setAction(ACTION_MEDIA).putExtra("cmd", cmd);
        // Request codes 1, 2 and 3 keep the three PendingIntents apart; they differ only in
        // extras, which don't distinguish PendingIntents. FLAG_UPDATE_CURRENT swaps the play/pause
        // extra on code 2.
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification mediaNotification(State s) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_PLAY)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(s.title)
                .setContentText(s.artist)
                // La tarea en curso, si la hay, va en el subtexto.
                .setSubText(s.task)
                .setContentIntent(session.getController().getSessionActivity())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(s.playing);

        b.addAction(android.R.drawable.ic_media_previous, "Anterior", mediaButton("prev", 1));
        b.addAction(s.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                s.playing ? "Pausa" : "Reproducir", mediaButton(s.playing ? "pause" : "play", 2));
        b.addAction(android.R.drawable.ic_media_next, "Siguiente", mediaButton("next", 3));

        b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));

        // El bitmap solo si es el de esta canción.
        if (artwork != null && s.artworks.equals(artworkLoaded)) {
            b.setLargeIcon(artwork);
        }
        return b.build();
    }

    /** Notification for a task in progress (or for leaving the foreground cleanly) when
     *  there is no loaded song. */
    private Notification taskNotification(State s) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_TASK)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle("Musikote")
                .setContentText(s.task)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        // When taskMax is 0, no progress bar is shown.
        if (s.taskMax > 0) b.setProgress(s.taskMax, s.taskProgress, false);
        return b.build();
    }

    @Override
    public void onDestroy() {
        running = false;
        instance = null;
        session.release();
        // shutdownNow drops queued io work when the service goes away.
        io.shutdownNow();
        super.onDestroy();
    }

    // ---- Biblioteca del coche servida por el nativo (MediaBrowserServiceCompat) ----

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Bundle ext = new Bundle();
        boolean trusted = trusted(clientPackageName, clientUid);

        // Reanudación: el sistema pide solo el último elemento reproducido.
        if (trusted && rootHints != null && rootHints.getBoolean("android.service.media.extra.RECENT")) {
            ext.putBoolean("android.service.media.extra.RECENT", true);
            return new BrowserRoot(RECENT, ext);
        }

        ext.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        ext.putInt(STYLE_BROWSABLE, STYLE_GRID);
        ext.putInt(STYLE_PLAYABLE, STYLE_LIST);
        if (trusted) {
            ext.putParcelableArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ROOT_LIST", folderActions());
        }
        // Untrusted callers get EMPTY_ROOT, which onLoadChildren always answers with an empty
        // list.
        return new BrowserRoot(trusted ? ROOT : EMPTY_ROOT, ext);
    }

    private ArrayList<Bundle> folderActions() {
        ArrayList<Bundle> out = new ArrayList<>();
        out.add(action(ACT_SHUFFLE, "Aleatorio", R.drawable.ic_car_act_shuffle));
        out.add(action(ACT_QUEUE, "Añadir a la cola", R.drawable.ic_car_act_queue));
        return out;
    }

    private Bundle action(String id, String label, int icon) {
        Bundle b = new Bundle();
        b.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_ID", id);
        b.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_LABEL", label);
        b.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_ICON_URI", resourceUri(this, icon).toString());
        return b;
    }

    /** Acciones de colección desde el coche: aleatorio reproduce y muestra lo que suena;
     *  añadir a la cola responde con un mensaje. */
    @Override
    public void onCustomAction(String action, Bundle extras, Result<Bundle> result) {
        String id = extras != null ? extras.getString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_MEDIA_ITEM_ID") : null;
        boolean shuffle = ACT_SHUFFLE.equals(action);
        // Errors on a missing item id, an unknown action or an untrusted browser.
        if (id == null || !(shuffle || ACT_QUEUE.equals(action)) || !browserTrusted()) {
            result.sendError(null);
            return;
        }
        // Queueing is refused in Cast mode before any plan is built. Shuffle still proceeds,
        // because playPlan takes playback back from the page.
        if (!shuffle && state.jsDriven) {
            result.sendResult(message(CAST_NO_QUEUE));
            return;
        }
        // The result must be detached before going async and then answered exactly once; every
        // branch below sends a single result or error.
        result.detach();
        Callable<CarLibrary.Plan> make = () -> CarLibrary.planCollection(this, id, shuffle);
        if (shuffle) {
            playPlan(make, plan -> {
                if (plan == null) { result.sendError(null); return; }
                Bundle out = new Bundle();
                out.putBoolean("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_RESULT_SHOW_PLAYING_ITEM", true);
                result.sendResult(out);
            });
        } else {
            withPlan(make, plan -> {
                if (plan == null) { result.sendError(null); return; }
                // Pudo pasar a Cast mientras se construía el plan.
                if (state.jsDriven) { result.sendResult(message(CAST_NO_QUEUE)); return; }
                engine.enqueue(plan.tracks);
                int n = plan.tracks.size();
                // For example, one track gives "1 canción añadida a la cola" and 12 tracks give
                // "12 canciones añadidas a la cola".
                result.sendResult(message(n == 1 ? "1 canción añadida a la cola"
                        : n + " canciones añadidas a la cola"));
            });
        }
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (EMPTY_ROOT.equals(parentId)) { result.sendResult(new ArrayList<>()); return; }
        if (RECENT.equals(parentId)) { recent(result); return; }
        answer(parentId, result);
    }

    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
        answer("search:" + query, result);
    }

    /** Responde en segundo plano tras verificar el llamador. */
    private void answer(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Untrusted callers get an empty list, not an error.
        if (!browserTrusted()) { result.sendResult(new ArrayList<>()); return; }
        result.detach();
        io.execute(() -> {
            List<MediaBrowserCompat.MediaItem> out = new ArrayList<>();
            // When the library isn't available, the only item returned is the hint.
            if (!CarLibrary.available(this)) {
                out.add(openAppHint());
            } else {
                for (JSONObject o : CarLibrary.children(this, parentId)) out.add(item(this, o));
            }
            post(() -> result.sendResult(out));
        });
    }

    /** El elemento reciente: lo último reproducido, como único item reproducible. */
    private void recent(Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!browserTrusted()) { result.sendResult(new ArrayList<>()); return; }
        result.detach();
        io.execute(() -> {
            List<MediaBrowserCompat.MediaItem> out = new ArrayList<>();
            JSONObject last = AudioEngine.lastPlayed(this);
            if (last != null) {
                // The id is overwritten with RECENT, so playing this item goes to the resume
                // branch of onPlayFromMediaId instead of building a plan. A JSON error leaves the
                // list empty.
                try { out.add(item(this, last.put("id", RECENT).put("playable", true))); } catch (Exception ignored) {}
            }
            post(() -> result.sendResult(out));
        });
    }

    private static MediaBrowserCompat.MediaItem item(Context ctx, JSONObject o) {
        MediaDescriptionCompat.Builder desc = new MediaDescriptionCompat.Builder()
                .setMediaId(o.optString("id"))
                .setTitle(o.optString("title"));
        if (o.has("subtitle")) desc.setSubtitle(o.optString("subtitle"));
        // Icono de recurso si viene nombrado; si no, arte generado por el CarArtProvider.
        String icon = o.optString("icon", "");
        if (!icon.isEmpty()) {
            // getIdentifier returns 0 when no drawable has that name, and then no icon is set.
            int res = ctx.getResources().getIdentifier("ic_car_" + icon, "drawable", ctx.getPackageName());
            if (res != 0) desc.setIconUri(resourceUri(ctx, res));
        } else {
            List<String> urls = new ArrayList<>();
            JSONArray art = o.optJSONArray("art");
            for (int i = 0; art != null && i < art.length(); i++) urls.add(art.optString(i));
            // Mosaico, vinilo o portada recortada.
            char shape = o.optBoolean("mosaic", false) ? CarArtProvider.MOSAIC
                    : o.optBoolean("vinyl", false) ? CarArtProvider.VINYL
                    : CarArtProvider.COVER;
            // Color del aro, si lo trae; uno inválido se ignora.
            int ring = 0;
            // parseColor throws IllegalArgumentException on an unknown color string; ring then
            // stays 0.
            try { if (o.has("ring")) ring = android.graphics.Color.parseColor(o.optString("ring")); }
            catch (IllegalArgumentException ignored) {}
            Uri uri = CarArtProvider.uriFor(urls, shape, ring);
            if (uri != null) desc.setIconUri(uri);
        }
        Bundle extras = new Bundle();
        if (o.has("group")) extras.putString(STYLE_GROUP, o.optString("group"));
        if (o.optBoolean("dl", false)) extras.putLong("android.media.extra.DOWNLOAD_STATUS", MediaDescriptionCompat.STATUS_DOWNLOADED);
        if (o.optBoolean("actions", false)) {
            extras.putStringArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ID_LIST", FOLDER_ACTIONS);
        }
        // Estilo por colección (lista o rejilla), solo cuando viene definido.
        if (o.has("style")) {
            // Any value other than "grid" means a list. Both keys get the same style, so browsable
            // and playable children look alike.
            int style = "grid".equals(o.optString("style")) ? STYLE_GRID : STYLE_LIST;
            extras.putInt(STYLE_BROWSABLE, style);
            extras.putInt(STYLE_PLAYABLE, style);
        }
        desc.setExtras(extras);
        int flags = 0;
        if (o.optBoolean("browsable", false)) flags |= MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
        if (o.optBoolean("playable", false)) flags |= MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        return new MediaBrowserCompat.MediaItem(desc.build(), flags);
    }

    private static Uri resourceUri(Context ctx, int res) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(ctx.getResources().getResourcePackageName(res))
                .appendPath(ctx.getResources().getResourceTypeName(res))
                .appendPath(ctx.getResources().getResourceEntryName(res))
                .build();
    }

    private static Bundle message(String text) {
        Bundle payload = new Bundle();
        payload.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_RESULT_MESSAGE", text);
        return payload;
    }

    private boolean browserTrusted() {
        MediaSessionManager.RemoteUserInfo controller = getCurrentBrowserInfo();
        return trusted(controller.getPackageName(), controller.getUid());
    }

    /** Avisa al coche de que cambió el contenido de estas secciones. */
    static void childrenChanged(List<String> ids) {
        // Runs on the main thread and does nothing while no service instance exists.
        post(() -> {
            NowPlayingService s = instance;
            if (s != null) {
                for (String id : ids) s.notifyChildrenChanged(id);
            }
        });
    }

    private MediaBrowserCompat.MediaItem openAppHint() {
        return new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId(HINT)
                        .setTitle("Abre Musikote una vez en el móvil")
                        .setSubtitle("Y tu música aparecerá aquí")
                        .setIconUri(resourceUri(this, R.drawable.ic_car_disc))
                        .build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
