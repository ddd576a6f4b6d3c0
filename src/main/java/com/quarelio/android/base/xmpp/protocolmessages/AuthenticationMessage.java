/*
 * Holds the AUTH exchange's fields, writes them as JSON with Gson and rebuilds them from a
 * NewMessage payload. That payload is either an already typed instance or Gson's generic
 * LinkedTreeMap. Decoding the map form also updates the object User.getInstance() returns with the
 * company id, an invite-button flag and an encryption flag. When the payload has no auth code, it
 * falls back to the one stored there. Level and Permission exist to parse the nested level string.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationMessage {

    public static final String keyword = "AUTH";

    private String y;
    private String encrY;
    private String x;
    private String encrX;
    /**
     * Four methods share this one field: getXorChallenge and getChallengeXORV read it, and
     * setXorChallenge and setChallengeXORV write it.
     */
    private String xorChallenge;
    private String authCode;
    private Map<String,String> level;
    private String getCompanyId;

    private int companyId;

    boolean shouldShowInviteBtn;

    public AuthenticationMessage() {

    }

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

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public Map<String, String> getLevel() {
        return level;
    }

    public void setLevel(Map<String, String> level) {
        this.level = level;
    }

    public String getGetCompanyId() {
        return getCompanyId;
    }

    public void setGetCompanyId(String input_getCompanyId) {
        this.getCompanyId = input_getCompanyId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    /**
     * Passes the stored xorChallenge, remoteChallengeRV and 32 to Data.XORb16 and returns its
     * result, so xorChallenge must be set first.
     */
    public String getChallenge(String remoteChallengeRV) {
        return Data.XORb16(this.xorChallenge, remoteChallengeRV, 32);
    }

    public String getChallengeXORV() {
        return xorChallenge;
    }

    public void setChallengeXORV(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Gson writes each non-static field under its own name and omits null ones by default, so
     * keyword is skipped while companyId and shouldShowInviteBtn always appear.
     */
    public String getJson()
    {
        return new Gson().toJson(this, this.getClass());
    }

    @SuppressWarnings("unchecked")
    public static AuthenticationMessage decodeData(NewMessage message)
    {
        if (message.getData() instanceof AuthenticationMessage) {
            AuthenticationMessage msg = (AuthenticationMessage) message.getData();
            return msg;
        }

        // Untyped payloads come from Gson as LinkedTreeMap; any other payload type makes the
        // method return null.
        if (message.getData() instanceof LinkedTreeMap)
        {
            LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) message.getData();
            AuthenticationMessage result = new AuthenticationMessage();

            // Values are cast to String, so the map must hold strings under these keys; an absent
            // key leaves its field null.
            result.setx((String) data.get("x"));

            String get = (String) data.get("getCompanyId");

            if (get != null)
            {
                result.setGetCompanyId(get);
            }

            result.sety((String) data.get("y"));
            // A missing companyId gives 0 and leaves User untouched. A present one, e.g. 42.0,
            // becomes the text "42.0", is parsed and truncated to 42, and is then also stored on
            // User.
            if (data.get("companyId") == null)
            {
                result.setCompanyId(0);
            }
            else
            {
                // Gson parses numbers as Double
                int cId = (int)Double.parseDouble(((LinkedTreeMap<String, Object>) message.getData()).get("companyId").toString());
                result.setCompanyId(cId);
                User.getInstance().setCompanyId(cId);
            }
            // Without authCode in the payload, the code stored on User is copied in instead.
            if (data.get("authCode") == null)
            {
                result.setAuthCode(User.getInstance().getAuthCode());
            }
            else
            {
                result.setAuthCode((String) data.get("authCode"));
            }

            result.setEncrX((String) data.get("encrX"));
            result.setEncrY((String) data.get("encrY"));
            // level is itself a JSON string holding a permissions array, so it is parsed a second
            // time into Level and flattened into a map.
            if (data.get("level") != null)
            {
                String levels = (String) data.get("level");
                Level level = (Level) new Gson().fromJson(levels, Level.class);
                Map<String,String> perms = level.getPermissions();
                result.setLevel(perms);
                // Each flag on User changes only when its key is present, and becomes true only
                // for the exact, case-sensitive value "enabled"; any other value sets it false.
                if (result.getLevel().get("hide_chat_invite") != null)
                    User.getInstance().setShouldHideInviteBtn(result.getLevel().get("hide_chat_invite").equals("enabled"));
                if (result.getLevel().get("chat_encrypt") != null)
                    User.getInstance().setShouldEncrypt(result.getLevel().get("chat_encrypt").equals("enabled"));
            }
            result.setChallengeXORV((String) data.get("xorChallenge"));
            return result;
        }

        return null;
    }

    /**
     * Gson target for the level string; getPermissions builds a new HashMap on each call, and when
     * two entries share a key the later one wins.
     */
    public class Level {
        public List<Permission> permissions;

        public Map<String,String> getPermissions() {
            Map<String,String> result = new HashMap<>();
            for(Permission permission : this.permissions)
            {
                result.put(permission.getKey(), permission.getValue());
            }
            return result;
        }
    }

    public class Permission
    {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
