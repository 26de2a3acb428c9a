/*
 * Holds six encoded string constants, the SXR helper that XORs each character with a key, and the
 * list of non-consumable product SKUs.
 */
package com.ixmedex.doodlejumpandroid;

public class GoogleConstants {
    public static final String Part1 = "LHHCHk@OCfjpijhF8v1C@PDG@@NB@P9@LHHCBfJB@PD@jLJqjTgUBj.8TCiD";
    public static final String Part2 = "aTmGdOP)sGlJTr1Q@IZcNvkHq{4ml3rUGwgg`pOtj6CRedEqHK2cXtXlv6T0IAjq";
    public static final String Part3 = "Q:`3,NAF`[e@3sYUOqOfOMpa0JwEFLpusQ,qf(JYPQkPiGmhhHMMMvVpDVn,7rZ";
    public static final String Part4 = "bBfToqWqa~oppOcfu4+AfFe/@EUKQPWnwK/0ll\\qe^I|C025~nf`i\\C~k6WBfR62";
    public static final String Part5 = "3L\\.a3Ui4SOG7k4*BSdJ\\A6}JB}g1352IjO4u`lDD1W\u007fDrf\u007fWK}v}lN0c`im4O`w";
    public static final String Part6 = "5VM6o\u007f\u007fJq-75mueiA?uBOqTm3PagPJ~g)T0MCqVWoTJRAq^WrsurwVBOTPl0Vgv>Sc7s@GqOBGWGD";

    // XORs every character of s with k
    static String SXR(String s, int k) {
        // XOR is its own inverse, so SXR(SXR(s, k), k) returns s; only the low 16 bits of k
        // matter, because each result is cast back to char.
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= k;
        }
        return String.valueOf(chars);
    }

    /**
     * The single SKU listed here is a purchase that is never consumed.
     */
    static final String[] NonConsumableSkus = {
            "com.ixmedex.doodlejumpdc.noads"
    };
}
