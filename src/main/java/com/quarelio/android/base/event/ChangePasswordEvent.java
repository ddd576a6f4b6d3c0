/*
 * Carries the outcome of a password change as an immutable value: a success flag plus either the
 * new hash with the email, expo, kpart1 and kpart3 values, or only the new clear password.
 */
package com.quarelio.android.base.event;

public class ChangePasswordEvent {
	private boolean isSuccess;
	private String newPasswordHash;
	private String newClearPass;
	
	private String mEmail;
	private String mExpo;
	private String mKpart1;
	private String mKpart3;

	public ChangePasswordEvent(boolean isSuccess, String newPassHash, String email, String expo, String kpart1, String kpart3) {
		this.isSuccess = isSuccess;
		this.newPasswordHash = newPassHash;
		this.mEmail = email;
		this.mExpo = expo;
		this.mKpart1 = kpart1;
		this.mKpart3 = kpart3;
	}

	/**
	 * Fills only the success flag and the clear password, so getNewPasswordHash, getEmail,
	 * getExpo, getKpart1 and getKpart3 return null for such an event.
	 */
	public ChangePasswordEvent(boolean isSuccess, String newClearPass) {
		this.isSuccess = isSuccess;
		this.newClearPass = newClearPass;
	}


	public boolean isSuccess() {
		return isSuccess;
	}

	public String getNewPasswordHash() {
		return newPasswordHash;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getExpo() {
		return mExpo;
	}

	public String getKpart1() {
		return mKpart1;
	}

	public String getKpart3() {
		return mKpart3;
	}

	public String getNewClearPass() {
		return newClearPass;
	}
}
