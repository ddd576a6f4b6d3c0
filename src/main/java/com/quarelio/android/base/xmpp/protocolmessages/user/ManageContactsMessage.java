/*
 * Carries contact add and remove traffic: a delete result, an eQiid string, a list of ContactObj
 * built from Contact values, and a separate request list of ManageContact. decodeData reads
 * deleteResult and the contacts array from a Gson-parsed map. It rebuilds a Contact from each
 * entry and appends it through setContact.
 */
package com.quarelio.android.base.xmpp.protocolmessages.user;

import com.quarelio.android.base.model.user.Contact;
import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * 
 * Commands for adding and removing contacts.
 *
 */
public class ManageContactsMessage {

	public static final String keyword = "CNTC";

	private String deleteResult;

	private String eQiid;

	private ArrayList<ContactObj> contacts;

	private Contact contact;

	private ArrayList<ManageContact> contactReq;

	private ManageContact contactR;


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
	 * Despite its name, this appends to the request list and creates the list on first use, so
	 * repeated calls accumulate entries.
	 */
	public void setContactR(ManageContact contact) {
		if (contactReq == null) {
			contactReq = new ArrayList<>();
		}
		contactReq.add(contact);
	}


	public void setContacts(ArrayList<ContactObj> contacts) {
		this.contacts = contacts;
	}

	public ArrayList<ContactObj> getContacts() {
		return contacts;
	}

	/**
	 * Wraps the Contact in a ContactObj before appending, so the stored list holds adapters rather
	 * than the Contact values themselves.
	 */
	public void setContact(Contact contact) {
		if (contacts == null) {
			contacts = new ArrayList<>();
		}
		contacts.add( new ContactObj(contact));
	}


	public static ManageContactsMessage decodeData(final Message message) {
		ManageContactsMessage cm = new ManageContactsMessage();
		@SuppressWarnings("unchecked")
		LinkedTreeMap<String, Object> ltm = (LinkedTreeMap<String, Object>) message.getData();
		// The cast throws ClassCastException if deleteResult is not a string. An absent key gives
		// null.
		cm.setDeleteResult((String) ltm.get("deleteResult"));
		// A missing contacts key makes the loop's cast and size call throw NullPointerException.
		Object obj = ltm.get("contacts");


		// Format message with array list
		for (int index = 0; index < ((ArrayList<?>) obj).size(); index++) {

			// Get contact at index
			@SuppressWarnings("unchecked")
			LinkedTreeMap<String, Object> l =
					(LinkedTreeMap<String, Object>) ((LinkedTreeMap<String, Object>) ((ArrayList<?>) obj).get(index)).get("contact");

			// Every one of the six fields must be present in each contact map, or toString throws
			// NullPointerException.
			String email = l.get("email").toString();  
			String fname = l.get("fname").toString();  
			String lname = l.get("lname").toString();  
			String qiid = l.get("qiid").toString();  
			String comp = l.get("company").toString();
			String result = l.get("result").toString();
			
			// Gson delivers company as a Double, so toString gives text such as 12.0. Parsing and
			// casting then yields 12, dropping any fraction.
			int company = (int) Double.parseDouble(comp);
			
			// Entries are appended in array order, so the decoded list keeps the message's contact
			// order.
			cm.setContact( new Contact(email,fname,lname,qiid,company,result) );
		}
		return cm;
	}
}
