/*
 * Small static string helpers: byte counts formatted in binary or SI units, English ordinal
 * suffixes, replacement of the last literal occurrence of a substring, and hex-encoded message
 * digests built on MessageDigest and a lowercase hex encoder.
 */
package com.daldedor.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringFunctions {

    public static String humanReadableByteCount(long bytes) {
        return humanReadableByteCount(bytes, false);
    }

    //
    // * Returns a human-readable number of bytes (B, KB, MB, etc.) of a given size.
    // *
    // * @param bytes The number of bytes
    // * @param si Whether or not to use SI units
    //
     public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // The exponent is the floor of the log in the chosen base, picking the largest unit not
        // above the value. Example: 1536 in binary units gives exp 1, prefix "Ki", and 1536 / 1024
        // = 1.5, so "1.5 KiB"; with SI it is "1.5 kB". String.format uses the default locale, so
        // the decimal separator can vary.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String getOrdinalForInt(int num)
    {
        String ordinalString;
        int jnum = num;

        // Removing the last digit from the last two leaves the tens part, and 10 means the number
        // ends in 10 to 19, which always takes "th". Example: 112 gives 12 - 2 = 10, so "th"; 22
        // gives 20, then the digit 2 gives "nd". Only the suffix is returned.
        if ((jnum % 100) - (jnum % 10) == 10)
            ordinalString = "th";
        else
        {
            switch (jnum % 10)
            {
                case 1:
                    ordinalString = "st";
                    break;
                case 2:
                    ordinalString = "nd";
                    break;
                case 3:
                    ordinalString = "rd";
                    break;
                default:
                    ordinalString = "th";
            } // switch ()
        } // if ()

        return ordinalString;
    }

    //Last occurrence
    public static String replaceLast(String strInput, String strOldChar, String strNewChar) {

        int intPos;

        // lastIndexOf matches the text literally, not as a pattern. Example: ("a.b.c", ".", "-")
        // gives "a.b-c"; with no match the input comes back unchanged.
        intPos  = strInput.lastIndexOf(strOldChar);

        if (intPos > -1) {

            strInput  = strInput.substring(0, intPos) + strNewChar + strInput.substring((intPos + strOldChar.length()), strInput.length());
        }

        return strInput;
    }

    public static String digest(String strInput, String hashInstance) {
        Log.d("StringFunctions", "digest(..., " + hashInstance + ")");
        MessageDigest md;
        byte[] buffer, digest;
        String hash = "";

        try {
            md = MessageDigest.getInstance(hashInstance);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name returns the input string itself rather than a hash.
            return strInput;
        }

        // getBytes uses the platform default charset, so the same text can hash differently across
        // platforms with different defaults.
        buffer = strInput.getBytes();
        md.update(buffer, 0, buffer.length);
        digest = md.digest();

        hash = byteArrayToHex(digest);

        return hash;
    }

    public static String MD5(String strInput) {
        return digest(strInput, "MD5");
    }

    public static String SHA512(String strInput) {
        return digest(strInput, "SHA-512");
    }

    public static String SHA256(String strInput) {
        return digest(strInput, "SHA-256");
    }

    private static String byteArrayToHex(byte[] ba) {
        String strHexString = "";
        int intCurrByte;
        char c_arrDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

        for (int i=0; i<ba.length; i++)
        {
            intCurrByte = ba[i];
            // Adding 256 and then masking with 255 maps the signed byte to 0 to 255; for example,
            // -1 becomes 255, written "ff". The high nibble is emitted first, giving two lowercase
            // digits per byte.
            intCurrByte = intCurrByte + 256;
            intCurrByte = intCurrByte & 255;
            strHexString += c_arrDigits[(intCurrByte >> 4) & 15];
            strHexString += c_arrDigits[(intCurrByte) & 15];
        }

        return strHexString;
    }

} //class
