/*
 * Coordinates up to two free-space wipes, one in the default temp directory and one in external
 * storage, and relays their state to a Handler as ShredStatus ordinals. The constructor creates
 * the temp files and jobs; startShredding picks the internal job if enabled, else the external
 * one, and startWorker runs it and a ProgressTimer on two new threads. The job calls onProgress,
 * notifyError, notifyCanceled or notifyCompleted from its worker thread, and notifyCompleted
 * chains the external job. The getters forward to whichever job is active.
 */
package com.galmelin.android.microcut;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Runs the internal job and then the external one, each on its own thread, and reports status to
 * the handler. doInBackground does nothing; startShredding starts the work.
 */
public class ShredSession extends AsyncTask<String, Integer, Long>  implements ProgressSource {
    /**
     * Set when either temp file can't be created; that medium is disabled while the other may
     * still run.
     */
    public boolean hasSetupError = false;

    /**
     * Resolved once at class load; the constructor's locals of the same names shadow these, so it
     * refers to them through the class name.
     */
    private static final String externalDir = Environment.getExternalStorageDirectory().toString();
    private static final String rootDir = Environment.getRootDirectory().toString() ;

    private ShredJob internalJob;
    private ShredJob externalJob;
    /**
     * The job running or last run; null until startShredding, and the getters return idle values
     * while it is null.
     */
    private ShredJob activeJob;

    private Thread workerThread;

    private ProgressTimer progressTimer;

    private Handler handler;

    private boolean externalEnabled;
    private boolean internalEnabled;

    private String errorText = "Unknown error";

    /**
     * Set by a setup failure so the next getErrorMessage returns that text once and then clears
     * it.
     */
    private boolean pendingError;

    /**
     * Set by cancel; notifyCompleted checks it to keep the external job from starting afterwards.
     */
    private volatile boolean cancelled = false;

