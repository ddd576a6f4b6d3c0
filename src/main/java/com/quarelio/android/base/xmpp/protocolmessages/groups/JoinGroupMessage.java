/*
 * Holds a join-group exchange of challenge, auth code and result strings. decodeData passes
 * through a payload that is already a JoinGroupMessage. Otherwise it copies the three fields from
 * a Gson LinkedTreeMap, leaving any missing key as null.
 */
package com.quarelio.android.base.xmpp.protocolmessages.groups;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.internal.LinkedTreeMap;

public class JoinGroupMessage {
    public static final String keyword = "JGRP";

    private String xorChallenge;
    private String xorAuthCode;
    private String result;

    public JoinGroupMessage() {
    }

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public String getXorAuthCode() {
        return xorAuthCode;
    }

    public void setXorAuthCode(String xorAuthCode) {
        this.xorAuthCode = xorAuthCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Each value is cast to String, so a key that Gson parsed as a number or object throws
     * ClassCastException. A payload that is neither this type nor a map fails the same way at the
     * map cast.
     */
    public static JoinGroupMessage decodeData(NewMessage msg) {
        if (msg.getData() instanceof JoinGroupMessage) {
            return (JoinGroupMessage) (msg.getData());
        }

        LinkedTreeMap<String, Object> dataMap = (LinkedTreeMap<String, Object>)msg.getData();

        JoinGroupMessage ret0 = new JoinGroupMessage();

        ret0.setXorChallenge((String)dataMap.get("xorChallenge"));
        ret0.setXorAuthCode((String)dataMap.get("xorAuthCode"));
        ret0.setResult((String)dataMap.get("result"));

        return ret0;
    }
}
