/*
 * State machine with no Android dependency that the caller feeds with time, position in seconds
 * and a playing flag on each poll, getting back a Step that says to do nothing, recover or give
 * up. A stall means the position moved no more than ADVANCE_EPS while the current window elapsed.
 * Each recovery doubles the window, 8 s to 16 s to 32 s, capped at 32 s. After MAX_TRIES
 * recoveries, the next expired window gives up and sets stopped. That suppresses actions until 10
 * s of continuous advancing, a pause, or reset.
 */
package com.zennofen.fanssite;

/**
 * 停滞看门狗状态机 —— 纯 Java 逻辑，不依赖 Android。
 *
 * 刷新用退避阶梯（8s × 2^tries，上限 32s）而非固定周期，MAX_TRIES 次后放弃。
 */
public final class StallWatchdog {

    /** 位置变化超过此值(秒)才算真推进 */
    public static final double ADVANCE_EPS = 0.25;
    /** 连续真进位多久 → 判恢复稳定，停滞退避阶梯重开 */
    public static final long STABLE_MS = 10000L;
    /** 停滞退避起始窗口 */
    public static final long BASE_MS = 8000L;
    /** 停滞退避上限 */
    public static final long MAX_MS = 32000L;
    /** 连续 N 次恢复仍无真进位 → 放弃 */
    public static final int MAX_TRIES = 3;

    public static final int ACTION_NONE = 0;
    /** 判定停滞，调用方应尝试恢复 */
    public static final int ACTION_RECOVER = 1;
    /** 连续 MAX_TRIES 次恢复无起色，放弃 */
    public static final int ACTION_GIVE_UP = 2;

    /**
     * @param action   ACTION_* 之一
     * @param pos      本轮传入的位置
     * @param tries    当前已尝试恢复次数
     * @param delayMs  触发本轮动作的窗口时长（无动作时为 0）
     * @param nextMs   下一轮的窗口时长
     */
    public static final class Step {
        /**
         * Steps are immutable snapshots; nextDelayMs is the window the next stall is measured
         * against.
         */
        public final int action;
        public final double pos;
        public final int tries;
        public final long delayMs;
        public final long nextDelayMs;
        Step(int action, double pos, int tries, long delayMs, long nextMs) {
            this.action = action;
            this.pos = pos;
            this.tries = tries;
            this.delayMs = delayMs;
            this.nextDelayMs = nextMs;
        }
    }

    // ── 状态 ──
    private double lastPos = -1.0;
    /**
     * Start of the current stall window. Only reset, a stable recovery and each ACTION_RECOVER
     * move it; ordinary advancing does not.
     */
    private long lastProgressAt;
    /**
     * Zero means no advancing run is being timed.
     */
    private long progressingSince = 0;   // 连续真进位起点（进位中断→清零）
    private int tries = 0;
    private long nextDelayMs = BASE_MS;
    private boolean stopped = false;     // 放弃后不再判定，直到重置或恢复稳定

    public StallWatchdog(long now) {
        reset(now);
    }

    /** 重置全部状态。 */
    public void reset(long now) {
        lastPos = -1.0;
        lastProgressAt = now;
        progressingSince = 0;
        tries = 0;
        nextDelayMs = BASE_MS;
        stopped = false;
    }

    /** 当前已尝试恢复次数。 */
    public int getTries() {
        return tries;
    }

    /** 是否已放弃 */
    public boolean isStopped() {
        return stopped;
    }

    /** 跑一轮判定。 */
    public Step step(long now, double pos, boolean playing) {
        // 未在播放：状态归零
        if (!playing) {
            // Pausing clears every counter and restarts the stall window from now.
            reset(now);
            return new Step(ACTION_NONE, pos, tries, 0, nextDelayMs);
        }
        // advancing（位置真推进）
        if (Math.abs(pos - lastPos) > ADVANCE_EPS) {
            // 连续真进位达标 → 恢复稳定，退避自此重开
            if (progressingSince > 0 && now - progressingSince >= STABLE_MS) {
                // Example: advancing starts at t = 5000; an advancing poll at t ≥ 15000 reaches
                // this point, clears tries, the window and stopped, and restarts the stall window.
                lastPos = pos;
                lastProgressAt = now;
                tries = 0;
                nextDelayMs = BASE_MS;
                stopped = false;
                return new Step(ACTION_NONE, pos, tries, 0, nextDelayMs);
            }
            lastPos = pos;
            // Only the first advance of a run sets the start; later advances keep it so the run's
            // length can reach STABLE_MS.
            if (progressingSince == 0) progressingSince = now;
            return new Step(ACTION_NONE, pos, tries, 0, nextDelayMs);
        }
        // A single poll without movement restarts the stability count from zero.
        progressingSince = 0;   // 进位中断 → 重计
        if (stopped) return new Step(ACTION_NONE, pos, tries, 0, nextDelayMs);
        long stallFor = now - lastProgressAt;
        // Example with a fresh state: an 8000 ms stall gives RECOVER (tries 1, next 16000), 16000
        // gives tries 2 and next 32000, 32000 gives tries 3 with the next window capped at 32000,
        // and the following 32000 gives GIVE_UP.
        if (stallFor < nextDelayMs) return new Step(ACTION_NONE, pos, tries, 0, nextDelayMs);

        // 尝试次数用尽 → 放弃
        if (tries >= MAX_TRIES) {
            // Further stalled polls now return ACTION_NONE, because stopped is checked first.
            stopped = true;
            return new Step(ACTION_GIVE_UP, pos, tries, nextDelayMs, nextDelayMs);
        }
        tries++;
        long oldDelay = nextDelayMs;
        nextDelayMs = Math.min(nextDelayMs * 2L, MAX_MS);
        // Each recovery gets a full new window before it can be judged to have failed.
        lastProgressAt = now;   // 恢复后再等一轮新窗口
        return new Step(ACTION_RECOVER, pos, tries, oldDelay, nextDelayMs);
    }
}
