/*
 * Represents a QLDL message that carries a transaction number, a path, a status and a list of
 * FilePart entries, and converts it to and from JSON. getJson serialises the whole object with
 * Gson. decodeData reads transaction, path and status from the message's Gson map and parses the
 * fileParts entry, which is itself JSON text, into FileParts with Jackson.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.download;

import com.quarelio.android.base.model.file.FilePart;
import com.quarelio.android.base.model.messages.Message;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.util.ArrayList;

public class ServerDownloadMessage {

    public static final String keyword = "QLDL";

    private Integer transaction;
    private String path;
    private ArrayList<FilePart> parts;

    private String status;

    public Integer getTransaction() {
        return transaction;
    }

    public void setTransaction(Integer transaction) {
        this.transaction = transaction;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<FilePart> getParts() {
        return parts;
    }

    public void setParts(ArrayList<FilePart> parts) {
        this.parts = parts;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ServerDownloadMessage() {

    }

    /**
     * Gson uses the field names as JSON keys, so the list is written under parts, while decodeData
     * reads it from fileParts.
     */
    public String getJson() {
        Gson son = new Gson();
        String convertedJson = son.toJson(this, this.getClass());

        return convertedJson;
    }

    public static ServerDownloadMessage decodeData(Message retMsg) {

        Gson son = new Gson();
        LinkedTreeMap mapData = (LinkedTreeMap) retMsg.getData();

        ServerDownloadMessage serverDownloadMessage = new ServerDownloadMessage();

        // transaction must be a numeric string. A Double from Gson throws ClassCastException, and
        // a missing key makes parseInt throw NumberFormatException.
        serverDownloadMessage.setTransaction(Integer.parseInt((String) mapData.get("transaction")));
        serverDownloadMessage.setPath((String) mapData.get("path"));
        serverDownloadMessage.setStatus((String) mapData.get("status"));

        ArrayList<FilePart> fileParts = new ArrayList<>();

        // The parts list arrives as JSON text nested inside the map rather than as a parsed list.
        String fileStr = (String) mapData.get("fileParts");

        System.out.println("FileParts Json: " + fileStr);

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // Jackson builds an ArrayList of FilePart from that text. When parsing throws an
            // IOException, which includes malformed JSON, the empty list created above is kept and
            // no error is reported.
            fileParts = objectMapper.readValue(fileStr,
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, FilePart.class));
        } catch (IOException e) {

        }

        serverDownloadMessage.setParts(fileParts);
        return serverDownloadMessage;
    }
}
