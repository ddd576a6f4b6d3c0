/*
 * Wraps a single clear password string, fixed at construction and exposed read-only.
 */
package com.quarelio.android.base.event;

public class ForceEnterPasswordEvent {
	
	private String newClearPass;
	
	public ForceEnterPasswordEvent(String newClearPass){
		this.newClearPass = newClearPass;
	}

	public String getNewClearPass() {
		return newClearPass;
	}

}
