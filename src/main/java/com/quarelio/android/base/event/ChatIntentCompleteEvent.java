/*
 * Holds the ciid and acceptee JID reported when a chat intent completes; only the ciid can be
 * replaced after construction.
 */
package com.quarelio.android.base.event;

public class ChatIntentCompleteEvent {
	private String ciid;
	private String accepteeJid;

	public ChatIntentCompleteEvent(String ciid, String accepteeJid) {
		this.ciid = ciid;
		this.accepteeJid = accepteeJid;
	}

	public String getCiid() {
		return ciid;
	}

	public void setCiid(String ciid) {
		this.ciid = ciid;
	}

	public String getAccepteeJid() {
		return accepteeJid;
	}
}
