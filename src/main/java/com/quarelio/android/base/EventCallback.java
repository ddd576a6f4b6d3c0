package com.quarelio.android.base;

/**
 * Work to run once an awaited condition (such as the network coming back) holds.
 */
public interface EventCallback {
    void callbackCall();
}
