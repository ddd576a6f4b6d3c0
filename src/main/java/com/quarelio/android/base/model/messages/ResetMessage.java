/*
 * Carries three string values under the keys kpart1, kpart3 and expo. decodeData reads them from a
 * Message's Gson data map, and getJson writes them back under the same names.
 */
package com.quarelio.android.base.model.messages;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

/**
 * Contains the QuLoud key parts 1 and 3 and the exponent.
 */
public class ResetMessage {

	public static final String keyword = "RSPW";
	
    private String 		kpart1;
    private String 		kpart3;
    private String 		expo;

    public String getkpart1() {
        return kpart1;
    }
    public void setkpart1(String kpart) {
        this.kpart1 = kpart;
    }
    public String getkpart3() {
        return kpart3;
    }
    public void setkpart3(String kpart) {
        this.kpart3 = kpart;
    }
    public String getexpo() {
        return expo;
    }
    public void setexpo(String expo) {
        this.expo = expo;
    }
   
    public String getJson()
    {
        return new Gson().toJson(this, getClass());
    }

    public static ResetMessage decodeData(Message message)
    {
        LinkedTreeMap treeMap = (LinkedTreeMap)message.getData();

        ResetMessage r = new ResetMessage();

        // Absent keys leave the matching field null, and each present value must be a string for
        // the cast to succeed.
        r.setkpart1((String) treeMap.get("kpart1"));
        r.setkpart3((String) treeMap.get("kpart3"));
        r.setexpo((String) treeMap.get("expo"));

        return r;
    }
}
