package com.dorrotro.android.data.connection;

/**
 * The credentials that a connection logs in with.
 */
public class ConnectionSettings {

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }
}
