/*
 * Decodes a contact-share list reply from the generic Gson map held in a Message's data into
 * KeyContact objects, and also lets callers build the list one entry at a time. decodeData reads
 * the readOnly flag and, for each entry of the shares array, the nested contact's email and qiid.
 * Decoding leaves xorChecksum and qloudShare at their defaults.
 */
package com.quarelio.android.base.model.messages;

import com.quarelio.android.base.model.user.KeyContact;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.KeyShareContact;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * This message returns a list of contacts.
 */

public class GetShareListMessage
{
	public static String keyword = "SHLS";
	private int readOnly;
	private String xorChecksum;
	private int qloudShare;
	private ArrayList<KeyContact> shares;
	private KeyContact contact;
	
	public GetShareListMessage(){}

	public int getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(int readOnly) {
		this.readOnly = readOnly;
	}

	public String getXorChecksum() {
		return xorChecksum;
	}

	public void setXorChecksum(String xorChecksum) {
		this.xorChecksum = xorChecksum;
	}

	public int getQloudShare() {
		return qloudShare;
	}

	public void setQloudShare(int qloudShare) {
		this.qloudShare = qloudShare;
	}

	public void setShares(ArrayList<KeyContact> contacts)
	{
		this.shares = contacts;
	}

	public ArrayList<KeyContact> getShares() {
		return shares;
	}
	
	/**
	 * Appends to shares, creating the list on first use, and remembers the last contact added; a
	 * later setShares call replaces everything appended before.
	 */
	public void setShare(KeyContact contact)
	{
		this.contact = contact;
		if(shares == null) {
			shares = new ArrayList<KeyContact>();
		}
		shares.add(contact);
	}
	
	public static GetShareListMessage decodeData(Message message)
	{
		GetShareListMessage contactslist = new GetShareListMessage();
        LinkedTreeMap treeMap = (LinkedTreeMap)message.getData();
        
        Object cObj = treeMap.get("shares");        
			
        // Gson's untyped maps hold JSON numbers as Double, so a wire value of 1 arrives as 1.0 and
        // is truncated to 1 below; a missing readOnly key makes this unboxing throw
        // NullPointerException.
        double readOnly = (double) treeMap.get("readOnly");
         
        contactslist.setReadOnly((int)readOnly);
			
		ArrayList<KeyContact> contacts = new ArrayList<KeyContact>();
			
		// The data must contain a shares array, and each element needs a contact object with email
		// and qiid, because toString on a missing value throws.
		for(int i = 0; i < ((ArrayList<LinkedTreeMap>)cObj).size(); i++)
		{
			LinkedTreeMap t = ((ArrayList<LinkedTreeMap>)cObj).get(i);
			
			Object con = t.get("contact");
				
			LinkedTreeMap treeMap1 = (LinkedTreeMap)con;
			String email = treeMap1.get("email").toString();
			String qiid = treeMap1.get("qiid").toString();
			KeyShareContact ksc = new KeyShareContact(email, qiid);
			KeyContact contact = new KeyContact(ksc);
			
			contacts.add(contact);						
		}
		
		contactslist.setShares(contacts);
		
		return contactslist;
	}
}
