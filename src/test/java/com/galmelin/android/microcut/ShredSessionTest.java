/*
 * Runs ShredSession against Robolectric's fake free-space figures: 64 MiB in the temp folder and
 * 32 MiB in the external one. The worker posts status messages to the main looper, where the
 * handler turns each message's what into a ShredStatus and records them in order, so tests wait on
 * that list through waitFor. Tests cover the order volumes are wiped in, removal of temp files,
 * setup and open errors, pass counting, flags locked while running, and the bytes generateBlock
 * produces.
 */
package com.galmelin.android.microcut;

import static com.galmelin.android.microcut.FullscreenActivityTest.field;
import static com.galmelin.android.microcut.FullscreenActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules that a shred rests on: how ShredSession runs its jobs and how ShredJob plans and writes. */
@RunWith(RobolectricTestRunner.class)
public class ShredSessionTest {
    private static final File TMP = new File(System.getProperty("java.io.tmpdir"));
    /**
     * 16384 blocks of 4096 bytes is 67108864; the external 8192 blocks give half that, 33554432.
     */
    private static final long INTERNAL_FREE = 16384L * ShadowStatFs.BLOCK_SIZE;
    private static final long EXTERNAL_FREE = 8192L * ShadowStatFs.BLOCK_SIZE;

    private final List<ShredStatus> statuses = new ArrayList<>();
    /**
     * Each message's what is taken as a ShredStatus ordinal.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> statuses.add(ShredStatus.values()[message.what]));
    private File externalDir;

    @Before
    public void volumes() throws Exception {
        // ShredSession reads the external folder once per JVM; Robolectric deletes it after each test.
        externalDir = new File((String) field(ShredSession.class, "externalDir").get(null));
        externalDir.mkdirs();
        // Both volumes are registered each test so the sizes match the constants above.
        ShadowStatFs.registerStats(TMP, 16384, 16384, 16384);
        ShadowStatFs.registerStats(externalDir, 8192, 8192, 8192);
    }

    /**
     * getTotalBytes is sampled on every poll and a value is recorded only when it differs from the
     * last, so the list shows the order of volumes: internal 64 MiB first, then external 32 MiB.
     */
    @Test
    public void internalRunsBeforeExternalAndBothFilesAreGone() throws Exception {
        Set<String> before = tempFiles();
        ShredSession session = new ShredSession(WipePattern.Zeros, true, true, 1, handler);
        session.startShredding();
        List<Long> volumesSeen = new ArrayList<>();
        waitFor(() -> {
            long total = session.getTotalBytes();
            if (total > 0 && (volumesSeen.isEmpty() || volumesSeen.get(volumesSeen.size() - 1) != total)) {
                volumesSeen.add(total);
            }
            return statuses.contains(ShredStatus.Completed);
        });
        assertEquals(Arrays.asList(INTERNAL_FREE, EXTERNAL_FREE), volumesSeen);
        // Completed must be posted once for both volumes together, not once per volume.
        assertEquals(1, statuses.stream().filter(status -> status == ShredStatus.Completed).count());
        // Every microcut temp file the session made must be gone, and the external folder left
        // empty.
        assertEquals(before, tempFiles());
        assertArrayEquals(new String[0], externalDir.list());
    }

    /**
     * Without its external folder, the session fails already in its constructor, before
     * startShredding.
     */
    @Test
    public void aSetupErrorIsReportedOnce() {
        FullscreenActivity.deleteRecursively(externalDir);
        ShredSession session = new ShredSession(WipePattern.Zeros, false, true, 1, handler);
        assertTrue(session.hasSetupError);
        // The first read returns the specific setup message and the next returns the generic one,
        // so the message is handed out only once.
        assertEquals("Unable to open external media.", session.getErrorMessage());
        assertEquals("An internal error occured", session.getErrorMessage());
    }

    /**
     * The constructor already makes the microcut temp file, found by diffing the temp listing
     * before and after; removing it gives the path error, while a folder of the same name gives
     * the file error.
     */
    @Test
    public void aJobWhoseFileIsGoneOrCantBeOpenedReportsItsError() throws Exception {
        for (boolean folderInItsPlace : new boolean[]{false, true}) {
            statuses.clear();
            Set<String> before = tempFiles();
            ShredSession session = new ShredSession(WipePattern.Zeros, true, false, 1, handler);
            Set<String> created = tempFiles();
            created.removeAll(before);
            for (String name : created) {
                new File(TMP, name).delete();
                if (folderInItsPlace) {
                    new File(TMP, name).mkdir();
                }
            }
            session.startShredding();
            waitFor(() -> statuses.contains(ShredStatus.Error));
            assertEquals(folderInItsPlace ? "Could not open temporary file" : "Could not open temporary path", session.getErrorMessage());
            // Removes the folders left by the second round so later listings start clean.
            created.forEach(name -> new File(TMP, name).delete());
        }
    }

    /**
     * Asks for 2 passes with both DoD and DoE set; once the worker has started the count must read
     * 6.
     */
    @Test
    public void dodAndDoeAddThreePassesEachAndFlagsAreRefusedWhileRunning() throws Exception {
        ShredSession session = new ShredSession(WipePattern.Zeros, true, false, 2, handler);
        session.setDodFlag(true);
        session.setDoeFlag(true);
        session.startShredding();
        waitFor(() -> session.getPassCount() > 0);
        assertEquals(6, session.getPassCount());
        // Flags are fixed once shredding runs, and changing one throws.
        assertThrows(IllegalStateException.class, () -> session.setDoeFlag(false));
        // Cancelled and awaited so the worker has stopped before the next test.
        session.cancel();
        waitFor(() -> statuses.contains(ShredStatus.Canceled));
    }

    @Test
    public void blocksRepeatThePatternAndTurnItsSentinelIntoRandomBytes() throws Exception {
        // generateBlock is private, so it is reached by reflection and called with arguments
        // (size, pattern, 0).
        Method generateBlock = ShredJob.class.getDeclaredMethod("generateBlock", int.class, WipePattern.class, int.class);
        generateBlock.setAccessible(true);
        // The job only serves as the receiver for generateBlock.
        ShredJob job = new ShredJob(TMP.getPath(), new File(TMP, "unused"), WipePattern.Zeros, 1);

        // A one-byte pattern is repeated to fill the whole 4096-byte block.
        byte[] block = (byte[]) generateBlock.invoke(job, 4096, WipePattern.OnesAndZeros, 0);
        assertEquals(4096, block.length);
        for (byte b : block) {
            assertEquals((byte) 0xAA, b);
        }
        // Ones is all 0xFF, the same byte as the random sentinel, and is written as it is.
        for (byte b : (byte[]) generateBlock.invoke(job, 4096, WipePattern.Ones, 0)) {
            assertEquals((byte) 0xFF, b);
        }
        // Mireth starts with the random sentinel: its pass is random bytes, at the full block size.
        byte[] mireth = (byte[]) generateBlock.invoke(job, 4096, WipePattern.Mireth, 0);
        assertEquals(4096, mireth.length);
        Set<Byte> values = new HashSet<>();
        for (byte b : mireth) {
            values.add(b);
        }
        // More than one distinct byte value shows the block is random, not one repeated byte.
        assertTrue(values.size() > 1);
    }

    /**
     * Names of temp-folder entries beginning with microcut, the prefix of the session's temp
     * files.
     */
    private static Set<String> tempFiles() {
        return new HashSet<>(Arrays.asList(TMP.list((dir, name) -> name.startsWith("microcut"))));
    }
}
