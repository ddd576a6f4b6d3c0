/*
 * Carries a three-field string payload tagged with the keyword RSPW. getJson writes it out as
 * JSON, and decodeData rebuilds it from a NewMessage whose data Gson has already parsed into a
 * LinkedTreeMap.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ResetMessage {
    public static final String keyword = "RSPW";
    private String kpart1;
    private String kpart3;
    private String expo;

    public String getkpart1() {
        return kpart1;
    }

    public void setkpart1(String kpart1) {
        this.kpart1 = kpart1;
    }

    public String getkpart3()
    {
        return kpart3;
    }

    public void setkpart3(String kpart3)
    {
        this.kpart3 = kpart3;
    }

    public String getexpo() {
        return expo;
    }

    public void setexpo(String expo) {
        this.expo = expo;
    }

    public String getJson() {
        Gson gson = new Gson();
        // Gson reads the fields directly, and a default Gson leaves out fields that are null.
        return gson.toJson(this, getClass());
    }

    /**
     * A missing key leaves its field null; a present value that is not a String makes the cast
     * throw ClassCastException.
     */
    public static ResetMessage decodeData(NewMessage message){

        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) message.getData();

        ResetMessage rm = new ResetMessage();
        rm.setkpart1((String) data.get("kpart1"));
        rm.setkpart3((String) data.get("kpart3"));
        rm.setexpo((String) data.get("expo"));
        return rm;
    }
}
