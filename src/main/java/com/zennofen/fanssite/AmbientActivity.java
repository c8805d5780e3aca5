/*
 * Shows a black full-screen page over the lock screen with a clock, the cover, the track title and
 * artist, the play state and the position, all read from AudioPlaybackService's static getters.
 * Three Runnables on one main-thread Handler keep it current: the clock fires just after each
 * minute boundary, the position updates every second, and a 45 s tick shifts the content block,
 * toggles the cover scale and re-reads the text. The service can also push changes through
 * notifyUpdate, which reaches the live screen through a static weak reference. onDestroy removes
 * all three callbacks and clears that reference, and a tap finishes the page.
 */
package com.zennofen.fanssite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 沉浸模式页 —— 纯本地最小渲染，不访问 WebView。
 *
 * 元素：大号时钟 + 专辑封面(微亮度) + 曲目标题/艺术家 + 播放状态 + 进度条。
 * OLED 保护：除时钟外其余全灰；每 45s 按固定像素位移整块内容。
 * 任意触摸退出。
 */
public class AmbientActivity extends Activity {

    /**
     * Set in onCreate and nulled in onDestroy; notifyUpdate reads it. The weak reference keeps
     * this static field from holding a destroyed activity in memory.
     */
    private static WeakReference<AmbientActivity> current = null;

