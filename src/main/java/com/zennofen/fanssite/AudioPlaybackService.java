package com.zennofen.fanssite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

/**
 * Native media playback service.
 * - ExoPlayer playback
 * - MediaSession (lock-screen + Bluetooth controls)
 * - Foreground service with playback notification
 */
public class AudioPlaybackService extends Service {

    private static final String ACTION_AUDIO = "com.zennofen.fanssite.AUDIO_ACTION";
    private static final String CHANNEL_ID = "azi_audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTION_FAVORITE = "com.zennofen.fanssite.FAVORITE";

    private static AudioPlaybackService instance;
    private ExoPlayer exoPlayer;
    private MediaSessionCompat mediaSession;
    private DefaultHttpDataSource.Factory dsFactory;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    // 卡死检测 + 静默重试退避
    private final StallWatchdog watchdog = new StallWatchdog(android.os.SystemClock.elapsedRealtime());

    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (exoPlayer != null && exoPlayer.isPlaying()) {
                currentPositionMs = exoPlayer.getCurrentPosition();
                durationMs = exoPlayer.getDuration();
                updateMediaSessionState();
                pushProgressToWeb();
                pushIsPlayingToWeb(true);
                // 卡死检测：按当前进度算 step，需要动作才执行
                StallWatchdog.Step s = watchdog.step(
                    android.os.SystemClock.elapsedRealtime(),
                    currentPositionMs / 1000.0,
                    true
                );
                if (s.action == StallWatchdog.ACTION_RECOVER) {
                    android.util.Log.w("AziPlayback", "[stall-recover] pos=" + currentPositionMs
                        + "ms try=" + s.tries
                        + " 静默=" + s.delayMs / 1000 + "s"
                        + " 下次=" + s.nextDelayMs / 1000 + "s");
                    try {
                        if (s.tries == 1) {
                            exoPlayer.seekTo(currentPositionMs); // 微抖：跳到当前位置强拉流
                        } else {
                            // 仍未恢复 → 重新设置媒体并 seek 回当前位置
                            MediaItem mi = exoPlayer.getCurrentMediaItem();
                            if (mi != null) {
                                exoPlayer.setMediaItem(mi, currentPositionMs);
                                exoPlayer.prepare();
                                exoPlayer.play();
                            }
                        }
                    } catch (Exception recErr) {
                        android.util.Log.w("AziPlayback", "[stall-recover] failed: " + recErr.getMessage());
                    }
                } else if (s.action == StallWatchdog.ACTION_GIVE_UP) {
                    android.util.Log.w("AziPlayback", "[stall-giveup] 放弃恢复 pos=" + currentPositionMs + "ms");
                    broadcastAction("stallGaveUp");
                    // 放弃恢复：跳下一首
                    if (!advanceQueue()) {
                        broadcastAction("ended");
                    }
                }
                // 其他：继续等
            } else {
                watchdog.step(android.os.SystemClock.elapsedRealtime(), currentPositionMs / 1000.0, false);
            }
            progressHandler.postDelayed(this, 1000);
        }
    };

    private static String currentTitle = "510房间";
    private static String currentArtist = "阿梓 Azusa";
    private static boolean isPlaying;
    private static long currentPositionMs;
    private static long durationMs;
    private static Bitmap cachedArtwork;
    private static boolean isFavorite;

    private static final Handler sleepHandler = new Handler(Looper.getMainLooper());
    private static final Handler playReadyHandler = new Handler(Looper.getMainLooper());
    private static boolean stopAfterCurrent = false;
    private static boolean sleepStoppedNote = false; // 锁屏/通知显示「定时已到」提示
    private static boolean heartbeatMode = false;    // 心动模式：播完自动续推
    private static String heartbeatBaseUrl = "";     // 心动接口的站点根地址
    private static final java.util.concurrent.ConcurrentLinkedDeque<String> heartbeatRecent = new java.util.concurrent.ConcurrentLinkedDeque<>();
    private static boolean nightMode = false;         // 助眠：心动续推请求带 night=1
    private static String currentBvid = "";           // 当前播放的 bv/id（供心动「跳过」上报）
    private static String currentDate = "";           // 当前播放的 date（供心动「跳过」上报）
    private static long lastErrorAdvance = 0;
    private static boolean audioFocusHandling = false; // 默认 false：不处理音频焦点

    /** 原生播放队列项（自动下一首用）。队列读写都持 queueLock。 */
    public static final class QueueItem {
        final String url, name, artist;
        final int playlistIndex;

        QueueItem(String u, String n, String a, int pi) {
            url = u; name = n; artist = a; playlistIndex = pi;
        }
    }
    private static final java.util.ArrayList<QueueItem> queue = new java.util.ArrayList<>();
    private static final Object queueLock = new Object();
    private static int queueIndex = -1;
    private static int queueBase = 0; // 窗口首项在全队列中的下标

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createNotificationChannel();
        createMediaSession();
        createExoPlayer();
        startForegroundWithNotification();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Music Playback",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Music playback controls");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private static final long MEDIA_CACHE_BYTES = 1024L * 1024 * 1024; // 1 GiB LRU 上限
    private static SimpleCache mediaCache; // 进程级单例的本地媒体缓存

    private void createExoPlayer() {
        dsFactory = new DefaultHttpDataSource.Factory();
        applySessionCookie();

        // 本地媒体缓存；初始化异常时降级为纯在线播放（mediaCache=null → 直接走上游）。
        try {
            if (mediaCache == null) {
                File cacheDir = new File(getCacheDir(), "media");
                mediaCache = new SimpleCache(cacheDir,
                    new LeastRecentlyUsedCacheEvictor(MEDIA_CACHE_BYTES),
                    new StandaloneDatabaseProvider(this));
                android.util.Log.i("AziPlayback", "[cache] 已启用本地媒体缓存 dir=" + cacheDir.getAbsolutePath() + " cap=1024MB");
            }
        } catch (Exception e) {
            mediaCache = null;
            android.util.Log.w("AziPlayback", "[cache] 初始化失败，退回纯在线播放: " + e.getMessage());
        }
        androidx.media3.datasource.DataSource.Factory upstreamFactory = dsFactory;
        if (mediaCache != null) {
            // 缓存出错时忽略缓存、直接走上游。
            // dsFactory 已带 applySessionCookie() 注入的登录态 Cookie。
            upstreamFactory = new CacheDataSource.Factory()
                .setCache(mediaCache)
                .setUpstreamDataSourceFactory(dsFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }

        exoPlayer = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new androidx.media3.exoplayer.source.DefaultMediaSourceFactory(upstreamFactory))
            .build();
        exoPlayer.setAudioAttributes(
            new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(),
          // false：不处理音频焦点；true：由播放器处理音频焦点
          audioFocusHandling
        );
        exoPlayer.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                isPlaying = playing;
                updatePlaybackState(playing);
                pushIsPlayingToWeb(playing);
                if (playing) {
                    progressHandler.removeCallbacks(progressTick);
                    progressHandler.post(progressTick);
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    long d = exoPlayer != null ? exoPlayer.getDuration() : 0;
                    if (d > 0) durationMs = d;
                } else if (state == Player.STATE_ENDED) {
                    // 睡眠定时到点：自然停下（不前进队列）
                    if (stopAfterCurrent) {
                        stopAfterCurrent = false;
                        isPlaying = false;
                        sleepStoppedNote = true; // 锁屏/通知显示提示
                        updateNotification();      // 更新通知+锁屏
                        broadcastAction("sleepStopped");
                        return;
                    }
                    // 心动模式：播完拉下一首续上
                    if (heartbeatMode) {
                        fetchAndPlayNextHeartbeat();
                        return;
                    }
                    // 原生队列：本地自动下一首；队列空则交回 JS
                    if (!advanceQueue()) broadcastAction("ended");
                }
            }
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (item != null) {
                    currentTitle = item.mediaMetadata.title != null ? item.mediaMetadata.title.toString() : currentTitle;
                    updateNotification();
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                // 出错防抖：一段时间内只推进一次，避免连续出错时级联跳过
                android.util.Log.i("AziHeartbeat", "player error: " + (error.getMessage() == null ? error.getClass().getName() : error.getMessage()));
                long nowMs = android.os.SystemClock.elapsedRealtime();
                if (heartbeatMode) {
                    // 心动坏源：静默跳过 + 防抖
                    if (nowMs - lastErrorAdvance > 1500) {
                        lastErrorAdvance = nowMs;
                        fetchAndPlayNextHeartbeat();
                    }
                } else if (nowMs - lastErrorAdvance > 2000) {
                    // 第一个错误 → 交回 JS
                    lastErrorAdvance = nowMs;
                    broadcastAction("ended");
                } else {
                    // 2 秒内的连续错误 → 忽略
                    android.util.Log.i("AziHeartbeat", "player error cascade suppressed");
                }
            }
        });
    }

    /** 上报原生媒体键事件（锁屏按钮/线控/通知按钮），供诊断。 */
    private static void reportMediaKey(final String via) {
        final String baseUrl = heartbeatBaseUrl.isEmpty() ? "https://music-site.example" : heartbeatBaseUrl;
        boolean npPlaying = instance != null && instance.exoPlayer != null && instance.exoPlayer.isPlaying();
        final String path = "mk:" + via
            + " hb=" + (heartbeatMode ? 1 : 0)
            + " qi=" + queueIndex + " hn=" + (!queue.isEmpty() && queueIndex + 1 < queue.size() ? 1 : 0)
            + " pl=" + (npPlaying ? 1 : 0);
        new Thread(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                    new java.net.URL(baseUrl + "/api/client-info").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                String body = "{\"path\":\"mediakey:" + path.replace("\"", "") + "\"}";
                conn.getOutputStream().write(body.getBytes("UTF-8"));
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

    private void createMediaSession() {
        mediaSession = new MediaSessionCompat(this, "azi_audio_session");
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        mediaSession.setRatingType(RatingCompat.RATING_HEART);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() {
                if (exoPlayer != null) exoPlayer.play();
                broadcastAction("play");
            }
            @Override public void onPause() {
                if (exoPlayer != null) exoPlayer.pause();
                broadcastAction("pause");
            }
            @Override public void onSkipToNext() {
                reportMediaKey("next");
                handleNextAction();
            }
            @Override public void onSkipToPrevious() {
                reportMediaKey("prev");
                handlePrevAction();
            }
            @Override public void onSeekTo(long pos) {
                if (exoPlayer != null) exoPlayer.seekTo(pos);
            }
            @Override public void onSetRating(RatingCompat rating) { broadcastAction("favorite"); }
            @Override public void onCustomAction(String action, Bundle extras) {
                if (ACTION_FAVORITE.equals(action)) broadcastAction("favorite");
            }
        });
        mediaSession.setActive(true);
        updateMediaSessionState();
    }

    private void updateMediaSessionState() {
        if (mediaSession == null) return;
        mediaSession.setPlaybackState(buildPlaybackState());

        // 首次使用时解码默认封面
        if (cachedArtwork == null) {
            cachedArtwork = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.album_cover);
        }
        Bitmap art = cachedArtwork;

        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "510房间")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);

        RatingCompat ratingObj = RatingCompat.newHeartRating(isFavorite);
        meta.putRating(MediaMetadataCompat.METADATA_KEY_RATING, ratingObj)
            .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, ratingObj);

        if (sleepStoppedNote) {
            meta.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, SLEEP_STOP_NOTE);
        }
        if (art != null) {
            meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
        }
        mediaSession.setMetadata(meta.build());
    }

    private PlaybackStateCompat buildPlaybackState() {
        int state = sleepStoppedNote
            ? PlaybackStateCompat.STATE_STOPPED
            : (isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SET_RATING |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SEEK_TO
            )
            .setState(state, currentPositionMs, isPlaying ? 1.0F : 0.0F, android.os.SystemClock.elapsedRealtime())
            .addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                ACTION_FAVORITE,
                isFavorite ? "取消收藏" : "收藏",
                isFavorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline
            ).build());
        return builder.build();
    }

    /**
     * 把原生播放队列（从当前一首起最多 25 首）同步到 MediaSession queue，mediaId=item.url。
     * 任何异常只记 log，不影响播放。
     */
    private void syncSessionQueue() {
        if (mediaSession == null) return;
        try {
            java.util.List<MediaSessionCompat.QueueItem> sessionQueue = new java.util.ArrayList<>();
            synchronized (queueLock) {
                if (!queue.isEmpty() && queueIndex >= 0 && queueIndex < queue.size()) {
                    int end = Math.min(queue.size(), queueIndex + 25);
                    for (int i = queueIndex; i < end; i++) {
                        QueueItem item = queue.get(i);
                        android.support.v4.media.MediaDescriptionCompat desc = new android.support.v4.media.MediaDescriptionCompat.Builder()
                            .setMediaId(item.url)
                            .setTitle(item.name)
                            .setSubtitle(item.artist)
                            .build();
                        sessionQueue.add(new MediaSessionCompat.QueueItem(desc, item.playlistIndex >= 0 ? item.playlistIndex : i));
                    }
                }
            }
            if (!sessionQueue.isEmpty()) {
                mediaSession.setQueue(sessionQueue);
                mediaSession.setQueueTitle("510房间");
            }
        } catch (Exception e) {
            android.util.Log.w("AziPlayback", "[queue] syncSessionQueue failed: " + e.getMessage());
        }
    }

    private static final String SLEEP_STOP_NOTE = "睡眠定时已到 · 已自动停止播放";

    public static void playMedia(String url, String title, String artist) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) return;
        if (instance == null) {
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, AudioPlaybackService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
            });
        }
        retryPlayAfterReady(url, title, artist, 0);
    }

    private static void retryPlayAfterReady(final String url, final String title, final String artist, final int attempt) {
        if (attempt > 20) {
            android.util.Log.i("AziHeartbeat", "retryPlayAfterReady give up: not ready after " + attempt + " tries");
            return;
        }
        playReadyHandler.postDelayed(() -> {
            AudioPlaybackService service = instance;
            if (service == null || service.exoPlayer == null) {
                retryPlayAfterReady(url, title, artist, attempt + 1);
                return;
            }
            service.runOnPlayer(() -> {
                AudioPlaybackService current = instance;
                if (current.exoPlayer != null) {
                    current.setMediaAndPlay(url, title, artist);
                }
            });
        }, 300);
    }

    public static String getAmbientTitle() { return currentTitle; }
    public static String getAmbientArtist() { return currentArtist; }
    public static boolean isPlayingNow() { return instance != null && isPlaying; }
    public static long getAmbientPosition() { return currentPositionMs; }
    public static long getAmbientDuration() { return durationMs; }
    public static Bitmap getArtwork() { return cachedArtwork; }
    public static void setFavorite(boolean v) {
        if (v == isFavorite) return;
        isFavorite = v;
        AudioPlaybackService inst = instance;
        if (inst != null) { inst.updateMediaSessionState(); inst.updateNotification(); }
        AmbientActivity.notifyUpdate();
    }

    // 按 url + 进度（毫秒）恢复媒体，暂停态。
    public static void restoreMedia(String url, String title, String artist, long positionMs) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) return;
        if (instance == null) {
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, AudioPlaybackService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
            });
        }
        retryRestoreAfterReady(url, title, artist, positionMs, 0);
    }

    private static void retryRestoreAfterReady(final String url, final String title, final String artist, final long positionMs, final int attempt) {
        if (attempt > 20) {
            android.util.Log.i("AziHeartbeat", "retryRestoreAfterReady give up: not ready after " + attempt + " tries");
            return;
        }
        playReadyHandler.postDelayed(() -> {
            AudioPlaybackService service = instance;
            if (service == null || service.exoPlayer == null) {
                retryRestoreAfterReady(url, title, artist, positionMs, attempt + 1);
                return;
            }
            service.runOnPlayer(() -> instance.setMediaAndPause(url, title, artist, positionMs));
        }, 300);
    }

    private void setMediaAndPause(String mediaUrl, String title, String artist, long positionMs) {
        if (exoPlayer == null) return;
        applySessionCookie();
        currentTitle = (title != null && !title.isEmpty()) ? title : "510房间";
        currentArtist = (artist != null && !artist.isEmpty()) ? artist : "阿梓 Azusa";
        sleepStoppedNote = false;
        currentPositionMs = 0; durationMs = 0;

        MediaItem item = new MediaItem.Builder()
            .setUri(mediaUrl)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(currentTitle)
                .setArtist(currentArtist)
                .build())
            .build();
        exoPlayer.setMediaItem(item);
        exoPlayer.prepare();
        // 恢复到上次进度但不立即播放
        if (positionMs > 0) exoPlayer.seekTo(positionMs);
        exoPlayer.pause();
        isPlaying = false;
        updateNotification();
        updateMediaSessionState();
    }

    private void applySessionCookie() {
        if (dsFactory == null) return;
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        String cookie = MainActivity.getSessionCookie();
        if (cookie != null && !cookie.isEmpty()) {
            headers.put("Cookie", cookie);
        }
        dsFactory.setDefaultRequestProperties(headers);
    }

    private void setMediaAndPlay(String mediaUrl, String title, String artist) {
        if (exoPlayer == null) return;

        try {
            java.net.URL uri = new java.net.URL(mediaUrl);
            heartbeatBaseUrl = uri.getProtocol() + "://" + uri.getHost()
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        } catch (Exception ignored) {}
        currentBvid = queryParam(mediaUrl, "id");
        if (currentBvid.isEmpty()) currentBvid = queryParam(mediaUrl, "bvid");
        currentDate = queryParam(mediaUrl, "date");
        // 心动模式：记录刚播的源到最近历史（排除用）
        if (heartbeatMode && title != null && !title.isEmpty()) addHeartbeatRecent(title);

        applySessionCookie();

        currentTitle = (title != null && !title.isEmpty()) ? title : "510房间";
        currentArtist = (artist != null && !artist.isEmpty()) ? artist : "阿梓 Azusa";
        sleepStoppedNote = false; // 新源播放：取消定时已到提示
        currentPositionMs = 0; durationMs = 0;

        MediaItem item = new MediaItem.Builder()
            .setUri(mediaUrl)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(currentTitle)
                .setArtist(currentArtist)
                .build())
            .build();

        exoPlayer.setMediaItem(item);
        exoPlayer.prepare();
        exoPlayer.play();
        isPlaying = true;

        updateNotification();
        updateMediaSessionState();
        try {
            if (mediaSession != null) mediaSession.setActive(true);
        } catch (Exception ignored) {}
        syncSessionQueue(); // 同步 MediaSession queue
    }


    public static void pauseNative() {
        AudioPlaybackService service = instance;
        if (service == null) return;
        service.runOnPlayer(() -> {
            ExoPlayer player = instance.exoPlayer;
            if (player != null) player.pause();
        });
    }

    public static void resumeNative() {
        AudioPlaybackService service = instance;
        if (service == null) return;
        service.runOnPlayer(() -> {
            ExoPlayer player = instance.exoPlayer;
            if (player != null) player.play();
            sleepStoppedNote = false; // 重新播放：取消定时已到提示
        });
    }

    public static void seekToNative(final long posMs) {
        AudioPlaybackService service = instance;
        if (service == null) return;
        service.runOnPlayer(() -> {
            ExoPlayer player = instance.exoPlayer;
            if (player != null) {
                player.seekTo(posMs);
            }
        });
    }

    /**
     * 睡眠定时：到点后「播完当前这首」再停。
     * ms<=0 取消。非阻塞，Handler 驱动。真正的停止在 STATE_ENDED。
     */
    public static void scheduleSleepStop(final long ms) {
        sleepHandler.removeCallbacksAndMessages(null);
        stopAfterCurrent = false;
        nightMode = ms > 0;           // 助眠：心动续推请求带 night=1
        if (ms <= 0) { cancelSleepStop(); return; }
        sleepHandler.postDelayed(() -> {
            AudioPlaybackService i = instance;
            if (i == null || i.exoPlayer == null || !isPlaying) return;
            stopAfterCurrent = true; // 置位后让这首自然播完，在 STATE_ENDED 停
        }, ms);
    }

    public static void cancelSleepStop() {
        sleepHandler.removeCallbacksAndMessages(null);
        stopAfterCurrent = false;
        nightMode = false;
    }

    /**
     * 注入窗口化播放队列。
     * 格式：ver(1/2) \x03 base \x03 curIdx \x03 items；各项以 \x02 分隔，
     * 字段 url\x01name\x01artist\x01playlistIndex。
     * base 为窗口首项在全队列里的下标，curIdx 为窗口内下标；缺 playlistIndex 时按 base + 窗口内位置计算。
     */
    public static void setQueue(String serialized) {
        try {
            String[] outer = serialized.split("\u0003", -1);
            if (outer.length < 4 || (!"1".equals(outer[0]) && !"2".equals(outer[0]))) {
                android.util.Log.w("AziPlayback", "[queue] 格式不认识 len=" + outer.length + " ver=" + outer[0]);
                return;
            }
            int base = Integer.parseInt(outer[1]);
            int curIdx = Integer.parseInt(outer[2]);
            java.util.ArrayList<QueueItem> items = new java.util.ArrayList<>();
            if (!outer[3].isEmpty()) {
                String[] itemsRaw = outer[3].split("\u0002", -1);
                int position = 0;
                for (String raw : itemsRaw) {
                    String[] f = raw.split("\u0001", -1);
                    position++;
                    if (f.length == 0 || f[0].isEmpty()) continue;
                    int playlistIndex = -1;
                    if (f.length > 3 && !f[3].isEmpty()) {
                        try { playlistIndex = Integer.parseInt(f[3]); } catch (NumberFormatException ignored) {}
                    }
                    if (playlistIndex < 0) playlistIndex = base + position - 1; // 窗口内位置 → 全队列下标
                    items.add(new QueueItem(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "", playlistIndex));
                }
            }
            synchronized (queueLock) {
                // 原地改：保留集合引用，持锁读者（syncSessionQueue/getQueueIndex）不会读到空队列
                queue.clear();
                queue.addAll(items);
                queueBase = base;
                queueIndex = curIdx;
            }
            android.util.Log.i("AziPlayback", "[queue] set items=" + items.size());
            // 队列更新后立即与 MediaSession 队列同步
            AudioPlaybackService inst = instance;
            if (inst != null) inst.runOnPlayer(inst::syncSessionQueue);
        } catch (Exception e) {
            android.util.Log.w("AziPlayback", "[queue] parse failed: " + e.getMessage());
        }
    }

    /** 供 JS 读取当前全队列下标；无当前项时返回 -1。 */
    public static int getQueueIndex() {
        synchronized (queueLock) {
            if (queue.isEmpty() || queueIndex < 0 || queueIndex >= queue.size()) return -1;
            QueueItem cur = queue.get(queueIndex);
            return cur != null && cur.playlistIndex >= 0 ? cur.playlistIndex : queueBase + queueIndex;
        }
    }

    /** 供 JS 读取当前正在播的标题。 */
    public static String getNowPlayingName() {
        return currentTitle == null ? "" : currentTitle;
    }

    /** 播完推进：队列有下一首则本地起播并告知 JS；无则返回 false（调用方交 JS）。 */
    static boolean advanceQueue() {
        AudioPlaybackService p = instance;
        if (p == null) return false;
        final QueueItem next;
        final int globalIndex;
        synchronized (queueLock) {
            if (queue.isEmpty() || queueIndex + 1 >= queue.size()) return false;
            queueIndex++;
            next = queue.get(queueIndex);
            globalIndex = next.playlistIndex >= 0 ? next.playlistIndex : queueBase + queueIndex;
        }
        p.runOnPlayer(() -> {
            if (p.exoPlayer != null) p.setMediaAndPlay(next.url, next.name, next.artist);
        });
        // 通知 JS 当前全队列下标
        MainActivity a = MainActivity.getInstance();
        if (a != null) {
            a.runOnUiThread(() -> a.evaluateJavascript(
                "window.__nativeAdvanced && window.__nativeAdvanced(" + globalIndex + ");"));
        }
        android.util.Log.i("AziPlayback", "[queue] advance -> index=" + globalIndex + " name=" + next.name);
        return true;
    }

    /** 上一首：队列里回到上一个源起播并告知 JS；无则返回 false。 */
    static boolean rewindQueue() {
        AudioPlaybackService p = instance;
        if (p == null) return false;
        final QueueItem prev;
        final int globalIndex;
        synchronized (queueLock) {
            if (queue.isEmpty() || queueIndex - 1 < 0) return false;
            queueIndex--;
            prev = queue.get(queueIndex);
            globalIndex = prev.playlistIndex >= 0 ? prev.playlistIndex : queueBase + queueIndex;
        }
        p.runOnPlayer(() -> {
            if (p.exoPlayer != null) p.setMediaAndPlay(prev.url, prev.name, prev.artist);
        });
        MainActivity a = MainActivity.getInstance();
        if (a != null) {
            a.runOnUiThread(() -> a.evaluateJavascript(
                "window.__nativeAdvanced && window.__nativeAdvanced(" + globalIndex + ");"));
        }
        android.util.Log.i("AziPlayback", "[queue] rewind -> index=" + globalIndex + " name=" + prev.name);
        return true;
    }

    // ──────────────────────────── 心动模式 ────────────────────────────
    // 单源播完 → 由本服务联网拉下一首续推；手动下一首同样走网络续推。

    public static void setHeartbeatMode(boolean on) {
        heartbeatMode = on;
        if (!on) heartbeatRecent.clear();
        android.util.Log.i("AziHeartbeat", "setHeartbeatMode=" + on);
    }

    /** 音频焦点处理开关；默认 false=不处理焦点。 */
    public static void setAudioFocusHandling(boolean on) {
        audioFocusHandling = on;
        AudioPlaybackService p = instance;
        if (p != null && p.exoPlayer != null) {
            p.runOnPlayer(() -> {
                ExoPlayer player = instance.exoPlayer;
                if (player != null) {
                    player.setAudioAttributes(
                        new AudioAttributes.Builder()
                            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                            .setUsage(C.USAGE_MEDIA)
                            .build(),
                        audioFocusHandling
                    );
                }
            });
            android.util.Log.i("AziHeartbeat", "setAudioFocusHandling=" + on);
        }
    }

    private static void addHeartbeatRecent(String name) {
        heartbeatRecent.addLast(name);
        while (heartbeatRecent.size() > 60) heartbeatRecent.removeFirst();
    }

    private void fetchAndPlayNextHeartbeat() {
        if (!heartbeatMode) {
            android.util.Log.i("AziHeartbeat", "fetchNext skipped: mode off");
            return;
        }
        final String base = heartbeatBaseUrl;
        if (base.isEmpty()) {
            android.util.Log.i("AziHeartbeat", "fetchNext fallback: empty base url");
            broadcastAction("ended"); // 兜底：交回 JS
            return;
        }
        android.util.Log.i("AziHeartbeat", "fetchNext start base=" + base + " recent=" + heartbeatRecent.size());
        new Thread(() -> {
            // 最多尝试 3 次，重试间隔 1.5s/3s
            for (int attempt = 0; attempt < 3; attempt++) {
                if (attempt > 0) {
                    try { Thread.sleep(1500L * attempt); } catch (InterruptedException ignored) {}
                }
                if (fetchHeartbeatOnce(base)) return;
            }
            // 全部失败 → 兜底交回 JS。
            android.util.Log.i("AziHeartbeat", "fetchNext gave up after 3 attempts");
            broadcastAction("ended");
        }).start();
    }

    private boolean fetchHeartbeatOnce(String base) {
        try {
            StringBuilder ex = new StringBuilder();
            int n = 0;
            for (String s : heartbeatRecent) {
                if (n++ > 0) ex.append(',');
                ex.append(s);
            }
            String apiUrl = base + "/api/heartbeat?exclude="
                + java.net.URLEncoder.encode(ex.toString(), "UTF-8") + (nightMode ? "&night=1" : "");
            android.util.Log.i("AziHeartbeat", "fetchNext apiUrl=" + apiUrl);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(apiUrl).openConnection();
            String cookie = MainActivity.getSessionCookie();
            conn.setRequestProperty("Cookie", cookie == null ? "" : cookie); // cookie 可能为空
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            android.util.Log.i("AziHeartbeat", "fetchNext http=" + code + " cookie=" + (cookie == null ? "null" : "present"));
            if (code != 200) return false;
            java.io.InputStream is = conn.getInputStream();
            java.util.Scanner sc = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
            String body = sc.hasNext() ? sc.next() : "";
            is.close();
            android.util.Log.i("AziHeartbeat", "fetchNext body=" + (body.length() > 200 ? body.substring(0, 200) : body));
            org.json.JSONObject root = new org.json.JSONObject(body);
            org.json.JSONObject song = root.optJSONObject("song");
            if (song == null) {
                android.util.Log.i("AziHeartbeat", "fetchNext no song");
                return false;
            }
            String bvid = song.optString("bvid", "");
            String name = song.optString("name", "");
            String clipDate = song.optString("clipDate", "");
            String songDate = song.optString("date", "");
            if (songDate.isEmpty()) songDate = clipDate;
            String title = song.optString("title", "");
            if (bvid.isEmpty() || name.isEmpty()) {
                android.util.Log.i("AziHeartbeat", "fetchNext empty bvid/name");
                return false;
            }
            String p = song.optString("part", "1");
            String media = base + "/api/media?id=" + bvid + "&p=" + p + (songDate.isEmpty() ? "" : "&date=" + java.net.URLEncoder.encode(songDate, "UTF-8"));
            android.util.Log.i("AziHeartbeat", "fetchNext play " + name + " part=" + p + " " + media);
            final String date = songDate;
            runOnPlayer(() -> {
                if (exoPlayer != null) {
                    setMediaAndPlay(media, name, "阿梓 Azusa");
                    // 告知 JS 当前心动曲目
                    pushHeartbeatTrackToWeb(name, title, bvid, p, date, clipDate);
                }
            });
            return true;
        } catch (Exception e) {
            android.util.Log.i("AziHeartbeat", "fetchNext error: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
            return false;
        }
    }

    /** 手动下一首：心动模式下上报跳过并拉下一首；否则先走原生队列，不行再交回 JS。 */
    private void handleNextAction() {
        if (heartbeatMode) {
            android.util.Log.i("AziHeartbeat", "handleNext heartbeat -> native next");
            recordHeartbeatSkip();
            fetchAndPlayNextHeartbeat();
            return;
        }
        // 先走原生队列，队列无下一首才回 JS。
        if (!advanceQueue()) broadcastAction("next");
    }

    /** 手动上一首：队列里倒一首原生起播；不行回 JS。 */
    private void handlePrevAction() {
        if (!rewindQueue()) broadcastAction("previous");
    }

    /**
     * 向服务端上报跳过当前歌曲：POST /api/heartbeat { name, bvid?, date? }。
     * 异步 + 静默失败，不阻塞也不抛错。
     */
    private void recordHeartbeatSkip() {
        final String base = heartbeatBaseUrl;
        final String sName = currentTitle;
        if (base.isEmpty() || sName == null || sName.isEmpty()) return;
        new Thread(() -> {
            try {
                StringBuilder body = new StringBuilder("{\"name\":");
                body.append(jsonStr(sName));
                if (!currentBvid.isEmpty()) body.append(",\"bvid\":").append(jsonStr(currentBvid));
                if (!currentDate.isEmpty()) body.append(",\"date\":").append(jsonStr(currentDate));
                body.append("}");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(base + "/api/heartbeat").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                String cookie = MainActivity.getSessionCookie();
                if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(7000);
                try (java.io.OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                android.util.Log.i("AziHeartbeat", "reportSkip http=" + conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                android.util.Log.i("AziHeartbeat", "reportSkip error: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
            }
        }).start();
    }

    private void pushHeartbeatTrackToWeb(String sourceName, String title, String bvid, String part, String date, String clipDate) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            String js = "window.__nativeHeartbeatTrack && window.__nativeHeartbeatTrack("
                + jsonStr(sourceName) + "," + jsonStr(title) + "," + jsonStr(bvid) + ","
                + jsonStr(part) + "," + jsonStr(date) + "," + jsonStr(clipDate) + ");";
            activity.evaluateJavascript(js);
        });
    }

    private static String jsonStr(String s) {
        if (s == null) return "null";
        try {
            return org.json.JSONObject.quote(s);
        } catch (Exception e) {
            return "null";
        }
    }

    private static String queryParam(String url, String key) {
        try {
            String q = new java.net.URI(url).getQuery();
            if (q == null) return "";
            for (String p : q.split("&")) {
                String[] kv = p.split("=", 2);
                if (kv.length == 2 && kv[0].equals(key)) return java.net.URLDecoder.decode(kv[1], "UTF-8");
            }
        } catch (Exception ignored) {}
        return "";
    }

    private void runOnPlayer(Runnable r) {
        getMainExecutor().execute(r);
    }

    // ──────────────────────────── 通知（进度 + 媒体键 + 媒体会话）────────────────────────────

    private void broadcastAction(String action) {
        // 主界面在时直接回调，否则发广播
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.dispatchMediaAction(action));
            return;
        }
        Intent intent = new Intent(ACTION_AUDIO);
        intent.putExtra("action", action);
        sendBroadcast(intent);
    }

    private void pushProgressToWeb() {
        MainActivity act = MainActivity.getInstance();
        if (act == null) return;
        act.runOnUiThread(() -> act.evaluateJavascript(
            "window.__nativeProgress && window.__nativeProgress(" + currentPositionMs + ", " + durationMs + ");"
        ));
    }

    private void pushIsPlayingToWeb(boolean playing) {
        MainActivity act = MainActivity.getInstance();
        if (act == null) return;
        act.runOnUiThread(() -> {
            String js = "window.__nativeIsPlaying && window.__nativeIsPlaying(" + playing + ");";
            act.evaluateJavascript(js);
        });
    }

    private PendingIntent buildActivityIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildServiceActionIntent(int requestCode, String action) {
        Intent intent = new Intent(this, AudioPlaybackService.class);
        intent.setAction(ACTION_AUDIO);
        intent.putExtra("action", action);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startForegroundWithNotification() {
        updateNotification();
    }

    private Notification buildNotification() {
        int playPauseIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playPauseTitle = isPlaying ? "暂停" : "播放";
        String contentText = sleepStoppedNote ? SLEEP_STOP_NOTE : (isPlaying ? currentArtist : currentArtist + "（已暂停）");
        Bitmap largeIcon = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.album_cover);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(currentTitle)
            .setContentText(contentText)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentIntent(buildActivityIntent())
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setCategory(androidx.core.app.NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC);
        if (sleepStoppedNote) {
            // 定时已到：只保留「重新播放」
            String act = isPlaying ? "pause" : "play";
            builder.addAction(playPauseIcon, "重新播放", buildServiceActionIntent(0, act));
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null)
                .setShowActionsInCompactView(0));
        } else {
            int favIcon = isFavorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline;
            String favTitle = isFavorite ? "取消收藏" : "收藏";
            builder.addAction(favIcon, favTitle, buildServiceActionIntent(3, "favorite"));
            builder.addAction(android.R.drawable.ic_media_previous, "上一曲", buildServiceActionIntent(1, "previous"));
            builder.addAction(playPauseIcon, playPauseTitle, buildServiceActionIntent(0, isPlaying ? "pause" : "play"));
            builder.addAction(android.R.drawable.ic_media_next, "下一曲", buildServiceActionIntent(2, "next"));
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null)
                .setShowActionsInCompactView(1, 2, 3));
        }
        return builder.build();
    }

    private void updateNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        updateMediaSessionState();
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public static void updatePlaybackState(boolean playing) {
        isPlaying = playing;
        if (instance != null) {
            instance.updateNotification();
        }
        // Keep ambient activity in sync
        AmbientActivity.notifyUpdate();
    }

    public static void updateTrackInfo(String title, String artist) {
        currentTitle = (title != null && !title.isEmpty()) ? title : "510房间";
        currentArtist = (artist != null && !artist.isEmpty()) ? artist : "阿梓 Azusa";
        if (instance != null) {
            instance.updateNotification();
        }
        AmbientActivity.notifyUpdate();
    }

    public static void updatePlaybackProgress(long currentMs, long durMs) {
        currentPositionMs = Math.max(currentMs, 0);
        durationMs = Math.max(durMs, 0);
        if (instance != null) {
            instance.updateNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_AUDIO.equals(intent.getAction())) {
            String action = intent.getStringExtra("action");
            if (action != null) {
                if ("next".equals(action)) { reportMediaKey("notif-next"); handleNextAction(); }
                else if ("previous".equals(action)) { reportMediaKey("notif-prev"); handlePrevAction(); }
                else broadcastAction(action);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try { if (mediaCache != null) { mediaCache.release(); mediaCache = null; android.util.Log.i("AziPlayback", "[cache] 已释放"); } } catch (Exception ignored) {}
        sleepHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacks(progressTick);
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        instance = null;
        super.onDestroy();
    }

    public static boolean getIsPlaying() { return isPlaying; }
}
