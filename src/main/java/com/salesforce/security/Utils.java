package com.salesforce.security;

import com.google.common.base.Preconditions;

public class Utils {
    public static final int MIN_BLOCK_SIZE = 16;

    /**
     * XORing the given saltOne and saltTwo.
     * If given saltOne greater than saltTwo, will perform xor and padding using saltTwo
     * If given saltTwo greater than saltOne, will perform xor and padding using saltOne
     *
     * @return new reference to an array, the result of xoring saltOne with saltTwo
     */
    public static byte[] xorSalt(byte[] saltOne, byte[] saltTwo) {

        // Compares references, not contents. Two null arrays fail here with this message, before
        // the null checks run.
        Preconditions.checkArgument(saltOne != saltTwo,
                "You can't xor same byte arrays");
        Preconditions.checkNotNull(saltOne, "saltOne is null");
        Preconditions.checkNotNull(saltTwo, "saltTwo is null");
        Preconditions.checkArgument(saltOne.length >= MIN_BLOCK_SIZE
                && saltOne.length % MIN_BLOCK_SIZE == 0
                && saltTwo.length >= MIN_BLOCK_SIZE
                && saltTwo.length % MIN_BLOCK_SIZE == 0,
                "All params should be in blocks of 16 bytes/128bts. " +
                "Lengths are: " + saltOne.length + "," + saltTwo.length +
                " bytes");

        // On a tie, saltOne is taken as the larger array.
        byte[] largeArray =
                (saltOne.length >= saltTwo.length) ? saltOne : saltTwo;
        byte[] smallArray =
                (saltOne.length >= saltTwo.length) ? saltTwo : saltOne;

        byte[] result = new byte[largeArray.length];

        for (int i = 0; i < largeArray.length; i++) {
            // The shorter salt repeats across the longer one: with 32 and 16 bytes, result[20] =
            // large[20] ^ small[4]. The result has the larger length, which is always a multiple
            // of 16.
            result[i] = (byte) (largeArray[i] ^ smallArray[i % smallArray.length]);
        }

        return result;
    }

    /**
     * XORing of two byte[] blobs of same length.
     * Will throw exception if lengths are not same
     *
     * @param arrayTwo of same length as arrayOne
     * @return new reference, result of xor of arrayOne with arrayTwo
     */
    public static byte[] xor(byte[] arrayOne, byte[] arrayTwo) {

        // Reference check only. Separate arrays with equal contents are accepted and give all
        // zeros.
        Preconditions.checkArgument(arrayOne != arrayTwo,
                "You can't xor same byte arrays");
        Preconditions.checkNotNull(arrayOne, "arrayOne is null");
        Preconditions.checkNotNull(arrayTwo, "arrayTwo is null");
        Preconditions.checkArgument(arrayOne.length == arrayTwo.length,
                "arrayOne and arrayTwo should be of equal length");

        byte[] result = new byte[arrayOne.length];

        for (int i = 0; i < arrayOne.length; i++) {
            result[i] = (byte) (arrayOne[i] ^ arrayTwo[i]);
        }

        return result;
    }

}
