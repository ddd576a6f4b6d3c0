package com.quarelio.android.loginmodule.login.ui.adapter;

/**
 * One row of a chat list: the contact's name, the last message and the avatar's drawable.
 */
public class ItemData {
    private final String name;
    private final String message;
    private final int drawableRes;

    public ItemData(String name, String message, int drawableRes) {
        this.name = name;
        this.message = message;
        this.drawableRes = drawableRes;
    }
}
