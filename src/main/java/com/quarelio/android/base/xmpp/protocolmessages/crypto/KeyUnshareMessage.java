package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import com.quarelio.android.base.model.user.KeyContact;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * UNSH payload: M2 the masked challenge, M3 the keys and the contacts to unshare from, M4 the
 * server's results under "unshare"/"result" (one text or a list).
 */
public class KeyUnshareMessage {
    public static final String keyword = "UNSH";

    private String xorChallenge;
    private ArrayList<KeyFile> files;
    private ArrayList<KeyContact> unShares;
    private List<String> unshareResults;

    public String getXorChallenge() { return xorChallenge; }
    public void setXorChallenge(String xorChallenge) { this.xorChallenge = xorChallenge; }

    public void setFiles(ArrayList<KeyFile> files) { this.files = files; }
    public void setUnShares(ArrayList<KeyContact> unShares) { this.unShares = unShares; }

    public List<String> getUnshareResults() { return unshareResults; }

    /**
     * Adds one result to the list.
     */
    public void setUnshareResult(String result) {
        if (unshareResults == null) {
            unshareResults = new ArrayList<>();
        }
        unshareResults.add(result);
    }

    public String getJson() {
        return new Gson().toJson(this, getClass());
    }

    /**
     * Data that already is a KeyUnshareMessage (the IQ path) is returned as it is; a Gson map
     * (the JSON path) is read key by key. Anything else gives null.
     */
    public static KeyUnshareMessage decodeData(NewMessage message) {
        Object o = message.getData();
        if (o instanceof KeyUnshareMessage) {
            return (KeyUnshareMessage) o;
        }
        if (!(o instanceof LinkedTreeMap)) {
            return null;
        }
        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) o;
        KeyUnshareMessage result = new KeyUnshareMessage();
        result.setXorChallenge((String) map.get("xorChallenge"));
        Object unshare = map.get("unshare");
        if (unshare instanceof LinkedTreeMap) {
            Object value = ((LinkedTreeMap<String, Object>) unshare).get("result");
            if (value instanceof String) {
                result.setUnshareResult((String) value);
            } else if (value instanceof List) {
                for (Object each : (List<?>) value) {
                    result.setUnshareResult((String) each);
                }
            }
        }
        return result;
    }
}
