// Stand-in for the app maker's XMPP server: the plugin's file keys. ENCR keeps a new key of a user (the file key wrapped
// under the user key that the owner's kpart1 and two parts made here give), DECR hands those parts and the wrapped key
// to the owner and to whom the key is shared with (users, and the members of group chats), KSV2 and UNSH keep each
// key's share list. Each value goes out masked with the requester's L stream (LGenerator seeded by a challenge masked
// with vval), which the client unmasks.
package xmppstub;

import static xmppstub.QiPlugin.str;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;


import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class FileKeys implements QiPlugin.Action {
    /** One key: its owner, the parts of the user key it is wrapped under, the wrapped key and whom it is shared with. */
    static final class Key {
        final Accounts.Account owner;
        final String kpart2, kpart4, header;
        /** The qiids of the users, and the JIDs of the group chats (a group's e-mail), that the key is shared with. */
        final Set<String> shares = ConcurrentHashMap.newKeySet();

        Key(Accounts.Account owner, String kpart2, String kpart4, String header) {
            this.owner = owner;
            this.kpart2 = kpart2;
            this.kpart4 = kpart4;
            this.header = header;
        }
    }

    final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final XmppServer server;
    private final Accounts accounts;

    FileKeys(XmppServer server) {
        this.server = server;
        accounts = server.accounts;
    }

    /** The owner, the users the key is shared with, and the members and occupants of the group chats it is shared with. */
    boolean mayRead(Key k, Accounts.Account a) {
        if (k.owner == a || k.shares.contains(a.qiid)) return true;
        String jid = a.qiid + "@" + server.domain;
        for (String group : k.shares) {
            XmppServer.Component muc = group.contains("@") ? server.components.get(XmppServer.domainOf(group)) : null;
            Muc.Room room = muc instanceof Muc ? ((Muc) muc).rooms.get(group) : null;
            if (room != null && (room.affiliation(jid).matches("owner|admin|member")
                    || room.occupants.values().stream().anyMatch(o -> XmppServer.bare(o.session.jid()).equals(jid)))) return true;
        }
        return false;
    }

    @Override
    public Map<String, Object> answer(QiPlugin.Request r) throws Exception {
        Accounts.Account acc = r.account;
        if (acc == null) throw new Quarelio.Fault("ERSV5002", "Unknown user");
        Map<String, Object> st = r.state();
        Map<String, Object> out = new LinkedHashMap<>();
        if (r.step == 1) {
            // The client reads every value as text, so none may look like a number to org.json's XML reader.
            String c;
            do {
                out.clear();
                // ENCR's client unmasks its challenge at 16 digits, the others at 32.
                c = Data.random_b16(r.action.equals("ENCR") ? 16 : 32);
                out.put("xorChallenge", Data.XORb16(c, acc.vval, 32));
                if (r.action.equals("ENCR")) {
                    LGenerator l = new LGenerator(c, acc.expo, acc.mod);
                    st.put("kpart2", Data.random_b16(48));
                    st.put("kpart4", Data.random_b16(16));
                    out.put("xorKPart2", Data.XORb16((String) st.get("kpart2"), l.getL(48), 48));
                    out.put("xorKPart4", Data.XORb16((String) st.get("kpart4"), l.getL(16), 16));
                }
            } while (!QiPlugin.text(out) || r.action.equals("DECR") && !readableAsText(acc, c));
            st.put("c", c);
            return out;
        }
        String c = (String) st.remove("c");
        if (r.step != 3 || c == null) throw new Quarelio.Fault("ERSV5003", "Unexpected step");
        LGenerator l = new LGenerator(c, acc.expo, acc.mod);
        switch (r.action) {
            case "ENCR": {
                l.getL(48 + 16);
                String keyuid = Data.XORb16(str(r.data.get("xorChecksum")), l.getL(40), 40);
                st.put("keyuid", keyuid);
                Key k = new Key(acc, (String) st.remove("kpart2"), (String) st.remove("kpart4"), str(r.data.get("header")));
                if (keys.putIfAbsent(keyuid, k) != null) throw new Quarelio.Fault("EREN5001", "The key exists");
                out.put("success", "Success");
                break;
            }
            case "DECR": {
                String keyuid = Data.XORb16(str(r.data.get("xorChecksum")), l.getL(40), 40);
                st.put("keyuid", keyuid);
                Key k = keys.get(keyuid);
                if (k == null) throw new Quarelio.Fault("ERDE5001", "No such key");
                if (!mayRead(k, acc)) throw new Quarelio.Fault("ERDE5002", "The key is not shared with this user");
                out.putAll(parts(k, l));
                out.put("readOnly", 0);
                out.put("isOwner", k.owner == acc ? 1 : 0);
                break;
            }
            case "KSV2": {
                List<Object> results = new ArrayList<>();
                String xorKeyuid = null;
                Key k = null;
                for (Map<String, Object> share : list(r.data.get("shares"))) {
                    String x = str(QiPlugin.castMap(share.get("file")).get("xorChecksum"));
                    if (!x.equals(xorKeyuid)) k = owned(Data.XORb16(xorKeyuid = x, l.getL(40), 40), acc);
                    Map<String, Object> contact = QiPlugin.castMap(share.get("contact"));
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("id", share.get("id"));
                    if ("1".equals(str(contact.get("isGroup")))) {
                        k.shares.add(str(contact.get("email")));
                        result.put("result", "success");
                    } else {
                        Accounts.Account target = target(contact);
                        if (target != null) k.shares.add(target.qiid);
                        result.put("result", target != null ? "success" : "No such user");
                    }
                    results.add(result);
                }
                out.put("shares", results);
                break;
            }
            case "UNSH": {
                List<Object> results = new ArrayList<>();
                for (Map<String, Object> file : list(r.data.get("files"))) {
                    Key k = owned(Data.XORb16(str(QiPlugin.castMap(file.get("file")).get("xorChecksum")), l.getL(40), 40), acc);
                    for (Map<String, Object> contact : list(r.data.get("unShares"))) {
                        Map<String, Object> c1 = QiPlugin.castMap(contact.get("contact"));
                        Accounts.Account target = target(c1);
                        boolean removed = target != null ? k.shares.remove(target.qiid) : k.shares.remove(str(c1.get("email")));
                        results.add(removed ? "success" : "Not shared");
                    }
                }
                Map<String, Object> unshare = new LinkedHashMap<>();
                unshare.put("result", results);
                out.put("unshare", unshare);
                break;
            }
            default:
                throw new Quarelio.Fault("ERSV5000", "No handler for " + r.action);
        }
        return out;
    }

    /** DECR's M4: the owner's kpart1 and the key's parts, masked with the next 112 digits of the stream, and the key. */
    private static Map<String, Object> parts(Key k, LGenerator l) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("xorKPart1", Data.XORb16(k.owner.kpart1, l.getL(48), 48));
        m.put("xorKPart2", Data.XORb16(k.kpart2, l.getL(48), 48));
        m.put("xorKPart4", Data.XORb16(k.kpart4, l.getL(16), 16));
        m.put("header", k.header);
        return m;
    }

    /** Whether every key the user may read would reach the user as text under challenge c. */
    private boolean readableAsText(Accounts.Account acc, String c) {
        for (Key k : keys.values()) {
            if (!mayRead(k, acc)) continue;
            LGenerator l = new LGenerator(c, acc.expo, acc.mod);
            l.getL(40);
            if (!QiPlugin.text(parts(k, l))) return false;
        }
        return true;
    }

    private Key owned(String keyuid, Accounts.Account acc) throws Quarelio.Fault {
        Key k = keys.get(keyuid);
        if (k == null || k.owner != acc) throw new Quarelio.Fault("ERKS5001", "No such key of this user");
        return k;
    }

    /** The user a share names, by its qiid or else its address. */
    private Accounts.Account target(Map<String, Object> contact) {
        return contact.get("qiid") != null ? accounts.byQiid(str(contact.get("qiid"))) : accounts.byEmail(str(contact.get("email")));
    }

    /** A repeated element as a list, a single one as a list of one. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : Collections.singletonList(QiPlugin.castMap(o));
    }
}
