// Stand-in for the app maker's XMPP server: starts it on 127.0.0.1 for the domain, port and plugin JID that the app
// reads from src/main/assets/xmpp.properties, with the TLS key that stubs/xmpp-server/cert.sh makes in target/xmpp.
package xmppstub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Main {
    public static final String PROPERTIES = "src/main/assets/xmpp.properties";
    public static final String KEY_STORE = "target/xmpp/server.jks";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private Main() {
    }

    public static XmppServer start() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(PROPERTIES)) {
            p.load(in);
        }
        String domain = p.getProperty("serviceName");
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        XmppServer server = new XmppServer(domain, Integer.parseInt(p.getProperty("port").trim()), tls);
        server.mechanisms.put(Quarelio.NAME, new Quarelio(server, server.accounts));
        server.components.put("groupchat." + domain, new Muc("groupchat." + domain));
        server.components.put("chatcore." + domain, server.plugin);
        if (!p.getProperty("pluginJid").equals(domain)) server.components.put(p.getProperty("pluginJid"), server.plugin);
        server.namespaces.put(QiPlugin.QI_NS, server.plugin);
        server.namespaces.put(QiPlugin.CHAT_NS, server.plugin);
        // Each QI action is registered with the plugin by its code, as server.plugin.register("CHPW", ...).
        FileKeys fileKeys = new FileKeys(server);
        server.plugin.register("ENCR", fileKeys);
        server.plugin.register("DECR", fileKeys);
        server.plugin.register("KSV2", fileKeys);
        server.plugin.register("UNSH", fileKeys);
        server.plugin.register("CHPW", new PasswordChange());
        QiFront front = new QiFront(server, p.getProperty("qiUrl"));
        front.sharesOf = keyuid -> fileKeys.keys.containsKey(keyuid) ? fileKeys.keys.get(keyuid).shares : java.util.Collections.<String>emptySet();
        server.plugin.register("QLUP", new Uploads(server, p.getProperty("host"), tls));
        Groups groups = new Groups(server.accounts);
        server.plugin.register("CGRP", groups);
        server.plugin.register("JGRP", groups);
        server.plugin.register("GAUT", groups);
        server.plugin.register("LGRP", groups);
        server.plugin.register("CTIV", new ChatInvites());
        server.plugin.register("GTIV", new ChatInvites());
        InviteAccepts accepts = new InviteAccepts(server.plugin);
        server.plugin.register("CTAC", accepts);
        server.plugin.register("GTAC", accepts);
        server.plugin.register("GTIZ", accepts);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
