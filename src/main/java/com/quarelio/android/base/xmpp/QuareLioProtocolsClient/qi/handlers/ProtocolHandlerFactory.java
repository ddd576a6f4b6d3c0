/*
 * Hands out one shared factory and maps a four-character protocol code to a new handler for that
 * code. Each createHandler call builds a fresh handler and passes it the same code as its action,
 * so the factory itself keeps no handler state. Unknown codes yield null.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

public class ProtocolHandlerFactory {

    // -----------------------------------
    // Singleton
    // -----------------------------------
    private volatile static ProtocolHandlerFactory instance;

    /**
     * Double-checked locking is used here. The volatile field makes the instance written inside
     * the lock visible to threads that read it without locking, and the second null check stops
     * two threads that both passed the first from creating two factories.
     */
    public static ProtocolHandlerFactory getInstance() {
        if (instance == null) {
            synchronized (ProtocolHandlerFactory.class) {
                if (instance == null) {
                    instance = new ProtocolHandlerFactory();
                }
            }
        }

        return instance;
    }

    // -----------------------------------
    // Methods
    // -----------------------------------
    public BaseProtocolHandler createHandler(String protocolType) {

        // Codes are compared exactly and with case, and putting the literal first means a null
        // protocolType simply fails every test.
        if ("AUTH".equals(protocolType)) {
            return new AuthenticationProtocolHandler("AUTH");
        } else if ("CRUP".equals(protocolType)) {
            return new CryptoUpdateProtocolHandler("CRUP");
        } else if ("RGST".equals(protocolType)) {
            return new RegistrationProtocolHandler("RGST");
        } else if ("RGVF".equals(protocolType)) {
            return new VerificationProtocolHandler("RGVF");
        } else if ("ENCR".equals(protocolType)) {
            return new EncryptionProtocolHandler("ENCR");
        } else if ("DECR".equals(protocolType)) {
            return new DecryptionProtocolHandler("DECR");
        } else if ("KSV2".equals(protocolType)) {
            return new KeyShareProtocolHandler("KSV2");
        } else if ("UNSH".equals(protocolType)) {
            return new KeyUnshareProtocolHandler("UNSH");
        } else if ("CHPW".equals(protocolType)) {
            return new ChangePasswordProtocolHandler("CHPW");
        } else if ("RSPW".equals(protocolType)) {
            return new ResetPasswordProtocolHandler("RSPW");
        } else if ("QLUP".equals(protocolType)) {
            return new QloudUploadProtocolHandler("QLUP");
        } else if ("CGRP".equals(protocolType)) {
            return new CreateGroupProtocolHandler("CGRP");
        } else if ("JGRP".equals(protocolType)) {
            return new JoinGroupProtocolHandler("JGRP");
        } else if ("LGRP".equals(protocolType)) {
            return new LeaveGroupProtocolHandler("LGRP");
        } else if ("GAUT".equals(protocolType)) {
            return new GenGroupAuthProtocolHandler("GAUT");
        } else if ("RSP2".equals(protocolType)) {
            return new ResetPassword2ProtocolHandler("RSP2");
        } else if ("CHP2".equals(protocolType)) {
            return new ChangePassword2ProtocolHandler("CHP2");
        }

        // Unknown, lower-case or null codes all end here, so callers must check for null before
        // using the handler.
        return null;
    }
}
