/*
 * Read-only bundle of group chat details: the inviter JID, name, group JID, group code, nickname
 * and a result string, all set together by the full constructor.
 */
package com.quarelio.android.base.event;

public class GroupChatEvent {
	private String inviterJid;
	private String name;
	private String groupJid;
	private String groupCode;
	private String nickname;
	private String result;

	public GroupChatEvent(String inviterJid, String name, String groupJid, String groupCode, String nickname, String result) {
		this.inviterJid = inviterJid;
		this.name = name;
		this.groupJid = groupJid;
		this.groupCode = groupCode;
		this.nickname = nickname;
		this.result = result;
	}
	/**
	 * The no-argument form leaves every field null, so each getter returns null for such an event.
	 */
	public GroupChatEvent() {
	}
	public String getInviterJid() {
		return inviterJid;
	}

	public String getName() {
		return name;
	}

	public String getGroupJid() {
		return groupJid;
	}
	public String getGroupCode() {
		return groupCode;
	}

	public String getNickname() {
		return nickname;
	}
	public String getResult() {
		return result;
	}
}
