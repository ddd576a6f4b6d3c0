// Stand-in for the app maker's XMPP server: the plugin's groups. CGRP creates a group of the requester (its name, sent
// masked with the requester's L stream) with the users named as members and owners, and hands back the group's auth
// code, masked with the same stream. JGRP makes the requester a member of the group whose code it sends, GAUT hands an
// owner the group's code (a new one when asked to invalidate the old), LGRP takes the requester, or the members an
// owner names, out of the group.
package xmppstub;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;


import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Groups implements QiPlugin.Action {
    /** A group: its owner, its members' qiids (each an owner or not) and the code that lets others join it. */
    static final class Group {
        final Accounts.Account owner;
        final Map<String, Boolean> members = new ConcurrentHashMap<>();
        volatile String authCode = Data.random_b16(32);

        Group(Accounts.Account owner) {
            this.owner = owner;
        }
    }

    /** The groups by name (the app names a group by its room's JID). */
    final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Accounts accounts;

    Groups(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public Map<String, Object> answer(QiPlugin.Request r) throws Exception {
        Accounts.Account acc = r.account;
        if (acc == null) throw new Quarelio.Fault("ERSV5002", "Unknown user");
        Map<String, Object> st = r.state();
        Map<String, Object> out = new LinkedHashMap<>();
        if (r.step == 1) {
            String c;
            do {
                c = Data.random_b16(32);
                out.put("xorChallenge", Data.XORb16(c, acc.vval, 32));
            } while (!QiPlugin.text(out));
            st.put("c", c);
            return out;
        }
        String c = (String) st.remove("c");
        if (r.step != 3 || c == null) throw new Quarelio.Fault("ERSV5003", "Unexpected step");
        LGenerator l = new LGenerator(c, acc.expo, acc.mod);
        if (r.action.equals("JGRP")) {
            String code = QiPlugin.unmask(l, r.data.get("xorAuthCode"));
            for (Group g : groups.values()) {
                if (g.authCode.equals(code)) {
                    if (g.owner != acc) g.members.putIfAbsent(acc.qiid, false);
                    out.put("result", "success");
                    return out;
                }
            }
            throw new Quarelio.Fault("ERJG5001", "No group has this code");
        }
        if (!r.action.equals("CGRP")) {
            Group g = groups.get(QiPlugin.unmask(l, r.data.get("xorGroupName")));
            boolean owner = g != null && (g.owner == acc || Boolean.TRUE.equals(g.members.get(acc.qiid)));
            if (r.action.equals("GAUT")) {
                if (!owner) throw new Quarelio.Fault("ERGA5001", "Not an owner of the group");
                if ("1".equals(String.valueOf(r.data.get("invalidateOldCode")))) g.authCode = Data.random_b16(32);
                out.put("xorAuthCode", QiPlugin.mask(l, g.authCode));
                return out;
            }
            List<Map<String, Object>> named = list(r.data.get("contacts"));
            if (g == null || g.owner != acc && !g.members.containsKey(acc.qiid) || !named.isEmpty() && !owner)
                throw new Quarelio.Fault("ERLG5001", named.isEmpty() ? "Not a member of the group" : "Not an owner of the group");
            if (named.isEmpty()) g.members.remove(acc.qiid);
            for (Map<String, Object> contact : named) g.members.remove(String.valueOf(contact.get("qiid")));
            out.put("result", "success");
            return out;
        }
        if (!Data.XORb16(c, l.getL(32), 32).equals(String.valueOf(r.data.get("xorChallenge"))))
            throw new Quarelio.Fault("ERCG5001", "Challenge failed");
        String name = QiPlugin.unmask(l, r.data.get("xorGroupName"));
        if (name.trim().isEmpty()) throw new Quarelio.Fault("ERCG5002", "The group has no name");
        Group g = new Group(acc);
        if (groups.putIfAbsent(name, g) != null) throw new Quarelio.Fault("ERCG5003", "The group exists");
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> contact : list(r.data.get("contacts"))) {
            Accounts.Account member = accounts.byQiid(String.valueOf(contact.get("qiid")));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("qiid", contact.get("qiid"));
            result.put("result", member != null ? "success" : "No such user");
            if (member != null) g.members.put(member.qiid, "1".equals(String.valueOf(contact.get("is_owner"))));
            results.add(result);
        }
        out.put("xorAuthCode", QiPlugin.mask(l, g.authCode));
        if (!results.isEmpty()) out.put("results", results);
        return out;
    }

    /** A repeated element as a list, a single one as a list of one, none as an empty list. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o == null ? Collections.<Map<String, Object>>emptyList()
                : o instanceof List ? (List<Map<String, Object>>) o : Collections.singletonList(QiPlugin.castMap(o));
    }
}
