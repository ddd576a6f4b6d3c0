/*
 * Carries a cleanup exchange tagged with the keyword clup: a result string and a list of
 * CleanupFiles. getJson writes it as JSON, and decodeData partly rebuilds it.
 */
package com.quarelio.android.base.xmpp.protocolmessages.cleanup;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class CleanupMessage {
    public static final String keyword = "clup";
    private String result;
    /**
     * Starting with an empty list lets addFile work without a call to setFiles; after setFiles,
     * addFile appends to whatever list was stored.
     */
    private List<CleanupFiles> files = new ArrayList<>();

    public List<CleanupFiles> getFiles() {
        return files;
    }

    public void setFiles(List<CleanupFiles> files) {
        this.files = files;
    }

    public void addFile(CleanupFiles file)
    {
        this.files.add(file);
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }

    public String getJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this, getClass());
    }

    /**
     * Only result is read from the Gson-parsed map, so the decoded message always has an empty
     * files list.
     */
    public static CleanupMessage decodeData(Message message){

        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) message.getData();

        CleanupMessage cleanupMessage = new CleanupMessage();
        cleanupMessage.setResult((String) data.get("result"));

        return cleanupMessage;
    }
}
