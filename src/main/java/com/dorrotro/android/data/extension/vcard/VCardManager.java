/*
 * Keeps vCard names per bare JID and fetches each user's vCard at most once while a fetch is
 * pending or has succeeded. request claims the JID in the requested set, then loads the vCard on a
 * new thread over the account's current connection; success flows through onVCardReceived, which
 * stores the name, passes the avatar to AvatarManager and posts each OnVCardListener on the main
 * thread. Failure releases the claim so a later request tries again, and posts onVCardFailed.
 * saveVCard publishes the account's own vCard and feeds it through the same path.
 */
package com.dorrotro.android.data.extension.vcard;

import com.quarelio.android.base.common.Logger;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.extension.avatar.AvatarManager;
import com.dorrotro.xmpp.vcard.VCardProperty;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;

/**
 * The users' vCards: fetched once each in the background, their names kept and their avatars handed to
 * {@link AvatarManager}, and the {@link OnVCardListener}s told.
 */
public class VCardManager {

    private static final VCardManager instance = new VCardManager();

    private final Map<BareJid, String> names = new ConcurrentHashMap<>();
    /**
     * Bare JIDs whose vCard is being fetched or has been fetched; a failed fetch is removed.
     */
    private final Set<BareJid> requested = ConcurrentHashMap.newKeySet();

    public static VCardManager getInstance() {
        return instance;
    }

    /**
     * The name from the user's vCard, or "" while there is none.
     */
    public String getName(Jid user) {
        String name = names.get(user.asBareJid());
        return name == null ? "" : name;
    }

    /**
     * Fetches the user's vCard over the account's connection unless it was asked for already.
     */
    public void request(final AccountJid account, Jid user) {
        final BareJid bareJid = user.asBareJid();
        final AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        // add is atomic and returns false for a JID already present, so two concurrent requests
        // for one user start only one thread.
        if (accountItem == null || !requested.add(bareJid)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // loadVCard blocks until the server answers, hence the thread; a JID without a
                    // local part makes asEntityBareJidOrThrow throw IllegalStateException, caught
                    // below like a network failure.
                    onVCardReceived(account, bareJid, org.jivesoftware.smackx.vcardtemp.VCardManager
                            .getInstanceFor(accountItem.getConnection()).loadVCard(bareJid.asEntityBareJidOrThrow()));
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException
                        | SmackException.NotConnectedException | InterruptedException | IllegalStateException e) {
                    Logger.error("VCardManager - no vCard for " + bareJid + ": " + e);
                    requested.remove(bareJid);
                    for (final OnVCardListener listener : Application.getInstance().getUIListeners(OnVCardListener.class)) {
                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onVCardFailed(account, bareJid);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Publishes the account's own vCard.
     */
    public void saveVCard(AccountJid account, VCard vCard) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        org.jivesoftware.smackx.vcardtemp.VCardManager
                .getInstanceFor(AccountManager.getInstance().getAccount(account).getConnection()).saveVCard(vCard);
        // Runs only when the save returned without an exception, so the cached name and avatar
        // match what the server holds.
        onVCardReceived(account, account.getFullJid().asBareJid(), vCard);
    }

    private void onVCardReceived(final AccountJid account, final BareJid user, final VCard vCard) {
        String name = vCard.getField(VCardProperty.FN.name());
        // A vCard with FN missing or empty falls back to the first name; when both are null, the
        // name kept from earlier stays.
        if (name == null || name.isEmpty()) {
            name = vCard.getFirstName();
        }
        if (name != null) {
            names.put(user, name);
        }
        AvatarManager.getInstance().onAvatarReceived(user, vCard.getAvatar());
        for (final OnVCardListener listener : Application.getInstance().getUIListeners(OnVCardListener.class)) {
            Application.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onVCardReceived(account, user, vCard);
                }
            });
        }
    }
}
