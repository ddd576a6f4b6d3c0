// Stand-in for the app maker's XMPP server: the invitee's side of the invites that CTIV and GTIV keep. CTAC hands the
// invitee the inviter's full JID, to which the invitee sends its chat intent (CTIT) itself; GTAC hands it the group an
// invite names, with the group's code once someone who accepted has made the group and said so with GTIZ.
package xmppstub;

import java.util.LinkedHashMap;
import java.util.Map;

final class InviteAccepts implements QiPlugin.Action {
    private final QiPlugin plugin;

    InviteAccepts(QiPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Map<String, Object> answer(QiPlugin.Request r) throws Exception {
        if (r.account == null) throw new Quarelio.Fault("ERCI5001", "Unknown user");
        if (r.step != 1) throw new Quarelio.Fault("ERCI5003", "Unexpected step");
        boolean chat = r.action.equals("CTAC");
        Map<String, Object> invite = ((ChatInvites) plugin.actions.get(chat ? "CTIV" : "GTIV")).invites
                .get(String.valueOf(r.data.get(chat ? "ciid" : "giid")));
        if (invite == null) throw new Quarelio.Fault("ERCI5002", "No such invite");
        Map<String, Object> out = new LinkedHashMap<>();
        if (chat) {
            out.put("outputJid", invite.get("inviterJid"));
            out.put("sendChatIntent", "true");
        } else if (r.action.equals("GTAC")) {
            for (String key : new String[]{"inviterJid", "name", "groupJid", "groupCode"})
                if (invite.containsKey(key)) out.put(key, invite.get(key));
            out.put("isCreated", String.valueOf(invite.containsKey("groupCode")));
        } else {
            invite.put("groupCode", r.data.get("groupCode"));
            out.put("result", "success");
        }
        return out;
    }
}
