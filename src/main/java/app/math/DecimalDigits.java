/*
 * Keeps precomputed powers of ten and writes the decimal digits of a non-negative long as ASCII
 * bytes into a caller-owned buffer. It uses long arithmetic only until the remaining value fits in
 * an int, then continues with int arithmetic.
 */
package app.math;

public final class DecimalDigits {
    /**
     * Holds 10^0 through 10^18, the largest power of ten a long can hold.
     */
    public static final long[] POWERS_OF_TEN_LONG;

    /**
     * Holds 10^0 through 10^9, the largest power of ten an int can hold.
     */
    public static final int[] POWERS_OF_TEN_INT;

    static {
        long[] longPowers = new long[19];
        POWERS_OF_TEN_LONG = longPowers;
        longPowers[0] = 1;
        int i = 1;
        while (true) {
            long[] powers = POWERS_OF_TEN_LONG;
            if (i < powers.length) {
                powers[i] = powers[i - 1] * 10;
                i++;
            } else {
                break;
            }
        }
        POWERS_OF_TEN_INT = new int[10];
        int i2 = 0;
        POWERS_OF_TEN_INT[0] = 1;
        while (true) {
            i2++;
            int[] intPowers = POWERS_OF_TEN_INT;
            if (i2 < intPowers.length) {
                intPowers[i2] = intPowers[i2 - 1] * 10;
            } else {
                break;
            }
        }
    }

    // Writes ASCII digits of decimal from the power of ten pow downwards into r_b starting at b_i;
    // returns the index after the last written digit.
    public static int writeDigits(long decimal, int pow, boolean toZero, byte[] r_b, int b_i) {
        // Uses long division only while the rest exceeds Integer.MAX_VALUE. pow must be at least
        // the leading digit's position, or a quotient above 9 writes a non-digit byte; a larger
        // pow writes leading zeros.
        while (decimal > 2147483647L && (!toZero || decimal > 0)) {
            long mod = POWERS_OF_TEN_LONG[pow];
            long dec = decimal / mod;
            decimal -= mod * dec;
            r_b[b_i] = (byte)(dec + 48);
            pow--;
            b_i++;
        }
        // The rest now fits in an int, so the int table is used, which requires pow to be at most
        // 9 here.
        int dec = (int) decimal; //cast down
        // With toZero, the loop stops as soon as the remainder is zero, which drops trailing
        // zeros: 1200 with pow 3 writes "12" and returns b_i + 2, while without toZero it writes
        // "1200".
        while (pow >= 0 && (!toZero || dec > 0)) {
            int mod = POWERS_OF_TEN_INT[pow];
            int idec = dec / mod;
            dec -= mod * idec;
            // Adding 48 turns a digit from 0 to 9 into its ASCII character.
            r_b[b_i] = (byte)(idec + 48);
            pow--;
            b_i++;
        }
        return b_i;
    }
}
