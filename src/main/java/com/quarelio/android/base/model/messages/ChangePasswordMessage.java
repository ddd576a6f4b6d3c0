/*
 * Carries a password-change exchange. decodeData fills only xorChallenge, ePChallengeold and
 * hashrv_server from the Gson-parsed reply; the other fields are set through setters and leave
 * through getJson. getChallenge recovers the challenge from the stored combined value once it has
 * been set.
 */
package com.quarelio.android.base.model.messages;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ChangePasswordMessage {
    public static final String keyword = "CHPW";
    private String hashrv_server;
    private String eExpo;
    private String eKpart3;
    private String ePChallengenew;
    private String ePChallengeold;
    private String hashRV;
    private String ekPart1;
    private String xorRV;
    private String xorChallenge;

    public String getHashrv_server() {
        return hashrv_server;
    }

    public void setHashrv_server(String hashrv_server) {
        this.hashrv_server = hashrv_server;
    }

    public String getXorRV() {
        return xorRV;
    }

    public void setXorRV(String xorRV) {
        this.xorRV = xorRV;
    }

    public String getEkPart1() {
        return ekPart1;
    }

    public void setEkPart1(String ekPart1) {
        this.ekPart1 = ekPart1;
    }

    public String geteKpart3() {
        return eKpart3;
    }

    public void seteKpart3(String eKpart3) {
        this.eKpart3 = eKpart3;
    }

    public String getePChallengenew() {
        return ePChallengenew;
    }

    public void setePChallengenew(String ePChallengenew) {
        this.ePChallengenew = ePChallengenew;
    }

    public String geteExpo() {
        return eExpo;
    }

    public void seteExpo(String eExpo) {
        this.eExpo = eExpo;
    }

    public String getHASHRV() {
        return hashRV;
    }

    public void setHASHRV(String hashRV) {
        this.hashRV = hashRV;
    }

    public void setXorChallenge(String cXORv) {
        this.xorChallenge = cXORv;
    }

    public void setePChallengeold(String ePChallengeold) {
        this.ePChallengeold = ePChallengeold;
    }

    public String getePChallengeold() {
        return ePChallengeold;
    }

    /**
     * Combines the stored xorChallenge with hPw through Data.XORb16 and the fixed argument 32;
     * xorChallenge must be set first, by decodeData or setXorChallenge.
     */
    public String getChallenge(String hPw) {
        return Data.XORb16(this.xorChallenge, hPw, 32);
    }

    /**
     * Private twin of setXorChallenge used by decodeData; both write the same field.
     */
    private void setChallengeXORV(String cXORv) {
        this.xorChallenge = cXORv;
    }


    /**
     * Serializes under the Java field names, including the hashrv_server and eKpart3 spellings,
     * and Gson skips null fields by default.
     */
    public String getJson() {
        Gson obj = new Gson();
        return obj.toJson(this, this.getClass());
    }

    public static ChangePasswordMessage decodeData(final Message message) {
        final LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) message.getData();
        final ChangePasswordMessage changePasswordMessage = new ChangePasswordMessage();
        // Keys are read exactly as spelled here; a value that is not a string makes the cast
        // throw.
        changePasswordMessage.setChallengeXORV((String) map.get("xorChallenge"));
        changePasswordMessage.setePChallengeold((String) map.get("ePChallengeold"));
        changePasswordMessage.setHashrv_server((String) map.get("hashrv_server"));
        return changePasswordMessage;
    }
}
