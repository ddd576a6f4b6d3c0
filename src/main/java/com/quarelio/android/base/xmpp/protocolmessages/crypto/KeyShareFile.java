package com.quarelio.android.base.xmpp.protocolmessages.crypto;

/**
 * One key named in an UNSH request: its keyuid masked over length hex digits, with the file id
 * when there is one, and isFile (1 for a file key).
 */
public class KeyShareFile {
    private Integer length;
    private String xorChecksum;
    private Integer fileId;
    private Integer isFile;

    public KeyShareFile(Integer length, String xorChecksum, Integer fileId, Integer isFile) {
        this.length = length;
        this.xorChecksum = xorChecksum;
        this.fileId = fileId;
        this.isFile = isFile;
    }
}
