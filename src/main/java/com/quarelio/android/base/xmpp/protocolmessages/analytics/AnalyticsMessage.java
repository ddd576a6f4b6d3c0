/*
 * Decodes an analytics message tagged with the keyword ALTC from a Message whose data Gson has
 * parsed into nested maps and lists. decodeData walks the files array, turning each map into an
 * AnalyticsFileList and each of its log maps into an AnalyticsFileLog. It collects the results
 * through addFile and addLog, which create their lists on first use.
 */
package com.quarelio.android.base.xmpp.protocolmessages.analytics;

import com.quarelio.android.base.model.messages.AnalyticsFileLog;
import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsMessage {
    public static final String keyword = "ALTC";
    private String xorChallenge;
    private List<AnalyticsFileList> files;
    private String error;
    private String stackTrace;

    public AnalyticsMessage()
    {

    }

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public List<AnalyticsFileList> getFiles() {
        return files;
    }

    public void setFiles(List<AnalyticsFileList> files) {
        this.files = files;
    }

    /**
     * files stays null until the first addFile or setFiles call, so a payload with no files key
     * yields a message whose getFiles returns null.
     */
    public void addFile(AnalyticsFileList file)
    {
        if (files == null)
        {
            files = new ArrayList<>();
        }
        files.add(file);
    }

    public String getError() {
        return error;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public static AnalyticsMessage decodeData(Message message){

        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) message.getData();
        Object obj = data.get("files");

        AnalyticsMessage nm = new AnalyticsMessage();
        nm.setXorChallenge((String) data.get("xorChallenge"));
        // When present, files must be a list of maps; an absent key skips the loop entirely.
        if (obj != null) {
            for (int i = 0; i < ((ArrayList<LinkedTreeMap<String, Object>>) obj).size(); i++) {
                LinkedTreeMap<String, Object> obj1 = ((ArrayList<LinkedTreeMap<String, Object>>) obj).get(i);

                AnalyticsFileList fileList = new AnalyticsFileList();
                if (obj1.get("fileName") != null) {
                    fileList.setFileName(obj1.get("fileName").toString());
                }
                if (obj1.get("fileId") != null) {
                    // Gson parses JSON numbers as Double, so the value goes through its string
                    // form and is truncated: 42.0 becomes 42 and 3.9 becomes 3, and a quoted "42"
                    // parses too.
                    fileList.setFileId(Double.valueOf(Double.parseDouble(obj1.get("fileId").toString())).intValue());
                }
                // stackTrace is read only when error is present, and it may itself be absent,
                // which gives a null trace.
                if (obj1.get("error") != null)
                {
                    fileList.setError(obj1.get("error").toString(),
                            obj1.get("stackTrace") != null ? obj1.get("stackTrace").toString() : null);
                }

                Object logO = obj1.get("log");
                if (logO != null) {
                    for (int j = 0; j < ((ArrayList<LinkedTreeMap<String, Object>>) logO).size(); j++) {
                        LinkedTreeMap<String, Object> log = ((ArrayList<LinkedTreeMap<String, Object>>) logO).get(j);

                        AnalyticsFileLog fileLog = new AnalyticsFileLog();
                        // Each log map must hold String values; a missing key passes null to the
                        // matching setter.
                        fileLog.setAction((String) log.get("action"));
                        fileLog.setStatus((String) log.get("status"));
                        fileLog.setDate((String) log.get("date"));
                        fileLog.setCountry((String) log.get("country"));
                        fileLog.setState((String) log.get("state"));
                        fileLog.setCity((String) log.get("city"));
                        fileLog.setQiid((String) log.get("qiid"));

                        fileList.addLog(fileLog);
                    }
                }

                nm.addFile(fileList);
            }
        }

        return nm;
    }
}
