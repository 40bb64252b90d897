package com.galvero.utils.encryption;

import android.util.Base64;

import com.galvero.utils.Logger;

public class Base64Utils {

    private static final String TAG = Base64Utils.class.getSimpleName();

    /**
     * Encode the given String into a sequence of bytes using the default charset. On base64, a codification is
     * performed to convert String into bytes.
     *
     * @param string string we want to codificate in base64
     * @return the result of the codification (in base64), with '/' replaced by '_'.
     * Returns null if the given string is null.
     */
    public static String toBase64(String string) {
        if (string != null) {
            // NO_WRAP keeps the output on a single line, and every '/' is swapped for '_'.
            // fromBase64 swaps it back, so both methods must change together. '+' and '=' pass
            // through unchanged.
            return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP).trim().replace("/", "_");
        } else {
            return null;
        }
    }

    /**
     * Decode a Base64 codified string into a simple String. On base64, a codification is
     * performed to convert String into bytes.
     *
     * @param string base64 we wand to codificate in original string
     * @return the decodification (in a String) if the conversion was correct. Otherwise the
     * returned String will be empty.
     */
    public static String fromBase64(String string) {
        // Empty is also the failure result, so a failed decode looks the same as decoding an empty
        // value.
        String decodedString = "";
        try {
            // A null input throws here and lands in the catch, so the caller gets "" rather than
            // an exception.
            byte[] data = Base64.decode(string.replace("_", "/"), Base64.NO_WRAP);
            // Uses the platform default charset, matching getBytes() in toBase64, so a round trip
            // only holds while both sides share that default.
            decodedString = new String(data);
        } catch (Exception e) {
            Logger.error("Base64Utils fromBase64: error decoding base64");
        }
        return decodedString;
    }
}
