package com.galmelin.android.microcut;

/*
 *  Supplies the progress and total values from which a ProgressTimer estimates the remaining time.
 */
public interface ProgressSource {
    /**
     * The timer uses only the ratio of these two values, so both must be in the same unit.
     */
    long getProgress();
    long getTotal();
}
