/*
 * Holds the identities a file is shared with, as KeyContact entries, together with file id, share
 * flags and a checksum string. setShare appends one contact and creates the list on first use,
 * while setShares replaces the whole list. decodeData reads readOnly and the shares array from a
 * Gson-parsed map. It builds a KeyShareContact from each entry's email and qiid, wraps it in a
 * KeyContact and installs the resulting list.
 */
package com.quarelio.android.base.xmpp.protocolmessages.user;

import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.user.KeyContact;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.KeyShareContact;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * This message retrieves the shared identities (QIIDs) with which the file is associated.
 */
public class GetShareListMessage {

	public static String keyword = "SHLS";

	private ArrayList<KeyContact> shares;

	private KeyContact contact;

	/**
	 * Stored as a boxed Integer while getFileId returns int. Calling the getter before setFileId
	 * unboxes null and throws NullPointerException.
	 */
	private Integer fileId;

	private int qloudShare;

	private int readOnly;

	private String xorChecksum;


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

	public int getFileId() {
		return fileId;
	}

	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}

	public int getQloudShare() {
		return qloudShare;
	}

	public void setQloudShare(int qloudShare) {
		this.qloudShare = qloudShare;
	}

	public void setShares(ArrayList<KeyContact> shares) {
		this.shares = shares;
	}

	public ArrayList<KeyContact> getShares() {
		return shares;
	}

	/**
	 * Also records the most recently added contact in the contact field. Repeated calls accumulate
	 * entries rather than replacing the list.
	 */
	public void setShare(KeyContact contact) {
		this.contact = contact;
		if (shares == null) {
			shares = new ArrayList<>();
		}
		shares.add(contact);
	}

	public static GetShareListMessage decodeData(final Message message) {
		GetShareListMessage fl = new GetShareListMessage();
		@SuppressWarnings("unchecked")
		LinkedTreeMap<String, Object> ltm = (LinkedTreeMap<String, Object>) message.getData();
		// The shares value is cast to ArrayList in the loop, so a missing shares key throws
		// NullPointerException there.
		Object obj = ltm.get("shares");

		// Gson parses JSON numbers as Double
		Double d = (Double) ltm.get("readOnly");
		// A missing readOnly key leaves d null, and this unboxing throws NullPointerException. A
		// value such as 1.0 becomes 1.
		int readOnly = d.intValue();
		fl.setReadOnly( readOnly );

		ArrayList<KeyContact> shares = new ArrayList<>();

		// Format message with array list
		for (int index = 0; index < ((ArrayList<?>) obj).size(); index++) {

			// Get contact at index
			@SuppressWarnings("unchecked")
			LinkedTreeMap<String, Object> l =
					(LinkedTreeMap<String, Object>) ((LinkedTreeMap<String, Object>) ((ArrayList<?>) obj).get(index)).get("contact");


			// Each share entry must be a map holding a contact map with email and qiid. A missing
			// one throws NullPointerException from toString.
			String email = l.get("email").toString();  
			String qiid = l.get("qiid").toString();  
			KeyShareContact contact = new KeyShareContact(email,qiid);
			
			shares.add( new KeyContact(contact) );
		}
		// fileId, qloudShare and xorChecksum are not read from the message and keep their
		// defaults.
		fl.setShares(shares);
		return fl;

	}

}
