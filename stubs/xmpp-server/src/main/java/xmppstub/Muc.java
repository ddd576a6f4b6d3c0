// Stand-in for the app maker's XMPP server: the multi-user chat service (XEP-0045) at groupchat.<domain>, with what
// Smack's MultiUserChat and the app's group code use: join (201 for a new room, 110 to self), history, subject,
// groupchat, mediated invites, affiliations (muc#admin), the room configuration form (muc#owner) and disco.
package xmppstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import static xmppstub.XmppServer.CLIENT_NS;
import static xmppstub.XmppServer.DISCO_INFO;
import static xmppstub.XmppServer.DISCO_ITEMS;
import static xmppstub.XmppServer.bare;
import static xmppstub.XmppServer.error;
import static xmppstub.XmppServer.result;

final class Muc implements XmppServer.Component {
    static final String MUC = "http://jabber.org/protocol/muc";
    static final String USER = MUC + "#user";
    static final String ADMIN = MUC + "#admin";
    static final String OWNER = MUC + "#owner";
    static final String DATA = "jabber:x:data";
    private static final String[][] FIELDS = {
            {"muc#roomconfig_roomname", "text-single", ""}, {"muc#roomconfig_roomdesc", "text-single", ""},
            {"muc#roomconfig_persistentroom", "boolean", "0"}, {"muc#roomconfig_publicroom", "boolean", "1"},
            {"muc#roomconfig_membersonly", "boolean", "0"}, {"muc#roomconfig_moderatedroom", "boolean", "0"},
            {"muc#roomconfig_passwordprotectedroom", "boolean", "0"}, {"muc#roomconfig_roomsecret", "text-private", ""},
            {"muc#roomconfig_changesubject", "boolean", "1"}, {"muc#roomconfig_allowinvites", "boolean", "1"}};

    final String service;
    final Map<String, Room> rooms = new ConcurrentHashMap<>();

    Muc(String service) {
        this.service = service;
    }

    static final class Occupant {
        final XmppServer.Session session;
        final String nick;
        El presence;

        Occupant(XmppServer.Session session, String nick) {
            this.session = session;
            this.nick = nick;
        }
    }

    final class Room {
        final String jid;
        final Map<String, Occupant> occupants = new LinkedHashMap<>();
        /** bare JID -> owner, admin, member or outcast */
        final Map<String, String> affiliations = new LinkedHashMap<>();
        final Map<String, String> config = new LinkedHashMap<>();
        final List<El> history = new ArrayList<>();
        El subject;

        Room(String jid) {
            this.jid = jid;
            for (String[] f : FIELDS) config.put(f[0], f[2]);
        }

        boolean on(String field) {
            String v = config.get(field);
            return "1".equals(v) || "true".equals(v);
        }

        String affiliation(String jid) {
            return affiliations.getOrDefault(bare(jid), "none");
        }

        String role(String jid) {
            String a = affiliation(jid);
            return a.equals("owner") || a.equals("admin") ? "moderator" : a.equals("outcast") ? "none"
                    : on("muc#roomconfig_moderatedroom") && a.equals("none") ? "visitor" : "participant";
        }

        Occupant byJid(String full) {
            for (Occupant o : occupants.values()) if (o.session.jid().equals(full)) return o;
            return null;
        }

        /** The occupant's presence as the room shows it to {@code to}, with the given status codes. */
        El presenceOf(Occupant o, String to, String type, int... codes) {
            El p = (o.presence == null || type != null ? new El("presence", CLIENT_NS) : o.presence.copy()).attr("type", type);
            p.kids.removeIf(k -> k instanceof El && (((El) k).ns.equals(MUC) || ((El) k).ns.equals(USER)));
            p.attr("from", jid + "/" + o.nick).attr("to", to).attr("id", null);
            El x = p.sub("x", USER);
            x.sub("item", null).attr("affiliation", affiliation(o.session.jid())).attr("role", type == null ? role(o.session.jid()) : "none")
                    .attr("jid", o.session.jid());
            for (int c : codes) x.sub("status", null).attr("code", c);
            return p;
        }

        void broadcast(Occupant o, String type, int... codes) {
            for (Occupant other : occupants.values()) {
                int[] c = codes;
                if (other == o) {
                    c = java.util.Arrays.copyOf(codes, codes.length + 1);
                    c[codes.length] = 110;
                }
                other.session.send(presenceOf(o, other.session.jid(), type, c));
            }
        }
    }

    @Override
    public void route(XmppServer.Session from, El st) throws Exception {
        String to = st.attr("to");
        String roomJid = bare(to);
        Room room = roomJid.contains("@") ? rooms.get(roomJid) : null;
        String nick = to.equals(roomJid) ? null : to.substring(to.indexOf('/') + 1);
        String type = st.attr("type");
        if (st.name.equals("iq")) {
            if (!"result".equals(type) && !"error".equals(type)) from.send(iq(from, st, room));
        } else if (st.name.equals("presence")) {
            if (nick != null && roomJid.contains("@")) presence(from, st, roomJid, room, nick, type);
        } else if (room == null) {
            if (!"error".equals(type)) from.send(error(st, "cancel", "item-not-found"));
        } else {
            message(from, st, room, nick, type);
        }
    }

