package com.quarelio.android.base.xmpp.protocolmessages.crypto;

/**
 * Wraps a KeyShareFile as one entry of the UNSH files list.
 */
public class KeyFile {
    private KeyShareFile file;

    public KeyFile(KeyShareFile file) {
        this.file = file;
    }
}
