package com.dorrotro.android.data;

/**
 * A network operation that failed; the number is the string resource that describes the failure.
 */
public class NetworkException extends Exception {

    public NetworkException(int resourceId) {
        super("Network error " + resourceId);
    }
}