    private synchronized void presence(XmppServer.Session from, El p, String roomJid, Room room, String nick, String type) {
        Occupant me = room == null ? null : room.byJid(from.jid());
        if ("unavailable".equals(type)) {
            if (me != null) leave(room, me);
            return;
        }
        // Presence sent to a new nickname by someone already in the room only replaces that
        // occupant's stored presence under the old nick, whereas XEP-0045 treats it as a nickname
        // change and announces it with status code 303.
        if (me != null) {
            me.presence = p;
            room.broadcast(me, null);
            return;
        }
        boolean created = room == null;
        if (created) {
            room = new Room(roomJid);
            room.affiliations.put(bare(from.jid()), "owner");
            rooms.put(roomJid, room);
        }
        String aff = room.affiliation(from.jid());
        Occupant taken = room.occupants.get(nick);
        // The password-protected flag and room secret are kept in the config but never checked
        // when someone joins, whereas XEP-0045 refuses a missing or wrong password with
        // not-authorized.
        String refusal = taken != null ? "conflict" : aff.equals("outcast") ? "forbidden"
                : room.on("muc#roomconfig_membersonly") && aff.equals("none") ? "registration-required" : null;
        if (refusal != null) {
            from.send(error(p, refusal.equals("conflict") ? "cancel" : "auth", refusal));
            return;
        }
        me = new Occupant(from, nick);
        me.presence = p;
        for (Occupant o : room.occupants.values()) from.send(room.presenceOf(o, from.jid(), null));
        room.occupants.put(nick, me);
        // A newly created room accepts other occupants at once and uses its default configuration,
        // whereas XEP-0045 keeps a new room locked until its owner submits a configuration or
        // accepts the defaults.
        if (created) room.broadcast(me, null, 100, 201);
        else room.broadcast(me, null, 100);
        El x = p.child("x", MUC);
        El h = x == null ? null : x.child("history");
        // Only the since and maxstanzas limits are read here, and the maxchars and seconds limits
        // that XEP-0045 also defines are ignored, so a request that uses only those gets the whole
        // history.
        String since = h == null ? null : h.attr("since");
        int max = h == null || h.attr("maxstanzas") == null ? Integer.MAX_VALUE : Integer.parseInt(h.attr("maxstanzas"));
        List<El> old = new ArrayList<>();
        for (El m : room.history) if (since == null || m.child("delay").attr("stamp").compareTo(since.substring(0, Math.min(19, since.length()))) >= 0) old.add(m);
        for (El m : old.subList(Math.max(0, old.size() - max), old.size())) from.send(m.copy().attr("to", from.jid()));
        El subject = room.subject != null ? room.subject.copy() : new El("message", CLIENT_NS).attr("from", roomJid).attr("type", "groupchat");
        if (room.subject == null) subject.sub("subject", null);
        from.send(subject.attr("to", from.jid()));
    }

    private void leave(Room room, Occupant o) {
        room.broadcast(o, "unavailable");
        room.occupants.remove(o.nick);
        if (room.occupants.isEmpty() && !room.on("muc#roomconfig_persistentroom")) rooms.remove(room.jid);
    }

    /** Called when a session ends: it leaves every room. */
    @Override
    public synchronized void left(XmppServer.Session s) {
        for (Room r : rooms.values()) {
            Occupant o = r.byJid(s.jid());
            if (o != null) leave(r, o);
        }
    }

    private synchronized void message(XmppServer.Session from, El m, Room room, String nick, String type) {
        Occupant me = room.byJid(from.jid());
        El x = m.child("x", USER);
        El invite = x == null ? null : x.child("invite");
        if (invite != null) {
            if (me == null || !room.on("muc#roomconfig_allowinvites") && room.role(from.jid()).equals("participant")) {
                from.send(error(m, "auth", "forbidden"));
                return;
            }
            String invitee = invite.attr("to");
            if (room.on("muc#roomconfig_membersonly") && room.affiliation(invitee).equals("none")) room.affiliations.put(bare(invitee), "member");
            El fwd = new El("message", CLIENT_NS).attr("from", room.jid).attr("to", invitee);
            El i = fwd.sub("x", USER).sub("invite", null).attr("from", from.jid());
            if (invite.child("reason") != null) i.add(invite.child("reason").copy());
            from.server().deliver(invitee, fwd);
            return;
        }
        if (me == null) {
            from.send(error(m, "cancel", "not-acceptable"));
            return;
        }
        if (nick != null) {
            Occupant o = room.occupants.get(nick);
            if (o == null) from.send(error(m, "cancel", "item-not-found"));
            else o.session.send(m.copy().attr("from", room.jid + "/" + me.nick).attr("to", o.session.jid()));
            return;
        }
        if (!"groupchat".equals(type)) return;
        boolean subject = m.child("subject") != null;
        if (room.role(from.jid()).equals("visitor") || subject && !room.on("muc#roomconfig_changesubject") && !room.role(from.jid()).equals("moderator")) {
            from.send(error(m, "auth", "forbidden"));
            return;
        }
        El out = m.copy().attr("from", room.jid + "/" + me.nick).attr("id", m.attr("id"));
        if (subject) room.subject = out.copy();
        else {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            El kept = out.copy();
            kept.sub("delay", "urn:xmpp:delay").attr("from", room.jid).attr("stamp", f.format(new Date()) + "Z");
            room.history.add(kept);
        }
        for (Occupant o : room.occupants.values()) o.session.send(out.copy().attr("to", o.session.jid()));
    }

