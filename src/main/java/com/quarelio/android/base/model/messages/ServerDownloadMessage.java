/*
 * Decodes a download status reply: the transaction number, path, status and list of file parts.
 * decodeData reads the first three from a Message's Gson data map. It then parses the fileParts
 * value, which is itself a JSON text, into FilePart objects with Jackson. getJson serializes the
 * result back with Gson, with the parts as a nested array.
 */
package com.quarelio.android.base.model.messages;

import com.quarelio.android.base.model.file.FilePart;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This message contains the transaction, path, status and file parts of a download.
 */
public class ServerDownloadMessage {
    public static final String keyword = "QLDL";
    private Integer transaction;
    private String path;
    private ArrayList<FilePart> parts;
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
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

    public String getJson()
    {
        return new Gson().toJson(this, getClass());
    }

    public static ServerDownloadMessage decodeData(Message message)
    {
        new Gson();

        LinkedTreeMap treeMap = (LinkedTreeMap)message.getData();

        ServerDownloadMessage r = new ServerDownloadMessage();

        // The transaction arrives as a string: "42" gives 42, while "42.0" or a missing key makes
        // parseInt throw NumberFormatException, and a numeric value fails the String cast.
        r.setTransaction(Integer.parseInt((String) treeMap.get("transaction")));
        r.setPath((String) treeMap.get("path"));
        r.setStatus((String) treeMap.get("status"));
        
        ArrayList<FilePart> parts = new ArrayList<FilePart>();
        
        // fileParts holds JSON encoded as a string inside the data, so it needs a second parse
        // rather than a cast to a list.
        String fileParts = (String) treeMap.get("fileParts");
        
        System.out.println("FileParts Json: " + fileParts);

        ObjectMapper mapper = new ObjectMapper();

        try {

            // The anonymous TypeReference keeps the generic element type at runtime, so Jackson
            // builds FilePart objects instead of plain maps; the list it returns replaces the
            // empty one created above.
            parts = mapper.readValue(fileParts, new TypeReference<ArrayList<FilePart>>() {});

        } catch (IOException e) {
            // Malformed or mismatched part JSON is rethrown unchecked, with the Jackson error kept
            // as the cause, so callers of decodeData need no IOException handling.
            throw new IllegalArgumentException("Invalid fileParts JSON", e);
        }

        r.setParts(parts);

        return r;
    }

}
