/*
 * Carries the outcome of one registration attempt; only result can be read back, while the e-mail,
 * server URL, auth code and forceAuth are kept as given.
 */
package com.quarelio.android.base.event;

/**
 * Posted when a registration attempt ends, with its result.
 */
public class RegisterEvent {
	private String email;
	private String result;
	private String qiUrl;
	private String authCode;
	private boolean forceAuth;

	public RegisterEvent(String email, String result, String qiUrl, String authCode, boolean forceAuth) {
		this.email = email;
		this.result = result;
		this.qiUrl = qiUrl;
		this.authCode = authCode;
		this.forceAuth = forceAuth;
	}

	public String getResult() {
		return result;
	}
}
