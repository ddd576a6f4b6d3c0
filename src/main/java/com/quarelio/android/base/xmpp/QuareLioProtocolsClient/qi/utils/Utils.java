/*
 * Static UUID generation plus Gson and org.json conversions between string lists and JSON array
 * text.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    /**
     * A fresh XMPP resource for one connection.
     */
    public static UUID generateResource() {
        return UUID.randomUUID();
    }

    public String getJson(String[] array) {

        return new Gson().toJson(array);

    }

    public ArrayList<String> getGson(String array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();

        // Removes every occurrence of "pto - ", trailing space included, before parsing, so pto -
        // ["a","b"] gives the list a, b.
        if ((array != null) && (array.contains("pto -"))) {
            array = array.replace("pto - ", "");
        }

        JSONArray jsonArray= new JSONArray(array);
        for(int i = 0;i<jsonArray.length();i++){
            list.add(jsonArray.getString(i));
        }

        return list;

    }

}
