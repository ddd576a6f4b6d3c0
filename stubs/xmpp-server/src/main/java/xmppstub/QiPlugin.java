// Stand-in for the app maker's XMPP server: its plugin for the QI protocols (<query xmlns='quarelio:protocol:qi'> to
// pluginJid) and the chat invites (<query xmlns='quarelio:chatinvite'> to chatcore.<domain> or pluginJid). Each IQ
// goes to the handler registered for its action, which answers the client's odd step with the next even one.
package xmppstub;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;

import org.json.XML;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class QiPlugin implements XmppServer.Component {
    public static final String QI_NS = "quarelio:protocol:qi";
    public static final String CHAT_NS = "quarelio:chatinvite";

    /** The server side of one action: the data of the answer to a request, or a {@link Quarelio.Fault}. */
    public interface Action {
        Map<String, Object> answer(Request request) throws Exception;
    }

    /** One step a client sent: its header, meta and data, the session and the sender's account. */
    public static final class Request {
        public final XmppServer.Session session;
        public final Accounts.Account account;
        public final String ns;
        public final String action;
        public final int step;
        public final Map<String, String> meta = new LinkedHashMap<>();
        public final Map<String, Object> data;
        final El query;
        private final Map<String, Object> attrs;

        Request(XmppServer.Session session, Accounts.Account account, El query) {
            this.session = session;
            this.account = account;
            this.query = query;
            attrs = session.attrs;
            ns = query.ns;
            action = String.valueOf(query.childText("action")).toUpperCase();
            step = Integer.parseInt(String.valueOf(query.childText("step")).trim());
            if (query.child("meta") != null) meta.putAll(query.child("meta").attrs);
            Object d = query.child("data") == null ? null : value(query.child("data"));
            data = d instanceof Map ? castMap(d) : new LinkedHashMap<String, Object>();
        }

        /** A step that came over the WebSocket front: no XMPP session; attrs keep the flow's state. */
        Request(Accounts.Account account, String action, int step, Map<String, Object> data, Map<String, Object> attrs) {
            session = null;
            query = null;
            ns = QI_NS;
            this.account = account;
            this.action = action;
            this.step = step;
            this.data = data;
            this.attrs = attrs;
        }

        /** Per-session state of this action's flow, kept from one step to the next. */
        public Map<String, Object> state() {
            return castMap(attrs.computeIfAbsent(ns + " " + action, k -> new LinkedHashMap<String, Object>()));
        }
    }

    final Accounts accounts;
    final Map<String, Action> actions = new ConcurrentHashMap<>();

    QiPlugin(Accounts accounts) {
        this.accounts = accounts;
    }

    public void register(String action, Action handler) {
        actions.put(action, handler);
    }

    @Override
    public void route(XmppServer.Session from, El st) {
        String type = st.attr("type");
        if ("result".equals(type) || "error".equals(type)) return;
        El q = st.payload();
        if (!st.name.equals("iq") || q == null || !q.ns.equals(QI_NS) && !q.ns.equals(CHAT_NS)) {
            from.send(XmppServer.error(st, "cancel", "service-unavailable"));
            return;
        }
        El reply = XmppServer.result(st);
        El rq = reply.sub("query", q.ns);
        try {
            Request r = new Request(from, accounts.byQiid(from.jid().substring(0, from.jid().indexOf('@'))), q);
            Action a = actions.get(r.action);
            if (a == null) throw new Quarelio.Fault("ERSV5000", "No handler for " + r.action);
            Map<String, Object> data = a.answer(r);
            for (String h : new String[]{"qiid", "action", "step", "timestamp", "uuid"})
                rq.sub(h, null).text(h.equals("step") ? String.valueOf(r.step + 1) : h.equals("action") ? r.action : q.childText(h));
            write(rq.sub("data", null), data);
        } catch (Quarelio.Fault f) {
            rq.kids.clear();
            rq.sub("error", null).text(f.code);
            rq.sub("stackTrace", null).text(f.getMessage());
        } catch (Exception e) {
            XmppServer.LOG.log(java.util.logging.Level.WARNING, "QI " + q, e);
            rq.kids.clear();
            rq.sub("error", null).text("ERSV5001");
            rq.sub("stackTrace", null).text(String.valueOf(e));
        }
        from.send(reply);
    }

    /** Writes a map as org.json.XML does: one element per key, a list as repeated elements. */
    @SuppressWarnings("unchecked")
    static void write(El parent, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            List<Object> values = e.getValue() instanceof List ? (List<Object>) e.getValue() : java.util.Collections.singletonList(e.getValue());
            for (Object v : values) {
                El c = parent.sub(e.getKey(), null);
                if (v instanceof Map) write(c, (Map<String, Object>) v);
                else c.text(v);
            }
        }
    }

    /** An element as data: its text, or a map of its children (a repeated child becomes a list). */
    @SuppressWarnings("unchecked")
    static Object value(El e) {
        List<El> kids = e.children();
        if (kids.isEmpty()) return e.text();
        Map<String, Object> m = new LinkedHashMap<>();
        for (El k : kids) {
            Object v = value(k);
            Object old = m.get(k.name);
            if (old == null) m.put(k.name, v);
            else if (old instanceof List) ((List<Object>) old).add(v);
            else {
                List<Object> l = new ArrayList<>();
                l.add(old);
                l.add(v);
                m.put(k.name, l);
            }
        }
        return m;
    }

    /** Whether every value reads back as text: org.json's XML reader, as the client uses it, takes digits for a number. */
    static boolean text(Map<String, Object> m) {
        for (Object v : m.values()) if (v != null && !(XML.stringToValue(String.valueOf(v)) instanceof String)) return false;
        return true;
    }

    /** Base64 of the text's bytes XOR the next segment of the stream, as the client unmasks them. */
    static String mask(LGenerator l, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(Data.XORBytes(b, l.getL(b.length).getBytes(StandardCharsets.UTF_8)));
    }

    /** The text that {@link #mask} gave. */
    static String unmask(LGenerator l, Object base64) {
        byte[] masked = Base64.getMimeDecoder().decode(String.valueOf(base64));
        return new String(Data.XORBytes(masked, l.getL(masked.length).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}
