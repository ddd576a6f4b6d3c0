/*
 * Pairs a result string with the targetJid of a chat intent; the result can be overwritten later,
 * but the target cannot.
 */
package com.quarelio.android.base.event;

public class ChatIntentEvent {
	private String result;
	private String targetJid;

	public ChatIntentEvent(String result, String targetJid) {
		this.result = result;
		this.targetJid = targetJid;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getTargetJid() {
		return targetJid;
	}
}
