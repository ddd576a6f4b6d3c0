/*
 * Models leaving a group: challenge, group name, result and the contacts concerned, each a
 * GroupContacts holding only email and qiid. Two decodeData overloads build it, one from the Gson
 * LinkedTreeMap in a NewMessage, the other from a Jackson JsonNode whose contacts array is
 * re-parsed with org.json. Unlike CreateGroupMessage, the contact list starts out empty rather
 * than null.
 */
package com.quarelio.android.base.xmpp.protocolmessages.groups;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LeaveGroupMessage {
    public static final String keyword = "LGRP";

    private String xorChallenge;
    private String xorGroupName;
    /**
     * Starts as an empty list, so getContacts returns non-null unless setContacts(null) is called;
     * in that case addContact creates a new list.
     */
    private List<GroupContacts> contacts = new ArrayList<GroupContacts>();
    private String result;


    public LeaveGroupMessage() {
    }

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public String getXorGroupName() {
        return xorGroupName;
    }

    public void setXorGroupName(String xorGroupName) {
        this.xorGroupName = xorGroupName;
    }

    public List<GroupContacts> getContacts() {
        return contacts;
    }

    public void setContacts(List<GroupContacts> contacts) {
        this.contacts = contacts;
    }

    public void addContact(GroupContacts contact) {
        if (null == contacts) {
            this.contacts = new ArrayList<GroupContacts>();
        }
        contacts.add(contact);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Returns the payload itself when it already has this type; anything else is cast to
     * LinkedTreeMap without a check. Only email and qiid are read from each contact, so any result
     * or owner data on a contact is not kept.
     */
    public static LeaveGroupMessage decodeData(NewMessage msg) {
        if (msg.getData() instanceof LeaveGroupMessage) {
            return (LeaveGroupMessage) (msg.getData());
        }

        LinkedTreeMap<String, Object> dataMap = (LinkedTreeMap<String, Object>)msg.getData();
        LeaveGroupMessage ret0 = new LeaveGroupMessage();

        ret0.setXorChallenge((String)dataMap.get("xorChallenge"));
        ret0.setXorGroupName((String)dataMap.get("xorGroupName"));
        ret0.setResult((String)dataMap.get("result"));

        // An absent contacts key leaves the initial empty list in place.
        Object contacts0 = dataMap.get("contacts");
        if (null != contacts0) {
            for (int idx = 0; idx < ((ArrayList)contacts0).size(); idx++) {
                LinkedTreeMap<String, Object> elemer0 = (LinkedTreeMap<String, Object>)(((ArrayList)contacts0).get(idx));
                String email0 = (String)elemer0.get("email");
                String qid0 = (String)elemer0.get("qiid");

                ret0.addContact(new GroupContacts(email0, qid0));
            }
        }

        return ret0;
    }

    /**
     * Returns an object rather than null. A null node gives null fields and an empty contact list.
     * A JSONException is printed, and the fields and contacts read before it are kept.
     */
    public static LeaveGroupMessage decodeData(JsonNode data) {
        LeaveGroupMessage ret0 = new LeaveGroupMessage();

        if (data == null) {
            return ret0;
        }

        try {
            // Each field is set only when its key exists; the others stay null.
            if (null != data.get("xorChallenge")) { ret0.setXorChallenge(data.get("xorChallenge").asText()); }
            if (null != data.get("xorGroupName")) { ret0.setXorGroupName(data.get("xorGroupName").asText()); }
            if (null != data.get("result")) { ret0.setResult(data.get("result").asText()); }

            // contacts may be absent, in which case no contacts are added.
            JSONArray contacts = null != data.get("contacts") ? new JSONArray(data.get("contacts").toString()) : new JSONArray();
            // A contacts value that is not an array throws in the JSONArray constructor before
            // this loop. An element that is not an object throws from getJSONObject, which ends
            // the loop and keeps the earlier contacts.
            for (int i = 0; i < contacts.length(); i++) {
                // org.json opt returns null on a missing key. A contact lacking email or
                // qiid is added with that field null.
                String email0 = null != contacts.getJSONObject(i).opt("email") ? contacts.getJSONObject(i).opt("email").toString(): null;
                String qid0 = null != contacts.getJSONObject(i).opt("qiid") ? contacts.getJSONObject(i).opt("qiid").toString(): null;
                ret0.addContact(new GroupContacts(email0, qid0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret0;
    }
}
