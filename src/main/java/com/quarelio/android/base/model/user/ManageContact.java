package com.quarelio.android.base.model.user;

/**
  * Interface between Contact model and the contact's activity part
  */
public class ManageContact
{
	ManageContactsContact contact;

	public ManageContact(ManageContactsContact contact)
	{
		this.contact = contact;
	}

	/**
	  * Email Getter
	  * 
	  * @return contact user's email
	  */
	public String getEmail()
	{
		return contact.getEmail();
	}

	/**
	  * Action Getter
	  * 
	  * @return contact user's action
	  */
	public String getAction()
	{
		return contact.getAction();
	}

}
