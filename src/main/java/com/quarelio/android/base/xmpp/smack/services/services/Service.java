/*
 * Defines the common contract for named services. The string constants are the names used both to
 * pick a constructor in the factory registry and to look up an endpoint. A service gets its client
 * through setServiceClient before performService is called, and the answer is returned
 * asynchronously.
 */
package com.quarelio.android.base.xmpp.smack.services.services;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.model.messages.Request;

import java8.util.concurrent.CompletableFuture;

public interface Service {

    String AUTHENTICATION = "authentication";
    String CRYPTO_UPDATE = "cryptoupdate";
    String DECRYPTION = "decryption";
    String ENCRYPTION = "encryption";
    /**
     * Lookups use the string value "keyshareV2", not the constant's name.
     */
    String KEYSHARE = "keyshareV2";
    String KEYUNSHARE = "keyunshare";
    String REGISTRATION = "registration";
    String QI_SERVERINFO = "qiserverinfo";
    String VERIFICATION = "verification";
    String CHANGE_PASSWORD = "changepassword";
    String RESET_PASSWORD = "resetpassword";
    String CREATE_GROUP = "creategroup";
    String JOIN_GROUP = "joingroup";
    String LEAVE_GROUP = "leavegroup";
    String GENERATE_GROUPAUTH = "gengroupauth";
    String QLOUD_UPLOAD = "qloudupload";
    String REPO_UPLOAD = "repoupload";

    /**
     * BaseServiceFactory calls this on each service it creates, before returning it.
     */
    void setServiceClient(final ServiceClient serviceClient);
    ServiceClient getServiceClient();

    /**
     * The result arrives through the future, so callers must not expect it to be ready when this
     * returns.
     */
    CompletableFuture<NewMessage> performService(Request message);

}
