package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The arithmetic that client and server share. Hex ("b16") values are read as unsigned numbers
 * and written back as lower-case hex of a fixed number of digits.
 */
public class Data {

    private static final SecureRandom random = new SecureRandom();

    /**
     * XOR of two hex numbers, kept to the low n digits and zero-padded to n digits. A shorter
     * operand counts as padded with leading zeros.
     */
    public static String XORb16(String a, String b, int n) {
        BigInteger result = new BigInteger(a, 16).xor(new BigInteger(b, 16));
        return toB16(result.mod(BigInteger.ONE.shiftLeft(4 * n)), n);
    }

    /**
     * Byte-wise XOR over the length of the shorter array.
     */
    public static byte[] XORBytes(byte[] a, byte[] b) {
        byte[] result = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * a to the power b modulo m, all hex, written with at least n digits (never cut, so that
     * the result can be raised again on the other side of an exchange).
     */
    public static String aexpobmodmb16(String a, String b, String m, int n) {
        return toB16(new BigInteger(a, 16).modPow(new BigInteger(b, 16), new BigInteger(m, 16)), n);
    }

    /**
     * n random hex digits.
     */
    public static String random_b16(int n) {
        return toB16(new BigInteger(4 * n, random), n);
    }

    /**
     * A fresh random AES-256 key.
     */
    public static byte[] encryptionKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    /**
     * The key bytes that a string of hex digits stands for (64 digits give an AES-256 key).
     */
    public static byte[] encryptionKey(String hex) {
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    /**
     * Fills s up to n characters with trailing zeros.
     */
    public static String pad(String s, int n) {
        StringBuilder builder = new StringBuilder(s);
        while (builder.length() < n) {
            builder.append('0');
        }
        return builder.toString();
    }

    /**
     * Drops the NUL characters that may lead a header received from the server.
     */
    public static String remove0begg_header(String header) {
        int start = 0;
        while (start < header.length() && header.charAt(start) == '\0') {
            start++;
        }
        return header.substring(start);
    }

    private static String toB16(BigInteger value, int n) {
        StringBuilder hex = new StringBuilder(value.toString(16));
        while (hex.length() < n) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }
}
