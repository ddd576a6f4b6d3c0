package xmppstub;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;

import java.util.List;

/**
 * Starts the XMPP server stand-in once for the tests, and has Smack look the server's host name up the way the JVM
 * does (the hosts file) rather than through minidns, which only asks DNS servers.
 */
public final class TestServer {
    private static XmppServer server;

    private TestServer() {
    }

    public static synchronized XmppServer get() throws Exception {
        if (server == null) {
            SmackConfiguration.getVersion(); // Smack sets minidns as its resolver when it initialises
            DNSUtil.setDNSResolver(new DNSResolver(false) {
                @Override
                protected List<SRVRecord> lookupSRVRecords0(String name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                    return null;
                }
            });
            server = Main.start();
        }
        return server;
    }
}
