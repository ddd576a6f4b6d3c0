/*
 * Carries a challenge string and an ordered list of ShareV2Pairing entries. getJson serializes it,
 * and decodeData rebuilds it from an incoming NewMessage. decodeData returns the payload as is
 * when it already has this type. Otherwise it walks a Gson LinkedTreeMap share by share, turning
 * nested maps into ShareV2File, ShareV2Contact and FileInfo objects and numeric fields from Double
 * into Integer. The share list is created lazily, so it stays null until the first addShare.
 */
package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.model.FileInfo;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class ShareV2Message {
    public static final String keyword = "KSV2";

    private String xorChallenge;
    /**
     * Null until addShare runs, so getShares returns null for a message with no shares, and Gson
     * leaves the field out of the JSON because it skips nulls by default.
     */
    private ArrayList<ShareV2Pairing> shares;

    public ShareV2Message() {
    }

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public void addShare(ShareV2Pairing share) {
        if (null == shares) {
            shares = new ArrayList<ShareV2Pairing>();
        }
        shares.add(share);
    }

    public ArrayList<ShareV2Pairing> getShares() {
        return shares;
    }

    /**
     * A new Gson is created on each call and reflects over the fields of the runtime class.
     */
    public String getJson() {
        Gson gson0 = new Gson();
        String data0 = gson0.toJson(this, this.getClass());

        return data0;
    }

    /**
     * Returns null when the payload is neither this type nor a LinkedTreeMap; a null payload lands
     * there too, since instanceof is false for null.
     */
    public static ShareV2Message decodeData(NewMessage msg) {
        if (msg.getData() instanceof ShareV2Message) {
            return (ShareV2Message) (msg.getData());
        }
        else if (msg.getData() instanceof LinkedTreeMap) {
            // Gson delivers the payload as a generic map; rebuild the typed objects from it
            LinkedTreeMap<String, Object> dataMap0 = (LinkedTreeMap<String, Object>)msg.getData();

            ShareV2Message ret0 = new ShareV2Message();
            ret0.setXorChallenge((String)dataMap0.get("xorChallenge"));
            Object shares0 = dataMap0.get("shares");
            if (shares0 != null) {
                // Shares are added in list order, so element i here becomes element i of
                // getShares.
                for (int i = 0; i < ((ArrayList)shares0).size(); i++) {
                    LinkedTreeMap<String, Object> dtShare = (LinkedTreeMap<String, Object>)(((ArrayList)shares0).get(i));
                    // Gson parses untyped JSON numbers as Double, so an id of 7 arrives as 7.0,
                    // and parseDouble then intValue gives 7; 7.9 would truncate to 7. The id key
                    // must be present, since toString is called on it.
                    Double id_O = Double.parseDouble(dtShare.get("id").toString());

                    Object file0 = dtShare.get("file");
                    ShareV2File shareV2File = null;
                    if (file0 != null) {
                        LinkedTreeMap<String, Object> file0dt = (LinkedTreeMap<String, Object>)file0;
                        // pos and fileId stay null when missing; otherwise a value such as 3.0
                        // goes through Double.valueOf and intValue to Integer 3. xorChecksum has
                        // no null check and must be present.
                        Integer pos_O = file0dt.get("pos") == null ? null : Integer.valueOf(Double.valueOf(file0dt.get("pos").toString()).intValue());
                        String xorChecksum0 = file0dt.get("xorChecksum").toString();
                        Integer fileId_O = file0dt.get("fileId") == null ? null : Integer.valueOf(Double.valueOf(file0dt.get("fileId").toString()).intValue());
                        shareV2File = new ShareV2File(pos_O, xorChecksum0, fileId_O);
                    }

                    Object contact0 = dtShare.get("contact");
                    ShareV2Contact shareV2Contact = null;
                    if (contact0 != null) {
                        LinkedTreeMap<String, Object> cont00t = (LinkedTreeMap<String, Object>)contact0;
                        String email0 = cont00t.get("email").toString();
                        String qiid0 = cont00t.get("qiid").toString();
                        shareV2Contact = new ShareV2Contact(email0, qiid0);
                    }

                    // Same Double-to-Integer step as pos; an absent flag stays null, which the
                    // ShareV2Pairing boolean helpers read as false.
                    Integer readOnly_O = dtShare.get("readOnly") == null ? null : Integer.valueOf(Double.valueOf(dtShare.get("readOnly").toString()).intValue());
                    Integer sendEmail_O = dtShare.get("sendEmail") == null ? null : Integer.valueOf(Double.valueOf(dtShare.get("sendEmail").toString()).intValue());
                    Integer sendFileInfo_O = dtShare.get("sendFileInfo") == null ? null : Integer.valueOf(Double.valueOf(dtShare.get("sendFileInfo").toString()).intValue());
                    Integer qloudShare_O = dtShare.get("qloudShare") == null ? null : Integer.valueOf(Double.valueOf(dtShare.get("qloudShare").toString()).intValue());

                    Object fileInfo0 = dtShare.get("fileInfo");
                    FileInfo fileInfo = null;
                    if (fileInfo0 != null) {
                        LinkedTreeMap<String, Object> file0dt = (LinkedTreeMap<String, Object>)fileInfo0;
                        String filename0 = file0dt.get("filename").toString();
                        String link0 = file0dt.get("link").toString();
                        fileInfo = new FileInfo(filename0, link0);
                    }

                    // result is required in every share, as toString is called without a null
                    // check.
                    String result0 = dtShare.get("result").toString();

                    // fileInfo and result are set after construction because this constructor
                    // takes neither.
                    ShareV2Pairing newShare = new ShareV2Pairing(id_O.intValue(), shareV2File, shareV2Contact, readOnly_O, sendEmail_O, sendFileInfo_O, qloudShare_O);
                    newShare.setFileInfo(fileInfo);
                    newShare.setResult(result0);

                    ret0.addShare(newShare);
                }
            }
            return ret0;
        }

        return null;
    }
}
