/*
 * Models a group-creation request and its reply: challenge, group name, auth code, a
 * declineOwnership flag, the contacts to add and the per-contact results. getJson serializes it
 * with Gson. Two decodeData overloads rebuild it, one from the Gson LinkedTreeMap held in a
 * NewMessage, the other from a Jackson JsonNode whose arrays are re-parsed with org.json. The two
 * paths read the owner flag from different keys, isOwner versus is_owner. Only the JsonNode path
 * catches JSONException and returns what it built so far.
 */
package com.quarelio.android.base.xmpp.protocolmessages.groups;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateGroupMessage {
    public static final String keyword = "CGRP";

    private String xorChallenge;
    private String xorGroupName;
    private Integer declineOwnership;
    private String xorAuthCode;
    /**
     * contacts is null until setContacts or the first addContact; results is only ever replaced
     * whole, through setResults.
     */
    private List<GroupContacts> contacts;
    private List<GroupContacts> results;


    public CreateGroupMessage() {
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

    public Integer getDelineOwnership() {
        return declineOwnership;
    }

    public void setDeclineOwnership(Integer declineOwnership) {
        this.declineOwnership = declineOwnership;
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

    public String getXorAuthCode() {
        return xorAuthCode;
    }

    public void setXorAuthCode(String xorAuthCode) {
        this.xorAuthCode = xorAuthCode;
    }

    public List<GroupContacts> getResults() {
        return results;
    }

    public void setResults(List<GroupContacts> results) {
        this.results = results;
    }

    /**
     * Null fields, such as an unset results list, are left out of the Gson output.
     */
    public String getJson() {
        Gson gson0 = new Gson();
        String data0 = gson0.toJson(this, this.getClass());

        return data0;
    }

    /**
     * Any payload that is not already a CreateGroupMessage must be a LinkedTreeMap, since it is
     * cast below without a check.
     */
    public static CreateGroupMessage decodeData(NewMessage msg) {
        if (msg.getData() instanceof CreateGroupMessage) {
            return (CreateGroupMessage) (msg.getData());
        }

        LinkedTreeMap<String, Object> dataMap = (LinkedTreeMap<String, Object>)msg.getData();
        CreateGroupMessage ret0 = new CreateGroupMessage();

        ret0.setXorChallenge((String)dataMap.get("xorChallenge"));
        ret0.setXorGroupName((String)dataMap.get("xorGroupName"));
        {
            // declineOwnership is expected here as a digit string: "1" becomes 1, an absent key
            // leaves the field null, and non-integer text makes parseInt throw
            // NumberFormatException.
            String tmp0 = (String)dataMap.get("declineOwnership");
            if (null != tmp0) { ret0.setDeclineOwnership(Integer.parseInt(tmp0)); }
        }
        ret0.setXorAuthCode((String)dataMap.get("xorAuthCode"));

        Object contacts0 = dataMap.get("contacts");
        if (null != contacts0) {
            for (int idx = 0; idx < ((ArrayList)contacts0).size(); idx++) {
                LinkedTreeMap<String, Object> elemer0 = (LinkedTreeMap<String, Object>)(((ArrayList)contacts0).get(idx));
                String email0 = (String)elemer0.get("email");
                String qid0 = (String)elemer0.get("qiid");
                String res0 = (String)elemer0.get("result");
                // The owner flag comes from the isOwner key as a digit string, so "0" gives 0;
                // when the key is absent the contact keeps a null is_owner.
                String isOwner0 = (String)elemer0.get("isOwner");
                Integer isOwner_O = null;
                if (null != isOwner0) { isOwner_O = Integer.parseInt(isOwner0); }
                ret0.addContact(new GroupContacts(email0, qid0, res0, isOwner_O));
            }
        }

        Object results0 = dataMap.get("results");
        if (null != results0) {
            // Results are collected into a separate list and set once, so they never mix with
            // contacts and carry no owner flag.
            List<GroupContacts> results00 = new ArrayList<GroupContacts>();
            for (int idx = 0; idx < ((ArrayList)results0).size(); idx++) {
                LinkedTreeMap<String, Object> elemer0 = (LinkedTreeMap<String, Object>)(((ArrayList)results0).get(idx));
                String email0 = (String)elemer0.get("email");
                String qid0 = (String)elemer0.get("qiid");
                String res0 = (String)elemer0.get("result");

                results00.add(new GroupContacts(email0, qid0, res0));
            }
            ret0.setResults(results00);
        }


        return ret0;
    }

    /**
     * Returns an object rather than null. A null node gives an empty message, and a JSONException
     * stops parsing but keeps the fields and contacts read before it.
     */
    public static CreateGroupMessage decodeData(JsonNode data) {
        CreateGroupMessage ret0 = new CreateGroupMessage();

        if (data == null) {
            return ret0;
        }

        try {
            if (null != data.get("xorChallenge")) { ret0.setXorChallenge(data.get("xorChallenge").asText()); }
            if (null != data.get("xorGroupName")) { ret0.setXorGroupName(data.get("xorGroupName").asText()); }
            // asInt accepts a number or numeric text, so 1 and "1" both give 1.
            if (null != data.get("declineOwnership")) { ret0.setDeclineOwnership(data.get("declineOwnership").asInt()); }
            if (null != data.get("xorAuthCode")) { ret0.setXorAuthCode(data.get("xorAuthCode").asText()); }

            // contacts may be absent, in which case no contacts are added.
            JSONArray contacts = null != data.get("contacts") ? new JSONArray(data.get("contacts").toString()) : new JSONArray();
            // The array comes from the Jackson node's JSON text re-parsed by org.json. A contacts
            // value that is not an array throws JSONException before this loop is reached.
            for (int i = 0; i < contacts.length(); i++) {
                // A contact lacking email, qiid or result gets null for it.
                String email0 = contacts.getJSONObject(i).has("email") ? contacts.getJSONObject(i).get("email").toString(): null;
                String qid0 = contacts.getJSONObject(i).has("qiid") ? contacts.getJSONObject(i).get("qiid").toString(): null;
                String res0 = contacts.getJSONObject(i).has("result") ? contacts.getJSONObject(i).get("result").toString(): null;
                // Here the owner flag is read from is_owner with getInt, which throws
                // JSONException when the value cannot be read as an int; contacts added before
                // that element remain.
                Integer isOwner_O = contacts.getJSONObject(i).has("is_owner") ? contacts.getJSONObject(i).getInt("is_owner"): null;
                ret0.addContact(new GroupContacts(email0, qid0, res0, isOwner_O));
            }
            // Unlike contacts, results stays null when its key is absent, instead of becoming an
            // empty list.
            if (null != data.get("results")) {
                JSONArray results = new JSONArray(data.get("results").toString());
                List<GroupContacts> results00 = new ArrayList<GroupContacts>();
                for (int i = 0; i < results.length(); i++) {
                    String email0 = results.getJSONObject(i).has("email") ? results.getJSONObject(i).get("email").toString(): null;
                    String qid0 = results.getJSONObject(i).has("qiid") ? results.getJSONObject(i).get("qiid").toString(): null;
                    String res0 = results.getJSONObject(i).has("result") ? results.getJSONObject(i).get("result").toString(): null;
                    results00.add(new GroupContacts(email0, qid0, res0));
                }
                ret0.setResults(results00);
            }
        } catch (JSONException e) {
            // The error is only printed, and the caller still receives the partly filled object.
            e.printStackTrace();
        }

        return ret0;
    }
}
