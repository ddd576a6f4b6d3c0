/*
 * Carries an authentication exchange: decodeData copies x, encrY, level and xorChallenge out of a
 * Gson-parsed map, and getJson serializes the whole object back with Gson. The challenge is stored
 * only in its combined form and recovered by getChallenge.
 */
package com.quarelio.android.base.model.messages;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class AuthenticationMessage {
    public static final String keyword = "AUTH";
    private String x;
    private String y;
    private String encrX;
    private String encrY;
    private String xorChallenge;
    private String level;

    public String gety() {
        return y;
    }

    public void sety(String y) {
        this.y = y;
    }

    public String getEncrY() {
        return encrY;
    }

    public void setEncrY(String encrY) {
        this.encrY = encrY;
    }

    public String getx() {
        return x;
    }

    public void setx(String x) {
        this.x = x;
    }

    public String getEncrX() {
        return encrX;
    }

    public void setEncrX(String encrX) {
        this.encrX = encrX;
    }

    public void setXorChallenge(String cXORv) {
        this.xorChallenge = cXORv;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Passes the stored xorChallenge and the caller's hPw to Data.XORb16 with the fixed argument
     * 32; xorChallenge must be set first, through decodeData or either setter.
     */
    public String getChallenge(String hPw) {
        return Data.XORb16(this.xorChallenge, hPw, 32);
    }

    public void setChallengeXORV(String cXORv) {
        this.xorChallenge = cXORv;
    }


    /**
     * Gson writes every field under its Java name and by default leaves out null fields, so only
     * the values set so far appear.
     */
    public String getJson() {
        Gson obj = new Gson();
        return obj.toJson(this, this.getClass());
    }

    public static AuthenticationMessage decodeData(final Message message) {
        final LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) message.getData();
        final AuthenticationMessage authenticationMessage = new AuthenticationMessage();
        authenticationMessage.setx((String) map.get("x"));
        authenticationMessage.setEncrY((String) map.get("encrY"));
        authenticationMessage.setLevel((String) map.get("level"));
        authenticationMessage.setChallengeXORV((String) map.get("xorChallenge"));
        return authenticationMessage;
    }
}
