/*
 * Adapts a Contact for serialization by forwarding email, first and last name, QIID, company id
 * and result. ManageContactsMessage wraps each Contact it receives in one of these.
 */
package com.quarelio.android.base.xmpp.protocolmessages.user;

import com.quarelio.android.base.model.user.Contact;

public class ContactObj {
	
	Contact contact;
	
	/**
	 * A null contact makes every getter throw NullPointerException.
	 */
	public ContactObj(Contact contact) {
		this.contact = contact;
	} 
	
	public String getEmail() {
		return this.contact.getEmail();
	}
	
	public String getFirstName() {
		return this.contact.getFname();
	}
	
	public String getLastName() {
		return this.contact.getLname();
	}
	
	public String getQIID() {
		return this.contact.getQiid();
	}
	
	public int getCompanyId() {
		return this.contact.getCompany();
	}
	
	public String getResult() {
		return this.contact.getResult();
	}
}
