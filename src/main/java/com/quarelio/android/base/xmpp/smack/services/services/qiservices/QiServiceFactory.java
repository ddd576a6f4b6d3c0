/*
 * Singleton factory that converts a protocol action code into a service name through QiService's
 * lookup table and leaves building the service itself to the base factory.
 */
package com.quarelio.android.base.xmpp.smack.services.services.qiservices;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.services.model.exceptions.ServiceInitializationException;
import com.quarelio.android.base.xmpp.smack.services.services.BaseServiceFactory;
import com.quarelio.android.base.xmpp.smack.services.services.Service;
import com.quarelio.android.base.xmpp.smack.services.services.ServiceClient;

public final class QiServiceFactory extends BaseServiceFactory {

    private static volatile QiServiceFactory instance;

    private QiServiceFactory() {}

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads once assigned.
     */
    public static QiServiceFactory getInstance() {
        if (instance == null) {
            synchronized (QiServiceFactory.class) {
                if (instance == null) {
                    instance = new QiServiceFactory();
                }
            }
        }
        return instance;
    }

    @Override
    public Service createService(String action, ServiceClient serviceClient, Context context) throws ServiceInitializationException {
        // An action code with no table entry passes a null name on, and a null action throws
        // before reaching the base factory.
        return super.createService(QiService.getServiceName(action), serviceClient, context);
    }
}
