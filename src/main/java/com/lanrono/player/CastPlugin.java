/*
 * Bridges the web layer to Google Cast as a sender, through a Capacitor plugin. load gets the
 * shared CastContext asynchronously and registers listeners; when a session starts or resumes,
 * attach hooks a status callback and a 1-second progress listener to its remote client. Every
 * update becomes a "media" event, and connection changes become "state" events. Plugin methods run
 * on the UI thread and act on the current session, doing nothing when none is connected. Before
 * loading, device-local /_device_/ URLs are rewritten to the LanMediaServer address so the
 * receiver can fetch them.
 */
package com.lanrono.player;

import android.net.Uri;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

/**
 * Google Cast nativo (sender). La web recibe 'state' y 'media' y manda
 * órdenes; las URL /_device_/... se sirven al Chromecast a través del
 * LanMediaServer embebido.
 */
@CapacitorPlugin(name = "Cast")
public class CastPlugin extends Plugin {

    /**
     * Null until getSharedInstance succeeds; until then connect rejects and "available" is
     * reported false.
     */
    private CastContext castCtx;
    private LanMediaServer lan;
    private CastSession session;
    /**
     * Starts true so no "finished" is sent before the first load; load sets it false and pushMedia
     * sets it back true on the first idle-finished status, so each loaded track reports its end
     * once.
     */
    private boolean finishedSent = true;

