/*
 * Shared constants: an attempt cap, a block marker, the "success" result string, a fixed 16-byte
 * IV, the UTF-8 charset name, and several alphabet strings.
 */
package com.quarelio.android.base.model.core;

public class ServerConstants {
    public static final int CPT_W_ATT_MAX = 10;
    public static final String CPT_BLOCK = "blocked_by_cpt";
    /**
     * ResendPassword.receiveM2 compares the server result against this exact value.
     */
    public static final String SUCCESS = "success";

    public static final byte[] IV = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};
    public static final String charset = "UTF-8";

    public static final String HEX_CHARSET = "0123456789abcdef";
    public static final String ALPHA_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    public static final String DEFAULTPASS_CHARSET = "@#$-_!0123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ";
    public static final String USBDRIVE_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String CONFCODE_CHARSET ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
}