    private synchronized El iq(XmppServer.Session from, El iq, Room room) {
        El q = iq.payload();
        String ns = q == null ? "" : q.ns;
        String type = iq.attr("type");
        El r = result(iq);
        if (ns.equals(DISCO_INFO)) {
            El info = r.sub("query", DISCO_INFO);
            if (room == null && iq.attr("to").contains("@")) return error(iq, "cancel", "item-not-found");
            info.sub("identity", null).attr("category", "conference").attr("type", "text")
                    .attr("name", room == null ? "Chat rooms" : room.config.get("muc#roomconfig_roomname"));
            info.sub("feature", null).attr("var", MUC);
            if (room != null) {
                info.sub("feature", null).attr("var", room.on("muc#roomconfig_persistentroom") ? "muc_persistent" : "muc_temporary");
                info.sub("feature", null).attr("var", room.on("muc#roomconfig_membersonly") ? "muc_membersonly" : "muc_open");
                info.sub("feature", null).attr("var", "muc_nonanonymous");
            }
            return r;
        }
        if (ns.equals(DISCO_ITEMS)) {
            El items = r.sub("query", DISCO_ITEMS);
            if (room == null) for (Room x : rooms.values()) if (x.on("muc#roomconfig_publicroom")) items.sub("item", null).attr("jid", x.jid);
            return r;
        }
        if (room == null) return error(iq, "cancel", "item-not-found");
        String aff = room.affiliation(iq.attr("from"));
        if (ns.equals(OWNER)) {
            if (!aff.equals("owner")) return error(iq, "auth", "forbidden");
            El x = q.child("x", DATA);
            if (type.equals("get")) {
                El form = r.sub("query", OWNER).sub("x", DATA).attr("type", "form");
                form.sub("field", null).attr("var", "FORM_TYPE").attr("type", "hidden").sub("value", null).text("http://jabber.org/protocol/muc#roomconfig");
                for (String[] f : FIELDS) form.sub("field", null).attr("var", f[0]).attr("type", f[1]).sub("value", null).text(room.config.get(f[0]));
            } else if (q.child("destroy") != null) {
                for (Occupant o : new ArrayList<>(room.occupants.values())) {
                    El p = room.presenceOf(o, o.session.jid(), "unavailable");
                    p.child("x", USER).add(q.child("destroy").copy());
                    o.session.send(p);
                }
                rooms.remove(room.jid);
            } else if (x != null && "submit".equals(x.attr("type"))) {
                for (El f : x.children()) if (room.config.containsKey(f.attr("var")) && f.child("value") != null) room.config.put(f.attr("var"), f.childText("value"));
            }
            return r;
        }
        if (ns.equals(ADMIN)) {
            if (!aff.equals("owner") && !aff.equals("admin")) return error(iq, "auth", "forbidden");
            if (type.equals("get")) {
                El list = r.sub("query", ADMIN);
                String want = q.child("item") == null ? null : q.child("item").attr("affiliation");
                for (Map.Entry<String, String> a : room.affiliations.entrySet())
                    if (a.getValue().equals(want)) list.sub("item", null).attr("affiliation", a.getValue()).attr("jid", a.getKey());
                return r;
            }
            // Any admin may set any affiliation here, including owner and admin, whereas XEP-0045
            // lets only owners grant or revoke owner and admin status.
            for (El item : q.children()) {
                String jid = item.attr("jid");
                Occupant o = jid == null && item.attr("nick") != null ? room.occupants.get(item.attr("nick")) : null;
                if (o != null) jid = o.session.jid();
                if (jid == null) continue;
                String a = item.attr("affiliation");
                if (a != null) {
                    if (a.equals("none")) room.affiliations.remove(bare(jid)); else room.affiliations.put(bare(jid), a);
                }
                for (Occupant occ : new ArrayList<>(room.occupants.values())) {
                    if (!bare(occ.session.jid()).equals(bare(jid))) continue;
                    // A role other than none in an item changes nothing beyond a new presence
                    // broadcast, because role() derives every role from the affiliation and the
                    // room config, whereas XEP-0045 lets moderators set participant, visitor or
                    // moderator roles directly.
                    if ("outcast".equals(a) || "none".equals(item.attr("role"))) {
                        room.broadcast(occ, "unavailable", "outcast".equals(a) ? 301 : 307);
                        room.occupants.remove(occ.nick);
                    } else room.broadcast(occ, null);
                }
            }
            return r;
        }
        return error(iq, "cancel", "feature-not-implemented");
    }
}
