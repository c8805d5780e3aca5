package com.zennofen.fanssite.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the site's page in the WebView: Robolectric's WebView runs no JavaScript and keeps
 * only the last script; this one keeps every script the app evaluates, in order, and whether
 * the app let the page be inspected from a computer.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    public static volatile boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
