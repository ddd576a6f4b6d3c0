/*
 * Builds a named service, bound to its configured endpoint and a shared client, through a fixed
 * name-to-constructor registry. createService checks the name, looks up the endpoint for that
 * name, then runs the matching constructor on it and attaches the client. Every failure leaves the
 * method as a ServiceInitializationException.
 */
package com.quarelio.android.base.xmpp.smack.services.services;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.services.conf.EndpointConfig;
import com.quarelio.android.base.xmpp.smack.services.model.exceptions.ServiceInitializationException;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.AuthenticationService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.ChangePasswordService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.CryptoUpdateService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.DecryptionService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.EncryptionService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.KeyShareService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.QiServerInfoService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.QloudUploadService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.RegistrationService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.ResetPasswordService;
import com.quarelio.android.base.xmpp.smack.services.services.qiservices.VerificationService;
import com.quarelio.android.base.xmpp.smack.services.services.reposervices.RepoUploadService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class BaseServiceFactory {

    /**
     * Static, so every subclass shares one registry. It is filled once when the class loads and
     * only read after that. Keys are the Service name constants, and each value builds a service
     * from an endpoint string.
     */
    private static final Map<String, Function<String, Service>> registeredServices = new HashMap<>();
    static {
        registeredServices.put(Service.AUTHENTICATION, (endpoint) -> new AuthenticationService(endpoint));
        registeredServices.put(Service.CRYPTO_UPDATE, (endpoint) -> new CryptoUpdateService(endpoint));
        registeredServices.put(Service.DECRYPTION, (endpoint) -> new DecryptionService(endpoint));
        registeredServices.put(Service.ENCRYPTION, (endpoint) -> new EncryptionService(endpoint));
        registeredServices.put(Service.KEYSHARE, (endpoint) -> new KeyShareService(endpoint));
        registeredServices.put(Service.REGISTRATION, (endpoint) -> new RegistrationService(endpoint));
        registeredServices.put(Service.QI_SERVERINFO, (endpoint) -> new QiServerInfoService(endpoint));
        registeredServices.put(Service.VERIFICATION, (endpoint) -> new VerificationService(endpoint));
        registeredServices.put(Service.CHANGE_PASSWORD, (endpoint) -> new ChangePasswordService(endpoint));
        registeredServices.put(Service.RESET_PASSWORD, (endpoint) -> new ResetPasswordService(endpoint));
        registeredServices.put(Service.QLOUD_UPLOAD, (endpoint) -> new QloudUploadService(endpoint));
        registeredServices.put(Service.REPO_UPLOAD, (endpoint) -> new RepoUploadService(endpoint));
    }

    /**
     * Order matters: the endpoint is looked up before the registry, so a name with no endpoint
     * fails there even if it is registered.
     */
    public Service createService(final String serviceName, final ServiceClient svcClient, final Context context) throws ServiceInitializationException {
        try {
            if (serviceName == null) {
                throw new ServiceInitializationException("Failed to create service");
            }

            // The IOException catch below exists because of these EndpointConfig calls. They are
            // the only calls in the try block that can throw it.
            String endPoint = EndpointConfig.getInstance(context).getEndPoint(serviceName);

            if (endPoint == null) {
                throw new ServiceInitializationException("Failed to create service");
            }

            Service service = null;
            // Names with no entry, such as Service.KEYUNSHARE or Service.CREATE_GROUP, leave
            // service null. So they fail below even when an endpoint is configured.
            if (registeredServices.containsKey(serviceName)) {
                service = registeredServices.get(serviceName).apply(endPoint);
            }

            if (service == null) {
                throw new ServiceInitializationException("Failed to create service");
            }

            // The client is attached after construction, so every service returned by this method
            // has one set.
            service.setServiceClient(svcClient);

            return service;
        } catch(ServiceInitializationException e) {
            // This failure is rethrown as it is, so the generic catch below does not wrap it a
            // second time.
            throw e;
        } catch (IOException e) {
            throw new ServiceInitializationException(String.format("Failed to get endpoint: %s", e.toString()));
        } catch (Exception e) {
            // Any other failure, including a runtime exception from a constructor, is turned into
            // the checked initialization failure.
            throw new ServiceInitializationException(String.format("Unexpected error occurred creating service: %s", e.toString()));
        }
    }
}
