// Stand-in for the app maker's XMPP server: streams with STARTTLS, pluggable SASL, resource binding, presence and
// roster, 1:1 messages, vcard-temp, disco, and routing to components (MUC, the QI plugin). Listens on 127.0.0.1 only.
package xmppstub;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class XmppServer {
    static final String CLIENT_NS = "jabber:client";
    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
    static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String ROSTER_NS = "jabber:iq:roster";
    static final String VCARD_NS = "vcard-temp";
    static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final Logger LOG = Logger.getLogger("xmppstub");

    /** One step of a SASL mechanism: data in, a challenge, success (with the user's localpart) or failure out. */
    public interface Sasl {
        Result step(Session session, byte[] data, boolean first) throws Exception;
    }

    public static final class Result {
        final byte[] challenge;
        final String user;
        final String failure;
        final String text;

        private Result(byte[] challenge, String user, String failure, String text) {
            this.challenge = challenge;
            this.user = user;
            this.failure = failure;
            this.text = text;
        }

        public static Result challenge(String s) {
            return new Result(s.getBytes(StandardCharsets.UTF_8), null, null, null);
        }

        public static Result success(String localpart) {
            return new Result(null, localpart, null, null);
        }

        public static Result failure(String condition, String text) {
            return new Result(null, null, condition, text);
        }
    }

    /** A service under its own domain (MUC, the QI plugin): gets every stanza addressed to that domain. */
    public interface Component {
        void route(Session from, El stanza) throws Exception;

        /** The session has gone offline. */
        default void left(Session session) {
        }
    }

    final String domain;
    final SSLContext tls;
    final ServerSocket listener;
    final Map<String, Sasl> mechanisms = new LinkedHashMap<>();
    final Map<String, Component> components = new ConcurrentHashMap<>();
    /** IQ payload namespace -> service, for IQs addressed to the server's own domain */
    final Map<String, Component> namespaces = new ConcurrentHashMap<>();
    /** bare JID -> resource -> session */
    final Map<String, Map<String, Session>> online = new ConcurrentHashMap<>();
    /** bare JID -> contact bare JID -> roster item */
    final Map<String, Map<String, El>> rosters = new ConcurrentHashMap<>();
    final Map<String, El> vcards = new ConcurrentHashMap<>();
    /** bare JID -> messages that came while none of the user's sessions was online */
    final Map<String, List<El>> offline = new ConcurrentHashMap<>();
    public final Accounts accounts = new Accounts();
    public final QiPlugin plugin = new QiPlugin(accounts);
    /** What the server "mailed": one line per mail, "to|subject|body". */
    final List<String> mails = Collections.synchronizedList(new ArrayList<>());

    public XmppServer(String domain, int port, SSLContext tls) throws Exception {
        this.domain = domain;
        this.tls = tls;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "xmppstub-accept");
        t.setDaemon(true);
        t.start();
        LOG.info("XMPP server for " + domain + " listening on 127.0.0.1:" + listener.getLocalPort());
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void close() throws Exception {
        listener.close();
        for (Map<String, Session> m : online.values()) for (Session s : m.values()) s.close();
    }

    /** Writes a mail to the server's log and keeps it for {@link #lastMail}. */
    void mail(String to, String subject, String body) {
        mails.add(to + "|" + subject + "|" + body);
        LOG.info("MAIL to " + to + ": " + subject + ": " + body);
    }

    /** The body of the last mail to this address with this subject, or null. */
    public String lastMail(String to, String subject) {
        synchronized (mails) {
            for (int i = mails.size() - 1; i >= 0; i--) {
                String[] m = mails.get(i).split("\\|", 3);
                if (m[0].equalsIgnoreCase(to) && m[1].equals(subject)) return m[2];
            }
        }
        return null;
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                s.setTcpNoDelay(true);
                Thread t = new Thread(new Session(s), "xmppstub-session");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!listener.isClosed()) LOG.log(Level.WARNING, "accept", e);
            }
        }
    }

    static String bare(String jid) {
        int i = jid == null ? -1 : jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String domainOf(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    static El iq(String type, String id) {
        return new El("iq", CLIENT_NS).attr("type", type).attr("id", id);
    }

    /** The answer to a get/set IQ, from its addressee. */
    static El result(El req) {
        return iq("result", req.attr("id")).attr("from", req.attr("to")).attr("to", req.attr("from"));
    }

    /** A stanza error bounced back to the sender. */
    static El error(El stanza, String type, String condition) {
        El e = stanza.copy().attr("type", "error").attr("from", stanza.attr("to")).attr("to", stanza.attr("from"));
        e.sub("error", CLIENT_NS).attr("type", type).sub(condition, STANZAS_NS);
        return e;
    }

    /** Sends a stanza to the session of a full JID, or to every session of a bare JID; false if none is online. */
    boolean deliver(String to, El stanza) {
        Map<String, Session> res = online.get(bare(to));
        if (res == null || res.isEmpty()) return false;
        if (!to.equals(bare(to))) {
            Session s = res.get(to.substring(to.indexOf('/') + 1));
            if (s == null) return false;
            s.send(stanza);
            return true;
        }
        for (Session s : res.values()) s.send(stanza.copy().attr("to", to));
        return true;
    }

    /** The account's own vCard once it saved one; until then one with FN made of the name the account gave. */
    El vcard(String owner) {
        if (vcards.containsKey(owner)) return vcards.get(owner).copy();
        El v = new El("vCard", VCARD_NS);
        Accounts.Account a = accounts.byQiid(owner.substring(0, Math.max(owner.indexOf('@'), 0)));
        String fn = a == null ? "" : ((a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName)).trim();
        if (!fn.isEmpty()) v.sub("FN", null).text(fn);
        return v;
    }

    Map<String, El> roster(String bare) {
        return rosters.computeIfAbsent(bare, k -> new ConcurrentHashMap<>());
    }

    /** Sets a roster item's subscription (and pending ask) and pushes it to the owner's sessions. */
    void setItem(String owner, String contact, String subscription, String ask) {
        El item = roster(owner).computeIfAbsent(contact, c -> new El("item", ROSTER_NS).attr("jid", c));
        item.attr("subscription", subscription).attr("ask", ask);
        push(owner, item);
    }

    void push(String owner, El item) {
        El q = iq("set", UUID.randomUUID().toString());
        q.sub("query", ROSTER_NS).add(item.copy());
        deliver(owner, q);
    }

    static String sub(El item) {
        String s = item == null ? null : item.attr("subscription");
        return s == null ? "none" : s;
    }

    /** Session of one client connection: its stream, TLS, SASL, binding and stanzas. */
    public final class Session implements Runnable {
        final Map<String, Object> attrs = new HashMap<>();
        private Socket socket;
        private OutputStream out;
        private boolean secured;
        private String user;
        String jid;
        El presence;
        private Sasl sasl;

        Session(Socket s) {
            socket = s;
        }

        public String jid() {
            return jid;
        }

        public XmppServer server() {
            return XmppServer.this;
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                XmlPullParser p = open(socket.getInputStream());
                while (true) {
                    int t = p.next();
                    if (t == XmlPullParser.END_DOCUMENT) break;
                    if (t == XmlPullParser.END_TAG && p.getDepth() == 1) {
                        write("</stream:stream>");
                        break;
                    }
                    if (t != XmlPullParser.START_TAG) continue;
                    El e = El.read(p);
                    XmlPullParser next = handle(e);
                    if (next != null) p = next;
                }
            } catch (Exception e) {
                if (!socket.isClosed()) LOG.log(Level.FINE, "session " + jid, e);
            } finally {
                close();
            }
        }

        /** Starts a stream on the given input: reads the client's header, answers with ours and the features. */
        private XmlPullParser open(InputStream in) throws Exception {
            XmlPullParser p = new MXParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));
            while (p.next() != XmlPullParser.START_TAG) { }
            StringBuilder f = new StringBuilder("<stream:features>");
            if (!secured) f.append("<starttls xmlns='" + TLS_NS + "'><required/></starttls>");
            else if (user == null) {
                f.append("<mechanisms xmlns='" + SASL_NS + "'>");
                for (String m : mechanisms.keySet()) f.append("<mechanism>").append(m).append("</mechanism>");
                f.append("</mechanisms>");
            } else f.append("<bind xmlns='" + BIND_NS + "'/><session xmlns='" + SESSION_NS + "'><optional/></session>");
            write("<?xml version='1.0'?><stream:stream xmlns='" + CLIENT_NS + "' xmlns:stream='http://etherx.jabber.org/streams' id='"
                    + UUID.randomUUID() + "' from='" + domain + "' version='1.0' xml:lang='en'>" + f + "</stream:features>");
            return p;
        }

        /** Handles one top-level element; returns a new parser when the stream restarts. */
        private XmlPullParser handle(El e) throws Exception {
            if (e.ns.equals(TLS_NS) && e.name.equals("starttls") && !secured) {
                write("<proceed xmlns='" + TLS_NS + "'/>");
                SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                s.setUseClientMode(false);
                s.startHandshake();
                socket = s;
                out = s.getOutputStream();
                secured = true;
                return open(s.getInputStream());
            }
            if (e.ns.equals(SASL_NS)) return sasl(e);
            if (!secured || user == null) {
                write("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                close();
                return null;
            }
            e.attr("from", jid);
            if (jid == null) {
                El b = e.name.equals("iq") ? e.child("bind", BIND_NS) : null;
                if (b != null) bind(e, b.childText("resource"));
                else send(error(e, "auth", "not-authorized"));
            } else if (e.name.equals("iq")) routeIq(this, e);
            else if (e.name.equals("message")) routeMessage(e);
            else if (e.name.equals("presence")) presence(e);
            return null;
        }

        private XmlPullParser sasl(El e) throws Exception {
            boolean first = e.name.equals("auth");
            if (first) sasl = mechanisms.get(e.attr("mechanism"));
            if (e.name.equals("abort") || sasl == null || user != null) {
                sasl = null;
                write("<failure xmlns='" + SASL_NS + "'><" + (e.name.equals("abort") ? "aborted" : "invalid-mechanism") + "/></failure>");
                return null;
            }
            String t = e.text().trim();
            Result r = sasl.step(this, t.equals("=") ? new byte[0] : Base64.getMimeDecoder().decode(t), first);
            if (r.challenge != null) {
                write("<challenge xmlns='" + SASL_NS + "'>" + Base64.getEncoder().encodeToString(r.challenge) + "</challenge>");
                return null;
            }
            sasl = null;
            if (r.failure != null) {
                write("<failure xmlns='" + SASL_NS + "'><" + r.failure + "/>" + (r.text == null ? "" : "<text>" + El.esc(r.text) + "</text>") + "</failure>");
                return null;
            }
            user = r.user;
            write("<success xmlns='" + SASL_NS + "'/>");
            return open(socket.getInputStream());
        }

        private void bind(El req, String resource) {
            String b = user + "@" + domain;
            Map<String, Session> res = online.computeIfAbsent(b, k -> new ConcurrentHashMap<>());
            if (resource == null || resource.isEmpty() || res.containsKey(resource)) resource = UUID.randomUUID().toString();
            jid = b + "/" + resource;
            res.put(resource, this);
            El r = iq("result", req.attr("id"));
            r.sub("bind", BIND_NS).sub("jid", null).text(jid);
            send(r);
        }

        /** Presence from this session: broadcast, directed, or a subscription request or answer. */
        private void presence(El p) throws Exception {
            String to = p.attr("to"), type = p.attr("type");
            String me = bare(jid);
            if (to != null && !domainOf(to).equals(domain)) {
                Component c = components.get(domainOf(to));
                if (c != null) c.route(this, p);
                return;
            }
            if (to != null && type != null && type.contains("subscribe")) {
                subscription(me, bare(to), type);
                return;
            }
            if (to != null) {
                deliver(to, p);
                return;
            }
            boolean initial = presence == null && !"unavailable".equals(type);
            presence = "unavailable".equals(type) ? null : p;
            if (initial) {
                for (Map.Entry<String, Map<String, El>> r : rosters.entrySet()) {
                    El asked = r.getValue().get(me);
                    if (asked != null && "subscribe".equals(asked.attr("ask")))
                        send(new El("presence", CLIENT_NS).attr("from", r.getKey()).attr("to", me).attr("type", "subscribe"));
                }
                List<El> stored = offline.remove(me);
                if (stored != null) for (El m : stored) send(m.attr("to", jid));
            }
            for (El item : roster(me).values()) {
                String s = sub(item);
                if (s.equals("from") || s.equals("both")) deliver(item.attr("jid"), p.copy().attr("to", item.attr("jid")));
                if (initial && (s.equals("to") || s.equals("both"))) probe(item.attr("jid"));
            }
            for (Session other : online.getOrDefault(me, Collections.emptyMap()).values())
                if (other != this) other.send(p.copy().attr("to", other.jid));
        }

        /** Sends this session the current presence of each session of a contact. */
        private void probe(String contact) {
            for (Session s : online.getOrDefault(contact, Collections.emptyMap()).values())
                if (s.presence != null) send(s.presence.copy().attr("to", jid));
        }

        private void subscription(String me, String contact, String type) {
            El mine = roster(me).get(contact), theirs = roster(contact).get(me);
            String ms = sub(mine), ts = sub(theirs);
            El fwd = new El("presence", CLIENT_NS).attr("from", me).attr("to", contact).attr("type", type);
            switch (type) {
                case "subscribe":
                    setItem(me, contact, ms, "subscribe");
                    deliver(contact, fwd);
                    break;
                case "subscribed":
                    setItem(me, contact, ms.equals("to") || ms.equals("both") ? "both" : "from", null);
                    setItem(contact, me, ts.equals("from") || ts.equals("both") ? "both" : "to", null);
                    deliver(contact, fwd);
                    if (presence != null) deliver(contact, presence.copy().attr("to", contact));
                    break;
                case "unsubscribe":
                    if (mine != null) setItem(me, contact, ms.equals("both") ? "from" : "none", null);
                    if (theirs != null) setItem(contact, me, ts.equals("both") ? "to" : "none", null);
                    deliver(contact, fwd);
                    break;
                case "unsubscribed":
                    if (mine != null) setItem(me, contact, ms.equals("both") ? "to" : "none", null);
                    if (theirs != null) setItem(contact, me, ts.equals("both") ? "from" : "none", null);
                    deliver(contact, fwd);
                    break;
                default:
            }
        }

        private void routeMessage(El m) throws Exception {
            String to = m.attr("to");
            if (to == null) return;
            if (!domainOf(to).equals(domain)) {
                Component c = components.get(domainOf(to));
                if (c != null) c.route(this, m);
                else send(error(m, "cancel", "service-unavailable"));
            } else if (!deliver(to, m) && !deliver(bare(to), m) && !"error".equals(m.attr("type"))) {
                offline.computeIfAbsent(bare(to), k -> Collections.synchronizedList(new ArrayList<>())).add(m);
            }
        }

        public synchronized void send(El stanza) {
            try {
                write(stanza.toString());
            } catch (Exception e) {
                close();
            }
        }

        private synchronized void write(String s) throws Exception {
            LOG.fine("-> " + jid + " " + s);
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            if (jid != null) {
                Map<String, Session> res = online.get(bare(jid));
                if (res != null && res.remove(jid.substring(jid.indexOf('/') + 1)) != null) {
                    for (Component c : components.values()) c.left(this);
                    if (presence != null) {
                        try {
                            presence(new El("presence", CLIENT_NS).attr("type", "unavailable").attr("from", jid));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** An IQ from a session: to a component, to the server (the domain or a user's bare JID), or on to a user's session. */
    void routeIq(Session from, El iq) throws Exception {
        String to = iq.attr("to");
        String type = iq.attr("type");
        if (to != null && !domainOf(to).equals(domain)) {
            Component c = components.get(domainOf(to));
            if (c != null) c.route(from, iq);
            else if (!"result".equals(type) && !"error".equals(type)) from.send(error(iq, "cancel", "service-unavailable"));
            return;
        }
        if (to != null && !to.equals(bare(to))) {
            if (!deliver(to, iq) && !"result".equals(type) && !"error".equals(type)) from.send(error(iq, "cancel", "service-unavailable"));
            return;
        }
        if ("result".equals(type) || "error".equals(type)) return;
        El q = iq.payload();
        String ns = q == null ? "" : q.ns;
        Component byNs = namespaces.get(ns);
        if (byNs != null) {
            byNs.route(from, iq);
            return;
        }
        String me = bare(from.jid);
        boolean own = to == null || to.equals(domain) || to.equals(me);
        El r = result(iq);
        if (ns.equals(ROSTER_NS) && own) {
            if (type.equals("get")) {
                El list = r.sub("query", ROSTER_NS);
                for (El item : roster(me).values()) list.add(item.copy());
            } else {
                for (El item : q.children()) {
                    String c = item.attr("jid");
                    if ("remove".equals(item.attr("subscription"))) {
                        roster(me).remove(c);
                        push(me, item);
                    } else {
                        El old = roster(me).get(c);
                        El n = item.copy().attr("subscription", sub(old)).attr("ask", old == null ? null : old.attr("ask"));
                        roster(me).put(c, n);
                        push(me, n);
                    }
                }
            }
        } else if (ns.equals(VCARD_NS)) {
            String owner = to == null || to.equals(domain) ? me : to;
            if (type.equals("set") && owner.equals(me)) vcards.put(me, q.copy());
            else if (type.equals("get")) r.add(vcard(owner));
            else r = error(iq, "auth", "forbidden");
        } else if (ns.equals(DISCO_INFO) && to != null && to.equals(domain)) {
            El info = r.sub("query", DISCO_INFO);
            info.sub("identity", null).attr("category", "server").attr("type", "im").attr("name", "xmppstub");
            for (String f : new String[]{DISCO_INFO, DISCO_ITEMS, ROSTER_NS, VCARD_NS, "urn:xmpp:ping"}) info.sub("feature", null).attr("var", f);
        } else if (ns.equals(DISCO_ITEMS) && to != null && to.equals(domain)) {
            El items = r.sub("query", DISCO_ITEMS);
            for (String c : components.keySet()) if (c.contains(".")) items.sub("item", null).attr("jid", c);
        } else if (ns.equals(DISCO_INFO) || ns.equals(DISCO_ITEMS)) {
            r.sub("query", ns);
        } else if (!ns.equals("urn:xmpp:ping") && !ns.equals(SESSION_NS)) {
            r = error(iq, "cancel", "service-unavailable");
        }
        from.send(r);
    }
}
