package com.quarelio.android.base.model.user;

/**
 * A contact to add or delete in the contacts protocol (CNTC), named by its e-mail or qiid hash.
 */
public class ManageContactsContact {
    private String email;
    private String action;

    public ManageContactsContact(String email, String action) {
        this.email = email;
        this.action = action;
    }

    public String getEmail() { return email; }
    public String getAction() { return action; }
}
