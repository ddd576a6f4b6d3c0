/*
 * A checked exception raised when looking up the processor factory for a namespace fails. Its
 * constructors mirror those of Exception one for one.
 */
package com.quarelio.android.base.xmpp.smack.models.exceptions;

public class IQValidatorException extends Exception {
    public IQValidatorException() {
    }

    public IQValidatorException(String message) {
        super(message);
    }

    public IQValidatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public IQValidatorException(Throwable cause) {
        super(cause);
    }

    protected IQValidatorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
