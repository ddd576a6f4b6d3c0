package com.dorrotro.android.data.database.messagerealm;

import com.quarelio.android.base.common.utils.StringIntUtils;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * A stored chat message, incoming or outgoing. Queries name the fields as declared here.
 */
public class MessageItem extends RealmObject implements Serializable {

    /** The account's JID as {@link com.dorrotro.android.data.entity.AccountJid#toString()} gives it. */
    private String account;
    /** The bare JID of the chat's other side. */
    private String user;
    private String text;
    /** Set for a message that tells of an action rather than carrying text. */
    private String action;
    private long timestamp;
    private boolean incoming;
    private boolean sent;
    private boolean read;
    private boolean error;
    private boolean delivered;
    private boolean acknowledged;
    private boolean forwarded;
    private boolean receivedFromMessageArchive;
    /** The stanza id that the message went or came with; a read marker names it. */
    private String stanzaId;
    /** Set for a file message, whose text carries the file's link. */
    private String fileName;
    private long fileSize;

    public MessageItem() {
    }

    public MessageItem(String account, String user, String text, boolean incoming, String stanzaId, long timestamp) {
        this.account = account;
        this.user = user;
        this.text = text;
        this.incoming = incoming;
        this.stanzaId = stanzaId;
        this.timestamp = timestamp;
        if (text.contains("filelink")) {
            fileName = StringIntUtils.getFileName(text);
            fileSize = StringIntUtils.getFileSize(text);
        }
    }

    public String getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public String getAction() {
        return action;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public boolean isReceivedFromMessageArchive() {
        return receivedFromMessageArchive;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }
}
