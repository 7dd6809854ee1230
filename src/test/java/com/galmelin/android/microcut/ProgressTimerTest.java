/*
 * Checks ProgressTimer's remaining-time estimate against a fixed ProgressSource.
 */
package com.galmelin.android.microcut;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTimerTest {
    @Test
    public void remainingTimeIsExtrapolatedLinearly() {
        ProgressTimer timer = new ProgressTimer(new ProgressSource() {
            @Override
            public long getProgress() {
                return 25000;
            }

            @Override
            public long getTotal() {
                return 100000;
            }
        }, 200);
        // 25000 of 100000 is a quarter done after 30 s, so the whole takes 120 s and 90 s remain.
        timer.elapsed = 30.0;
        assertEquals(90.0, timer.estimateRemaining(), 1e-9);
    }
}
