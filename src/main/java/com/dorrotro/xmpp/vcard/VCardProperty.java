package com.dorrotro.xmpp.vcard;

/**
 * Names of vCard-temp fields.
 */
public enum VCardProperty {
    /** The formatted name. */
    FN
}
