/*
 * Holds the CHPW exchange's string fields and serialises them with Gson. It fills them from two
 * sources that read disjoint keys: a NewMessage payload supplies xorChallenge, ePChallengeold and
 * hashrv_server, while a Jackson JsonNode supplies xorRV, ekPart1, hashRV, eKpart3, eExpo and
 * ePChallengenew. getChallenge then combines the stored xorChallenge with a remote value through
 * Data.XORb16.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ChangePasswordMessage {

    public static final String keyword = "CHPW";

    private String hashRV;
    private String xorRV;
    private String ekPart1;
    /**
     * Spelled eKpart3 both as field and as JsonNode key, unlike ekPart1; key matching is
     * case-sensitive, so the two spellings must stay in step.
     */
    private String eKpart3;
    private String eExpo;
    private String ePChallengenew;

    //For XORv
    private String xorChallenge;
    private String ePChallengeold;
    private String hashrv_server;

    public ChangePasswordMessage() {

    }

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

    public void setHASHRV(String hashrv) {
        this.hashRV = hashrv;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public void setePChallengeold(String ePChallengeold) {
        this.ePChallengeold = ePChallengeold;
    }

    public String getePChallengeold() {
        return this.ePChallengeold;
    }

    /**
     * Passes xorChallenge, remoteChallengeRV and 32 to Data.XORb16 and returns its result;
     * xorChallenge comes from setXorChallenge or the NewMessage decoder.
     */
    public String getChallenge(String remoteChallengeRV) {
        return Data.XORb16(this.xorChallenge, remoteChallengeRV, 32);
    }

    /**
     * Private twin of setXorChallenge that writes the same field, called only by the NewMessage
     * decoder.
     */
    private void setChallengeXORV(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    /**
     * Field names become the JSON keys, so eKpart3 and hashrv_server appear spelled exactly so;
     * Gson omits null fields by default.
     */
    public String getJson()
    {
        return new Gson().toJson(this, this.getClass());
    }

    @SuppressWarnings("unchecked")
    public static ChangePasswordMessage decodeData(NewMessage message)
    {
        if (message.getData() instanceof ChangePasswordMessage) {
            ChangePasswordMessage msg = (ChangePasswordMessage) message.getData();
            return msg;
        }

        // Only Gson's LinkedTreeMap form is decoded; any other payload type returns null.
        if (message.getData() instanceof LinkedTreeMap)
        {
            // Values are cast to String, so these keys must hold strings; missing ones leave their
            // fields null.
            LinkedTreeMap<String, String> data = (LinkedTreeMap<String, String>) message.getData();
            ChangePasswordMessage result = new ChangePasswordMessage();

            result.setChallengeXORV((String) data.get("xorChallenge"));
            result.setePChallengeold((String) data.get("ePChallengeold"));
            result.setHashrv_server((String) data.get("hashrv_server"));

            return result;
        }

        return null;
    }

    /**
     * Each field is set only when its key exists; asText renders non-string nodes as text and a
     * JSON null as "null".
     */
    public static ChangePasswordMessage decodeData(JsonNode node) {
        ChangePasswordMessage result = new ChangePasswordMessage();

        if (node.get("xorRV") != null)
            result.setXorRV(node.get("xorRV").asText());
        if (node.get("ekPart1") != null)
            result.setEkPart1(node.get("ekPart1").asText());
        if (node.get("hashRV") != null)
            result.setHASHRV(node.get("hashRV").asText());
        if (node.get("eKpart3") != null)
            result.seteKpart3(node.get("eKpart3").asText());
        if (node.get("eExpo") != null)
            result.seteExpo(node.get("eExpo").asText());
        if (node.get("ePChallengenew") != null)
            result.setePChallengenew(node.get("ePChallengenew").asText());

        return result;
    }

    public String getxorChallenge() {
        return this.xorChallenge;
    }
}
