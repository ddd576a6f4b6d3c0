/*
 * Lists three chat content kinds, each tied to a three-digit numeric code that is exposed either
 * as an int or as its decimal string.
 */
package com.quarelio.android.base.xmpp.smack.models;

public enum ChatContentType {
    TEXT(100),
    FILE(101),
    AUTO_SWITCH(102);

    private final int id;

    private ChatContentType(int id) {
        // A code outside 100 to 999 stops the enum from initializing.
        if (id < 100 || id > 999) {
            throw new AssertionError("ChatContentType Id must contain exactly three digits");
        }

        this.id = id;
    }

    public int getValue() { return id; }

    public String getStrValue() { return String.valueOf(id); }


}
