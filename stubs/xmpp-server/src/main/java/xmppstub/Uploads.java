// Stand-in for the app maker's upload service and file repository. QLUP (an IQ to pluginJid) opens an upload: it takes
// the file's keyuid and size, and answers with a transaction, the Qi host and port, the repository's host and port and
// the file's id, each masked with the user's L stream after the 40 digits of the keyuid; for a file of the user's that
// the repository holds already, it answers with a result and the file's id alone. RPUL runs over a TLS
// WebSocket at the path that src/main/assets/endpoints.json gives: M5 names the transaction, each step-9 chunk is
// answered with step 8 until the file's size has arrived, then step 12; the repository keeps the whole file.
package xmppstub;

import com.google.gson.Gson;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;


import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class Uploads implements QiPlugin.Action {
    private static final String ENDPOINTS = "src/main/assets/endpoints.json";

    /** One upload that QLUP opened: whose, the file's size, the bytes RPUL has brought so far, and whether they are whole. */
    static final class Upload {
        final Accounts.Account owner;
        final String uuid, keyuid;
        final long size;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        volatile boolean whole;

        Upload(Accounts.Account owner, String uuid, String keyuid, long size) {
            this.owner = owner;
            this.uuid = uuid;
            this.keyuid = keyuid;
            this.size = size;
        }
    }

    private static final Gson GSON = new Gson();
    private final XmppServer server;
    private final String host;
    private final MockWebServer web = new MockWebServer();
    private final AtomicInteger next = new AtomicInteger();
    /** The uploads, open ones and the repository's whole files, by number: the transaction and the file id. */
    private final Map<Integer, Upload> uploads = new ConcurrentHashMap<>();

    /** Starts the repository's WebSocket on 127.0.0.1 (any free port), named to clients as the given host. */
    Uploads(XmppServer server, String host, SSLContext tls) throws Exception {
        this.server = server;
        this.host = host;
        String path = String.valueOf(GSON.fromJson(new String(Files.readAllBytes(Paths.get(ENDPOINTS)), StandardCharsets.UTF_8), Map.class).get("repouploadservice"));
        web.useHttps(tls.getSocketFactory(), false);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return path.equals(request.getPath()) ? new MockResponse().withWebSocketUpgrade(new Repo()) : new MockResponse().setResponseCode(404);
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The upload stand-in of a server that Main started. */
    public static Uploads of(XmppServer server) {
        return (Uploads) server.plugin.actions.get("QLUP");
    }

    /** The whole file that the repository keeps under the id, or null. */
    public byte[] file(String fileId) {
        Upload u = uploads.get(Integer.parseInt(fileId));
        return u == null || !u.whole ? null : u.received.toByteArray();
    }

    /** How many bytes of the file have arrived so far, whole or not. */
    public int received(String fileId) {
        Upload u = uploads.get(Integer.parseInt(fileId));
        return u == null ? 0 : u.received.size();
    }

    @Override
    public Map<String, Object> answer(QiPlugin.Request r) throws Exception {
        Accounts.Account acc = r.account;
        if (acc == null) throw new Quarelio.Fault("ERSV5002", "Unknown user");
        Map<String, Object> st = r.state();
        if (r.step == 1) {
            // Every value of M2 and M4 must reach the client as text, so the challenge is drawn until none looks like a number.
            int n = next.incrementAndGet();
            Map<String, Object> m2 = new LinkedHashMap<>(), m4 = new LinkedHashMap<>();
            String c;
            do {
                c = Data.random_b16(32);
                m2.put("xorChallenge", Data.XORb16(c, acc.vval, 32));
                LGenerator l = new LGenerator(c, acc.expo, acc.mod);
                l.getL(40);
                m4.put("xorTransactionBase64", QiPlugin.mask(l, String.format("%011d", n)));
                m4.put("xorQiBase64", QiPlugin.mask(l, server.domain));
                m4.put("xorQiPortBase64", QiPlugin.mask(l, String.format("%011d", server.port())));
                m4.put("xorRepoBase64", QiPlugin.mask(l, host));
                m4.put("xorPortBase64", QiPlugin.mask(l, String.format("%011d", web.getPort())));
                m4.put("xorFileIdBase64", QiPlugin.mask(l, String.format("%010d", n)));
            } while (!QiPlugin.text(m2) || !QiPlugin.text(m4));
            st.put("c", c);
            st.put("n", n);
            st.put("m4", m4);
            return m2;
        }
        String c = (String) st.remove("c");
        Map<String, Object> m4 = QiPlugin.castMap(st.remove("m4"));
        if (r.step != 3 || c == null) throw new Quarelio.Fault("ERSV5003", "Unexpected step");
        LGenerator l = new LGenerator(c, acc.expo, acc.mod);
        String keyuid = Data.XORb16(String.valueOf(r.data.get("xorChecksum")), l.getL(40), 40);
        for (Map.Entry<Integer, Upload> e : uploads.entrySet()) {
            if (e.getValue().whole && e.getValue().owner == acc && e.getValue().keyuid.equals(keyuid)) {
                // The repository holds the user's file already: no RPUL, only its id, masked right after the keyuid.
                m4.clear();
                m4.put("result", "stored");
                m4.put("xorFileIdBase64", QiPlugin.mask(l, String.format("%010d", e.getKey())));
                return m4;
            }
        }
        long size = Long.parseLong(String.valueOf(r.data.get("fileSize")).trim());
        uploads.put((Integer) st.remove("n"), new Upload(acc, r.query.childText("uuid"), keyuid, size));
        return m4;
    }

    /** One RPUL connection: M5 picks the upload, each chunk is appended, the last one stores the file. */
    private final class Repo extends WebSocketListener {
        private Upload upload;

        @Override
        public void onMessage(WebSocket ws, String text) {
            Map<?, ?> msg = GSON.fromJson(text, Map.class);
            Map<?, ?> data = (Map<?, ?>) msg.get("data");
            int step = ((Number) msg.get("step")).intValue();
            Map<String, Object> out = new LinkedHashMap<>();
            if (step == 5) {
                Upload u = uploads.get(((Number) data.get("transaction")).intValue());
                if (u == null || u.whole || !u.uuid.equals(msg.get("uuid")) || !u.owner.qiid.equals(msg.get("qiid"))) {
                    fail(ws, "ERRP5001", "No such upload");
                    return;
                }
                // An RPUL sends the file from its first chunk on, so a new one for the transaction starts it afresh.
                upload = u;
                u.received.reset();
                out.put("result", "success");
                reply(ws, msg, 8, out);
            } else if (step == 9 && upload != null) {
                byte[] part = Base64.getMimeDecoder().decode((String) data.get("filePart"));
                upload.received.write(part, 0, part.length);
                if (upload.received.size() > upload.size) {
                    fail(ws, "ERRP5002", "More bytes than the file's size");
                } else if (upload.received.size() == upload.size) {
                    upload.whole = true;
                    out.put("result", "success");
                    reply(ws, msg, 12, out);
                } else {
                    reply(ws, msg, 8, out);
                }
            } else {
                fail(ws, "ERRP5003", "Unexpected step " + step);
            }
        }

        private void reply(WebSocket ws, Map<?, ?> msg, int step, Map<String, Object> data) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"qiid", "action", "timestamp", "uuid"}) m.put(k, msg.get(k));
            m.put("step", step);
            m.put("data", data);
            ws.send(GSON.toJson(m));
        }

        private void fail(WebSocket ws, String code, String text) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("error", code);
            m.put("stackTrace", text);
            ws.send(GSON.toJson(m));
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            XmppServer.LOG.fine("RPUL connection: " + t);
        }
    }
}
