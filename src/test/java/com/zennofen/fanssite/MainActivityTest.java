/*
 * Tests MainActivity's part of the app through the Phone harness. This covers the start-up wiring
 * (static instance, bridge name, start URL, debugging flag, broadcast receiver), keeping the
 * session cookie across a process restart, download handling, and the bridge's notification calls.
 * Each test launches the activity and works only through bridge calls or WebView listeners. The
 * tests then read the results from Robolectric shadows of the WebView, DownloadManager, Activity
 * and NotificationManager.
 */
package com.zennofen.fanssite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;

import com.zennofen.fanssite.stubs.Phone;
import com.zennofen.fanssite.stubs.RecordingWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Phone phone = new Phone();

    @After
    public void end() { phone.close(); }

    @Test
    public void startShowsTheSiteWithTheNativeBridge() {
        MainActivity activity = phone.launch();
        assertSame(activity, MainActivity.getInstance());
        // The page reaches native code only through the object registered under this JavaScript
        // name.
        assertTrue(shadowOf(phone.webView()).getJavascriptInterface("AndroidNativeBridge") instanceof NativeBridge);
        assertEquals("https://app.example", shadowOf(phone.webView()).getLastLoadedUrl());
        assertEquals("https://app.example", MainActivity.serverOrigin());
        assertFalse(RecordingWebView.debuggingEnabled); // a release build is not open to remote inspection
        boolean receiver = false;
        // Scans every registered receiver, because any one of them whose filter takes the app's
        // audio action is enough.
        for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers()) {
            IntentFilter f = w.getIntentFilter();
            receiver |= f.hasAction("com.zennofen.fanssite.AUDIO_ACTION");
        }
        assertTrue(receiver);
    }

    @Test
    public void sessionCookieSurvivesARestartAndAnEmptyJarKeepsIt() throws Exception {
        phone.launch();
        CookieManager cookies = CookieManager.getInstance();
        // A second cookie for the same origin shows that saving and restoring touches only the
        // session cookie.
        cookies.setCookie("https://app.example", "theme=dark");
        phone.login("abc123");
        phone.call("saveSessionCookie");
        // A restart drops session cookies, so the session can only come back if the app stored it
        // and restores it at launch.
        phone.restart();
        assertTrue(cookies.getCookie("https://app.example").contains("azi_session=abc123"));

        // After the jar is emptied, a second save must not overwrite the stored session with
        // nothing. The exact match also shows that the theme cookie is not brought back.
        cookies.removeAllCookies(null);
        phone.call("saveSessionCookie");
        phone.restart();
        assertEquals("azi_session=abc123", cookies.getCookie("https://app.example"));
    }

    @Test
    public void downloadGoesToDownloadsUnderTheLinksFileName() {
        phone.launch();
        // The query string is left out of the file name, and the request carries the WebView's own
        // user agent.
        phone.download("https://app.example/files/app-release.apk?x=1", "application/vnd.android.package-archive");
        ShadowDownloadManager.ShadowRequest r = request(0);
        assertEquals("https://app.example/files/app-release.apk?x=1", r.getUri().toString());
        assertTrue(r.getDestination().toString().endsWith("/Download/app-release.apk"));
        assertEquals("application/vnd.android.package-archive", r.getMimeType());
        assertTrue(r.getRequestHeaders().contains(
                new Pair<>("User-Agent", phone.webView().getSettings().getUserAgentString())));
    }

    @Test
    public void downloadFileNameRules() throws Exception {
        phone.launch();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        File old = new File(downloads, "old.apk");
        assertTrue(old.createNewFile());
        File stuck = new File(downloads, "stuck.apk");
        assertTrue(new File(stuck, "inside").mkdirs()); // a folder that holds a file cannot be deleted

        // A path that ends in ".." and a bare root give no usable name, so both are expected to
        // fall back to 510.apk.
        phone.download("https://app.example/a/..", "");
        phone.download("https://app.example/", "");
        phone.download("https://app.example/old.apk", "");
        phone.download("https://app.example/stuck.apk", "");
        assertTrue(request(0).getDestination().toString().endsWith("/Download/510.apk"));
        assertTrue(request(1).getDestination().toString().endsWith("/Download/510.apk"));
        assertTrue(request(2).getDestination().toString().endsWith("/Download/old.apk"));
        // A file already under the same name is expected to be deleted and its name reused.
        assertFalse(old.exists());
        // The name is blocked by a folder that cannot be deleted, so a numbered variant is
        // expected instead.
        assertTrue(request(3).getDestination().toString().matches(".*/Download/stuck-\\d+\\.apk"));
    }

    @Test
    public void downloadThatFailsOpensTheBrowser() {
        phone.launch();
        // DownloadManager accepts only http and https addresses, so an ftp link is expected to
        // give no request and to open a view intent for the link instead.
        phone.download("ftp://app.example/a.apk", "");
        assertEquals(0, phone.downloads().getRequestCount());
        Intent browser = phone.activitiesStarted.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("ftp://app.example/a.apk", browser.getDataString());
    }

    @Test
    public void notificationSettingAndPermissionRequest() throws Exception {
        MainActivity activity = phone.launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // The bridge returns a boolean that mirrors the NotificationManager's setting at the
        // moment of the call.
        assertEquals(false, phone.call("notificationsEnabled"));
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals(true, phone.call("notificationsEnabled"));

        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        phone.call("requestNotificationPermission");
        // With the permission already granted, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(phone.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        phone.call("requestNotificationPermission");
        // A denied permission is expected to be asked for with request code 5101.
        assertEquals(5101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * The shadow numbers requests from 0 in the order they were enqueued.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager.Request r = phone.downloads().getRequest(id);
        return shadowOf(r);
    }
}
