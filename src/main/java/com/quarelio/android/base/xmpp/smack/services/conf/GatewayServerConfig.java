/*
 * Loads a String-to-String settings map once per process from the gateway.json classpath resource
 * and answers lookups from it. getInstance creates the single instance lazily under double-checked
 * locking on a volatile field. An IOException from the constructor leaves the field unset, so a
 * later call tries the load again.
 */
package com.quarelio.android.base.xmpp.smack.services.conf;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GatewayServerConfig {

    private static volatile GatewayServerConfig instance;
    private Map<String, String> configs;

    public static GatewayServerConfig getInstance() throws IOException {
        if (instance == null) {
            synchronized (GatewayServerConfig.class) {
                if (instance == null) {
                    instance = new GatewayServerConfig();
                }
            }
        }
        return instance;
    }

    private GatewayServerConfig() throws IOException {
        byte[] binResource;
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("gateway.json")) {
            binResource = IOUtils.toByteArray(in);
        }
        // An empty resource skips parsing and leaves configs null, so getConfig then returns null
        // for every key.
        if (binResource.length > 0) {
            ObjectMapper mapper = new ObjectMapper();
            configs = mapper.readValue(binResource,
                    new TypeReference<Map<String, String>>() {
                    });
        }
    }

    public String getConfig(String specEndpoint) {
        if (configs != null) {
            return configs.get(specEndpoint);
        }

        return null;
    }
}
