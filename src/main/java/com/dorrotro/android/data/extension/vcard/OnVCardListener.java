package com.dorrotro.android.data.extension.vcard;

import com.dorrotro.android.data.BaseUIListener;
import com.dorrotro.android.data.entity.AccountJid;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.Jid;

/**
 * Hears, on the main thread, of the vCards that came or failed to come.
 */
public interface OnVCardListener extends BaseUIListener {

    void onVCardReceived(AccountJid account, Jid user, VCard vCard);

    void onVCardFailed(AccountJid account, Jid user);
}
