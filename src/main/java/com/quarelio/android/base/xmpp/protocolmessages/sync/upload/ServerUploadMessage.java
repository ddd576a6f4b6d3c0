/*
 * Describes an upload tagged "QLUP": transaction number, file size, path, checksum, status and a
 * list of FileParts. decodeData turns a NewMessage's string map into this object. It parses the
 * numbers and reads the "fileParts" value, itself a JSON array held as text, with Jackson. getJson
 * goes the other way with Gson.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.upload;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.model.file.FilePart;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.util.ArrayList;

public class ServerUploadMessage {

    private Integer transaction;
    private Long fileSize;
    private String path;
    private String checksum;
    private String status;
    private ArrayList<FilePart> parts;

    public Integer getTransaction() {
        return transaction;
    }

    public void setTransaction(Integer transaction) {
        this.transaction = transaction;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<FilePart> getParts() {
        return parts;
    }

    public void setParts(ArrayList<FilePart> parts) {
        this.parts = parts;
    }

    public static final String keyword = "QLUP";

    public String getJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this, this.getClass());
        return json;
    }

    public static ServerUploadMessage decodeData(NewMessage message){
        Gson gson = new Gson();
        // The map must be a LinkedTreeMap of Strings; any other value type fails the cast.
        LinkedTreeMap<String, String> dataMap = (LinkedTreeMap<String, String>) message.getData();
        ServerUploadMessage uploadMessage = new ServerUploadMessage();
        // Both numbers arrive as text and must parse. A missing key or "12.5" throws
        // NumberFormatException, while "7" and "1048576" become 7 and 1048576L.
        uploadMessage.setTransaction(Integer.parseInt(dataMap.get("transaction")));
        uploadMessage.setFileSize(Long.parseLong(dataMap.get("fileSize")));
        uploadMessage.setPath(dataMap.get("path"));
        uploadMessage.setChecksum(dataMap.get("checksum"));
        uploadMessage.setStatus(dataMap.get("status"));
        ArrayList<FilePart>  parts = new ArrayList<FilePart>();
        String fileParts = dataMap.get("fileParts");
        System.out.println("FileParts Json: " + fileParts);
        ObjectMapper mapper  = new ObjectMapper();
        try {
            // Jackson builds an ArrayList<FilePart> from the array text, so "[]" gives an empty
            // list. A malformed array surfaces as an IllegalArgumentException that carries the raw
            // text, with the parse error as its cause.
            parts = mapper.readValue(fileParts,
                    mapper.getTypeFactory().constructCollectionType(ArrayList.class, FilePart.class));
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Could not parse fileParts: " + fileParts, ioe);
        }


        uploadMessage.setParts(parts);
        return uploadMessage;
    }

}
