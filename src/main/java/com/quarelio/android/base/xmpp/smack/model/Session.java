/*
 * Lazily created singleton that keeps a current ciid and a map from an xid string to a key byte
 * array, so code that stores a key can later fetch it by the same xid.
 */
package com.quarelio.android.base.xmpp.smack.model;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;

import java.util.HashMap;
import java.util.Map;

public class Session {
    private static volatile Session instance;
    /**
     * Static, so the map is shared across the process. Storing a second key for the same xid
     * replaces the first, and getKey returns null for an xid never stored.
     */
    private static final Map<String, byte[]> keyMap = new HashMap<>();
    private String ciid;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock on User.class means only one Session is created.
     */
    public static Session getInstance() {
        if (instance == null) {
            synchronized (User.class) {
                if (instance == null)
                    instance = new Session();
            }
        }
        return instance;
    }

    public void setkeyMap(String xid, byte[] key) {
        keyMap.put(xid, key);
    }

    public void setCiid(String ciid) {
        this.ciid = ciid;
    }

    public String getCiid() {
        return ciid;
    }

    public byte[] getKey(String xid) {
        return keyMap.get(xid);
    }
}
