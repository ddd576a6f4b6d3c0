/*
 * Decodes an analytics reply whose payload Gson has already parsed into nested maps and lists.
 * decodeData walks the files array, turns each object into an AnalyticsFileList with its log
 * events as AnalyticsFileLog entries, and collects them through addFile. Only xorChallenge and the
 * files array are read from the top level.
 */
package com.quarelio.android.base.model.messages;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsMessage {
    public static final String keyword = "ALTC";
    private String xorChallenge;
    private List<AnalyticsFileList> files;
    private String error;
    private String stackTrace;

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
     * Creates the list lazily, so files stays null when a reply has no files key.
     */
    public void addFile(AnalyticsFileList file) {
        if (this.files == null) {
            this.files = new ArrayList<AnalyticsFileList>();
        }

        this.files.add(file);
    }

    public String getError() {
        return error;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public static AnalyticsMessage decodeData(final Message message) {
        // Gson maps JSON objects to LinkedTreeMap and arrays to ArrayList, which the casts below
        // rely on; a payload of any other shape throws ClassCastException.
        final LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) message.getData();
        final Object files = map.get("files");

        final AnalyticsMessage analyticsMessage = new AnalyticsMessage();
        analyticsMessage.setXorChallenge((String)map.get("xorChallenge"));

        if(files != null) {
            for (int i = 0; i < ((ArrayList<Object>) files).size(); i++) {
                final LinkedTreeMap<String, Object> fileMap = (LinkedTreeMap<String, Object>) ((ArrayList<Object>) files).get(i);
                final AnalyticsFileList file = new AnalyticsFileList();

                if(fileMap.get("fileName") != null) {
                    file.setFileName(fileMap.get("fileName").toString());
                }

                // Gson stores JSON numbers as Double, so the value is parsed from its text and
                // truncated: 42.0 becomes "42.0" and then 42, and a string "42" also works.
                if(fileMap.get("fileId") != null) {
                    file.setFileId(Double.valueOf(Double.parseDouble(fileMap.get("fileId").toString())).intValue());
                }

                // A stack trace is kept only when an error is present for that entry.
                if(fileMap.get("error") != null) {
                    file.setError(fileMap.get("error").toString(),
                            fileMap.get("stackTrace") != null ? fileMap.get("stackTrace").toString() : null);
                }

                final Object fileLog = fileMap.get("log");

                if (fileLog != null) {
                    for (int j = 0; j < ((ArrayList<Object>) fileLog).size(); j++) {
                        final LinkedTreeMap<String, Object> fileLogMap = (LinkedTreeMap<String, Object>) ((ArrayList<Object>) fileLog).get(j);
                        final AnalyticsFileLog log = new AnalyticsFileLog();
                        // Each log field is cast straight to String, so a missing key gives null
                        // but a non-string value throws.
                        log.setAction((String) fileLogMap.get("action"));
                        log.setStatus((String) fileLogMap.get("status"));
                        log.setDate((String) fileLogMap.get("date"));
                        log.setCountry((String) fileLogMap.get("country"));
                        log.setState((String) fileLogMap.get("state"));
                        log.setCity((String) fileLogMap.get("city"));
                        log.setQiid((String) fileLogMap.get("qiid"));

                        file.addLog(log);
                    }
                }

                analyticsMessage.addFile(file);
            }
        }

        return analyticsMessage;
    }
}
