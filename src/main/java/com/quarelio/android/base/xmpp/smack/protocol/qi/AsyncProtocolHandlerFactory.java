package com.quarelio.android.base.xmpp.smack.protocol.qi;

import android.content.Context;

public class AsyncProtocolHandlerFactory {

    private static volatile AsyncProtocolHandlerFactory instance = null;

    private AsyncProtocolHandlerFactory () {

    }

    /**
     *  Get or Create a instance of AsyncProtocolHandlerFactory
     *
     * @return  Instance of AsyncProtocolHandlerFactory
     */
    public static AsyncProtocolHandlerFactory getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads without locking on every call.
        if (instance == null) {
            synchronized (AsyncProtocolHandlerFactory.class) {
                if (instance == null)
                    instance = new AsyncProtocolHandlerFactory();
            }
        }
        return instance;
    }

    /**
     * Create the ProtocolHandler based on the protocol type
     *
     * @param protocol  Type of protocol
     * @param context   Context passed to the created handler
     * @return ProtocolHandler, or null if the protocol is not supported
     */
    public BaseAsyncProtocolHandler createHandler(String protocol, Context context) {
        BaseAsyncProtocolHandler fsm = null;
        if ("RPUL".equals(protocol)) {
            fsm = new RepoUploadProtocolHandler(protocol, context);
        }

        return fsm;

    }
}
