/*
 * Carries a file upload tagged "QLUP": XOR challenge and checksum, file name, size, directory id,
 * previous version, result, and six xor values, each with a Base64 counterpart. Two decoders build
 * it. One works from a NewMessage's payload, which may already be an UploadMessage or a Gson
 * LinkedTreeMap of Strings. The other works from a Jackson JsonNode and fills only the plain file
 * fields. getJson serializes the object back with Gson, so a decode followed by getJson keeps only
 * the fields the decoder set.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.upload;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class UploadMessage {


    private String xorChallenge;
    private String xorChecksum;
    /**
     * fileSize, dirId and oldVersion are boxed so that an absent value stays null, which getJson
     * omits, rather than defaulting to 0.
     */
    private Long fileSize;
    private String fileName;
    private Integer dirId;
    private Integer oldVersion;  //OldVersion of the file


    private String result;


    /**
     * Six transport values that the map decoder reads as raw strings; the JsonNode decoder never
     * sets them.
     */
    private String xorTransaction;
    private String xorQiPort;
    private String xorQi;
    private String xorPort;
    private String xorRepo;
    private String xorFileId;

    /**
     * Base64 companions of the six values above, copied only when their keys are present.
     */
    private String xorTransactionBase64;
    private String xorQiPortBase64;
    private String xorQiBase64;
    private String xorPortBase64;
    private String xorRepoBase64;
    private String xorFileIdBase64;



    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public String getXorChecksum() {
        return xorChecksum;
    }

    public void setXorChecksum(String xorChecksum) {
        this.xorChecksum = xorChecksum;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getDirId() {
        return dirId;
    }

    public void setDirId(Integer dirId) {
        this.dirId = dirId;
    }

    public Integer getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(Integer oldVersion) {
        this.oldVersion = oldVersion;
    }

    public String getXorTransaction() {
        return xorTransaction;
    }

    public void setXorTransaction(String xorTransaction) {
        this.xorTransaction = xorTransaction;
    }

    public String getXorQiPort() {
        return xorQiPort;
    }

    public void setXorQiPort(String xorQiPort) {
        this.xorQiPort = xorQiPort;
    }

    public String getXorQi() {
        return xorQi;
    }

    public void setXorQi(String xorQi) {
        this.xorQi = xorQi;
    }

    public String getXorPort() {
        return xorPort;
    }

    public void setXorPort(String xorPort) {
        this.xorPort = xorPort;
    }

    public String getXorRepo() {
        return xorRepo;
    }

    public void setXorRepo(String xorRepo) {
        this.xorRepo = xorRepo;
    }

    public String getXorFileId() {
        return xorFileId;
    }

    public void setXorFileId(String xorFileId) {
        this.xorFileId = xorFileId;
    }

    public String getXorTransactionBase64() {
        return xorTransactionBase64;
    }

    public void setXorTransactionBase64(String xorTransactionBase64) {
        this.xorTransactionBase64 = xorTransactionBase64;
    }

    public String getXorQiPortBase64() {
        return xorQiPortBase64;
    }

    public void setXorQiPortBase64(String xorQiPortBase64) {
        this.xorQiPortBase64 = xorQiPortBase64;
    }

    public String getXorQiBase64() {
        return xorQiBase64;
    }

    public void setXorQiBase64(String xorQiBase64) {
        this.xorQiBase64 = xorQiBase64;
    }

    public String getXorPortBase64() {
        return xorPortBase64;
    }

    public void setXorPortBase64(String xorPortBase64) {
        this.xorPortBase64 = xorPortBase64;
    }

    public String getXorRepoBase64() {
        return xorRepoBase64;
    }

    public void setXorRepoBase64(String xorRepoBase64) {
        this.xorRepoBase64 = xorRepoBase64;
    }

    public String getXorFileIdBase64() {
        return xorFileIdBase64;
    }

    public void setXorFileIdBase64(String xorFileIdBase64) {
        this.xorFileIdBase64 = xorFileIdBase64;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Same keyword string as ServerUploadMessage.keyword.
     */
    public static final String keyword = "QLUP";

    /**
     * Gson names keys after the fields, skips nulls and skips the static keyword.
     */
    public String getJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this, this.getClass());
        return json;
    }

    /**
     * Returns the payload itself when it is already an UploadMessage, as the same object rather
     * than a copy. It builds a new instance from a LinkedTreeMap, and returns null for any other
     * payload, including a null one.
     */
    public static UploadMessage decodeData(NewMessage message){



        Object data = message.getData();
        UploadMessage uploadMessage;

        if(data instanceof UploadMessage){
            return (UploadMessage)data;
        }
        else if(data instanceof LinkedTreeMap) {
            // Map values must be Strings, or the implicit cast fails with ClassCastException.
            // Absent keys give null through get.
            LinkedTreeMap<String, String> dataMap = (LinkedTreeMap<String, String>) message.getData();
            uploadMessage = new UploadMessage();
            uploadMessage.setXorChallenge(dataMap.get("xorChallenge"));
            uploadMessage.setXorChecksum(dataMap.get("xorChecksum"));
            uploadMessage.setFileName(dataMap.get("fileName"));

            // Numeric fields are parsed only when their key is present, so a missing "fileSize"
            // leaves null. "2048" becomes 2048L, while "2048.0" throws NumberFormatException.
            if (dataMap.get("fileSize") != null) {
                uploadMessage.setFileSize(Long.parseLong(dataMap.get("fileSize")));
            }
            String dirId;
            dirId = dataMap.get("dirId");
            // Same rule: a dirId of "42" becomes 42, and an absent key keeps null.
            if (dirId != null){
                uploadMessage.setDirId(Integer.parseInt(dirId));
            }

            String oldVersion;
            oldVersion = dataMap.get("oldVersion");
            if (oldVersion != null){
                uploadMessage.setOldVersion(Integer.parseInt(oldVersion));
            }

            String xorQiPort;
            xorQiPort = dataMap.get("xorQiPort");

            // The new object's string fields start as null, so these null checks only skip a
            // setter call. The result is the same as setting the field unconditionally.
            if (xorQiPort != null){
                uploadMessage.setXorQiPort(xorQiPort);
            }

            String xorQi;
            xorQi = dataMap.get("xorQi");
            if (xorQi != null){
                uploadMessage.setXorQi(xorQi);
            }

            // These four are copied unconditionally; a missing key still yields null.
            uploadMessage.setXorTransaction(dataMap.get("xorTransaction"));
            uploadMessage.setXorPort(dataMap.get("xorPort"));
            uploadMessage.setXorRepo(dataMap.get("xorRepo"));
            uploadMessage.setXorFileId(dataMap.get("xorFileId"));

            String xorTransactionBase64;
            xorTransactionBase64 = dataMap.get("xorTransactionBase64");
            if (xorTransactionBase64 != null){
                uploadMessage.setXorTransactionBase64(xorTransactionBase64);
            }

            String xorQiPortBase64;
            xorQiPortBase64 = dataMap.get("xorQiPortBase64");
            if (xorQiPortBase64 != null){
                uploadMessage.setXorQiPortBase64(xorQiPortBase64);
            }

            String xorQiBase64;
            xorQiBase64 = dataMap.get("xorQiBase64");
            if (xorQiBase64 != null){
                uploadMessage.setXorQiBase64(xorQiBase64);
            }

            String xorPortBase64;
            xorPortBase64 = dataMap.get("xorPortBase64");
            if (xorPortBase64 != null){
                uploadMessage.setXorPortBase64(xorPortBase64);
            }

            String xorRepoBase64;
            xorRepoBase64 = dataMap.get("xorRepoBase64");
            if (xorRepoBase64 != null){
                uploadMessage.setXorRepoBase64(xorRepoBase64);
            }

            String xorFileIdBase64;
            xorFileIdBase64 = dataMap.get("xorFileIdBase64");
            if (xorFileIdBase64 != null){
                uploadMessage.setXorFileIdBase64(xorFileIdBase64);
            }


            uploadMessage.setResult(dataMap.get("result"));


            return uploadMessage;
        }

        // Reached for any payload that is neither an UploadMessage nor a LinkedTreeMap, so callers
        // must handle null.
        return null;
    }

    /**
     * Builds a fresh object from a Jackson node and sets only the five file fields; the challenge,
     * the xor values and the result stay null. A missing key makes get return null and is skipped.
     * A key present with JSON null is not skipped and yields the text "null" or 0.
     */
    public static UploadMessage decodeData(JsonNode json){

        UploadMessage uploadMessage = new UploadMessage();

        if(json.get("xorChecksum") != null) {
            uploadMessage.setXorChecksum(json.get("xorChecksum").asText());
        }
        // asLong coerces its input: the number 2048 and the text "2048" both give 2048, while
        // non-numeric text gives 0.
        if(json.get("fileSize") != null) {
            uploadMessage.setFileSize(json.get("fileSize").asLong());
        }
        if(json.get("fileName") != null) {
            uploadMessage.setFileName(json.get("fileName").asText());
        }
        // asInt coerces the same way, so "abc" for dirId becomes 0 instead of staying null.
        if(json.get("dirId") != null) {
            uploadMessage.setDirId(json.get("dirId").asInt());
        }
        if(json.get("oldVersion") != null) {
            uploadMessage.setOldVersion(json.get("oldVersion").asInt());
        }
        return uploadMessage;
    }

}
