package com.quarelio.android.base.event;

import com.quarelio.android.base.xmpp.smack.model.Connection;

/**
 * Posted when an authentication attempt ends, with its result and, for chat logins, the
 * connection.
 */
public class LoginEvent {
	private String username;
	private String email;
	private String result;
	private String password;
	private String qiUrl;
	private Connection connection;

	public LoginEvent(String username, String email, String result, String password, String qiUrl, Connection connection) {
		this.username = username;
		this.email = email;
		this.result = result;
		this.password = password;
		this.qiUrl = qiUrl;
		this.connection = connection;
	}

	public String getResult() {
		return result;
	}
}
