/*
 * Immutable record of a chat invite outcome: the result, the invitee qiid, the ciid and its hash,
 * the target JID, and whether a chat intent should follow.
 */
package com.quarelio.android.base.event;

public class ChatInviteEvent {
	private String result;
	private String ciidHash;
	private String inviteeQiid;
	private boolean sendChatIntent;
	private String targetJid;
	private String ciid;

	/**
	 * The parameters come in a different order from the fields: inviteeQiid comes before ciidHash,
	 * and targetJid comes before sendChatIntent, so callers must follow this order.
	 */
	public ChatInviteEvent(String result, String inviteeQiid, String ciidHash, String targetJid, boolean sendChatIntent, String ciid) {
		this.result = result;
		this.inviteeQiid = inviteeQiid;
		this.ciidHash = ciidHash;
		this.sendChatIntent = sendChatIntent;
		this.targetJid = targetJid;
		this.ciid = ciid;
	}

	public String getCiidHash() {
		return ciidHash;
	}

	public String getTargetJid() {
		return targetJid;
	}

	public String getInviteeQiid() {
		return inviteeQiid;
	}

	public boolean shouldSendChatIntent() {
		return sendChatIntent;
	}

	public String getCiid() {
		return ciid;
	}

	public String getResult()
	{
		return result;
	}
}
