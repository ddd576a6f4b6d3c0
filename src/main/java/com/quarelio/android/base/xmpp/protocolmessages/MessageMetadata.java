/*
 * Copies the client and device metadata of a NewMessage, which Gson delivers as a LinkedTreeMap,
 * into ten string fields with plain accessors. Only decoding is provided; the class has no JSON
 * writer or protocol keyword of its own.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.google.gson.internal.LinkedTreeMap;

public class MessageMetadata {

    /**
     * Fields have package access, so classes in protocolmessages can read them without the
     * getters.
     */
    String coreVer;
    String cHostName;
    String cHostVer;
    String clientName;
    String clientVer;
    String deviceUID;
    String deviceName;
    String deviceOS;
    String deviceArch;
    String info;

    public MessageMetadata() {

    }

    public String getCoreVer() {
        return coreVer;
    }

    public void setCoreVer(String coreVer) {
        this.coreVer = coreVer;
    }

    public String getcHostName() {
        return cHostName;
    }

    public void setcHostName(String cHostName) {
        this.cHostName = cHostName;
    }

    public String getcHostVer() {
        return cHostVer;
    }

    public void setcHostVer(String cHostVer) {
        this.cHostVer = cHostVer;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientVer() {
        return clientVer;
    }

    public void setClientVer(String clientVer) {
        this.clientVer = clientVer;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getDeviceArch() {
        return deviceArch;
    }

    public void setDeviceArch(String deviceArch) {
        this.deviceArch = deviceArch;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Reads getMetadata, not getData, and needs it to be a non-null LinkedTreeMap. Each key
     * missing from the map leaves its field null, and every value is cast to String.
     */
    @SuppressWarnings("unchecked")
    public static MessageMetadata decodeData(NewMessage message)
    {
        // Because of generic erasure this unchecked cast succeeds for any LinkedTreeMap; a
        // non-string value fails only at the String casts below.
        LinkedTreeMap<String, String> meta = (LinkedTreeMap<String, String>) message.getMetadata();
        MessageMetadata result = new MessageMetadata();

        // Key names match the field names exactly, including the lower-case c in cHostName and
        // cHostVer.
        result.setCoreVer((String) meta.get("coreVer"));
        result.setcHostName((String) meta.get("cHostName"));
        result.setcHostVer((String) meta.get("cHostVer"));
        result.setClientName((String) meta.get("clientName"));
        result.setClientVer((String) meta.get("clientVer"));
        result.setDeviceUID((String) meta.get("deviceUID"));
        result.setDeviceName((String) meta.get("deviceName"));
        result.setDeviceOS((String) meta.get("deviceOS"));
        result.setDeviceArch((String) meta.get("deviceArch"));
        result.setInfo((String) meta.get("info"));
        return result;
    }

}
