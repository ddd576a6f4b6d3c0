/*
 * Declares one output callback that may fail with SmackException.
 */
package com.quarelio.android.base.xmpp.smack.protocol;

import org.jivesoftware.smack.SmackException;

public interface ProtocolOutputHandler {

    void handleOutputs() throws SmackException;
}
