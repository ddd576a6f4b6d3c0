/*
 * Supplies minidns with DNS server addresses on Android. The active network's link properties are
 * asked first; only when they give none is getprop run and its net.dns lines parsed into the same
 * list. The result is an array of address strings, or null when both sources come up empty.
 */
package com.dorrotro.android.data.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.dorrotro.android.data.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import de.measite.minidns.dnsserverlookup.AbstractDNSServerLookupMechanism;
import de.measite.minidns.dnsserverlookup.DNSServerLookupMechanism;

/**
 * Finds the DNS servers for minidns on Android: those of the active network, else the
 * {@code net.dns*} system properties read through {@code getprop}, which newer Android leaves empty.
 */
public class AndroidUsingExec extends AbstractDNSServerLookupMechanism {

    public static final DNSServerLookupMechanism INSTANCE = new AndroidUsingExec();

    private static final int PRIORITY = 999;

    private AndroidUsingExec() {
        super(AndroidUsingExec.class.getSimpleName(), PRIORITY);
    }

    @Override
    public boolean isAvailable() {
        // Every lookup below reads the application's instance, so the mechanism reports itself
        // usable only once Application.onCreate has set it.
        return Application.getInstance() != null;
    }

    @Override
    public String[] getDnsServerAddresses() {
        List<String> servers = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = connectivityManager == null ? null
                : connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        if (linkProperties != null) {
            for (InetAddress server : linkProperties.getDnsServers()) {
                servers.add(server.getHostAddress());
            }
        }
        // The system properties are a fallback only, so they never add to servers the network
        // already gave.
        if (servers.isEmpty()) {
            readSystemProperties(servers);
        }
        // Null rather than an empty array when neither source found a server.
        return servers.isEmpty() ? null : servers.toArray(new String[0]);
    }

    /**
     * Lines of {@code getprop} look like {@code [net.dns1]: [8.8.8.8]}.
     */
    private static void readSystemProperties(List<String> servers) {
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int split = line.indexOf("]: [");
                    // indexOf gives -1 when the delimiter is absent, which split > 0 rejects, so
                    // other properties and malformed lines are skipped.
                    if (line.startsWith("[net.dns") && split > 0 && line.endsWith("]")) {
                        // Skips the four characters of the delimiter and drops the closing
                        // bracket; an empty value such as [net.dns2]: [] yields an empty string,
                        // which the length check drops.
                        String server = line.substring(split + 4, line.length() - 1).trim();
                        if (server.length() > 0 && !servers.contains(server)) {
                            servers.add(server);
                        }
                    }
                }
            } finally {
                // Runs whether or not reading failed, so the getprop process is ended and its
                // stream closed.
                process.destroy();
                reader.close();
            }
        } catch (IOException e) {
            LOGGER.fine("getprop failed: " + e.getMessage());
        }
    }
}
