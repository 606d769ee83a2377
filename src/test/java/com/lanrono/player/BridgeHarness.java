package com.lanrono.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as MainActivity and the manifest join it, with the page's part played through the
 * bridge: messages into the WebView's "androidBridge", answers and events read back from every
 * script the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeHarness.RecordingWebView.class)
public abstract class BridgeHarness {
    /** Keeps every script evaluated on a WebView, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    private int nextId = 1;

    @Before
    public void startApp() throws Exception {
        resetStatics();
        synchronized (RecordingWebView.scripts) { RecordingWebView.scripts.clear(); }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        launch();
    }

    /** MainActivity launched, as the launcher does. */
    protected void launch() throws Exception {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webview);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        settle();
    }

    @After
    public void stopApp() {
        if (service != null) service.destroy();
        controller.pause().stop().destroy();
    }

    /** App state kept in statics lives across tests in Robolectric's sandbox: back to its start. */
    private static void resetStatics() throws Exception {
        set(AudioEngine.class, "INSTANCE", null);
        set(NowPlayingService.class, "instance", null);
        set(NowPlayingService.class, "hooked", false);
        set(NowPlayingService.class, "lastSig", "");
        set(NowPlayingService.class, "lastPos", 0L);
        set(NowPlayingService.class, "lastAt", 0L);
        set(NowPlayingService.class, "lastPlaying", false);
        NowPlayingService.running = false;
        NowPlayingService.listener = null;
        NowPlayingService.State fresh = new NowPlayingService.State();
        for (Field f : NowPlayingService.State.class.getDeclaredFields()) {
            f.setAccessible(true);
            f.set(NowPlayingService.state, f.get(fresh));
        }
        set(CarLibrary.class, "snap", null);
        EqProcessor.setEq(false, new float[EqProcessor.FREQS.length]);
        EqProcessor.metering = false;
        set(com.google.android.gms.cast.framework.CastContext.class, "instance", null);
        com.google.android.gms.cast.framework.CastContext.playServices = true;
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    protected ServiceController<NowPlayingService> service;
    private int startId;

    /**
     * Plays the system's part for startService and startForegroundService: each intent the app
     * sent reaches the service, created when it is not running; a service that stopped itself goes.
     */
    protected NowPlayingService deliver() throws Exception {
        settle();
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(NowPlayingService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
            settle();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        return service == null ? null : service.get();
    }

    /** The media session's own record of what it publishes (Robolectric's controllers see none of it). */
    protected Object published(String field) throws Exception {
        return get(get(get(service.get(), "session"), "mImpl"), field);
    }

    /**
     * A controller's command as the system hands it to the session: through the session's callback
     * binder, with the controller's package and uid.
     */
    protected void controller(String pkg, int uid, String command, Object... args) throws Exception {
        Object session = ((android.support.v4.media.session.MediaSessionCompat) get(service.get(), "session")).getMediaSession();
        Object stub = get(session, "mCbStub");
        for (java.lang.reflect.Method m : stub.getClass().getMethods()) {
            if (!m.getName().equals(command) || m.getParameterCount() != 3 + args.length) continue;
            Object[] all = new Object[3 + args.length];
            all[0] = pkg; all[1] = 1; all[2] = uid;
            System.arraycopy(args, 0, all, 3, args.length);
            m.invoke(stub, all);
            settle();
            return;
        }
        throw new AssertionError("no session command " + command);
    }

    /** Runs the clock in small steps until the condition holds (at most 60 s of app time). */
    protected static void until(java.util.function.BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 3000 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(2);
        }
        if (!ok.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    protected static void run(int ms) throws Exception {
        long end = android.os.SystemClock.uptimeMillis() + ms;
        until(() -> android.os.SystemClock.uptimeMillis() >= end);
    }

    /** Lets the plug-ins' thread and the main looper run until both are idle. */
    protected void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends a message as the page does and returns its callback id. */
    protected String send(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", new JSONObject(options)).put("type", "message").toString());
        return id;
    }

    /** Every answer the WebView received for that callback id, oldest first. */
    protected List<JSONObject> answers(String id) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        List<String> seen;
        synchronized (RecordingWebView.scripts) { seen = new ArrayList<>(RecordingWebView.scripts); }
        for (String s : seen) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            JSONObject o = new JSONObject(s.substring("window.Capacitor.fromNative(".length(), s.length() - 1));
            if (id.equals(o.optString("callbackId"))) out.add(o);
        }
        return out;
    }

    /** Waits up to 20 s (of work on other threads) for the first answer. */
    protected JSONObject await(String id) throws Exception {
        for (int i = 0; i < 2000; i++) {
            settle();
            List<JSONObject> a = answers(id);
            if (!a.isEmpty()) return a.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + id);
    }

    /** A plug-in call as the page makes it: its data, or an AssertionError with the rejection. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        JSONObject a = await(send(plugin, method, options));
        if (!a.getBoolean("success")) throw new AssertionError(a.getJSONObject("error").optString("message"));
        return a.optJSONObject("data") == null ? new JSONObject() : a.getJSONObject("data");
    }

    /** The rejection message of a call that must fail. */
    protected String reject(String plugin, String method, String options) throws Exception {
        JSONObject a = await(send(plugin, method, options));
        if (a.getBoolean("success")) throw new AssertionError("resolved: " + a);
        return a.getJSONObject("error").optString("message");
    }

    /** Listens to a plug-in's event as the page does; events() reads what arrived. */
    protected String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        settle();
        return id;
    }

    protected List<JSONObject> events(String listenerId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : answers(listenerId)) out.add(a.getJSONObject("data"));
        return out;
    }
}
