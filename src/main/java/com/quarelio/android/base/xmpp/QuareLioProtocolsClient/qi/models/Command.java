/*
 * Defines fixed command codes as string constants in two nested holders, one for protocol
 * operations and one for chat setup. Nothing here sends or parses them, so they serve only as
 * values for other code to compare or transmit.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models;

public class Command {
    /**
     * The codes are plain strings, not enum values, so comparing them needs equals rather than ==.
     */
    public static class Protocol {

        /**
         * UNKNOWN is the only code here longer than four characters; every other constant in
         * Protocol and Chat is exactly four.
         */
        public static final String UNKNOWN = "UNKNOWN";
        public static final String AUTHENTICATION = "AUTH";
        public static final String REGISTRATION = "RGST";
        public static final String VERIFICATION = "RGVF";

        public static final String RESET_PASSWORD  = "RSPW";
        public static final String CHANGE_PASSWORD = "CHPW";
        public static final String RESET_PASSWORD_2  = "RSP2";
        public static final String CHANGE_PASSWORD_2 = "CHP2";

        public static final String ENCRYPTION       = "ENCR";
        public static final String DECRYPTION       = "DECR";
        public static final String KEYSHARE         = "KSV2";
        public static final String KEYUNSHARE       = "UNSH";
        public static final String CRYPTO_UPDATE    = "CRUP";
        public static final String  REPO_UPLOAD     = "RPUL";
        public static final String CREATE_GROUP     = "CGRP";
        public static final String JOIN_GROUP       = "JGRP";
        public static final String LEAVE_GROUP      = "LGRP";
        public static final String GENERATE_GROUPAUTH = "GAUT";
        public static final String QI_SERVERINFO    = "QIIF";

        public static final String QLOUD_UPLOAD    = "QLUP";

    }

    /**
     * No Chat code repeats a Protocol code, so a single string is enough to tell which constant
     * was meant.
     */
    public static class Chat {

        public static final String CHAT_INTENT      = "CTIT";

        public static final String CHAT_INVITE      = "CTIV";
        public static final String CHAT_INVITE_ACCEPT = "CTAC";

        public static final String GROUP_CHAT_INVITE = "GTIV";
        public static final String GROUP_CHAT_ACCEPT = "GTAC";
        public static final String GROUP_CHAT_INITIALIZED = "GTIZ";

    }

}
