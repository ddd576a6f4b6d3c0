package com.quarelio.android.base.xmpp.smack.protocol;

/**
 * This interface is used to allow part of the flow to report its progress.
 *
 */
public interface IProgressListener {
    /**
     * Receives the progress figure reported by a running part of the flow.
     */
    void progressed(double progress);
}
