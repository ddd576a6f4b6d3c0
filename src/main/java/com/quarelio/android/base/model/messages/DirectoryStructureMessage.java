/*
 * Decodes a directory-structure reply from a Gson-parsed map into a challenge value and the tree
 * as a single string. The challenge is read from the cXORv key and exposed through
 * getXorChallenge; hashChallenge is set only through its setter.
 */
package com.quarelio.android.base.model.messages;

import com.google.gson.internal.LinkedTreeMap;

public class DirectoryStructureMessage {
    public static final String keyword = "DSTR";
    private String cXORv;
    private String hashChallenge;
    private String directories;

    public void setDirectories(String directories) {
        this.directories = directories;
    }

    public String getDirectories() {
        return directories;
    }

    public String getHashChallenge() {
        return hashChallenge;
    }

    public void setHashChallenge(String hashChallenge) {
        this.hashChallenge = hashChallenge;
    }

    public String getXorChallenge() {
        return cXORv;
    }

    public void setXorChallenge(String cXORv) {
        this.cXORv = cXORv;
    }

    public static DirectoryStructureMessage decodeData(final Message message) {
        final LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) message.getData();
        final DirectoryStructureMessage directoryStructureMessage = new DirectoryStructureMessage();
        directoryStructureMessage.setXorChallenge((String) map.get("cXORv"));

        // toString keeps a string value as is, but a nested Gson map or list becomes Java's
        // {key=value} text rather than JSON; with no root key, directories stays null.
        if(map.get("root") != null) {
            directoryStructureMessage.setDirectories(map.get("root").toString());
        }

        return directoryStructureMessage;
    }
}
