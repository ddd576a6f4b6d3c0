/*
 * A checked exception that processors throw when converting between messages and IQ stanzas fails.
 * Each constructor passes its arguments straight to Exception, including the suppression and
 * stack-trace flags.
 */
package com.quarelio.android.base.xmpp.smack.models.exceptions;

public class IQProcessorException extends Exception {
    public IQProcessorException() {
    }

    public IQProcessorException(String message) {
        super(message);
    }

    public IQProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

    public IQProcessorException(Throwable cause) {
        super(cause);
    }

    protected IQProcessorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
