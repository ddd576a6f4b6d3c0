/*
 * Decodes a contact-management reply from a Message's Gson data map, and collects contacts either
 * from that reply or from calls that add them one by one. decodeData copies deleteResult, then
 * turns each entry's nested contact map into a Contact. setContact wraps each Contact in a
 * ContactObj and appends it to the contacts list. The contactReq list and eQiid are filled only
 * through their setters, never by decoding.
 */
package com.quarelio.android.base.model.messages;

import com.quarelio.android.base.model.user.Contact;
import com.quarelio.android.base.model.user.ContactObj;
import com.quarelio.android.base.model.user.ManageContact;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * This message returns a list of contacts.
 */

public class ManageContactsMessage 
{
	public static final String keyword = "CNTC";
	private String deleteResult;
	private String eQiid;
	private ArrayList<ManageContact> contactReq;
	private ManageContact contactR;
	private ArrayList<ContactObj> contacts;
	private Contact contact;
		
	
	public ManageContactsMessage(){}

	public String getDeleteResult() {
		return deleteResult;
	}

	public void setDeleteResult(String deleteResult) {
		this.deleteResult = deleteResult;
	}
	
	public void seteQiid(String eQiid) {
		this.eQiid = eQiid;
	}

	public String geteQiid() {
		return eQiid;
	}
	
	public void setContactsR(ArrayList<ManageContact> contacts) {
		this.contactReq = contacts;
	}

	public ArrayList<ManageContact> getContactsR() {
		return contactReq;
	}
	
	/**
	 * Despite the name this appends rather than replaces, creating contactReq on first use.
	 */
	public void setContactR(ManageContact contact) {
		if(contactReq == null) {
			contactReq = new ArrayList<ManageContact>();
		}
		contactReq.add(contact);
	}
		
	public void setContacts(ArrayList<ContactObj> contacts)
	{
		this.contacts = contacts;
	}
	
	public ArrayList<ContactObj> getContacts()
	{
		return contacts;
	}
	
	/**
	 * Repeated calls accumulate because each one appends, creating the list on first use;
	 * setContacts replaces the whole list.
	 */
	public void setContact(Contact contact)
	{
		if(contacts == null) {
			contacts = new ArrayList<ContactObj>();
		}
		ContactObj c = new ContactObj(contact);
		contacts.add(c);
	}
	
	public static ManageContactsMessage decodeData(Message message) {
		ManageContactsMessage contactslist = new ManageContactsMessage();

        LinkedTreeMap treeMap = (LinkedTreeMap)message.getData();

		// A missing deleteResult stays null; a non-string value fails the cast with
		// ClassCastException.
		contactslist.setDeleteResult((String) treeMap.get("deleteResult"));
        
        Object cObj = treeMap.get("contacts");
			
		// A contacts array is required: if the key is absent the cast yields null and size()
		// throws NullPointerException. Every entry's contact must carry email, fname, lname, qiid,
		// company and result.
		for(int i = 0; i < ((ArrayList<LinkedTreeMap>)cObj).size(); i++)
		{
			LinkedTreeMap t = ((ArrayList<LinkedTreeMap>)cObj).get(i);
			
			Object con = t.get("contact");
				
			LinkedTreeMap treeMap1 = (LinkedTreeMap)con;
			String email = treeMap1.get("email").toString();
			String fname = treeMap1.get("fname").toString();
			String lname = treeMap1.get("lname").toString();
			String qiid = treeMap1.get("qiid").toString();
			String company = treeMap1.get("company").toString();
			String result = treeMap1.get("result").toString();
			// The company id comes through toString of a Gson number, which is a Double, so 12
			// arrives as "12.0"; parsing it as a double and truncating gives 12, and a plain "12"
			// parses the same way.
			int companyId = (int) Double.parseDouble(company);
			
			Contact contact = new Contact(email, fname, lname, qiid, companyId, result);
			
			contactslist.setContact(contact);						
		}

		return contactslist;
	}
}
