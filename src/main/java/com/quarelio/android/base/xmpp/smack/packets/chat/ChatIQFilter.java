/*
 * Accepts only ChatIQ stanzas whose stanza id equals the id given at construction.
 */
package com.quarelio.android.base.xmpp.smack.packets.chat;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public class ChatIQFilter implements StanzaFilter {

    private String stanzaId;

    public ChatIQFilter(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    @Override
    public boolean accept(Stanza stanza) {
        // The type check runs first, so other stanza types are rejected before their id is read.
        return (stanza instanceof ChatIQ) && stanza.getStanzaId().equals(this.stanzaId);
    }

}
