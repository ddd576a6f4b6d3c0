package com.dorrotro.android.data;

/**
 * Marker for the listeners that the UI registers with {@link Application#addUIListener}.
 */
public interface BaseUIListener {
}
