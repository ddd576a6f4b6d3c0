package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;

import java.io.UnsupportedEncodingException;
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
            return Sha1Util.hash_output_b16(seed + counter++);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
