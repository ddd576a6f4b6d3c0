/*
 * Holds one process-wide map from endpoint names to endpoint strings, read once from the
 * endpoints.json asset. getInstance builds the single instance on first use with double-checked
 * locking over a volatile field. Later callers get that same instance whatever Context they pass,
 * so the Context only matters on the first call. getEndPoint is a plain lookup into the parsed
 * map.
 */
package com.quarelio.android.base.xmpp.smack.services.conf;

import android.content.Context;

import com.quarelio.android.base.common.utils.FileUtil;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

public class EndpointConfig {

    private static volatile EndpointConfig instance;
    private Map<String, String> endpoints;

    public static EndpointConfig getInstance(Context context) throws IOException {
        if (instance == null) {
            synchronized (EndpointConfig.class) {
                if (instance == null) {
                    instance = new EndpointConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * Jackson parses the asset into a flat String-to-String map. If it throws, getInstance passes
     * on the IOException and instance stays null, so the next call tries the load again.
     */
    private EndpointConfig(Context context) throws IOException {
        String json = FileUtil.loadJSONFromAsset(context, "endpoints.json");
        Gson gson = new Gson();
        ObjectMapper mapper = new ObjectMapper();
        endpoints = mapper.readValue(json, new TypeReference<Map<String, String>>() {});
    }

    private void loadConfig(Context context) {
        //load the json to a string
        String json = FileUtil.loadJSONFromAsset(context, "config.json");

        // Now we convert json String to object
        Gson gson = new Gson();
        JsonObject obj = gson.fromJson(json, JsonObject.class);

        //save object in the shared preferences
        SharedPreferencesManager.getSharedPreferences(context)
                .saveStringValue("prefConfig", obj.toString());
    }

    /**
     * Returns null for a name that is not in the map.
     */
    public String getEndPoint(String specEndpoint) {
        if (endpoints != null) {
            return endpoints.get(specEndpoint);
        }

        return null;
    }
}
