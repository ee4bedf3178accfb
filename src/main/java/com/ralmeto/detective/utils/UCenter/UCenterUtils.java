package com.ralmeto.detective.utils.UCenter;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The UCenter authcode encoding: the server reads every request's parameters from its auth value.
 */
public class UCenterUtils {

    private static final int CKEY_LENGTH = 4;

    /**
     * Encodes query with key (no expiry) and makes the result safe to stand in a URL query.
     */
    public static String encode(String query, String key) {
        String md5Key = md5(key);
        String keyb = md5(md5Key.substring(16, 32));
        String keyc = md5(String.valueOf(System.nanoTime())).substring(32 - CKEY_LENGTH);
        String plain = "0000000000" + md5(query + keyb).substring(0, 16) + query;
        byte[] result = crypt(plain.getBytes(StandardCharsets.UTF_8), cryptKey(key, keyc));
        String text = keyc + Base64.encodeToString(result, Base64.NO_WRAP).replace("=", "");
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The RC4 key for key and the four-character keyc that opens every encoded value.
     */
    public static String cryptKey(String key, String keyc) {
        String keya = md5(md5(key).substring(0, 16));
        return keya + md5(keya + keyc);
    }

    /**
     * RC4 with the authcode key schedule; the same call encrypts and decrypts.
     */
    public static byte[] crypt(byte[] data, String cryptKey) {
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + cryptKey.charAt(i % cryptKey.length())) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }
        byte[] out = new byte[data.length];
        for (int i = 0, a = 0, j = 0; i < data.length; i++) {
            a = (a + 1) % 256;
            j = (j + box[a]) % 256;
            int tmp = box[a];
            box[a] = box[j];
            box[j] = tmp;
            out[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
        }
        return out;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
