/*
 * Capacitor host activity that exposes NativeBridge to page JavaScript, sends WebView downloads to
 * the system DownloadManager, and passes media actions back into the page as 'media-action' DOM
 * events. A static instance, set in onCreate and onResume and cleared in onDestroy only if it
 * still points here, lets the static helpers reach the live activity. The cookie helpers take the
 * origin from the WebView URL, read the azi_session pair from CookieManager, and save it to or
 * restore it from SharedPreferences; restore runs during onCreate.
 */
package com.zennofen.fanssite;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Used both as the cookie name and as the preference key under which the cookie is saved.
     */
    private static final String COOKIE_KEY = "azi_session";
    private static final String COOKIE_PREFS = "azi_session_prefs";

    private NativeBridge nativeBridge;
    private static MainActivity instance;

    /** 返回当前来源（从 WebView 地址解析，失败时用默认地址） */
    public static String serverOrigin() {
        // Any exception, such as a malformed URL, falls through to the fixed origin below.
        try {
            if (instance != null && instance.bridge != null && instance.bridge.getWebView() != null) {
                String url = instance.bridge.getWebView().getUrl();
                // The "http" prefix accepts both http and https; a null or non-http URL uses the
                // fallback.
                if (url != null && url.startsWith("http")) {
                    java.net.URI uri = new java.net.URI(url);
                    String host = uri.getHost();
                    if (host != null) {
                        return uri.getScheme() + "://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
                    }
                }
            }
        } catch (Exception e) {}
        // Used whenever the WebView has no usable http(s) URL, including early in startup.
        return "https://app.example"; // 兜底
    }

    /** 获取当前登录 session cookie */
    public static String getSessionCookie() {
        try {
            String origin = serverOrigin();
            if (origin == null || origin.isEmpty()) return "";
            // CookieManager returns all cookies for the URL as one string, "a=1; b=2", or null if
            // there are none.
            String cookies = android.webkit.CookieManager.getInstance().getCookie(origin);
            if (cookies == null) return "";
            // cookies 格式: "azi_session=HASH; ..."
            for (String part : cookies.split(";")) {
                part = part.trim();
                // Matching on the name plus '=' keeps names that only start with azi_session from
                // matching. The whole "name=value" pair is returned.
                if (part.startsWith(COOKIE_KEY + "=")) {
                    return part;
                }
            }
        } catch (Exception e) {}
        return "";
    }

    /** 从 WebView 提取 azi_session cookie 保存到 SharedPreferences */
    public static void persistSessionCookie() {
        try {
            MainActivity a = instance;
            if (a == null) return;
            String cookie = getSessionCookie();
            // An empty result leaves any value saved earlier in place.
            if (cookie != null && !cookie.isEmpty()) {
                a.getSharedPreferences(COOKIE_PREFS, android.content.Context.MODE_PRIVATE)
                        .edit().putString(COOKIE_KEY, cookie).apply();
            }
        } catch (Exception e) {}
    }

    /** 从 SharedPreferences 恢复 session cookie 到 WebView（启动时调） */
    public static void restoreSessionCookie() {
        try {
            MainActivity a = instance;
            if (a == null) return;
            // The saved value is the full "name=value" pair, which setCookie takes as a cookie
            // string.
            String saved = a.getSharedPreferences(COOKIE_PREFS, android.content.Context.MODE_PRIVATE)
                    .getString(COOKIE_KEY, "");
            if (saved == null || saved.isEmpty()) return;
            String origin = serverOrigin();
            if (origin == null || origin.isEmpty()) return;
            // The cookie goes to whatever origin serverOrigin resolves to now. At startup that may
            // be the fallback origin.
            android.webkit.CookieManager.getInstance().setCookie(origin, saved);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before restoreSessionCookie, which returns early while instance is null.
        instance = this;

        // App 启动时恢复 session cookie
        restoreSessionCookie();

        nativeBridge = new NativeBridge(this);

        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();

            // Page JavaScript sees the bridge under this name; only its @JavascriptInterface
            // methods are callable.
            webView.addJavascriptInterface(nativeBridge, "AndroidNativeBridge");

            // 外链下载（交给 DownloadManager）
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                try {
                    // File.getName strips any directory part of the last path segment, so the name
                    // cannot point outside Downloads.
                    String fileName = android.net.Uri.parse(url).getLastPathSegment();
                    if (fileName != null) fileName = new java.io.File(fileName).getName();
                    if (fileName == null || fileName.isEmpty()
                            || fileName.equals(".") || fileName.equals("..")) fileName = "510.apk";
                    java.io.File dlDir = android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS);
                    // 已有同名文件先删除；删不掉就加时间戳另起名下载
                    java.io.File dest = new java.io.File(dlDir, fileName);
                    // If an old file cannot be deleted, a new name is built: "x.apk" becomes
                    // "x-<millis>.apk". A name without .apk keeps its ending and gains
                    // "-<millis>.apk".
                    if (dest.exists() && !dest.delete()) {
                        fileName = fileName.replaceFirst("(?i)\\.apk$", "")
                                + "-" + System.currentTimeMillis() + ".apk";
                    }
                    android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(
                            android.net.Uri.parse(url));
                    req.setMimeType(mimeType);
                    req.addRequestHeader("User-Agent", userAgent);
                    req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
                    android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(android.content.Context.DOWNLOAD_SERVICE);
                    // When the service is unavailable, the download is silently skipped; the
                    // browser fallback runs only on an exception.
                    if (dm != null) dm.enqueue(req);
                } catch (Exception e) {
                    // 回退：用浏览器打开
                    try {
                        // Any failure while setting up the download opens the URL in an external
                        // viewer instead; a failure there is ignored.
                        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ignored) {}
                }
            });
        }

        // 监听媒体操作广播，以事件转发回网页
        nativeBridge.registerMediaActionReceiver();

        // 仅在可调试构建中开启 WebView 远程调试（chrome://inspect）
        android.webkit.WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes back the static slot when this activity returns to the foreground.
        instance = this;
    }

    /** 在 WebView 中执行 JavaScript（经 WebView.post 切到 UI 线程） */
    public void evaluateJavascript(String script) {
        if (bridge != null) {
            // Posts to the WebView's thread because evaluateJavascript must run on the UI thread,
            // so callers on any thread can use this.
            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(script, null));
        }
    }

    /** 分发媒体按钮事件到网页 */
    public void dispatchMediaAction(String action) {
        // JSONObject.quote makes an escaped string literal, so quotes or backslashes in the action
        // stay inside detail.
        evaluateJavascript("window.dispatchEvent(new CustomEvent('media-action', { detail: " + JSONObject.quote(action) + " }));");
    }

    public static MainActivity getInstance() { return instance; }

    @Override
    public void onDestroy() {
        if (nativeBridge != null) nativeBridge.unregisterMediaActionReceiver();
        // Cleared only if it still points here, so a newer instance keeps its slot when an older
        // one is destroyed.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
