/*
 * Checks Data's base-16 helpers and the LGenerator keystream. It covers XOR width handling and the
 * fact that XOR undoes itself, a modular-exponent exchange that agrees on both sides, and a
 * keystream that reads the same whether taken in one call or several.
 */
package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DataTest {

    @Test
    public void xorKeepsTheWidthAndUndoesItself() {
        String a = Data.random_b16(48);
        String l = Data.random_b16(48);
        String masked = Data.XORb16(a, l, 48);
        assertEquals(48, masked.length());
        assertEquals(a, Data.XORb16(masked, l, 48));
        // a narrower mask leaves the leading digits; a narrower width keeps the low digits
        assertEquals("ab0f", Data.XORb16("ab00", "0f", 4));
        assertEquals("0f", Data.XORb16("ab00", "0f", 2));
        assertEquals(16, Data.XORb16(Data.random_b16(32), Data.random_b16(32), 16).length());
        // XORBytes stops at the shorter array: 1^2=3 and 2^2=0, and the extra 7 is dropped.
        assertArrayEquals(new byte[] {3, 0}, Data.XORBytes(new byte[] {1, 2}, new byte[] {2, 2, 7}));
    }

    @Test
    public void exchangeAgreesOnBothSides() {
        String mod = "fffffffffffffffffffffffffffffc5b"; // a 128-bit modulus, as AUTH works over 32 digits
        String g = Data.random_b16(32);
        String p = Data.random_b16(32);
        String s = Data.random_b16(32);
        String encrX = Data.aexpobmodmb16(g, p, mod, 32);
        String encrY = Data.aexpobmodmb16(g, s, mod, 32);
        assertEquals(32, encrX.length());
        // Raising g^s to p and g^p to s under the same modulus gives the same value, so both sides
        // derive one shared secret.
        assertEquals(Data.aexpobmodmb16(encrY, p, mod, 32), Data.aexpobmodmb16(encrX, s, mod, 32));
        assertEquals(32, Data.encryptionKey(Data.random_b16(64)).length);
    }

    @Test
    public void keystreamContinuesAcrossCalls() {
        LGenerator whole = new LGenerator("c0ffee", "e1", "d2");
        LGenerator parts = new LGenerator("c0ffee", "e1", "d2");
        String first = parts.getL(40);
        // The pieces total 40+48+48+16=152 digits, and concatenated they equal a single 152-digit
        // call.
        assertEquals(whole.getL(152), first + parts.getL(48) + parts.getL(48) + parts.getL(16));
        // The generator keeps its position, so a later call gives different digits from the first
        // one.
        assertNotEquals(first, parts.getL(40));
        // Changing only the last digit of the seed gives a different stream.
        assertNotEquals(first, new LGenerator("c0ffef", "e1", "d2").getL(40));
    }
}
