// Stand-in for the app maker's server: the WebSocket front of the protocol clients in base/model/core, on 127.0.0.1 at
// the qiUrl of src/main/assets/xmpp.properties (okhttp's MockWebServer does the WebSocket part). A client connects to
// <qiUrl><keyword>, sends one JSON message a text frame and gets the next step back. RGST, RGVF, CRUP, AUTH and RSPW
// run the QUARELIO SASL flows' logic, other keywords (CHPW, ENCR, DECR) the QI plugin's actions; RSWE (resend the
// welcome mail), DSTR (the user's files), SHLS (a file's shares), CNTC (contacts) and ALTC (a file's access log) are
// this front's own. From the ENCR and DECR that pass through it, it keeps each file's name and access log.
package xmppstub;

import static xmppstub.QiPlugin.str;

import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class QiFront extends Dispatcher {
    private static final List<String> SASL = Arrays.asList("RGST", "RGVF", "CRUP", "AUTH", "RSPW");

    /** A file encrypted over this front, by its key's id (the checksum of the .qi file). */
    static final class FileEntry {
        final int id;
        final String name;
        final Accounts.Account owner;
        final List<Map<String, Object>> log = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

        FileEntry(int id, String name, Accounts.Account owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }

        void log(Accounts.Account who, String action) {
            Map<String, Object> e = new LinkedHashMap<>();
            for (String k : new String[]{"country", "state", "city"}) e.put(k, "");
            e.put("action", action);
            e.put("status", "success");
            e.put("date", new Date().toString());
            e.put("qiid", who.qiid);
            log.add(e);
        }
    }

    private final XmppServer server;
    private final Quarelio sasl;
    private final String path;
    final Map<String, FileEntry> files = new ConcurrentHashMap<>();
    /** Each user's contacts (qiids), by the user's qiid. */
    final Map<String, Set<String>> contacts = new ConcurrentHashMap<>();
    /** Whom a key is shared with (qiids, or e-mails of groups), as the QI plugin's KSV2 keeps it. */
    public Function<String, Set<String>> sharesOf = keyuid -> Collections.emptySet();

    QiFront(XmppServer server, String url) throws Exception {
        this.server = server;
        sasl = (Quarelio) server.mechanisms.get(Quarelio.NAME);
        URI u = URI.create(url);
        path = u.getPath();
        MockWebServer web = new MockWebServer();
        web.setDispatcher(this);
        web.start(InetAddress.getLoopbackAddress(), u.getPort());
        XmppServer.LOG.info("WebSocket front listening on " + url);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!request.getPath().startsWith(path)) return new MockResponse().setResponseCode(404);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private final Map<String, Object> attrs = new HashMap<>();

            @Override
            public void onMessage(WebSocket ws, String text) {
                ws.send(answer(text, attrs));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                XmppServer.LOG.log(Level.FINE, "WebSocket", t);
            }
        });
    }

    /** The answer to one message; attrs keep the state of the connection's flow. */
    String answer(String text, Map<String, Object> attrs) {
        NewMessage in = (NewMessage) NewMessage.decodeJson(text, NewMessage.class);
        if (in == null) return new NewMessage("", "", "ERSV5004", "Empty message").getJson();
        String action = in.getAction().toUpperCase();
        try {
            if (SASL.contains(action)) return sasl.answer(attrs, in).getJson();
            Map<String, Object> data = in.getData() instanceof Map ? QiPlugin.castMap(in.getData()) : new LinkedHashMap<String, Object>();
            QiPlugin.Request r = new QiPlugin.Request(server.accounts.byQiid(in.getQiid()), action, in.getStep(), data, attrs);
            return new NewMessage(in.getQiid(), action, in.getStep() + 1, in.getTimestamp(), in.getUUID(), answer(r)).getJson();
        } catch (Quarelio.Fault f) {
            XmppServer.LOG.info("WebSocket " + action + " error " + f.code + ": " + f.getMessage());
            return new NewMessage(in.getQiid(), action, f.code, f.getMessage()).getJson();
        } catch (Exception e) {
            XmppServer.LOG.log(Level.WARNING, "WebSocket " + text, e);
            return new NewMessage(in.getQiid(), action, "ERSV5001", String.valueOf(e)).getJson();
        }
    }

    private Map<String, Object> answer(QiPlugin.Request r) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        if (r.action.equals("RSWE")) {
            Accounts.Account acc = server.accounts.byEmail(str(r.data.get("email")));
            if (acc == null) throw new Quarelio.Fault("ERRW5001", "No account is registered for this e-mail");
            if (acc.verified) throw new Quarelio.Fault("ERRW5002", "The account is verified");
            sasl.newPassword(acc);
            out.put("result", "success");
            return out;
        }
        Accounts.Account acc = r.account;
        if (acc == null) throw new Quarelio.Fault("ERSV5002", "Unknown user");
        Map<String, Object> st = r.state();
        switch (r.action + r.step) {
            case "DSTR1":
            case "ALTC1": {
                String c = Data.random_b16(32);
                st.put("c", c);
                out.put(r.action.equals("DSTR") ? "cXORv" : "xorChallenge", Data.XORb16(c, acc.vval, 32));
                return out;
            }
            case "DSTR3": {
                String c = (String) st.remove("c");
                if (c == null || !Arrays.equals(SHA1.hash_output160(c), Base64.getMimeDecoder().decode(str(r.data.get("hashChallenge")))))
                    throw new Quarelio.Fault("ERXL5002", "The challenge is not answered");
                List<Object> root = new ArrayList<>();
                for (Map.Entry<String, FileEntry> e : files.entrySet()) {
                    FileEntry f = e.getValue();
                    if (f.owner != acc && !sharesOf.apply(e.getKey()).contains(acc.qiid)) continue;
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("Id", f.id);
                    d.put("Name", f.name);
                    d.put("parentId", 0);
                    d.put("type", "file");
                    d.put("status", f.owner == acc ? "owner" : "shared");
                    d.put("fileHash", e.getKey());
                    root.add(Collections.<String, Object>singletonMap("dirOrFiles", d));
                }
                out.put("root", root);
                return out;
            }
            case "ALTC3": {
                String c = (String) st.remove("c");
                if (c == null) throw new Quarelio.Fault("ERAL5003", "Unexpected step");
                LGenerator l = new LGenerator(c, acc.expo, acc.mod);
                List<Object> list = new ArrayList<>();
                for (Object o : (List<?>) r.data.get("files")) {
                    Map<String, Object> in = QiPlugin.castMap(o), file = new LinkedHashMap<>();
                    FileEntry f = files.get(Data.XORb16(str(in.get("xorFileHash")), l.getL(40), 40));
                    file.put("pos", in.get("pos"));
                    if (f == null || f.owner != acc) {
                        file.put("error", "ERAL5001");
                        file.put("stackTrace", "No such file of this user");
                    } else {
                        file.put("fileName", f.name);
                        file.put("fileId", f.id);
                        file.put("log", new ArrayList<>(f.log));
                    }
                    list.add(file);
                }
                out.put("files", list);
                return out;
            }
            case "SHLS1": {
                String keyuid = Data.XORb16(str(r.data.get("xorChecksum")), acc.kpart1, 40);
                FileEntry f = files.get(keyuid);
                if (f == null || f.owner != acc) throw new Quarelio.Fault("ERLS5001", "No such file of this user");
                List<Object> shares = new ArrayList<>();
                for (String s : sharesOf.apply(keyuid)) {
                    Accounts.Account a = server.accounts.byQiid(s);
                    shares.add(Collections.<String, Object>singletonMap("contact", contact(a == null ? s : a.email, a == null ? "" : a.qiid)));
                }
                out.put("readOnly", 0);
                out.put("shares", shares);
                return out;
            }
            case "CNTC1": {
                String eQiid = str(r.data.get("eQiid")).replace('-', '+').replace('_', '/');
                if (!acc.qiid.equals(Accounts.decrypt(acc.kpart1, eQiid))) throw new Quarelio.Fault("ERCE5002", "The user key does not match");
                Set<String> mine = contacts.computeIfAbsent(acc.qiid, k -> ConcurrentHashMap.newKeySet());
                List<Object> list = new ArrayList<>();
                for (Object o : (List<?>) r.data.get("contactReq")) {
                    Map<String, Object> req = QiPlugin.castMap(QiPlugin.castMap(o).get("contact"));
                    String who = str(req.get("email"));
                    Accounts.Account a = server.accounts.byEmail(who) != null ? server.accounts.byEmail(who) : server.accounts.byQiid(who);
                    if (a == null) list.add(contact(who, "", "No such user"));
                    else if ("delete".equals(req.get("action"))) out.put("deleteResult", mine.remove(a.qiid) ? "success" : "Not a contact");
                    else mine.add(a.qiid);
                }
                for (String q : mine) list.add(contact(server.accounts.byQiid(q).email, q, "success"));
                out.put("contacts", list);
                return out;
            }
            default: {
                QiPlugin.Action a = server.plugin.actions.get(r.action);
                if (a == null) throw new Quarelio.Fault("ERSV5000", "No handler for " + r.action + " M" + r.step);
                Map<String, Object> res = a.answer(r);
                if (r.step == 3 && (r.action.equals("ENCR") || r.action.equals("DECR"))) follow(r, acc, (String) st.remove("keyuid"));
                return res;
            }
        }
    }

    /** Keeps the name and access of the file whose key ENCR or DECR has just taken (its id unmasked by FileKeys). */
    private void follow(QiPlugin.Request r, Accounts.Account acc, String keyuid) {
        boolean encr = r.action.equals("ENCR");
        FileEntry f = encr ? files.computeIfAbsent(keyuid, k -> new FileEntry(files.size() + 1, str(r.data.get("filename")), acc)) : files.get(keyuid);
        if (f != null) f.log(acc, encr ? "encrypt" : "decrypt");
    }

    private Map<String, Object> contact(String email, String qiid) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("email", email);
        m.put("qiid", qiid);
        return m;
    }

    /** A CNTC contact: all six keys, which the client requires. */
    private Map<String, Object> contact(String email, String qiid, String result) {
        Accounts.Account a = server.accounts.byQiid(qiid);
        Map<String, Object> m = contact(email, qiid);
        m.put("fname", a == null || a.firstName == null ? "" : a.firstName);
        m.put("lname", a == null || a.lastName == null ? "" : a.lastName);
        m.put("company", 0);
        m.put("result", result);
        return Collections.<String, Object>singletonMap("contact", m);
    }
}
