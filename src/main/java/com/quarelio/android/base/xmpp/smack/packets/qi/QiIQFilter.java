package com.quarelio.android.base.xmpp.smack.packets.qi;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

/**
 * This class represents a filter to ensure the IQ packet received
 * as response is for our client's XMPP request.
 */
public class QiIQFilter implements StanzaFilter {
    private String stanzaId;

    public QiIQFilter(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    @Override
    public boolean accept(Stanza stanza) {
        // Matching needs both the QiIQ type and the stanza id, so another IQ type reusing the id
        // is ignored.
        return stanza instanceof QiIQ && stanza.getStanzaId().equals(stanzaId);
    }
}
