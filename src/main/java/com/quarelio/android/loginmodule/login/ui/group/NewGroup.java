package com.quarelio.android.loginmodule.login.ui.group;

import com.dorrotro.android.data.roster.RosterContact;

/**
 * A roster contact as a row of the new group screen: its name, whether it is ticked, its image.
 */
public class NewGroup {

    private final String title;
    private boolean check;
    private final int imageRes;
    private final RosterContact contact;

    public NewGroup(String title, boolean check, int imageRes, RosterContact contact) {
        this.title = title;
        this.check = check;
        this.imageRes = imageRes;
        this.contact = contact;
    }

    public String getTitle() {
        return title;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public RosterContact getContact() {
        return contact;
    }
}
