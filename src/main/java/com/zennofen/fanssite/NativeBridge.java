/*
 * Object that page JavaScript calls as AndroidNativeBridge. Most methods pass straight through to
 * AudioPlaybackService static methods. Service start and stop, the favourite flag, the ambient
 * launch and the permission request are posted with runOnUiThread, because WebView calls interface
 * methods on a background thread. It also owns a broadcast receiver for ACTION_AUDIO intents and
 * turns their "action" extra into a 'media-action' event in the page. MainActivity registers the
 * receiver in onCreate and unregisters it in onDestroy.
 */
package com.zennofen.fanssite;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class NativeBridge {

    /**
     * The bridge keeps the activity that created it; it is used for the UI thread, context calls
     * and running scripts.
     */
    private final MainActivity activity;
    /**
     * The intent action the receiver below listens for.
     */
    private static final String ACTION_AUDIO = "com.zennofen.fanssite.AUDIO_ACTION";
    private BroadcastReceiver mediaActionReceiver;

    public NativeBridge(MainActivity activity) { this.activity = activity; }

    // ── 服务控制 ──

    @JavascriptInterface
    public void startBackgroundService() {
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, AudioPlaybackService.class);
            // From API 26 a background start must use startForegroundService, after which the
            // service has to enter the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent);
            else activity.startService(intent);
        });
    }

    @JavascriptInterface
    public void stopBackgroundService() {
        activity.runOnUiThread(() -> activity.stopService(new Intent(activity, AudioPlaybackService.class)));
    }

    @JavascriptInterface
    public void setFavorite(boolean fav) {
        activity.runOnUiThread(() -> AudioPlaybackService.setFavorite(fav));
    }

    @JavascriptInterface
    public void startAmbientMode() {
        activity.runOnUiThread(() -> AmbientActivity.launch(activity));
    }

    /** 应用级通知权限是否开启（探测失败时按开启处理） */
    @JavascriptInterface
    public boolean notificationsEnabled() {
        try {
            // Any failure while checking reports true, so the page treats notifications as
            // enabled.
            return androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    /** Android 13+ 申请通知权限，由前端发起 */
    @JavascriptInterface
    public void requestNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so the call returns at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        activity.runOnUiThread(() -> {
            try {
                if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The result is delivered to the activity's onRequestPermissionsResult with
                    // request code 5101. Nothing is requested if the permission is already
                    // granted.
                    activity.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5101);
                }
            } catch (Exception ignored) {}
        });
    }

    // ── 播放状态同步 ──

    @JavascriptInterface
    public void updatePlaybackState(boolean isPlaying) {
        // Unlike the service-control methods above, this and the calls below run directly on the
        // WebView's bridge thread.
        AudioPlaybackService.updatePlaybackState(isPlaying);
    }

    @JavascriptInterface
    public void updateTrackInfo(String title, String artist) {
        AudioPlaybackService.updateTrackInfo(title, artist);
    }

    @JavascriptInterface
    public void updatePlaybackProgress(long positionMs, long durationMs) {
        AudioPlaybackService.updatePlaybackProgress(positionMs, durationMs);
    }

    // ── 原生播放控制 ──

    @JavascriptInterface
    public void playMedia(String url, String title, String artist) {
        // A null or empty URL is ignored; the service is not called.
        if (url == null || url.isEmpty()) return;
        AudioPlaybackService.playMedia(url, title, artist);
    }

    /** 主动保存 session cookie */
    @JavascriptInterface
    public void saveSessionCookie() {
        // Acts on MainActivity's static instance, not on this bridge's activity field.
        MainActivity.persistSessionCookie();
    }

    /** 恢复上次播放（带上次的播放位置） */
    @JavascriptInterface
    public void restoreMedia(String url, String title, String artist, long positionMs) {
        if (url == null || url.isEmpty()) return;
        // As with playMedia, an empty URL does nothing; the position is passed on unchanged in
        // milliseconds.
        AudioPlaybackService.restoreMedia(url, title, artist, positionMs);
    }

    @JavascriptInterface public void pauseNative() { AudioPlaybackService.pauseNative(); }
    @JavascriptInterface public void resumeNative() { AudioPlaybackService.resumeNative(); }
    @JavascriptInterface public void seekToNative(long positionMs) { AudioPlaybackService.seekToNative(positionMs); }

    /** 定时睡眠：到点停止播放 */
    @JavascriptInterface
    public void scheduleSleepStop(long delayMs) {
        AudioPlaybackService.scheduleSleepStop(delayMs);
    }

    @JavascriptInterface
    public void cancelSleepStop() {
        AudioPlaybackService.cancelSleepStop();
    }

    /** 心跳模式开关 */
    @JavascriptInterface
    public void setHeartbeatMode(boolean enabled) {
        AudioPlaybackService.setHeartbeatMode(enabled);
    }

    /** 音频焦点处理开关 */
    @JavascriptInterface
    public void setAudioFocusHandling(boolean enabled) {
        AudioPlaybackService.setAudioFocusHandling(enabled);
    }

    // ── 媒体按钮监听：以事件 detail 转发回网页 ──

    public void registerMediaActionReceiver() {
        // A second call while a receiver is registered does nothing, so it is never registered
        // twice.
        if (mediaActionReceiver != null) return;
        mediaActionReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A broadcast with no "action" extra is dropped.
                String action = i.getStringExtra("action");
                if (action == null) return;
                String js = "window.dispatchEvent(new CustomEvent('media-action', { detail: " + JSONObject.quote(action) + " }));";
                // Builds the same script as MainActivity.dispatchMediaAction, and
                // evaluateJavascript posts it to the UI thread.
                activity.evaluateJavascript(js);
            }
        };
        IntentFilter audioFilter = new IntentFilter(ACTION_AUDIO);
        // From API 33, registering at runtime needs an export flag. RECEIVER_NOT_EXPORTED accepts
        // only broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(mediaActionReceiver, audioFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(mediaActionReceiver, audioFilter);
    }

    public void unregisterMediaActionReceiver() {
        if (mediaActionReceiver != null) {
            // Exceptions are ignored, for example if the receiver is already unregistered. The
            // field is still cleared, so register can run again.
            try { activity.unregisterReceiver(mediaActionReceiver); } catch (Exception ignored) {}
            mediaActionReceiver = null;
        }
    }

    @JavascriptInterface
    public void setQueue(String jsonUrls) {
        // The JSON text is passed as is; parsing happens in the service.
        AudioPlaybackService.setQueue(jsonUrls);
    }

    @JavascriptInterface
    public int getQueueIndex() {
        return AudioPlaybackService.getQueueIndex();
    }

    @JavascriptInterface
    public String getNowPlayingName() {
        return AudioPlaybackService.getNowPlayingName();
    }
}
