/*
 * Drives the app under Robolectric as the phone and the page would: bridge calls by reflection,
 * login cookies, downloads, notification buttons, media keys, taps and time passing. After each of
 * these, settle() turns Robolectric's queued service and activity starts and stops into
 * controllers that the tests read. report() lists only what changed since its last call.
 */
package com.zennofen.fanssite.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.Rating;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zennofen.fanssite.AmbientActivity;
import com.zennofen.fanssite.AudioPlaybackService;
import com.zennofen.fanssite.MainActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone around the app, under Robolectric: what Android does by itself (creating
 * a started service or activity, destroying a stopped one, sending a PendingIntent, delivering a
 * media key to the app's MediaSession, letting time pass), the page's part (calls on
 * AndroidNativeBridge, the login cookie, a download link) and a report of what the app did.
 * The start command (Start) and the tests both drive the app through it.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> main;
    public ActivityController<AmbientActivity> ambient;
    public ServiceController<AudioPlaybackService> service;
    public final List<Intent> activitiesStarted = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int scriptsSeen = RecordingWebView.SCRIPTS.size(), downloadsSeen;
    private String lastNotification = "", lastSession = "", lastAmbient = "";
    private Object lastPermissionAsked, lastFocusRequest;

    public Phone() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        // The reported WebView package and version are fixed here, whereas Android reports
        // whichever WebView provider is installed.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the phone has been on for a while
        ShadowChoreographer.setPaused(true); // frames come as the phone's time passes, not at once
    }

    /** The launcher starts the app. */
    public MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        events.add("activity shown: MainActivity");
        pass(0.02); // its first frame
        return main.get();
    }

    public WebView webView() { return main.get().getBridge().getWebView(); }

    /** The page calls an AndroidNativeBridge method by name, its arguments as a JSON array. */
    public Object call(String method, JSONArray args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("AndroidNativeBridge");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                if (types[i] == boolean.class) values[i] = args.getBoolean(i);
                else if (types[i] == long.class) values[i] = args.getLong(i);
                else if (types[i] == int.class) values[i] = args.getInt(i);
                else values[i] = args.isNull(i) ? null : args.getString(i);
            }
            Object result = m.invoke(bridge, values);
            settle();
            return result;
        }
        throw new IllegalArgumentException("AndroidNativeBridge has no " + method + " with " + args.length() + " arguments");
    }

    public Object call(String method, Object... args) throws Exception {
        return call(method, new JSONArray(args));
    }

    /** The page's login: the site sets its session cookie for its origin. */
    public void login(String value) {
        CookieManager.getInstance().setCookie(MainActivity.serverOrigin(), "azi_session=" + value);
    }

    /** A download link clicked in the page reaches the WebView's DownloadListener. */
    public void download(String url, String mimeType) {
        shadowOf(webView()).getDownloadListener().onDownloadStart(url,
                webView().getSettings().getUserAgentString(), "", mimeType, 0);
        settle();
    }

    /** A tap on a button of the foreground notification. */
    public void button(String title) throws Exception {
        Notification n = notification();
        if (n != null && n.actions != null) {
            for (Notification.Action a : n.actions) {
                if (title.contentEquals(a.title)) { a.actionIntent.send(); settle(); return; }
            }
        }
        throw new IllegalArgumentException("no notification button " + title);
    }

    /** A media key or lock-screen control, delivered to the callback the app set on its session. */
    public void key(String key, long arg) throws Exception {
        // The session's framework callback is called directly on the calling thread, whereas
        // Android posts media commands to the callback through the session's handler.
        MediaSession fwk = (MediaSession) session().getMediaSession();
        Object handler = field(fwk, "mCallback");
        MediaSession.Callback cb = (MediaSession.Callback) field(handler, "mCallback");
        switch (key) {
            case "play": cb.onPlay(); break;
            case "pause": cb.onPause(); break;
            case "next": cb.onSkipToNext(); break;
            case "previous": cb.onSkipToPrevious(); break;
            case "seek": cb.onSeekTo(arg); break;
            case "rating": cb.onSetRating(Rating.newHeartRating(arg != 0)); break;
            default: throw new IllegalArgumentException("no media key " + key);
        }
        settle();
    }

    /** A tap on the ambient page. */
    public void tap() {
        ((ViewGroup) ambient.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        settle();
    }

    /** Lets time pass on the phone's clock in step with real time, on which the player's own thread runs. */
    public void pass(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 20) {
            // Time moves in 20 ms steps, each after a real 20 ms sleep, instead of continuously.
            // So pass(0.25) runs 13 steps, which is 260 ms.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** The app's process ends and the launcher starts it again: session cookies go, preferences stay. */
    public MainActivity restart() {
        close();
        CookieManager.getInstance().removeSessionCookies(null);
        events.add("process ended");
        MainActivity started = launch();
        events.add("cookie jar for " + MainActivity.serverOrigin() + ": " + CookieManager.getInstance().getCookie(MainActivity.serverOrigin()));
        return started;
    }

    /** The app's process ends: its activities and service go. */
    public void close() {
        // Each component is taken through its lifecycle down to onDestroy, whereas Android ending
        // a process calls no lifecycle methods.
        if (ambient != null) { ambient.pause().stop().destroy(); ambient = null; }
        if (service != null) { service.destroy(); service = null; }
        if (main != null) { main.pause().stop().destroy(); main = null; }
        PhoneAudioOut.stalled = false;
    }

    /** Runs what is due on the main thread and does what Android does with started and stopped components. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // Settling gives up after 20 rounds even if components keep starting; Android has no such
        // limit.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = false;
            Intent i;
            while ((i = shadowApp.getNextStoppedService()) != null) {
                acted = true;
                events.add("service stopped: " + i.getComponent().getShortClassName());
                if (service != null) { service.destroy(); service = null; }
            }
            while ((i = shadowApp.getNextStartedService()) != null) {
                acted = true;
                if (service == null) {
                    events.add("service started: " + i.getComponent().getShortClassName());
                    // The start id is 1 for the first start and 2 for every later one, whereas
                    // Android gives each start a new, increasing id.
                    service = Robolectric.buildService(AudioPlaybackService.class, i).create().startCommand(0, 1);
                } else {
                    service.withIntent(i).startCommand(0, 2);
                }
            }
            while ((i = shadowApp.getNextStartedActivity()) != null) {
                acted = true;
                if (i.getComponent() != null && i.getComponent().getClassName().equals(AmbientActivity.class.getName())) {
                    events.add("activity shown: AmbientActivity");
                    ambient = Robolectric.buildActivity(AmbientActivity.class, i).setup();
                } else {
                    activitiesStarted.add(i);
                    events.add("activity started: " + i);
                }
            }
            if (ambient != null && ambient.get().isFinishing()) {
                acted = true;
                ambient.pause().stop().destroy();
                ambient = null;
                events.add("activity closed: AmbientActivity");
            }
            if (!acted) return;
        }
    }

    public AudioPlaybackService runningService() { return service == null ? null : service.get(); }

    public Notification notification() {
        return service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
    }

    public MediaSessionCompat session() throws Exception {
        return (MediaSessionCompat) field(runningService(), "mediaSession");
    }

    /** The session's playback state and metadata as the system reads them. */
    public PlaybackStateCompat sessionState() throws Exception {
        return (PlaybackStateCompat) field(field(session(), "mImpl"), "mPlaybackState");
    }

    public MediaMetadataCompat sessionMetadata() throws Exception {
        return (MediaMetadataCompat) field(field(session(), "mImpl"), "mMetadata");
    }

    /** Scripts the app evaluated in the page since the last call. */
    public List<String> scripts() {
        List<String> all = RecordingWebView.SCRIPTS;
        List<String> fresh = new ArrayList<>(all.subList(Math.min(scriptsSeen, all.size()), all.size()));
        scriptsSeen = all.size();
        return fresh;
    }

    /** The texts shown on the ambient page, top to bottom. */
    public List<String> ambientTexts() {
        List<String> texts = new ArrayList<>();
        if (ambient != null) collectTexts(ambient.get().findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    public ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) main.get().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** What the app did since the last report, a line each. */
    public String report() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String e : events) sb.append("  ").append(e).append('\n');
        events.clear();
        for (String s : scripts()) sb.append("  page <- ").append(s).append('\n');
        ShadowDownloadManager dm = downloads();
        for (; downloadsSeen < dm.getRequestCount(); downloadsSeen++) {
            ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(downloadsSeen));
            sb.append("  download: ").append(r.getUri()).append(" -> ").append(r.getDestination())
                    .append(" (").append(r.getMimeType()).append(", ").append(r.getRequestHeaders()).append(")\n");
        }
        if (main != null && shadowOf(main.get()).getLastRequestedPermission() != lastPermissionAsked) {
            lastPermissionAsked = shadowOf(main.get()).getLastRequestedPermission();
            ShadowActivity.PermissionsRequest p = (ShadowActivity.PermissionsRequest) lastPermissionAsked;
            if (p != null) sb.append("  permission asked: ").append(String.join(", ", p.requestedPermissions)).append(" (request ").append(p.requestCode).append(")\n");
        }
        Object focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        if (focus != lastFocusRequest) sb.append("  audio focus requested\n");
        lastFocusRequest = focus;
        Notification n = notification();
        String now = "";
        if (n != null) {
            StringBuilder actions = new StringBuilder();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.append(" [").append(a.title).append(']');
            now = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " |" + actions;
        }
        if (!now.equals(lastNotification)) sb.append("  notification: ").append(now.isEmpty() ? "none" : now).append('\n');
        lastNotification = now;
        now = "";
        if (runningService() != null && session() != null) {
            PlaybackStateCompat st = sessionState();
            MediaMetadataCompat md = sessionMetadata();
            now = "state " + (st == null ? "none" : st.getState()) + ", title "
                    + (md == null ? "none" : md.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    + ", active " + session().isActive();
        }
        if (!now.equals(lastSession)) sb.append("  session: ").append(now.isEmpty() ? "none" : now).append('\n');
        lastSession = now;
        now = ambient == null ? "" : String.join(" | ", ambientTexts());
        if (!now.equals(lastAmbient)) sb.append("  ambient: ").append(now.isEmpty() ? "closed" : now).append('\n');
        lastAmbient = now;
        return sb.toString();
    }

    public static Object field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }
}
