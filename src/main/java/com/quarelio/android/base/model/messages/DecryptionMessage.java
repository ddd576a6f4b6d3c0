/*
 * Carries the values of a decryption reply and turns a NewMessage payload into them. decodeData
 * accepts the payload either as an already built DecryptionMessage, returned as is, or as a Gson
 * map, copied field by field; any other payload yields null. getJson serializes the object back
 * with Gson.
 */
package com.quarelio.android.base.model.messages;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class DecryptionMessage {
    public static final String keyword = "DECR";

    private String xorChallenge;
    private String xorChecksum;
    private String xorKPart1;
    private String xorKPart2;
    private String xorKPart4;
    private String header;
    /**
     * readOnly and isOwner stay 0 when the reply lacks them or their decoding fails.
     */
    private int readOnly;
    private int isOwner;

    public String getXorChecksum() {
        return xorChecksum;
    }

    public void setXorChecksum(String xorChecksum) {
        this.xorChecksum = xorChecksum;
    }

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public String getXorKPart1() {
        return xorKPart1;
    }

    public void setXorKPart1(String xorKPart1) {
        this.xorKPart1 = xorKPart1;
    }

    public String getXorKPart2() {
        return xorKPart2;
    }

    public void setXorKPart2(String xorKPart2) {
        this.xorKPart2 = xorKPart2;
    }

    public String getXorKPart4() {
        return xorKPart4;
    }

    public void setXorKPart4(String xorKPart4) {
        this.xorKPart4 = xorKPart4;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getReadOnly() {
        return readOnly;
    }


    public void setReadOnly(int readOnly) {
        this.readOnly = readOnly;
    }

    public int getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(int isOwner) {
        this.isOwner = isOwner;
    }

    public String getJson() {
        Gson obj = new Gson();
        return obj.toJson(this, this.getClass());
    }

    public static DecryptionMessage decodeData(final NewMessage message) {
        Object o = message.getData();

        // Returns the payload instance itself, so changes to the result also change the message's
        // data object.
        if (o instanceof DecryptionMessage) {
            return (DecryptionMessage) o;
        }

        if(o instanceof LinkedTreeMap)
        {
            final LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) message.getData();
            final DecryptionMessage decryptionMessage = new DecryptionMessage();
            decryptionMessage.setXorChallenge((String) map.get("xorChallenge"));
            decryptionMessage.setXorChecksum((String) map.get("xorChecksum"));
            decryptionMessage.setXorKPart1((String) map.get("xorKPart1"));
            decryptionMessage.setXorKPart2((String) map.get("xorKPart2"));
            decryptionMessage.setXorKPart4((String) map.get("xorKPart4"));
            decryptionMessage.setHeader((String) map.get("header"));

            // Gson parses JSON numbers to Double, so the cast unboxes and truncates: 1.0 becomes
            // 1. A missing key gives null, whose unboxing throws NullPointerException, and a
            // string value throws ClassCastException.
            Object readOnly = map.get("readOnly");

            try {
                decryptionMessage.setReadOnly((int)((double) readOnly));
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }

            Object isOwner = map.get("isOwner");

            // Same decoding as readOnly, with its own catch so one bad value does not stop the
            // other.
            try {
                decryptionMessage.setIsOwner((int)((double) isOwner));
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }

            return decryptionMessage;
        }

        // Callers must handle null for payloads of any other type, including a null payload.
        return null;
    }
}
