package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A keystream of hex digits seeded by a challenge and the user's expo and mod. Block i is the
 * SHA-1 hex of "challenge:expo:mod:i"; successive getL calls continue the stream where the last
 * one stopped, so both sides must take the same lengths in the same order.
 */
public class LGenerator {

    private final String seed;
    private final StringBuilder buffer = new StringBuilder();
    private int counter = 0;

    public LGenerator(String challenge, String expo, String mod) {
        this.seed = challenge + ":" + expo + ":" + mod + ":";
    }

    /**
     * The next n hex digits of the stream.
     */
    public String getL(int n) {
        while (buffer.length() < n) {
            buffer.append(nextBlock());
        }
        String l = buffer.substring(0, n);
        buffer.delete(0, n);
        return l;
    }

    private String nextBlock() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest((seed + counter++).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
