/*
 * Stand-in for the Google Cast sender framework (it needs Google Play services and a Cast device,
 * neither here): the members CastPlugin calls, and a device that can be made available and
 * picked. README.md, "Stand-ins".
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jaudiotagger.audio.AudioFileIO;

/**
 * The receiver's side: load fetches the media URL over HTTP as a receiver does and reads its
 * length from the audio itself; playback then runs on the clock until the end.
 */
public class RemoteMediaClient {
    /**
     * Only onStatusUpdated is ever called by this stub, while the Cast SDK's callback has more
     * hooks, such as onMetadataUpdated.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {}
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Runnable> progress = new ConcurrentHashMap<>();
    private MediaStatus status;
    private MediaInfo media;
    private long duration, position, since;
    private int loads;

    public void registerCallback(Callback cb) { callbacks.add(cb); }

    public void unregisterCallback(Callback cb) { callbacks.remove(cb); }

    public void addProgressListener(ProgressListener l, long intervalMs) {
        Runnable tick = new Runnable() {
            @Override public void run() {
                l.onProgressUpdated(getApproximateStreamPosition(), duration);
                main.postDelayed(this, intervalMs);
            }
        };
        progress.put(l, tick);
        main.postDelayed(tick, intervalMs);
    }

    public void removeProgressListener(ProgressListener l) {
        Runnable tick = progress.remove(l);
        if (tick != null) main.removeCallbacks(tick);
    }

    public MediaStatus getMediaStatus() { return status; }

    public MediaInfo getMediaInfo() { return media; }

    public long getStreamDuration() { return duration; }

    public long getApproximateStreamPosition() {
        boolean playing = status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        return Math.min(duration, position + (playing ? SystemClock.uptimeMillis() - since : 0));
    }

    /**
     * Returns nothing, where the Cast SDK returns a PendingResult. No receiver plays anything: the
     * whole file at the content ID is downloaded to read its length, and any failure ends in
     * PLAYER_STATE_IDLE with IDLE_REASON_ERROR. A later load or stop raises loads, so an older
     * fetch's result is dropped.
     */
    public void load(MediaLoadRequestData req) {
        int load = ++loads;
        media = req.getMediaInfo();
        set(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE, req.getCurrentTime());
        String type = media.getContentType();
        new Thread(() -> {
            long length = -1;
            try {
                File f = File.createTempFile("cast", type != null && type.contains("mp4") ? ".m4a" : type != null && type.contains("flac") ? ".flac" : ".mp3");
                HttpURLConnection c = (HttpURLConnection) new URL(media.getContentId()).openConnection();
                if (c.getResponseCode() / 100 == 2) {
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                        in.transferTo(out);
                    }
                    length = Math.round(AudioFileIO.read(f).getAudioHeader().getPreciseTrackLength() * 1000);
                }
                f.delete();
            } catch (Exception ignored) {}
            long got = length;
            main.post(() -> {
                if (load != loads) return;
                duration = Math.max(0, got);
                if (got < 0) set(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, 0);
                else set(req.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                    MediaStatus.IDLE_REASON_NONE, req.getCurrentTime());
            });
        }, "cast-receiver").start();
    }

    public void togglePlayback() {
        if (status == null) return;
        int s = status.getPlayerState();
        if (s == MediaStatus.PLAYER_STATE_PLAYING) set(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
        else if (s == MediaStatus.PLAYER_STATE_PAUSED) set(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, position);
    }

    public void seek(MediaSeekOptions options) {
        if (status != null) set(status.getPlayerState(), status.getIdleReason(), Math.min(duration, options.getPosition()));
    }

    public void stop() {
        loads++;
        if (status != null) set(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, 0);
    }

    /**
     * Playback ends only when this timer fires, not when a receiver sends status. set arms it for
     * the time left whenever the state is playing.
     */
    private final Runnable end = () -> set(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, duration);

    private void set(int state, int reason, long at) {
        status = new MediaStatus(state, reason);
        position = at;
        since = SystemClock.uptimeMillis();
        main.removeCallbacks(end);
        if (state == MediaStatus.PLAYER_STATE_PLAYING) main.postDelayed(end, Math.max(0, duration - at));
        for (Callback cb : callbacks) cb.onStatusUpdated();
    }
}
