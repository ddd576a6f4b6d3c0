/*
 * Holds device name, architecture, OS name, OS version and GUID, plus a separately stored JSON
 * string, in a lazily created singleton, and converts to and from JSON with Gson. setMetadata
 * fills the five device fields in one call. getJson serializes the whole instance, so a
 * metaDataJson that has been set is embedded in the output as an ordinary string field.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models;

import com.google.gson.Gson;

public class Metadata {

    /**
     * Being static keeps this out of getJson output. Being volatile supports the double-checked
     * creation in getInstance.
     */
    private static volatile Metadata instance = null;


    private String metaDataJson;

    private String GUID;
    private String deviceName;
    private String osxArchitecture;
    private String osName;
    private String osVersion;




    public String getGUID() {
        return GUID;
    }

    public void setGUID(String GUID) {
        this.GUID = GUID;
    }


    public String getMetaDataJson() {
        return metaDataJson;
    }

    public void setMetaDataJson(String metaDataJson) {
        this.metaDataJson = metaDataJson;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOsxArchitecture() {
        return osxArchitecture;
    }

    public void setOsxArchitecture(String osxArchitecture) {
        this.osxArchitecture = osxArchitecture;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Returns the shared instance. The class keeps its default public constructor, so any object
     * made with new is separate from this one.
     */
    public static Metadata getInstance() {
        if (instance == null) {
            synchronized (Metadata.class) {
                if (instance == null) {
                    instance = new Metadata();
                }
            }
        }
        return instance;
    }


    public void setMetadata (String deviceName, String osxArchitecture, String osName, String osVersion, String GUID)
    {
        this.deviceName = deviceName;
        this.osxArchitecture = osxArchitecture;
        this.osName = osName;
        this.osVersion = osVersion;
        this.GUID = GUID;
    }


    public String getJson() {

        Gson gson = new Gson();
        String json = gson.toJson(this, this.getClass());
        return json;
    }
    /**
     * The caller must cast the result. Gson returns null for null or empty input and leaves fields
     * missing from the JSON at their default values.
     */
    public static Object decodeJson(String json, Class c) {

        Gson gson = new Gson();
        Object object = gson.fromJson(json, c);
        return object;
    }
    /**
     * Writes the same field as setMetaDataJson, so the later of the two calls wins.
     */
    public void setMetaDataInfo(String metaDataJson) {
        this.metaDataJson = metaDataJson;
    }
}
