package com.quarelio.android.base.xmpp.smack.services;

public class ResourceUtils {

    /**
     * Service type codes used in the protocol.
     */
    public static class ServiceType {
        /**
         * Values passed as defaultSCType to BaseResource.performService.
         */
        public static final String QiService = "QI";
        public static final String RepoService = "REPO";
    }
}
