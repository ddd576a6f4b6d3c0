package com.quarelio.android.base.model.user;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.KeyShareContact;

/**
  * Interface between Key Contact model and the contact's activity part
  */
public class KeyContact
{
	private KeyShareContact contact;

	public KeyContact(KeyShareContact contact)
	{
		this.contact = contact;
	}

	/**
	  * E-mail Getter
	  *
	  * @return contact user's email
	  */
	public String getEmail()
	{
		return contact.getEmail();
	}

	/**
	  * qIID Getter
	  * 
	  * @return contact user's qIID
	  */
	public String getQIID()
	{
		return contact.getQiid();
	}

}
