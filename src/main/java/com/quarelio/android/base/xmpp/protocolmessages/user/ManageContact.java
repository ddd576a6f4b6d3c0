/*
 * Adapts a ManageContactsContact for serialization and exposes only its email and action.
 * ManageContactsMessage collects these in its request list.
 */
package com.quarelio.android.base.xmpp.protocolmessages.user;

import com.quarelio.android.base.model.user.ManageContactsContact;

public class ManageContact {
	
	ManageContactsContact contact;
	
	public ManageContact(ManageContactsContact contact) {
		this.contact = contact;
	} 
	
	public String getEmail() {
		return this.contact.getEmail();
	}
	
	public String getAction() {
		return this.contact.getAction();
	}

}
