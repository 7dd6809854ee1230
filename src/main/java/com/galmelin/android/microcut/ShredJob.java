/*
 * Overwrites a filesystem's free space by filling one file with pattern blocks until writes fail,
 * deleting it between passes, and reports to a ShredSession. run sizes the total with StatFs,
 * opens the file, runs the main passes through writePass, then the optional dod and doe
 * postambles, then removes the file and notifies the session. writePass reopens and empties the
 * file through openOutput and writes until an IOException or cancel, then tops up with
 * fillFreeSpace and fillWithZeros. The getters are read from other threads while run works, and
 * only running and cancelled are volatile.
 */
package com.galmelin.android.microcut;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class ShredJob implements Runnable, ProgressSource {
    private File target = null;
    private WipePattern pattern;
    private FileOutputStream output;
    private volatile boolean running = true;
    /**
     * Reset at each run and replaced by a specific text when the target or its stream can't be
     * opened; ShredSession.getErrorMessage reads it.
     */
    private String errorMessage = "Unknown Error";
    private StatFs statFs;
    private ShredSession session;
    /**
     * 1-based pass counter; writePass advances it only after a pass ends by a failed write, not
     * after cancel.
     */
    private int currentPass;
    /**
     * Set by computePasses at the start of run; it includes the postamble passes.
     */
    private int passCount = 0;
    private volatile boolean cancelled = false;
    /**
     * Free bytes on the target's filesystem, sampled at the start of run and refreshed in
     * fillFreeSpace; the denominator of all progress figures.
     */
    private long totalBytes;
    private int minPasses = 1;
    private boolean dodEnabled = false;
    private boolean doeEnabled = false;
    /**
     * Counts buffer writes across all passes so that tick reports on every 500th.
     */
    private int writeCount = 0;

    /**
     * rootDirectory is not used. With a null target, a temp file is made in the default temp
     * directory; if that fails, target stays null.
     */
    ShredJob(String rootDirectory, File targetpath, WipePattern pattern, int minimumPasses) {
        this.minPasses = minimumPasses;
        target = targetpath;
        this.pattern = pattern;

        if (targetpath == null) {
            try {
                target = File.createTempFile("MicroCutTemporaryFile", "tmp");
            } catch (IOException e) {
            }
        }

        output = null;
    }

    /**
     * Called only after a write has already failed; it keeps writing the same buffer while
     * running, refreshing totalBytes from the live free-byte count, so it leaves either by a
     * further IOException thrown to writePass or by cancel.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void fillFreeSpace(StatFs statFs, byte[] buffer) throws IOException {
        output.flush();

        while (running == true) {
            output.write(buffer);
            totalBytes = statFs.getFreeBytes();
            statFs.getAvailableBlocksLong();
        }

        reportProgress();
    }

    /**
     * Closing comes first so the stream is released before the file is removed; the delete frees
     * the space for the next pass.
     */
    private void closeAndDelete() throws IOException {
        output.close();
        target.delete();
    }

    /**
     * Builds one write buffer from this pass's pattern. Every pattern byte equal to 0xFF becomes a
     * fresh random byte at each position it fills, except in Ones, which is all 0xFF.
     */
    private byte[] generateBlock(int bufferSize, WipePattern pattern, int passIndex) {
        Random generator = new Random();
        byte[] block;

        // passIndex is reduced modulo the pattern's pass count; each WipePattern has one entry, so
        // index 0 is used, and the random ones return a fresh 256-byte array.
        byte[] pat = pattern.getPattern(passIndex % pattern.getPassCount());

        //Double check the buffer length
        int patternLength = pat.length;
        // With the 1-byte and 256-byte patterns WipePattern returns, 4096 divides evenly and
        // nothing is cut; a 3-byte pattern would give 4096 - 1 = 4095.
        int mod = bufferSize % patternLength;

        //If the buffer is the wrong length, truncate it to the correct length
        if(mod != 0) {
            bufferSize = bufferSize - mod;
        }

        block = new byte[bufferSize];

        for(int index = 0; index < block.length; index++)
        {
            mod = index % patternLength;
            // For Random and Mireth the source is already random, and any byte in it that happens
            // to be 0xFF is drawn again here.
            if(pat[mod] == (byte) 0xFF && pattern != WipePattern.Ones) //0xFF = -1 in twos complement, a random value as a part of the pattern (-1 is a flag to generate a random byte)
            {
                block[index] = (byte) generator.nextInt();
            }
            else
            {
                block[index] = pat[mod];
            }
        }

        return block;
    }

    /**
     * Three extra passes of zeros, ones and random bytes; the pattern field is switched for each
     * so getPattern reports what is being written, then restored, and writePass reopens the file
     * itself.
     */
    private void doDodPostamble() {
        System.out.println("Doing dod postamble");
        WipePattern savedpat = pattern;

        output = openOutput();
        pattern = WipePattern.Zeros;
        writePass(generateBlock(4096, pattern ,0));
        pattern = WipePattern.Ones;
        writePass(generateBlock(4096, pattern ,0));
        pattern = WipePattern.Random;
        writePass(generateBlock(4096, pattern ,0));
        pattern = savedpat;
    }

    /**
     * Reopens the target and cuts it to zero length, so each pass starts from an empty file. The
     * stream opened before is closed first. Returns null when the file can't be opened.
     */
    private FileOutputStream openOutput() {
        // Registers the file for removal at JVM exit, so a file left behind after a pass is still
        // removed then.
        target.deleteOnExit();
        FileOutputStream result = null;
        try {
            if (output != null) {
                output.close();
            }
            result = new FileOutputStream(target, false);
            result.getChannel().truncate(0);
            result.flush();
        } catch (FileNotFoundException e) {
            System.err.println("Couldn't create temporary file");
        } catch (IOException e) {
            System.err.println("Couldn't open temporary file");
        }

        return result;

    }

    /**
     * Adds 3 for each enabled postamble to passCount, then takes at least minPasses: both flags
     * with minPasses 1 give 6, neither with minPasses 3 gives 3. It adds to the field's current
     * value, so a second call would count the postambles again.
     */
    private int computePasses() {
        if(doeEnabled) {
            passCount += 3;
        }

        if(dodEnabled) {
            passCount += 3;
        }

        return passCount = Math.max(minPasses, passCount);
    }

    /**
     * Reports on writes 0, 500, 1000 and so on, about every 2 MB with 4096-byte blocks.
     */
    private void tick() {
        if(writeCount % 500 == 0) {
            reportProgress();
        }

        writeCount += 1;
    }

    /**
     * The session may be unset; ShredSession.onProgress posts only a ProgressUpdate status and
     * drops the two values.
     */
    private void reportProgress() {
        if (session != null) {
            session.onProgress(target.length(), totalBytes);
        }
    }

    /**
     * Sleeps 6 seconds between passes; ShredSession.getTimeRemaining counts 6000 ms per remaining
     * pass to match.
     */
    private void pause() {
        try {
            Thread.sleep(6000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes single zero bytes so the gap smaller than one buffer is filled too; the loop's only
     * exit is the IOException.
     */
    private void fillWithZeros() {
        try {
            output.flush();
        }
        catch (IOException e) {

        }

        try {
            while (true) {
                output.write(0);
            }
        }
        catch(IOException e) {
            reportProgress();
        }
    }

    /**
     * A pass ends in one of two ways. Cancel stops the loop, the file is closed and deleted, and
     * currentPass stays unchanged. A failed write, normally the filesystem running full, leads to
     * topping up, closing and deleting, reopening an empty file, a 6-second pause and the next
     * pass number.
     */
    private void writePass(byte[] pattern) {
        output = openOutput();
        try
        {
            while(running == true) {
                output.write(pattern);
                tick();
            }
            closeAndDelete();
            return;
        }
        catch(IOException e)
        {
            try {

                // Retries the same buffer in fillFreeSpace, which returns normally only after
                // cancel.
                fillFreeSpace(statFs, pattern);
                closeAndDelete();
                return;
            }
            catch (IOException expectedException) {
                // Once whole buffers no longer fit, single zero bytes fill what remains.
                fillWithZeros();

                try {
                    output.close();
                }
                catch(IOException e2)
                {
                    System.out.println("I/O:" + e2.getMessage());
                }

                reportProgress();

                try {
                    // closeAndDelete closes the stream again before deleting; the delete is what
                    // frees the space.
                    closeAndDelete();
                }
                catch(IOException ce)
                {
                    ce.printStackTrace();
                }

                System.out.println("Done Pass");
            }
        }

        // Leaves an empty file open for the next pass; run's final closeAndDelete removes the last
        // one.
        output = openOutput();
        pause();
        currentPass++;
    }

    @Override
    public long getProgress() {
        // Between closeAndDelete and the reopen the file is missing, so that moment reports the
        // full total instead of 0.
        if(target.exists() == false) {
            return totalBytes;
        } else {
            return target.length();
        }
    }

    @Override
    public long getTotal() {
        return totalBytes;
    }

    public void cancel() {
        running = false;
        cancelled = true;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getCurrentPass() { return currentPass; }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getPassCount() {
        return passCount;
    }

    /**
     * A zero byte count reports 1.0, not 0.0; otherwise written over total, e.g. 1 GB of 4 GB free
     * gives 0.25, capped at 1.0.
     */
    public double getProgressFraction() {
        if(getBytesWritten() == 0) {
            return 1.0;
        }

        double fraction  = (double) getBytesWritten() / getTotalBytes();
        if (fraction > 1.0) fraction = 1.0;

        return fraction;
    }

    public WipePattern getPattern() {
        return pattern;
    }

    /**
     * Finished passes plus the current pass's share: pass 2 of 4 at 0.5 gives 0.5/4 + 1/4 = 0.375,
     * capped at 1.0.
     */
    public double getPercentDone() {
        double fraction = getProgressFraction();

        return Math.min(fraction / getPassCount() + (double) (getCurrentPass() - 1) / getPassCount(), 1.0);
    }

    public long getBytesWritten() {
        // Once the job stops it reports the full total, so progress reads complete.
        if(running == false) {
            return totalBytes;
        }

        return target.length();
    }

    public boolean isRunning() {
        return running;
    }

    void setSession(ShredSession session) {
        this.session = session;
    }

    public void setDodEnabled(boolean dodEnabled) {
        this.dodEnabled = dodEnabled;
    }

    public void setDoeEnabled(boolean doeEnabled) {
        this.doeEnabled = doeEnabled;
    }

    public void setNoOpFlag(boolean noOP) {
    }

    /**
     * Runs on the worker thread from ShredSession.startWorker, and each outcome ends in one
     * session notification: error, canceled or completed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void run() {
        errorMessage = "Unknown Error";
        System.out.println("Started Shred job path= " + target);

        if(target == null || target.exists() == false) {
            errorMessage = "Could not open temporary path";
            session.notifyError();
            return;
        }

        statFs = new StatFs(target.getPath());
        // Available blocks times block size, e.g. 1,000,000 × 4096 = 4,096,000,000 bytes; the long
        // cast keeps the product from overflowing int. From API 18 on, getFreeBytes replaces it.
        totalBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalBytes = statFs.getFreeBytes();
            statFs.getBlockCountLong();
        }

        currentPass = 1;

        byte[] data;
        passCount = computePasses();
        // count is the main passes left after the postambles' share: minPasses 7 with both flags
        // gives passCount 7 and count 1; minPasses 1 gives 6 and count 0, so only the postambles
        // run.
        int count = passCount;

        if(doeEnabled) {
            count -= 3;
        }

        if(dodEnabled) {
            count -= 3;
        }

        output = openOutput();
        if(output == null) {
            errorMessage = "Could not open temporary file";
            session.notifyError();
            return;
        }

        currentPass = 1;
        for(int i = 0; i < count; i++) {
            // The modulo is 0 for every WipePattern, so each main pass uses the same pattern, with
            // random patterns drawn anew each pass.
            data = generateBlock(4096, pattern, i % pattern.getPassCount());
            System.out.println(i  + "/" + passCount + "===== Begin Writing:" + pattern.describe(i % pattern.getPassCount()) + "=====");
            writePass(data);
        }

        if(dodEnabled) {
            doDodPostamble();
        }

        if(doeEnabled) {
            System.out.println("Doing DOE postamble");
            output = openOutput();
            Random rand = new Random();

            // Three more passes: two of fresh random blocks, then one of a fixed repeating 4-byte
            // sequence; the pattern field is set to Random only for reporting, since writePass
            // takes the block directly.
            byte[] block = new byte[4096];
            pattern = WipePattern.Random;
            rand.nextBytes(block);
            writePass(block);

            block = new byte[4096];

            rand.nextBytes(block);
            writePass(block);

            // The block from the second random pass is overwritten in place with the 4-byte
            // repeat.
            for(int index = 0; index <  4096; index++) {
                switch (index % 4) {
                    case 0:
                        block[index] =  68;
                        break;

                    case 1:
                        block[index] = 79;
                        break;

                    case 2:
                        block[index] = 69;
                        break;
                    case 3:
                        block[index] = 0;
                        break;
                    default:
                        break;
                }
            }

            writePass(block);
        }

        try {
            // Removes the file left open by the last writePass; if closing throws, the file is
            // still deleted.
            closeAndDelete();

            System.out.println("Cleaned up");
        }
        catch(IOException e) {
            target.delete();
        }

        // A cancelled job reports cancel instead of completion, and running is already false from
        // cancel.
        if(cancelled == true) {
            session.notifyCanceled();
            return;
        }

        // Clearing running before notifyCompleted makes getBytesWritten report the full total and
        // lets the session treat this job as finished.
        running = false;
        session.notifyCompleted();
    }
}
