// Stand-in for the app maker's XMPP server: the invites of the chat core (chatcore.<domain>) and the plugin. CTIV
// gives the inviter a fresh chat invite id (ciid), GTIV a group invite id (giid) for the group it names; each id is
// kept with the invite's data (inviter's JID, and the group's name and room JID) for the invitee who accepts it.
package xmppstub;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChatInvites implements QiPlugin.Action {
    /** The invites of its action, by id. */
    final Map<String, Map<String, Object>> invites = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> answer(QiPlugin.Request r) throws Exception {
        if (r.account == null) throw new Quarelio.Fault("ERCI5001", "Unknown user");
        if (r.step != 1) throw new Quarelio.Fault("ERCI5003", "Unexpected step");
        String id = Data.random_b16(48);
        invites.put(id, new LinkedHashMap<>(r.data));
        return Collections.<String, Object>singletonMap(r.action.equals("CTIV") ? "ciid" : "giid", id);
    }
}
