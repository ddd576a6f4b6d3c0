/*
 * One share entry: an id with an optional file, contact and FileInfo, four Integer flags and a
 * result string. Flags stay nullable Integers, and the boolean helpers turn them into true or
 * false, treating null or any value of zero or less as false.
 */
package com.quarelio.android.base.xmpp.protocolmessages.crypto;

import com.quarelio.android.base.xmpp.smack.model.FileInfo;

public class ShareV2Pairing {
    private ShareV2File file;
    private ShareV2Contact contact;
    private Integer readOnly;
    private Integer sendEmail;
    private Integer sendFileInfo;
    private Integer qloudShare;
    /**
     * A primitive int, so it defaults to 0 rather than null when only the fields are set.
     */
    private int id;
    private FileInfo fileInfo = null;
    private String result;

    public ShareV2Pairing(int id, ShareV2File file, ShareV2Contact contact, Integer readOnly, Integer sendEmail, Integer sendFileInfo, Integer qloudShare) {
        this.id = id;
        this.file = file;
        this.contact = contact;
        this.readOnly = readOnly;
        this.sendEmail = sendEmail;
        this.sendFileInfo = sendFileInfo;
        this.qloudShare = qloudShare;
    }

    /**
     * Result-only form: file, contact, flags and fileInfo stay null, so isReadOnly, sendEmail and
     * sendFileInfo all return false.
     */
    public ShareV2Pairing(int id, String result)
    {
        this.id = id;
        this.result = result;
    }

    public ShareV2File getFile() {
        return file;
    }

    public void setFile(ShareV2File file) {
        this.file = file;
    }

    public ShareV2Contact getContact() {
        return contact;
    }

    public void setContact(ShareV2Contact contact) {
        this.contact = contact;
    }

    public Integer getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Integer readOnly) {
        this.readOnly = readOnly;
    }

    public Integer getSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(Integer sendEmail) {
        this.sendEmail = sendEmail;
    }

    public Integer getSendFileInfo() {
        return sendFileInfo;
    }

    public void setSendFileInfo(Integer sendFileInfo) {
        this.sendFileInfo = sendFileInfo;
    }

    public Integer getQloudShare() {
        return qloudShare;
    }

    public void setQloudShare(Integer qloudShare) {
        this.qloudShare = qloudShare;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isReadOnly() {
        // Positive means true: 1 gives true, while 0, -1 or null give false. The null check comes
        // first so that a null Integer is never unboxed.
        return (null != readOnly && readOnly > 0 );
    }

    public boolean sendEmail() {
        return (null != sendEmail && sendEmail > 0 );
    }

    public boolean sendFileInfo() {
        return (null != sendFileInfo && sendFileInfo > 0 );
    }
}