    ShredSession(WipePattern pattern, boolean internalEnabled, boolean externalEnabled, int minimumPasses, Handler handler) {
        this.handler = handler;

        // The handler must be assigned before this, and any setup errors below are posted after
        // Initialzing.
        sendStatus(ShredStatus.Initialzing);

        this.internalEnabled = internalEnabled;
        this.externalEnabled = externalEnabled;

        String rootDir = null;
        String externalDir = null;

        File internalFile = null;
        File externalFile = null;
        if(internalEnabled) {
            try {
                internalFile = File.createTempFile("microcut", "" + Calendar.getInstance().getTimeInMillis());
                rootDir = ShredSession.rootDir;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failure posts Error at once and disables this medium, so startShredding falls back
            // to the external job if that one is enabled.
            if(internalFile == null || internalFile.exists() == false) {
                pendingError = true;
                errorText = "Unable to open internal media.";
                notifyError();
                this.internalEnabled = false;
                hasSetupError = true;
            } else {
                internalJob = new ShredJob(rootDir, internalFile, pattern, minimumPasses);
            }
        }

        if(externalEnabled)
        {
            try {
                // The assignment inside the call sets the local externalDir that the external job
                // is given.
                externalFile = File.createTempFile(".microcut", "" + Calendar.getInstance().getTimeInMillis(), new File(externalDir = ShredSession.externalDir));
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(externalFile == null || externalFile.exists() == false)
            {
                pendingError = true;
                errorText = "Unable to open external media.";
                notifyError();
                this.externalEnabled = false;
                hasSetupError = true;
            }
            else {
                externalJob = new ShredJob(externalDir, externalFile, pattern, minimumPasses);
            }
        }
    }

    /**
     * Each call makes a fresh ProgressTimer, so elapsed time restarts for the external job, and
     * its 200 ms is raised to 10 seconds. setSession has to come before the thread starts so the
     * job's notifications reach this session.
     */
    private void startWorker() {
        activeJob.setSession(this);
        progressTimer = new ProgressTimer(this, 200);
        workerThread = new Thread(activeJob);
        workerThread.start();
        Thread timerThread = new Thread(progressTimer);
        timerThread.start();
    }

    private void sendStatus(ShredStatus status) {
        // The handler receives only the ordinal in what, so the enum's order fixes the codes.
        Message statusMessage = Message.obtain();
        statusMessage.what = status.ordinal();
        handler.sendMessage(statusMessage);
    }

    /**
     * Scales the job's 0 to 1 fraction to the timer's 0 to 100000 range: 0.375 becomes 37500, and
     * a finished job reads 100000.
     */
    @Override
    public long getProgress() {
        if(activeJob == null)
        {
            return 0;
        } else if(activeJob.isRunning() == false)
        {
            return 100000;
        }
        else
        {
            return (long) (getPercent() * 100000.0);
        }
    }

    @Override
    public long getTotal() {
        return 100000;
    }

    /**
     * Only valid after startShredding has picked a job. The active job's remaining passes are
     * skipped, and the external job is not chained.
     */
    void cancel() {
        cancelled = true;
        activeJob.cancel();
        progressTimer.stop();
    }

    @Override
    protected Long doInBackground(String... params) {
        return null;
    }

    public boolean isIdle() {
        return activeJob == null;
    }

    public long getTotalBytes() {
        if(activeJob == null) {
            return 0;
        }

        return activeJob.getTotalBytes();
    }

    /**
     * A pending setup error is returned first and only once; after that the active job's message
     * is read and cached in errorText.
     */
    public String getErrorMessage() {
        if(activeJob == null && pendingError == false) {
            return "An internal error occured";
        }

        if(pendingError == true)
        {
          pendingError = false;
          return errorText;
        }
        else
        {
            errorText = activeJob.getErrorMessage();
            return errorText;
        }
    }

    public int getPassCount() {
        if(activeJob == null)
        {
            return 0;
        }
        else
        {
            return activeJob.getPassCount();
        }
    }

    public int getCurrentPass() {
        if(activeJob == null)
        {
            return 0;
        }
        else
        {
            return activeJob.getCurrentPass();
        }
    }

    public WipePattern getCurrentPattern() {
        if(activeJob == null)
        {
            return WipePattern.Mireth;
        }

        return  activeJob.getPattern();
    }

    /**
     * The job gives a fraction from 0.0 to 1.0, but with no job this returns 100.0.
     */
    public double getPercent() {
        if(activeJob == null) {
            return 100.0;
        } else {
            return activeJob.getPercentDone();
        }
    }

    /**
     * Seconds: 6 s of pause per remaining pass plus the timer's estimate; pass 2 of 4 with the
     * timer at 90 s gives (4 - 2) × 6000 / 1000 + 90 = 102 s.
     */
    public double getTimeRemaining() {
        if(activeJob == null) {
            return 0;
        } else if(activeJob.isRunning() == false) {
            return 0;
        } else {
            double extrapolate = (activeJob.getPassCount() - activeJob.getCurrentPass()) * 6000;
            return extrapolate / 1000.0 + progressTimer.estimateRemaining();
        }
    }

    public long getBytesWritten() {
        if(activeJob == null) {
            return 0;
        }

        return activeJob.getBytesWritten();
    }

    public boolean isRunning() {
        if(activeJob == null) {
            return false;
        }

        return activeJob.isRunning();
    }

    public boolean isWarmingUp() {
        // Valid only after startWorker has created the timer.
        return progressTimer.isWarmingUp();
    }

    /**
     * Stopping the timer lets its thread leave the loop after its current sleep.
     */
    public void notifyCanceled() {
        sendStatus(ShredStatus.Canceled);
        progressTimer.stop();
    }

    /**
     * Called on the finishing job's worker thread. The finished job's timer is stopped; after the
     * internal job, the external one starts unless it was canceled or disabled; otherwise
     * completion is sent.
     */
    public void notifyCompleted() {
        // Stops the finished job's timer before a new one is made for the external job.
        progressTimer.stop();
        if(activeJob == internalJob && externalEnabled == true && cancelled == false)
        {
            System.out.println("Started external shredTaskInstance");
            activeJob = externalJob;
            startWorker();
        }
        else
        {
            sendStatus(ShredStatus.Completed);
        }
    }

    public void notifyError() {
        // Posted both during setup in the constructor and from a job's worker thread.
        sendStatus(ShredStatus.Error);
    }


    public void onProgress(long written, long total) {
        // The written and total values are not passed on; only the status is posted.
        sendStatus(ShredStatus.ProgressUpdate);
    }

    /**
     * The flag applies to both jobs and must be set before startShredding. A job counts as running
     * from construction until it finishes, so this throws once a job is active.
     */
    void setDodFlag(boolean dodEnabled) {
        if(activeJob != null && activeJob.isRunning() == true) {
            throw new IllegalStateException("Cannot modify flags while a shredTaskInstance is running");
        }

        if(internalJob != null) {
            internalJob.setDodEnabled(dodEnabled);
        }

        if(externalJob != null) {
            externalJob.setDodEnabled(dodEnabled);
        }
    }

    /**
     * Same rule as setDodFlag, for the doe postamble.
     */
    void setDoeFlag(boolean doeEnabled) {
        if(activeJob != null && activeJob.isRunning() == true) {
            throw new IllegalStateException("Cannot modify flags while a shredTaskInstance is running");
        }

        if(internalJob != null) {
            internalJob.setDoeEnabled(doeEnabled);
        }

        if(externalJob != null) {
            externalJob.setDoeEnabled(doeEnabled);
        }
    }

    void setNoOpFlag(boolean noOpFlag){
        if(activeJob != null && activeJob.isRunning() == true) {
            throw new IllegalStateException("Cannot modify flags while a shredTaskInstance is running");
        }

        if(internalJob != null) {
            internalJob.setNoOpFlag(noOpFlag);
        }

        if(externalJob != null) {
            externalJob.setNoOpFlag(noOpFlag);
        }
    }


    /**
     * Prefers the internal job; with neither medium enabled it returns without starting anything,
     * and activeJob stays null.
     */
    void startShredding() {
        System.out.println("Started shed session");
        if(internalEnabled == true) {
            System.out.println("Started internal shredTaskInstance");
            activeJob = internalJob;
        } else if(externalEnabled == true) {
            System.out.println("Started external shredTaskInstance");
            activeJob = externalJob;
        } else {
            return;
        }

        startWorker();
    }
}
