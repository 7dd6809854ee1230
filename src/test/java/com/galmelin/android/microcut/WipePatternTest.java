/*
 * Checks how WipePattern writes its byte in hex and which pattern bytes it hands out, the random
 * case included.
 */
package com.galmelin.android.microcut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

public class WipePatternTest {
    @Test
    public void describeShowsTheByteInHex() {
        assertEquals("0x0", WipePattern.Zeros.describe(0));
        assertEquals("0x55", WipePattern.ZerosAndOnes.describe(0));
        assertEquals("0xaa", WipePattern.OnesAndZeros.describe(0));
        assertEquals("0xff", WipePattern.Ones.describe(0));
    }

    @Test
    public void theRandomSentinelGivesFreshBytesAndNoHex() {
        // Random has no hex to show and hands out 256 new bytes each call, so two calls differ; a
        // fixed pattern is a single byte, 85 for ZerosAndOnes.
        assertEquals("", WipePattern.Random.describe(0));
        byte[] first = WipePattern.Random.getPattern(0);
        assertEquals(256, first.length);
        assertFalse(Arrays.equals(first, WipePattern.Random.getPattern(0)));
        assertArrayEquals(new byte[]{85}, WipePattern.ZerosAndOnes.getPattern(0));
    }
}
