package com.galvero.utils.encryption;

import com.galvero.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes as lower-case, zero-padded 32-character hex. The same bytes give the same text
 * whether they are hashed from memory or streamed from a file, so a photo taken in the app and
 * the same file seen later in the gallery get one hash.
 */
public class MD5Utils {

    private static final String TAG = MD5Utils.class.getSimpleName();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @return the MD5 of data, or null if data is null or MD5 is unavailable
     */
    public static String calculateMD5fromByteArray(byte[] data) {
        if (data == null) {
            Logger.error(TAG + " calculateMD5fromByteArray: null data");
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG + " calculateMD5fromByteArray: " + e.getMessage());
            return null;
        }
    }

    /**
     * Streams the file through MD5.
     *
     * @return the MD5 of the file's bytes, or null if it cannot be read
     */
    public static String calculateMD5fromFile(File file) {
        if (file == null) {
            return null;
        }
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            Logger.error(TAG + " calculateMD5fromFile " + file.getPath() + ": " + e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }
}
