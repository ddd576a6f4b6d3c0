/*
 * A checked exception with no fields of its own; each constructor passes its message and cause
 * unchanged to the Exception superclass.
 */
package com.quarelio.android.base.xmpp.smack.services.model.exceptions;

public class ServiceInitializationException extends Exception {

    public ServiceInitializationException() {
    }

    public ServiceInitializationException(String message) {
        super(message);
    }

    public ServiceInitializationException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ServiceInitializationException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Protected, so only subclasses can turn off suppression or stack-trace capture through
     * Throwable's four-argument constructor.
     */
    protected ServiceInitializationException(String message, Throwable throwable,
                                             boolean enableSuppression, boolean writableStackTrace) {
        super(message, throwable, enableSuppression, writableStackTrace);
    }
}
