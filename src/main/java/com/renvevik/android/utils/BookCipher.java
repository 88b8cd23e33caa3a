/*
 * Converts between Base64 text and Triple-DES (DESede, ECB mode, PKCS5 padding) ciphertext using
 * two fixed keys. Each key is the joined hex of five int parts, upper-cased and taken as UTF-8
 * bytes. buildKey feeds decryptWithBuildKey, while buildFallbackKey feeds both encrypt and
 * decryptWithFallbackKey, so output from encrypt decrypts only with decryptWithFallbackKey. Every
 * call rebuilds its key and cipher, so the only shared state is the public file-name fields.
 */
package com.renvevik.android.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class BookCipher {
    private static final String tag = "BookUtils";

    /**
     * Decodes the Base64 input, decrypts it with the buildKey key and returns the bytes as a
     * String in the platform default charset. A wrong key or damaged input usually shows up as
     * BadPaddingException from doFinal, and a length that is not a multiple of 8 bytes gives
     * IllegalBlockSizeException.
     */
    public static String decryptWithBuildKey(String encrypted) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
        String key = buildKey().toUpperCase();
        // DESedeKeySpec uses only the first 24 bytes of the array and throws InvalidKeyException
        // when fewer are given, so the joined hex text must be at least 24 characters long.
        DESedeKeySpec desSpec = new DESedeKeySpec(key
                .getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance("DESede");
        SecretKey secretKey = keyFactory.generateSecret(desSpec);

        // ECB encrypts each 8-byte block on its own, so equal plaintexts always give equal
        // ciphertexts. The mode and padding must match on both sides or decryption fails.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decryptedBytes = cipher.doFinal(data);
        return new String(decryptedBytes);
    }


    /**
     * These fields are public and non-final, so any class can reassign them for every caller.
     */
    public static String menuFileName = "menu.xyz";
    public static String voicesDir = "voices";
    public static String imagesDir = "images";
    public static String coverFileName = "book.jpg";

    public static String encrypt(String fileName) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String key = buildFallbackKey().toUpperCase();
        DESedeKeySpec desSpec = new DESedeKeySpec(key
                .getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance("DESede");
        SecretKey secretKey = keyFactory.generateSecret(desSpec);

        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        // The text bytes use the platform default charset, matching the new String conversion in
        // both decrypt methods.
        byte[] encryptedBytes = cipher.doFinal(fileName.getBytes());
        String encryptedContent = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        // Base64.DEFAULT wraps long output and ends with a newline; stripping carriage returns and
        // newlines leaves the result on a single line.
        encryptedContent = encryptedContent.replaceAll("\r", "");
        encryptedContent = encryptedContent.replaceAll("\n", "");

        return encryptedContent;
    }

    public static String decryptWithFallbackKey(String encrypted) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);

        String key = buildFallbackKey().toUpperCase();
        DESedeKeySpec desSpec = new DESedeKeySpec(key
                .getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance("DESede");
        SecretKey secretKey = keyFactory.generateSecret(desSpec);

        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decryptedBytes = cipher.doFinal(data);
        return new String(decryptedBytes);
    }

    public static String buildKey() {
        // Long.toHexString writes lower-case digits without leading zeros, so each part adds a
        // variable number of characters. Callers upper-case the result, which changes the key
        // bytes, so encryption and decryption must apply the same case.
        return Long.toHexString(keyPart1())
                + Long.toHexString(keyPart2()) + Long.toHexString(keyPart3())
                + Long.toHexString(keyPart4()) + Long.toHexString(keyPart5());
    }

    private static String buildFallbackKey() {
        return Long.toHexString(fallbackKeyPart1())
                + Long.toHexString(fallbackKeyPart2())
                + Long.toHexString(fallbackKeyPart3())
                + Long.toHexString(fallbackKeyPart4())
                + Long.toHexString(fallbackKeyPart5());
    }

    public static int keyPart1() {
        Random rand = new Random();
        int gen = rand.nextInt(99);
        // xor-ing the same value twice leaves the constant unchanged
        return 359696 ^ gen ^ gen;
    }

    public static int keyPart2() {
        return 74067249;
    }

    public static int keyPart3() {
        return 187022507;
    }

    public static int keyPart4() {
        return 1398592480;
    }

    public static int keyPart5() {
        return 329083;
    }

    public static int fallbackKeyPart1() {
        Random rand = new Random();
        int gen = rand.nextInt(99);
        // xor-ing the same value twice leaves the constant unchanged
        return 25036956 ^ gen ^ gen;
    }

    public static int fallbackKeyPart2() {
        return 5390393;
    }

    public static int fallbackKeyPart3() {
        return 11579984;
    }

    public static int fallbackKeyPart4() {
        return 6993556;
    }

    public static int fallbackKeyPart5() {
        return 174304057;
    }
}
