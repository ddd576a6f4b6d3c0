// Stand-in for the app maker's XMPP server: the server side of the SASL mechanism QUARELIO. Each SASL message is the
// JSON of a NewMessage; the flows are RGST (register), RGVF (+CRUP) then AUTH (log in), RSPW, RSP2 and CHP2 (password
// resets). "Mailing" writes to the server's log (XmppServer.mail). The WebSocket front (QiFront) runs the same flows.
package xmppstub;

import com.google.gson.Gson;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Quarelio implements XmppServer.Sasl {
    static final String NAME = "QUARELIO";
    static final String PASSWORD_MAIL = "password";
    static final String ACCESS_CODE_MAIL = "access code";

    private final XmppServer server;
    private final Accounts accounts;

    Quarelio(XmppServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    /** A protocol error that ends the flow: sent to the client as a NewMessage with error and stackTrace. */
    static final class Fault extends Exception {
        final String code;

        Fault(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public XmppServer.Result step(XmppServer.Session session, byte[] data, boolean first) throws Exception {
        if (first) session.attrs.put(NAME, new HashMap<String, Object>());
        Map<String, Object> st = (Map<String, Object>) session.attrs.get(NAME);
        String json = new String(data, StandardCharsets.UTF_8).trim();
        if (json.isEmpty()) {
            Accounts.Account a = (Accounts.Account) st.get("authenticated");
            return a != null ? XmppServer.Result.success(a.qiid) : XmppServer.Result.failure("not-authorized", "No flow has ended in authentication");
        }
        Map<String, Object> command = new Gson().fromJson(json, Map.class);
        if (command.containsKey("command")) {
            XmppServer.LOG.info("QUARELIO command " + json);
            return XmppServer.Result.failure("not-authorized", "endFlow".equals(command.get("command"))
                    ? command.get("flow") + " complete" : command.get("command") + ": " + command.get("error"));
        }
        NewMessage in = (NewMessage) NewMessage.decodeJson(json, NewMessage.class);
        NewMessage out;
        try {
            out = answer(st, in);
        } catch (Fault f) {
            XmppServer.LOG.info("QUARELIO " + in.getAction() + " error " + f.code + ": " + f.getMessage());
            out = new NewMessage(in.getQiid(), in.getAction().toUpperCase(), f.code, f.getMessage());
        }
        return XmppServer.Result.challenge(out.getJson());
    }

    /** The answer to one message of a flow; st keeps the flow's state from one message to the next. */
    @SuppressWarnings("unchecked")
    NewMessage answer(Map<String, Object> st, NewMessage in) throws Exception {
        String action = in.getAction().toUpperCase();
        int step = in.getStep();
        Map<String, Object> d = in.getData() instanceof Map ? (Map<String, Object>) in.getData() : new HashMap<String, Object>();
        Map<String, Object> out = new LinkedHashMap<>();
        Accounts.Account acc = (Accounts.Account) st.get("account");
        switch (action + step) {
            case "RGST1": {
                String email = str(d, "email");
                if (email == null || !email.contains("@")) throw new Fault("ERRE5001", "A valid e-mail is required");
                if (accounts.byEmail(email) != null) {
                    out.put("result", "inuse");
                } else {
                    acc = accounts.create(email);
                    acc.firstName = str(d, "fname");
                    acc.lastName = str(d, "lname");
                    newPassword(acc);
                    out.put("result", "register");
                }
                break;
            }
            case "RGVF1":
                acc = accounts.byEmail(str(d, "email"));
                if (acc == null) throw new Fault("ERVE5001", "No account is registered for this e-mail");
                if (!acc.verified && acc.passHash != null) {
                    String rv = Data.random_b16(32);
                    st.put("rv", rv);
                    out.put("encrRV", Accounts.encrypt(acc.passHash, rv));
                } else {
                    crypto(acc, out);
                }
                break;
            case "RGVF3":
                if (acc == null || st.get("rv") == null) throw new Fault("ERVE5003", "Unexpected step");
                if (!SHA1.hash_output_b16((String) st.remove("rv")).equalsIgnoreCase(str(d, "hashRV")))
                    throw new Fault("ERVE5002", "The password is not correct");
                acc.verified = true;
                if (str(d, "firstname") != null) acc.firstName = str(d, "firstname");
                if (str(d, "lastname") != null) acc.lastName = str(d, "lastname");
                crypto(acc, out);
                break;
            case "CRUP1":
                acc = accounts.byQiid(in.getQiid());
                if (acc == null) throw new Fault("ERCU5001", "Unknown user");
                if (Accounts.sameBytes(str(d, "kpart1"), acc.a) && Accounts.sameBytes(str(d, "kpart3"), acc.f) && Accounts.sameBytes(str(d, "expo"), acc.c)) {
                    out.put("result", "current");
                } else {
                    out.put("kpart1_new", acc.a);
                    out.put("kpart3_new", acc.f);
                    out.put("expo_new", acc.c);
                }
                break;
            case "AUTH1": {
                acc = accounts.byQiid(in.getQiid());
                if (acc == null) throw new Fault("ERAU5001", "Unknown user");
                String g = Data.random_b16(32);
                st.put("g", g);
                out.put("xorChallenge", Data.XORb16(g, acc.vval, 32));
                break;
            }
            case "AUTH3": {
                if (acc == null || st.get("g") == null) throw new Fault("ERAU5003", "Unexpected step");
                String s = Data.random_b16(32);
                String xy = Data.aexpobmodmb16(str(d, "encrX"), s, acc.mod, 32);
                st.put("h", SHA1.hash_output_b16(xy + acc.kpart3));
                out.put("encrY", Data.aexpobmodmb16((String) st.remove("g"), s, acc.mod, 32));
                break;
            }
            case "AUTH5": {
                String h = (String) st.remove("h");
                if (acc == null || h == null) throw new Fault("ERAU5003", "Unexpected step");
                if (!h.substring(0, 10).equals(str(d, "y"))) throw new Fault("ERAU5002", "The password is not correct");
                st.put("authenticated", acc);
                out.put("x", h.substring(10, 20));
                break;
            }
            case "RSPW1": {
                acc = accounts.byQiid(in.getQiid());
                if (acc == null) throw new Fault("ERRW5001", "Unknown user");
                newPassword(acc);
                out.put("kpart1", acc.a);
                out.put("kpart3", acc.f);
                out.put("expo", acc.c);
                break;
            }
            case "RSP21":
                acc = accounts.byEmail(str(d, "email"));
                if (acc == null) throw new Fault("ERRP5001", "No account is registered for this e-mail");
                acc.resetCode = Accounts.randomCode(8);
                server.mail(acc.email, ACCESS_CODE_MAIL, acc.resetCode);
                out.put("result", "success");
                break;
            case "CHP21": {
                acc = accounts.byEmail(str(d, "email"));
                if (acc == null || acc.resetCode == null || !Accounts.sha1(acc.resetCode).equalsIgnoreCase(str(d, "hashCode")))
                    throw new Fault("ERCP5001", "The access code is not correct");
                out.put("ckPart1", Accounts.encrypt(acc.resetCode, acc.kpart1));
                out.put("ckPart3", Accounts.encrypt(acc.resetCode, acc.kpart3));
                out.put("cExpo", Accounts.encrypt(acc.resetCode, acc.expo));
                out.put("cpChallenge", Accounts.encrypt(acc.resetCode, acc.pChallenge));
                break;
            }
            case "CHP23":
                if (acc == null || acc.resetCode == null) throw new Fault("ERCP5003", "Unexpected step");
                if (!SHA1.hash_output_b16(acc.resetCode + acc.pChallenge).equalsIgnoreCase(str(d, "hashChallenge")))
                    throw new Fault("ERCP5002", "The access code is not correct");
                acc.a = str(d, "ekPart1");
                acc.f = str(d, "ekPart3");
                acc.c = str(d, "eExpo");
                acc.epChallenge = str(d, "epChallenge");
                acc.passHash = null;
                acc.verified = true;
                acc.resetCode = null;
                out.put("result", "success");
                break;
            default:
                throw new Fault("ERSV5000", "Unexpected message " + action + " M" + step);
        }
        st.put("account", acc);
        return new NewMessage(acc == null ? "" : acc.qiid, action, step + 1, in.getTimestamp(), in.getUUID(), out);
    }

    /** Sets a new password that the server makes, and mails it to the user. */
    void newPassword(Accounts.Account acc) throws Exception {
        String password = Accounts.randomCode(10).toLowerCase();
        acc.setPassword(password);
        server.mail(acc.email, PASSWORD_MAIL, password);
    }

    /** RGVF's answer with the user's crypto parts, named by the crypto file they go to. */
    private static void crypto(Accounts.Account acc, Map<String, Object> out) {
        out.put("a", acc.a);
        out.put("b", acc.qiid);
        out.put("c", acc.c);
        out.put("d", acc.mod);
        out.put("e", acc.vval);
        out.put("f", acc.f);
    }

    private static String str(Map<String, Object> d, String key) {
        Object v = d.get(key);
        return v == null ? null : v.toString();
    }
}
