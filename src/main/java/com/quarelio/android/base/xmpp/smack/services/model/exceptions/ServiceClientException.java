/*
 * A checked exception with no extra state; each constructor passes its arguments unchanged to
 * Exception.
 */
package com.quarelio.android.base.xmpp.smack.services.model.exceptions;

public class ServiceClientException extends Exception {

    public ServiceClientException() {
    }

    public ServiceClientException(String message) {
        super(message);
    }

    public ServiceClientException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ServiceClientException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Gives subclasses only the Throwable switches for recording suppressed exceptions and for
     * capturing a stack trace.
     */
    protected ServiceClientException(String message, Throwable throwable,
                                     boolean enableSuppression, boolean writableStackTrace) {
        super(message, throwable, enableSuppression, writableStackTrace);
    }
}