    /**
     * Bound to the main looper, so every tick runs on the UI thread and can touch the views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView timeView;
    private ImageView coverView;
    private TextView titleView;
    private TextView artistView;
    private TextView stateView;
    private TextView progressView;
    private TextView hint;
    private LinearLayout block;

    // 位移节拍：每 45s 用 2.5s 动画移到下一个偏移点（单位 dp）
    private static final int[][] SHIFTS = {{0, 0}, {10, 6}, {4, 12}, {-6, 8}};
    /**
     * shiftTick advances this before using it, so its first run moves the block to {10, 6}; the
     * index then cycles 2, 3, 0, 1 and so on.
     */
    private int shiftIndex = 0;

    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            // A new formatter is made on each tick with the default locale; the HH pattern gives
            // 24-hour time.
            timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            long now = System.currentTimeMillis();
            // Waits until the next whole minute plus 60 ms, so the update lands just after the
            // minute changes rather than on it. Example: now % 60000 = 59000 gives 1000, so the
            // next run comes 1060 ms later.
            long toNextMinute = 60000 - (now % 60000);
            handler.postDelayed(this, toNextMinute + 60);
        }
    };

    // 进度条：每秒刷新一次
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // A duration of zero or less makes the text empty, so nothing shows until the service
            // reports a length.
            long d = AudioPlaybackService.getAmbientDuration();
            String progressText = d > 0
                    ? fmt(AudioPlaybackService.getAmbientPosition()) + " / " + fmt(d)
                    : "";
            // The text is set only when it changed, which avoids a relayout every second while
            // paused.
            if (!progressText.contentEquals(progressView.getText())) progressView.setText(progressText);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Counts shift ticks; odd counts shrink the cover to 0.97 and even counts restore 1.0. The
     * first run makes it 1, so the cover shrinks first.
     */
    private int coverTick = 0;
    private final Runnable shiftTick = new Runnable() {
        @Override
        public void run() {
            shiftIndex = (shiftIndex + 1) % SHIFTS.length;
            // Translation is measured from the block's centred layout position, so each step moves
            // to an absolute offset rather than adding to the last one.
            block.animate().translationX(dp(SHIFTS[shiftIndex][0])).translationY(dp(SHIFTS[shiftIndex][1]))
                 .setDuration(2500).start();
            // 封面交替缩放 3%
            coverTick++;
            coverView.animate().scaleX(coverTick % 2 == 0 ? 1.0f : 0.97f)
                     .scaleY(coverTick % 2 == 0 ? 1.0f : 0.97f)
                     .setDuration(2500).start();
            // 顺带轮询服务状态刷新文本
            render(AudioPlaybackService.getAmbientTitle(), AudioPlaybackService.getAmbientArtist(),
                   AudioPlaybackService.isPlayingNow(), AudioPlaybackService.getArtwork());
            // The first run is posted from onCreate with no delay; after that the tick re-posts
            // itself every 45 s.
            handler.postDelayed(this, 45000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first render so that a service update that arrives during setup can
        // already reach this instance.
        current = new WeakReference<>(this);

        // 在锁屏上显示并点亮屏幕，保持常亮
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The child views add no click handling, so a tap anywhere falls through to the root and
        // closes the page.
        root.setOnClickListener(v -> finish());

        // Everything that should move to protect the screen goes into this block; the hint is
        // added to root, so it never shifts.
        block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams blockLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        blockLp.gravity = Gravity.CENTER;
        root.addView(block, blockLp);

        // 时钟
        timeView = new TextView(this);
        // The ARGB alpha byte dims the white. The other views below use lower alpha values, so
        // they are greyer than the clock.
        timeView.setTextColor(Color.parseColor("#8AFFFFFF"));
        timeView.setTextSize(44);
        timeView.setGravity(Gravity.CENTER);
        timeView.setSingleLine(true);
        timeView.setIncludeFontPadding(false);
        block.addView(timeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 专辑封面 —— 由服务层提供 Bitmap；半透明压低亮度
        coverView = new ImageView(this);
        // Alpha 0.55 darkens the cover bitmap without changing its pixels.
        coverView.setAlpha(0.55f);
        // A fixed 96 dp square, converted to pixels with the screen density.
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(dp(96), dp(96));
        coverLp.topMargin = dp(26);
        block.addView(coverView, coverLp);

        // 曲目标题
        titleView = new TextView(this);
        titleView.setTextColor(Color.parseColor("#B0FFFFFF"));
        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(14);
        block.addView(titleView, titleLp);

        // 艺术家
        artistView = new TextView(this);
        artistView.setTextColor(Color.parseColor("#66FFFFFF"));
        artistView.setTextSize(12);
        artistView.setGravity(Gravity.CENTER);
        block.addView(artistView);

        // 播放状态（播放中 / 已暂停）—— 最小信息
        stateView = new TextView(this);
        stateView.setTextColor(Color.parseColor("#55FFFFFF"));
        stateView.setTextSize(11);
        stateView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stateLp.topMargin = dp(8);
        block.addView(stateView, stateLp);

        // 进度（mm:ss / mm:ss）—— 暗灰等宽
        progressView = new TextView(this);
        progressView.setTextColor(Color.parseColor("#5AFFFFFF"));
        progressView.setTextSize(13);
        progressView.setGravity(Gravity.CENTER);
        progressView.setTypeface(android.graphics.Typeface.MONOSPACE);
        LinearLayout.LayoutParams progLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progLp.topMargin = dp(6);
        block.addView(progressView, progLp);

        // 底部提示
        hint = new TextView(this);
        hint.setText("轻触退出");
        hint.setTextColor(Color.parseColor("#3DFFFFFF"));
        hint.setTextSize(10);
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hintLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hintLp.bottomMargin = dp(48);
        root.addView(hint, hintLp);

        setContentView(root);

        // 4 秒后淡出提示
        hint.animate().alpha(0f).setStartDelay(4000).setDuration(1200).start();

        // Fills the text before the first tick. shiftTick renders again almost at once, on its
        // first run.
        render(AudioPlaybackService.getAmbientTitle(), AudioPlaybackService.getAmbientArtist(),
               AudioPlaybackService.isPlayingNow(), AudioPlaybackService.getArtwork());
        // post, not run: the ticks start after onCreate returns and the views are attached.
        handler.post(clockTick);
        handler.post(shiftTick);
        handler.post(progressTick);
    }

    private static String fmt(long ms) {
        // A negative input clamps to 0. Minutes do not wrap into hours: 125300 ms gives "02:05",
        // and 3725000 ms gives "62:05".
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private void render(String title, String artist, boolean playing, android.graphics.Bitmap cover) {
        // A null or empty title shows a fixed fallback text; a null artist shows blank.
        titleView.setText(title == null || title.isEmpty() ? "510 房间" : title);
        artistView.setText(artist == null ? "" : artist);
        stateView.setText(playing ? "播放中" : "已暂停");
        // The cover is set only while the view has no drawable, so later bitmaps are ignored for
        // the rest of this page's life.
        if (cover != null && coverView.getDrawable() == null) {
            // 只在尚无封面时装载
            coverView.setImageBitmap(cover);
        }
    }

    @Override
    protected void onDestroy() {
        // Without these removals the Handler would keep re-posting ticks that touch views of a
        // destroyed activity.
        handler.removeCallbacks(clockTick);
        handler.removeCallbacks(shiftTick);
        handler.removeCallbacks(progressTick);
        // After this, notifyUpdate finds no target and returns.
        current = null;
        super.onDestroy();
    }

    private int dp(int v) {
        // Rounds to the nearest pixel. Example: at density 2.75, 96 dp gives 264 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** 服务状态变化时刷新正在显示的沉浸页（切到 UI 线程执行）。 */
    public static void notifyUpdate() {
        // May be called from any thread; the render itself is moved to the UI thread. If no page
        // is live, the call does nothing.
        AmbientActivity a = current == null ? null : current.get();
        if (a == null) return;
        a.runOnUiThread(() ->
                a.render(AudioPlaybackService.getAmbientTitle(),
                         AudioPlaybackService.getAmbientArtist(),
                         AudioPlaybackService.isPlayingNow(),
                         AudioPlaybackService.getArtwork()));
    }

    /** 从给定 Activity 拉起沉浸页。 */
    public static void launch(Activity from) {
        // A plain intent with no flags, so the caller must be an Activity context.
        Intent i = new Intent(from, AmbientActivity.class);
        from.startActivity(i);
    }
}
