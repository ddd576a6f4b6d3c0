package com.dorrotro.android.data.account;

import android.support.annotation.NonNull;

import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.dorrotro.android.data.connection.ConnectionItem;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * An account of the app.
 */
public class AccountItem extends ConnectionItem {

    AccountItem(@NonNull Connection connection) {
        super(connection);
    }

    /**
     * The XMPP connection of the last connect; each connect makes a new one, so callers read it
     * again rather than keep it.
     */
    public XMPPTCPConnection getConnection() {
        return getParentConnection().getConnection();
    }
}
