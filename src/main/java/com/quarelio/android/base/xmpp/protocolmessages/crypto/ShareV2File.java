/*
 * Mutable holder for one shared file's position, checksum string and file id, all nullable.
 * ShareV2Message.decodeData builds it from a Gson map, converting pos and fileId from Double and
 * leaving them null when absent.
 */
package com.quarelio.android.base.xmpp.protocolmessages.crypto;

public class ShareV2File {
    private Integer pos;
    private String xorChecksum;
    private Integer fileId;

    public ShareV2File(Integer pos, String xorChecksum, Integer fileId) {
        this.pos = pos;
        this.xorChecksum = xorChecksum;
        this.fileId = fileId;
    }

    public Integer getPos() {
        return pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public String getXorChecksum() {
        return xorChecksum;
    }

    public void setXorChecksum(String xorChecksum) {
        this.xorChecksum = xorChecksum;
    }

    public Integer getFileId() {
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }
}
