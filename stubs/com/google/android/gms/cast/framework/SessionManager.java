/*
 * Stand-in for the Google Cast sender framework (it needs Google Play services and a Cast device,
 * neither here): the members CastPlugin calls, and a device that can be made available and
 * picked. README.md, "Stand-ins".
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CastContext context;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    SessionManager(CastContext context) { this.context = context; }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> l, Class<T> type) {
        listeners.add((SessionManagerListener<CastSession>) l);
    }

    public CastSession getCurrentCastSession() { return current; }

    /** What picking the device in the route chooser does: a session starts with it. */
    void startSession(CastDevice device) {
        CastSession s = new CastSession(device);
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(s);
        current = s;
        context.setState(CastState.CONNECTED);
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(s, String.valueOf(s.hashCode()));
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession s = current;
        if (s == null) return;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(s);
        if (stopCasting) s.getRemoteMediaClient().stop();
        s.connected = false;
        current = null;
        context.setState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(s, 0);
    }
}
