/*
 * Lazily created singleton that maps a namespace string to a new validator: the Qi protocol
 * namespace gets QiProtocolIQValidator and the chat-invite namespace gets ChatIQValidator.
 */
package com.quarelio.android.base.xmpp.smack.models.validators;

public class IQValidatorFactory {
    private static volatile IQValidatorFactory instance;

    private IQValidatorFactory() {

    }
    public static IQValidatorFactory getInstance(){
        if (instance == null) {
            synchronized (IQValidatorFactory.class) {
                if (instance == null) {
                    instance = new IQValidatorFactory();
                }
            }
        }
        return instance;
    }

    public IQValidator createIQValidator(String namespace) {
        if ("quarelio:protocol:qi".equals(namespace)) {
            return new QiProtocolIQValidator(namespace);
        } else if ("quarelio:chatinvite".equals(namespace)) {
            return new ChatIQValidator(namespace);
        }
        // Any other namespace, including null, yields null, so callers must check the result
        // before use.
        return null;
    }

}
