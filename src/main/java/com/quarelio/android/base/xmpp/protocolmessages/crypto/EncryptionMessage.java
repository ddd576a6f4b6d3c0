package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.internal.LinkedTreeMap;

/**
 * ENCR payload. M2 carries the masked challenge and key parts, M3 the masked checksum, file name,
 * size and header, M4 the server's success text.
 */
public class EncryptionMessage {
    public static final String keyword = "ENCR";

    private String xorChallenge;
    private String xorKPart2;
    private String xorKPart4;
    private String xorChecksum;
    private String filename;
    private long filesize;
    private String header;
    private String success;

    public String getXorChallenge() { return xorChallenge; }
    public void setXorChallenge(String xorChallenge) { this.xorChallenge = xorChallenge; }

    public String getXorKPart2() { return xorKPart2; }
    public void setXorKPart2(String xorKPart2) { this.xorKPart2 = xorKPart2; }

    public String getXorKPart4() { return xorKPart4; }
    public void setXorKPart4(String xorKPart4) { this.xorKPart4 = xorKPart4; }

    public String getXorChecksum() { return xorChecksum; }
    public void setXorChecksum(String xorChecksum) { this.xorChecksum = xorChecksum; }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }

    public long getFilesize() { return filesize; }
    public void setFilesize(long filesize) { this.filesize = filesize; }

    public String getHeader() { return header; }
    public void setHeader(String header) { this.header = header; }

    public String getSuccess() { return success; }
    public void setSuccess(String success) { this.success = success; }

    /**
     * Data that already is an EncryptionMessage (the IQ path) is returned as it is; a Gson map
     * (the JSON path) is read key by key. Anything else gives null.
     */
    public static EncryptionMessage decodeData(NewMessage message) {
        Object o = message.getData();
        if (o instanceof EncryptionMessage) {
            return (EncryptionMessage) o;
        }
        if (!(o instanceof LinkedTreeMap)) {
            return null;
        }
        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) o;
        EncryptionMessage result = new EncryptionMessage();
        result.setXorChallenge((String) map.get("xorChallenge"));
        result.setXorKPart2((String) map.get("xorKPart2"));
        result.setXorKPart4((String) map.get("xorKPart4"));
        result.setXorChecksum((String) map.get("xorChecksum"));
        result.setFilename((String) map.get("filename"));
        result.setHeader((String) map.get("header"));
        result.setSuccess((String) map.get("success"));
        Object filesize = map.get("filesize");
        if (filesize != null) {
            result.setFilesize((long) Double.parseDouble(filesize.toString()));
        }
        return result;
    }
}
