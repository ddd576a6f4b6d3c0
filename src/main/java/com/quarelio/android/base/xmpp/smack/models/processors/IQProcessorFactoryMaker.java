package com.quarelio.android.base.xmpp.smack.models.processors;

import com.quarelio.android.base.xmpp.messages.IMessage;
import com.quarelio.android.base.xmpp.smack.models.Namespace;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQValidatorException;
import com.quarelio.android.base.xmpp.smack.models.processors.chat.ChatIQProcessorFactory;
import com.quarelio.android.base.xmpp.smack.models.processors.qi.QiIQProcessorFactory;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class IQProcessorFactoryMaker<T extends IMessage, U extends IQ> {
    private final static Map<String, IQProcessorFactory> registeredIQFactories = new HashMap<>();

    private static volatile IQProcessorFactoryMaker instance;

    static {
        registeredIQFactories.put(Namespace.QI_PROTOCOL, QiIQProcessorFactory.getInstance());
        registeredIQFactories.put(Namespace.CHAT_INVITE, ChatIQProcessorFactory.getInstance());
    }

    public IQProcessorFactoryMaker() {
    }

    /**
     * Retrieves a singleton instance of this Factory Maker
     * @return IQProcessorFactoryMaker singleton instance
     */
    public static IQProcessorFactoryMaker getInstance() {
        if (instance == null) {
            synchronized (QiIQProcessorFactory.class) {
                if (instance == null) {
                    instance = new IQProcessorFactoryMaker();
                }
            }
        }
        return instance;
    }

    /**
     * Looks up the IQ Processor factory registered for a namespace, throws
     * a IQValidatorException if there was a problem retrieving
     * the factory
     * @param namespace namespace associated to the factory
     * @return IQProcessorFactory the factory registered for the namespace, or null if none
     */
    public IQProcessorFactory<T, U> createIQProcessorFactory(String namespace) throws IQValidatorException {
        try {
            return registeredIQFactories.get(namespace);
        } catch (ClassCastException e) {
            throw new IQValidatorException(
                    String.format("Cannot get IQProcessorFactory for namespace %s due to mismatched types: %s", namespace, e.toString()));
        } catch (Exception e) {
            throw new IQValidatorException(String.format("Cannot get IQProcessorFactory for namespace %s: %s", namespace, e.toString()));
        }
    }
}
