/*
 * Marks stored messages as read or as failed, based on incoming XMPP stanzas. Through onStanza it
 * handles error messages and displayed markers. Through the delivery receipt listener it adds to
 * each new connection, it handles receipts that also carry a displayed marker. Each update runs on
 * its own thread with a fresh background Realm transaction and then posts a MessageUpdateEvent on
 * the default EventBus. Creating the singleton is what hooks the connection registry, so
 * getInstance must be called before connections are made for them to be covered.
 */
package com.dorrotro.quarelio.read;

import com.quarelio.android.base.common.Logger;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.connection.ConnectionItem;
import com.dorrotro.android.data.connection.listeners.OnPacketListener;
import com.dorrotro.android.data.database.MessageDatabaseManager;
import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.message.MessageUpdateEvent;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.Jid;

public class ReadReceiptManager implements OnPacketListener,ReceiptReceivedListener {

    static {
        // Turns off automatic delivery receipt replies as the default for delivery receipt
        // managers created afterwards.
        DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
    }

    private static ReadReceiptManager instance;

    /**
     * Created lazily on the first call; construction also registers the connection creation
     * listener.
     */
    public static ReadReceiptManager getInstance() {
        if (instance == null) {
            instance = new ReadReceiptManager();
        }
        return instance;
    }

    private ReadReceiptManager() {
        // The provider is registered again for every new connection. Re-adding the same element
        // and namespace replaces the earlier entry. Each connection's delivery receipts come here too.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                ProviderManager.addExtensionProvider(ReadReceipt.ELEMENT, ReadReceipt.NAMESPACE, new ReadReceipt.Provider());
                DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(ReadReceiptManager.this);
            }
        });
    }

    @Override
    public void onStanza(ConnectionItem connection, Stanza packet) {
        // Only account connections have an account to file updates under.
        if (!(connection instanceof AccountItem)) {
            return;
        }

        final AccountJid account = ((AccountItem) connection).getAccount();

        if (packet.getFrom() == null)
            return;
        if (!(packet instanceof Message))
            return;
        Message message = (Message) packet;
        // The error message's stanza id is matched against the stored messages of this account.
        if (message.getType() == Message.Type.error) {
            markAsError(account, message);
        } else {
            for (ExtensionElement e : message.getExtensions()) {
                if (e instanceof ReadReceipt) { //displayed marker
                    // The check is on this message's stanza id, but the lookup uses the marker's
                    // id attribute.
                    if (message.getStanzaId() != null) {
                        markAsRead(null, ((ReadReceipt) e).getId());
                    }
                }
            }
        }

    }


    private void markAsError(final AccountJid account, final Message message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new Realm is opened because this runs off the main thread, and it is closed
                // after the commit.
                final Realm realm = MessageDatabaseManager.getInstance().getNewBackgroundRealm();
                realm.beginTransaction();
                final MessageItem first = realm.where(MessageItem.class)
                        .equalTo("account", account.toString())
                        .equalTo("stanzaId", message.getStanzaId())
                        .findFirst();
                if (first != null) {
                    // When there is no stored match, the transaction is empty, but it is still
                    // committed and the event is still posted.
                    first.setError(true);
                }
                realm.commitTransaction();
                realm.close();
                EventBus.getDefault().post(new MessageUpdateEvent(account));
            }
        }).start();
    }


    @Override
    public void onReceiptReceived(Jid fromJid, Jid toJid, final String receiptId, Stanza receipt) {
        Logger.error("************* ReadReceiptManager onReceiptReceived");
        // Receipts without a displayed marker are ignored, so plain delivery receipts change
        // nothing.
        ReadReceipt readMark = ReadReceipt.from((Message)receipt);
        if (readMark == null)
            return;

        markAsRead(toJid, receiptId);
    }

    private void markAsRead(final Jid toJid, final String receiptId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = MessageDatabaseManager.getInstance().getNewBackgroundRealm();
                realm.beginTransaction();
                // Matched by stanza id alone, across all accounts, and only the first match is
                // marked read.
                final MessageItem first =
                        realm.where(MessageItem.class)
                                .equalTo("stanzaId", receiptId)
                                .findFirst();
                if (first != null)
                    first.setRead(true);
                realm.commitTransaction();
                realm.close();
                // Posted without an account, unlike the error path.
                EventBus.getDefault().post(new MessageUpdateEvent());
            }
        }).start();
    }


}
