/*
 * Base for the action-specific services: it maps four-letter protocol action codes to service
 * names and runs a single request through a ServiceClient. performService stamps the request with
 * this service's endpoint, calls setup on the client, sends the request and turns the response
 * into a NewMessage, either an error message built from the response's error text or the payload
 * decoded from JSON. Failures it catches become error protocol messages rather than thrown
 * exceptions. setServiceClient must be called before performService.
 */
package com.quarelio.android.base.xmpp.smack.services.services.qiservices;

import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.model.ErrorCode;
import com.quarelio.android.base.xmpp.smack.services.model.ProtocolError;
import com.quarelio.android.base.xmpp.smack.services.model.messages.Request;
import com.quarelio.android.base.xmpp.smack.services.model.messages.TCPResponse;
import com.quarelio.android.base.xmpp.smack.services.services.Service;
import com.quarelio.android.base.xmpp.smack.services.services.ServiceClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

import java8.util.concurrent.CompletableFuture;

public abstract class QiService implements Service {

    /**
     * Maps upper-case action codes to service names; filled once in the static block and only read
     * afterwards.
     */
    private final static HashMap<String, String> protocolActionService;

    static {
        protocolActionService = new HashMap<>();

        protocolActionService.put("AUTH", "authentication");
        protocolActionService.put("CRUP", "cryptoupdate");
        protocolActionService.put("DECR", "decryption");
        protocolActionService.put("ENCR", "encryption");
        protocolActionService.put("KSV2", "keyshareV2");
        protocolActionService.put("UNSH", "keyunshare");
        protocolActionService.put("QIIF", "qiserverinfo");
        protocolActionService.put("RGST", "registration");
        protocolActionService.put("RGVF", "verification");
        protocolActionService.put("CHPW", "changepassword");
        protocolActionService.put("RSPW", "resetpassword");
        protocolActionService.put("QLUP", "qloudupload");
        protocolActionService.put("CGRP", "creategroup");
        protocolActionService.put("JGRP", "joingroup");
        protocolActionService.put("LGRP", "leavegroup");
        protocolActionService.put("GAUT", "gengroupauth");
    }

    public static String getServiceName(String action) {
        // Locale.ROOT keeps the upper-casing independent of the device locale, so "auth" and
        // "AUTH" both give "authentication"; an unknown code yields null and a null action throws.
        return protocolActionService.get(action.toUpperCase(Locale.ROOT));
    }

    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    private final String endpoint;
    /**
     * Stays null until setServiceClient runs; if performService is called first, the resulting
     * NullPointerException is caught and returned as an ERQS7001 message.
     */
    private ServiceClient serviceClient = null;


    public QiService(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    @Override
    public void setServiceClient(ServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    @Override
    public CompletableFuture<NewMessage> performService(Request requestWrapper) {
        try {
            // A payload that is not a Message fails this cast and ends in the ERQS7001 branch
            // below.
            Message message = (Message) requestWrapper.getPayload();


            String qiid = message.getQiid();
            String action = message.getAction();

            logger.info(String.format("QiService ProtocolMessage headers: qiid=%s, Action=%s, Step=%s, Timestamp=%s, uuid=%s", qiid, action, message.getStep(), message.getTimestamp(), message.getUUID()));


            requestWrapper.setEndpoint(this.endpoint);

            // Each setup is paired with a cleanup once the request finishes or fails.
            serviceClient.setup();


            CompletableFuture<NewMessage> completableFuture;
            try {
                // When the request's future fails, the thenApply stage is skipped, so this is the
                // only cleanup on that path and the caller's future completes exceptionally
                // instead of with an error message.
                completableFuture = serviceClient.request(requestWrapper).whenComplete((ignored, throwable) -> {
                    if (throwable != null) {
                        serviceClient.cleanup();
                    }
                }).thenApply(response -> {
                try {
                    logger.info(String.format("QiService handling response for %s performing %s", qiid, action));
                    TCPResponse tcpResponse = (TCPResponse) response;
                    String error = tcpResponse.getError();
                    // A server-side error skips decoding: the reply keeps the request's qiid and
                    // action and carries the error text and stack trace.
                    if (error != null) {
                        logger.info(String.format("QiService returning error response: %s", error));
                        return new NewMessage(qiid, action, error, tcpResponse.getStackTrace());
                    }

                    String payload = (String) tcpResponse.getPayload();
                    // The payload may carry keys or decrypted content, so it is not logged
                    logger.info(String.format("QiService returning response for %s performing %s", qiid, action));

                    NewMessage protocolMessage = (NewMessage) NewMessage.decodeJson(payload, Message.class);
                    return protocolMessage;
                } catch (Exception e) {
                    // A non-TCPResponse, a non-String payload or a payload that fails JSON
                    // decoding all end up here as an ERQS7002 message.
                    return ProtocolError.getErrorProtocolMessage(ErrorCode.ERQS7002, e);
                } finally {
                    logger.info("QiService cleaning up service client");
                    // Runs after either return or the catch, so a request whose future completes
                    // normally cleans up exactly once.
                    serviceClient.cleanup();
                }
            });
            } catch (Exception e) {
                // A synchronous throw from request leaves no future to trigger cleanup, so it is
                // done here before the outer catch wraps the exception.
                serviceClient.cleanup();
                throw e;
            }
            return completableFuture;

        } catch (Exception e) {
            // Failures before or while sending come back as an already-completed future holding an
            // ERQS7001 message, so callers get a message rather than an exception.
            return CompletableFuture.completedFuture(ProtocolError.getErrorProtocolMessage(ErrorCode.ERQS7001, e));
        }
    }


}
