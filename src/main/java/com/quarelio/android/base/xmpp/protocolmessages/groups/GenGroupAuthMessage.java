/*
 * Holds a group auth-code exchange: challenge, group name, auth code and an invalidateOldCode
 * flag. decodeData returns the NewMessage payload as is when it already has this type; otherwise
 * it reads the four fields from a Gson LinkedTreeMap.
 */
package com.quarelio.android.base.xmpp.protocolmessages.groups;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.internal.LinkedTreeMap;

public class GenGroupAuthMessage {
    public static final String keyword = "GAUT";

    private String xorChallenge;
    private String xorGroupName;
    private Integer invalidateOldCode;
    private String xorAuthCode;


    public GenGroupAuthMessage() {
    }

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public String getXorGroupName() {
        return xorGroupName;
    }

    public void setXorGroupName(String xorGroupName) {
        this.xorGroupName = xorGroupName;
    }

    public Integer getInvalidateOldCode() {
        return invalidateOldCode;
    }

    public void setInvalidateOldCode(Integer invalidateOldCode) {
        this.invalidateOldCode = invalidateOldCode;
    }

    public String getXorAuthCode() {
        return xorAuthCode;
    }

    public void setXorAuthCode(String xorAuthCode) {
        this.xorAuthCode = xorAuthCode;
    }

    /**
     * A payload of any other type is cast to LinkedTreeMap without a check, so it must be one.
     */
    public static GenGroupAuthMessage decodeData(NewMessage msg) {
        if (msg.getData() instanceof GenGroupAuthMessage) {
            return (GenGroupAuthMessage) (msg.getData());
        }

        LinkedTreeMap<String, Object> dataMap = (LinkedTreeMap<String, Object>)msg.getData();
        GenGroupAuthMessage ret0 = new GenGroupAuthMessage();

        ret0.setXorChallenge((String)dataMap.get("xorChallenge"));
        ret0.setXorGroupName((String)dataMap.get("xorGroupName"));
        ret0.setXorAuthCode((String)dataMap.get("xorAuthCode"));

            // invalidateOldCode is read as a digit string: "1" becomes 1, a missing key leaves the
            // field null, and non-numeric text throws NumberFormatException.
            String tmp0 = (String)dataMap.get("invalidateOldCode");
            if (null != tmp0) { ret0.setInvalidateOldCode(Integer.parseInt(tmp0)); }

        return ret0;
    }
}
