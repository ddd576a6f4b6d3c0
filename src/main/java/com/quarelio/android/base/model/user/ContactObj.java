package com.quarelio.android.base.model.user;

/**
  * Interface between Contact model and the contact's activity part
  */
public class ContactObj
{
	Contact contact;

	public ContactObj(Contact contact)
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
	  * First Name Getter
	  * 
	  * @return contact user's first name
	  */
	public String getFirstName()
	{
		return contact.getFname();
	}

	/**
	  * Last Name Getter
	  * 
	  * @return contact user's last name
	  */
	public String getLastName()
	{
		return contact.getLname();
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

	/**
	  * Company Id Getter
	  * 
	  * @return contact user's company Id
	  */
	public int getCompanyId()
	{
		return contact.getCompany();
	}

	/**
	  * Result Getter
	  * 
	  * @return contact user's result
	  */
	public String getResult()
	{
		return contact.getResult();
	}
}
