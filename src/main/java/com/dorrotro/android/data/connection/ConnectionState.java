package com.dorrotro.android.data.connection;

/**
 * Where an account's connection stands.
 */
public enum ConnectionState {

    /** Not connected, and not trying. */
    offline,

    /** Waiting for the network or for the connection to come back. */
    waiting,

    /** Connected and authenticated. */
    connected
}
