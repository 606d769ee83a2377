/*
 * Stand-in for the Google Cast sender framework (it needs Google Play services and a Cast device,
 * neither here): the members CastPlugin calls, and a device that can be made available and
 * picked. README.md, "Stand-ins".
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class CastContext {
    private static CastContext instance;
    /** False stands for a phone without Google Play services: getSharedInstance fails. */
    public static boolean playServices = true;

    private final SessionManager sessions = new SessionManager(this);
    private final List<CastStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private int state = CastState.NO_DEVICES_AVAILABLE;

    public static synchronized Task<CastContext> getSharedInstance(Context ctx, Executor executor) {
        if (!playServices) return Tasks.forException(new IllegalStateException("Google Play services"));
        if (instance == null) instance = new CastContext();
        CastContext c = instance;
        return Tasks.call(executor, () -> c);
    }

    /** A device appears on the network (true) or the last one goes away (false). */
    public void setDeviceAvailable(boolean available) {
        setState(available ? CastState.NOT_CONNECTED : CastState.NO_DEVICES_AVAILABLE);
    }

    /** Picks the device as the route chooser would. */
    public void select(String friendlyName) { sessions.startSession(new CastDevice(friendlyName)); }

    void setState(int s) {
        state = s;
        for (CastStateListener l : stateListeners) l.onCastStateChanged(s);
    }

    public void addCastStateListener(CastStateListener l) { stateListeners.add(l); }

    public SessionManager getSessionManager() { return sessions; }

    public int getCastState() { return state; }

    public MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder().addControlCategory("com.google.android.gms.cast.CATEGORY_CAST").build();
    }
}
