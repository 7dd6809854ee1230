/*
 * Counts elapsed seconds on its own thread and turns a ProgressSource's progress and total into an
 * estimate of the seconds left. run sleeps a fixed 30-second warm-up, then adds one interval after
 * each sleep until stop clears the flag, while estimateRemaining reads elapsed from other threads.
 */
package com.galmelin.android.microcut;

public class ProgressTimer implements Runnable
{
    private int intervalMs = 10000;
    double elapsed = 0.0;
    private volatile boolean running = false;
    private ProgressSource source;
    private boolean warmingUp;

    ProgressTimer(ProgressSource src, int interval)
    {
        source = src;

        // Intervals under 10000 ms are raised to 10000, so the session's 200 becomes a 10-second
        // step.
        if (interval < 10000)
        {
            intervalMs = 10000;
        }
        else
        {
            intervalMs = interval;
        }
    }

    public double estimateRemaining()
    {
        long progress = source.getProgress();
        long total = source.getTotal() - progress;

        // Remaining units times seconds per unit: progress 25000 of 100000 after 30 s gives 75000
        // × 30/25000 = 90 s.
        return total * (elapsed / progress);
    }

    public boolean isWarmingUp()
    {
        return warmingUp;
    }

    public void stop()
    {
        running = false;
    }

    @Override
    public void run()
    {
        running = true;
        warmingUp = true;
        try
        {
            Thread.sleep(30000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        elapsed += 30.0;
        warmingUp = false;

        while(running == true)
        {
            try
            {
                Thread.sleep(intervalMs);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            elapsed += intervalMs / 1000.0;
        }
    }
}