    private final RemoteMediaClient.Callback mediaCb = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            pushMedia();
        }
    };

    /**
     * Called at the interval set in attach (1000 ms), so the web's position updates about once a
     * second during playback.
     */
    private final RemoteMediaClient.ProgressListener progress =
            (position, duration) -> pushMedia();

    /**
     * Start and resume attach, end detaches, the two failures only refresh the state, and the
     * other callbacks are ignored.
     */
    private final SessionManagerListener<CastSession> sessionListener =
            new SessionManagerListener<CastSession>() {
                @Override
                public void onSessionStarted(CastSession s, String sessionId) {
                    attach(s);
                }

                @Override
                public void onSessionResumed(CastSession s, boolean wasSuspended) {
                    attach(s);
                }

                @Override
                public void onSessionEnded(CastSession s, int error) {
                    detach();
                }

                @Override
                public void onSessionStartFailed(CastSession s, int error) {
                    pushState();
                }

                @Override
                public void onSessionResumeFailed(CastSession s, int error) {
                    pushState();
                }

                @Override
                public void onSessionSuspended(CastSession s, int reason) {
                }

                @Override
                public void onSessionStarting(CastSession s) {
                }

                @Override
                public void onSessionEnding(CastSession s) {
                }

                @Override
                public void onSessionResuming(CastSession s, String sessionId) {
                }
            };

    @Override
    public void load() {
        lan = new LanMediaServer(getContext());
        CastContext.getSharedInstance(getContext(),
                ContextCompat.getMainExecutor(getContext()))
                .addOnSuccessListener(ctx -> {
                    castCtx = ctx;
                    // Devices appearing or disappearing change the cast state, which updates
                    // "available".
                    ctx.addCastStateListener(s -> pushState());
                    ctx.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
                    CastSession cur = ctx.getSessionManager().getCurrentCastSession();
                    // A session already connected when the context arrives is attached at once;
                    // otherwise only the state is sent.
                    if (cur != null && cur.isConnected()) attach(cur);
                    else pushState();
                });
    }

    private void attach(CastSession s) {
        session = s;
        RemoteMediaClient rmc = s.getRemoteMediaClient();
        if (rmc != null) {
            // Removing before adding keeps a repeated attach to the same client, such as on
            // resume, from registering the callback and listener twice.
            rmc.unregisterCallback(mediaCb);
            rmc.registerCallback(mediaCb);
            rmc.removeProgressListener(progress);
            rmc.addProgressListener(progress, 1000);
        }
        pushState();
    }

    private void detach() {
        // The listeners are removed from the old session's client before the reference is dropped;
        // the LAN server is stopped with the session.
        if (session != null) {
            RemoteMediaClient rmc = session.getRemoteMediaClient();
            if (rmc != null) {
                rmc.unregisterCallback(mediaCb);
                rmc.removeProgressListener(progress);
            }
        }
        session = null;
        lan.stop();
        pushState();
    }

    /**
     * Null when there is no session or it is disconnected, which makes the control methods do
     * nothing.
     */
    private RemoteMediaClient client() {
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    private void pushState() {
        JSObject ev = new JSObject();
        boolean connected = session != null && session.isConnected();
        ev.put("available", castCtx != null && castCtx.getCastState() != CastState.NO_DEVICES_AVAILABLE);
        ev.put("connected", connected);
        ev.put("device", connected && session.getCastDevice() != null
                ? session.getCastDevice().getFriendlyName() : "");
        // The last "state" event is retained by Capacitor for a listener that registers later.
        notifyListeners("state", ev, true);
    }

    private void pushMedia() {
        RemoteMediaClient rmc = client();
        if (rmc == null) return;
        MediaStatus ms = rmc.getMediaStatus();
        if (ms == null) return;

        boolean finished = false;
        // Reports "finished" only for an idle status whose reason is FINISHED, and only once per
        // load.
        if (ms.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                && ms.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED
                && !finishedSent) {
            finished = true;
            finishedSent = true;
        }

        JSObject ev = new JSObject();
        // Buffering counts as playing.
        ev.put("playing", ms.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                || ms.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING);
        // Milliseconds become seconds, e.g. 83500 gives 83.5.
        ev.put("time", rmc.getApproximateStreamPosition() / 1000.0);
        ev.put("duration", rmc.getStreamDuration() / 1000.0);
        ev.put("finished", finished);
        notifyListeners("media", ev);
    }

    @PluginMethod
    public void state(PluginCall call) {
        // Pushes the current state again on request, then resolves.
        getActivity().runOnUiThread(() -> {
            pushState();
            call.resolve();
        });
    }

    @PluginMethod
    public void connect(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (castCtx == null) {
                call.reject("Cast no disponible");
                return;
            }
            // Resolves as soon as the route chooser is shown, not when a device is picked; the
            // resulting connection reaches the web later through sessionListener and "state".
            MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(
                    new ContextThemeWrapper(getActivity(), R.style.AppTheme_NoActionBar));
            dialog.setRouteSelector(castCtx.getMergedSelector());
            dialog.show();
            call.resolve();
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (castCtx != null) {
                // Ends the session and asks the receiver to stop casting; detach then runs from
                // onSessionEnded.
                castCtx.getSessionManager().endCurrentSession(true);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void load(PluginCall call) {
        // Arguments are read before posting to the UI thread.
        String srcUrl = call.getString("url", "");
        String coverUrl = call.getString("cover", "");
        getActivity().runOnUiThread(() -> {
            RemoteMediaClient rmc = client();
            if (rmc == null) { call.reject("Sin sesión de Cast"); return; }

            // Las rutas /_device_/ se sirven por el servidor LAN propio
            String url = reachable(srcUrl);
            // Null means a /_device_/ path with no LAN address to serve it from.
            if (url == null) {
                call.reject("El móvil no está en una wifi: el Chromecast no puede leer esta canción");
                return;
            }

            MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            md.putString(MediaMetadata.KEY_TITLE, call.getString("title", ""));
            md.putString(MediaMetadata.KEY_ARTIST, call.getString("artist", ""));
            md.putString(MediaMetadata.KEY_ALBUM_TITLE, call.getString("album", ""));
            // A cover that cannot be made reachable is left out instead of failing the load.
            String cover = coverUrl.isEmpty() ? null : reachable(coverUrl);
            if (cover != null) md.addImage(new WebImage(Uri.parse(cover)));

            MediaInfo info = new MediaInfo.Builder(url)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(call.getString("contentType", "audio/mpeg"))
                    .setMetadata(md)
                    .build();

            // Cleared before the load so the end of this new track can be reported.
            finishedSent = false;
            double start = call.getDouble("start", 0.0);
            // The start position goes from seconds to milliseconds, e.g. 12.3 becomes 12300.
            rmc.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(true)
                    .setCurrentTime(Math.round(start * 1000))
                    .build());
            call.resolve();
        });
    }

    /** Convierte un src de la web a URL que el Chromecast pueda leer. */
    private String reachable(String src) {
        String path = src.startsWith("https://localhost/")
                ? src.substring("https://localhost".length()) : src;
        if (!path.startsWith("/_device_/")) return src; // ajena al equipo: tal cual
        String base = lan.base();
        if (base == null) return null;
        return base + path.substring("/_device_".length());
    }

    @PluginMethod
    public void toggle(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            RemoteMediaClient rmc = client();
            if (rmc != null) rmc.togglePlayback();
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        double t = call.getDouble("t", 0.0);
        getActivity().runOnUiThread(() -> {
            RemoteMediaClient rmc = client();
            if (rmc != null) {
                // Seconds become milliseconds, e.g. 42.5 becomes 42500.
                rmc.seek(new MediaSeekOptions.Builder().setPosition(Math.round(t * 1000)).build());
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            RemoteMediaClient rmc = client();
            if (rmc != null) rmc.stop();
            call.resolve();
        });
    }

    @PluginMethod
    public void volume(PluginCall call) {
        double v = call.getDouble("level", 1.0);
        getActivity().runOnUiThread(() -> {
            try {
                // The level is passed as given; any exception is ignored and the call still
                // resolves.
                if (session != null && session.isConnected()) session.setVolume(v);
            } catch (Exception ignored) {
            }
            call.resolve();
        });
    }
}
