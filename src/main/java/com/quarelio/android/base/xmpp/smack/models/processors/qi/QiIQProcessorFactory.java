/*
 * Hands out one shared factory, created lazily, whose createProcessor maps a four-letter subject
 * code to a new processor built with the given version. Each call constructs a fresh processor,
 * and an unmatched subject gives null.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessorFactory;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

public class QiIQProcessorFactory extends IQProcessorFactory<NewMessage, QiIQ> {
    /**
     * volatile is required by the double-checked locking below, so that a thread seeing a non-null
     * reference also sees the fully constructed object.
     */
    private static volatile QiIQProcessorFactory instance;

    private QiIQProcessorFactory () {}

    public static QiIQProcessorFactory getInstance () {
        if (instance == null) {
            synchronized (QiIQProcessorFactory.class) {
                // This second check, inside the lock, stops two racing threads from each creating
                // an instance.
                if (instance == null) {
                    instance = new QiIQProcessorFactory();
                }
            }
        }
        return instance;
    }

    @Override
    public QiIQProcessor createProcessor (String version, String subject) {
        // Calling equals on the literal keeps a null subject from throwing; it simply falls
        // through to the null return.
        if ("DECR".equals(subject)) {
            return new DecryptionIQProcessor(version);
        }
        else if ("ENCR".equals(subject)) {
            return new EncryptionIQProcessor(version);
        }
        else if ("QIIF".equals(subject)) {
            return new QiServerInfoIQProcessor(version);
        }
        else if ("KSV2".equals(subject)) {
            return new KeyShareIQProcessor(version);
        }
        else if ("UNSH".equals(subject)) {
            return new KeyUnshareIQProcessor(version);
        }
        else if ("CHPW".equals(subject)) {
            return new ChangePasswordIQProcessor(version);
        }
        else if ("QLUP".equals(subject)) {
            return new QloudUploadIQProcessor(version);
        }
        else if ("CGRP".equals(subject)) {
            return new CreateGroupIQProcessor(version);
        }
        else if ("JGRP".equals(subject)) {
            return new JoinGroupIQProcessor(version);
        }
        else if ("LGRP".equals(subject)) {
            return new LeaveGroupIQProcessor(version);
        }
        else if ("GAUT".equals(subject)) {
            return new GenGroupAuthIQProcessor(version);
        }
        // An unknown or null subject ends here, so callers must check for null before using the
        // result.
        return null;
    }
}
