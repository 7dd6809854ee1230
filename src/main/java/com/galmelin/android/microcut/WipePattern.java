package com.galmelin.android.microcut;

import java.util.Random;

/**
 * Each constant holds one byte array per pass; every constant here has a single pass.
 */
public enum WipePattern
{
    Mireth(new byte[][] {new byte[]{ -1, -1, -1 }}),
    Zeros(new byte[][] {new byte[]{ 0 }}),
    ZerosAndOnes(new byte[][] {new byte[]{ 85 }}),
    Ones(new byte[][] {new byte[]{ -1 }}),
    OnesAndZeros(new byte[][] {new byte[]{ -86 }}),
    Random(new byte[][] {new byte[]{ (byte) 0xFF }});

    private byte[][] patterns;

    WipePattern(byte[][] pat) {
        this.patterns = pat;
    }

    public int getPassCount() {
        return this.patterns.length;
    }

    byte[] getPattern(int index)
    {
        if(index > patterns.length)
        {
            index = patterns.length - 1;
        }
        // A random pass gets 256 new random bytes on each call. 4096 is a whole multiple of 256,
        // so generateBlock keeps the full size.
        if(this != Ones && patterns[index][0] == (byte) 0xFF) { //FF is a sentinel value that indicates that the per-byte random pattern should be used; Ones's 0xFF is its pattern
            byte[] random = new byte[256];
            Random r = new Random();
            r.nextBytes(random);
            return random;
        }
        else {
            return patterns[index];
        }
    }

    String describe(int index)
    {
        if(this != Ones && patterns[index][0] == (byte) 0xFF) //FF is a sentinel indicating that this is a random wipe pattern, except in Ones
        {
            return "";
        }

        String result = "";

        if(index < 0) {
            index = 0;
        }

        if(patterns.length == 0)
        {
            return "";
        }

        if(index >= patterns.length) {
            index = patterns.length - 1;
        }


        for(int i = 0; i < patterns[index].length; i++)
        {
            // toHexString sign-extends negative bytes; for example, -86 gives "ffffffaa", and only
            // the last two digits are kept below, giving "0xaa". Zero gives "0x0".
            result +=  Integer.toHexString(patterns[index][i]);
        }

        if(result.length() > 2)
        {
            result = result.substring(result.length() - 2);
        }

        result  = "0x" + result;

        return result;
    }

}
