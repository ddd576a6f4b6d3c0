package com.dorrotro.android.data.connection;

import android.support.annotation.NonNull;

import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.connection.listeners.OnPacketListener;
import com.dorrotro.android.data.entity.AccountJid;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * One account's link to the server: the quarelio {@link Connection} that runs the login flows, its
 * state, and the listeners on the XMPP connection that the last login made.
 */
public abstract class ConnectionItem {

    private final ConnectionSettings connectionSettings = new ConnectionSettings();

    @NonNull
    private Connection connection;

    /** The JID that the server bound at login; it stays the account's key across reconnects. */
    @NonNull
    private final AccountJid account;

    private ConnectionState state = ConnectionState.offline;

    /**
     * @param connection a connection that the login flow has authenticated
     */
    protected ConnectionItem(@NonNull Connection connection) {
        this.connection = connection;
        this.account = AccountJid.from(connection.getConnection().getUser());
    }

    @NonNull
    public AccountJid getAccount() {
        return account;
    }

    @NonNull
    public Connection getParentConnection() {
        return connection;
    }

    public void setConnection(@NonNull Connection connection) {
        this.connection = connection;
    }

    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    public ConnectionState getState() {
        return state;
    }

    public void updateState(ConnectionState state) {
        this.state = state;
    }

    /**
     * Connects and logs in on the connection thread; an authenticated connection is only marked
     * connected, and its queued messages go.
     */
    public void connect() {
        new ConnectionThread(connection, this).start();
    }

    /**
     * Each connect makes a new XMPP connection, so this runs after every login: every stanza goes
     * to the app's {@link OnPacketListener}s, and a connection lost on error, or closed while the
     * account is still one of {@link AccountManager}'s (after a password change), connects again.
     */
    public void addConnectionListeners() {
        XMPPTCPConnection xmppConnection = connection.getConnection();
        xmppConnection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                for (OnPacketListener listener : Application.getInstance().getManagers(OnPacketListener.class)) {
                    listener.onStanza(ConnectionItem.this, packet);
                }
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                return true;
            }
        });
        xmppConnection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                updateState(ConnectionState.waiting);
                connect();
            }

            @Override
            public void connectionClosed() {
                if (AccountManager.getInstance().getAllAccountItems().contains(ConnectionItem.this)) {
                    connectionClosedOnError(null);
                }
            }
        });
    }
}
