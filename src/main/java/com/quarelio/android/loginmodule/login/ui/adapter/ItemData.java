package com.quarelio.android.loginmodule.login.ui.adapter;

/**
 * A row of the sample chat list: a name, a message and a picture.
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
