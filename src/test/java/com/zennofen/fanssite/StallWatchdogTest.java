/*
 * Tests StallWatchdog's retry ladder with a fake clock. Each step passes a time in milliseconds,
 * the playback position and whether the player is playing, and gets back an action, the count of
 * tries and the delay until the next one.
 */
package com.zennofen.fanssite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StallWatchdogTest {
    private final StallWatchdog w = new StallWatchdog(at(0));

    /**
     * Converts seconds to a clock value: at(8) is 108000.
     */
    private static long at(int second) { return 100000L + second * 1000L; }

    /** Ticks once a second through [from, to] with the position stuck; lists second:action/tries/nextDelay of each action. */
    private String stuck(int from, int to, double pos) {
        StringBuilder log = new StringBuilder();
        for (int t = from; t <= to; t++) {
            StallWatchdog.Step s = w.step(at(t), pos, true);
            if (s.action != StallWatchdog.ACTION_NONE) {
                log.append(t).append(':').append(s.action).append('/').append(s.tries).append('/').append(s.nextDelayMs).append(' ');
            }
        }
        return log.toString().trim();
    }

    @Test
    public void ladderIsEightSixteenThirtyTwoThirtyTwoThenGivesUpOnce() {
        w.step(at(0), 5.0, true);
        // Stuck from second 0, the first recovery comes at 8 s and the next ones at 24 (8+16), 56
        // (24+32) and 88 (56+32). At 88 the action changes to 2 with tries still at 3, and no
        // action follows after that.
        assertEquals("8:1/1/16000 24:1/2/32000 56:1/3/32000 88:2/3/32000", stuck(1, 200, 5.0));
        assertTrue(w.isStopped());
    }

    @Test
    public void pauseStartsTheLadderAfresh() {
        w.step(at(0), 5.0, true);
        stuck(1, 30, 5.0);
        assertEquals(2, w.getTries());
        w.step(at(31), 5.0, false);
        assertEquals(0, w.getTries());
        assertEquals("39:1/1/16000", stuck(32, 40, 5.0));
    }

    @Test
    public void tenSecondsOfAdvancingCountAsRecovered() {
        w.step(at(0), 5.0, true);
        stuck(1, 30, 5.0);
        // Ten seconds of advancing positions are not yet enough to reset the tries; the reset
        // comes at the eleventh.
        for (int t = 31; t <= 40; t++) w.step(at(t), t, true);
        assertEquals(2, w.getTries());
        w.step(at(41), 41, true);
        assertEquals(0, w.getTries());
        assertFalse(w.isStopped());
        assertEquals("49:1/1/16000", stuck(42, 50, 41));
    }
}
