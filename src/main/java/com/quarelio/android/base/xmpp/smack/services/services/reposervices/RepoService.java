/*
 * Sends a repository request through a shared ServiceClient and turns the client's reply into a
 * NewMessage. performService casts the request payload to Message, sets the request's endpoint to
 * the one given to the constructor, calls setup and then request on the client, and passes the
 * asynchronous result to handleResponse. setServiceClient must be called before performService.
 * Each call that gets past setup ends with cleanup, done either in handleResponse or, if the
 * request future fails, in the whenComplete stage. A static table maps protocol codes to the
 * lowercase service class names that the factory uses.
 */
package com.quarelio.android.base.xmpp.smack.services.services.reposervices;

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

public abstract class RepoService implements Service {
	
    /**
     * Keys are upper-case protocol codes and values are lowercased simple class names, so "RPUL"
     * maps to "repouploadservice".
     */
    private final static HashMap<String, String> protocolActionService;

    static {
    	protocolActionService = new HashMap<String, String>();
    	protocolActionService.put("RPUL", RepoUploadService.class.getSimpleName().toLowerCase());
    }

    protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

    private ServiceClient serviceClient = null;

    private final String endpoint;

    public RepoService(String requestUrl) {
        this.endpoint = requestUrl;
    }
    
    /**
     * Upper-cases the code with Locale.ROOT before the lookup, so "rpul" and "RPUL" both resolve;
     * an unknown code yields null.
     */
    public static String getServiceName(String inProtocol) {
    	return RepoService.protocolActionService.get(inProtocol.toUpperCase(Locale.ROOT));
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
    public CompletableFuture<NewMessage> performService(final Request request) {
        // Records whether setup succeeded, so the catch block calls cleanup only on a client that
        // was actually set up.
        boolean setupDone = false;
        try {
            Message qiMessage = (Message)request.getPayload();
            String qiid = qiMessage.getQiid();
            String action = qiMessage.getAction();
            logger.info(String.format("RepoService ProtocolMessage headers: qiid=%s, Action=%s, Step=%s, Timestamp=%s, uuid=%s", qiid, action, qiMessage.getStep(), qiMessage.getTimestamp(), qiMessage.getUUID()));
            request.setEndpoint(this.endpoint);
            this.serviceClient.setup();
            setupDone = true;
            // If the request future fails, thenApply is skipped and the returned future completes
            // exceptionally, with whenComplete still calling cleanup; on success, cleanup runs
            // inside handleResponse instead.
            return this.serviceClient.request(request)
                .thenApply(obj -> { return handleResponse(obj, qiid, action); })
                .whenComplete((msg, t) -> { if (t != null) { this.serviceClient.cleanup(); } });
        }
        catch (Exception e) {
            if (setupDone) {
                this.serviceClient.cleanup();
            }
            // A failure before the future is returned, such as a bad payload cast or setup
            // throwing, becomes a normally completed future holding an ERRS7001 error message.
            return CompletableFuture.completedFuture(ProtocolError.getErrorProtocolMessage(ErrorCode.ERRS7001, e));
        }
    }

    /**
     * A null error field means success, and the payload string is decoded as JSON into a Message.
     * Otherwise an error NewMessage is built from qiid, action, the error and the stack trace. Any
     * exception along the way becomes an ERRS7002 error message.
     */
    private NewMessage handleResponse(Object response, String qiid, String action)
    {
        try {
            logger.info(String.format("RepoService handling response for %s performing %s", qiid, action));
            TCPResponse tcpResponse = (TCPResponse)response;
            String error = tcpResponse.getError();
            if((error == null)) {
                String successResponse = (String)tcpResponse.getPayload();
                logger.info(String.format("RepoService returning response: %s", successResponse));
                return (NewMessage) NewMessage.decodeJson(successResponse, Message.class);
            }
            else {
                logger.info(String.format("RepoService returning error response: %s", error));
                return new NewMessage(qiid, action, error, tcpResponse.getStackTrace());
            }
        }
        catch (Exception e) {
            return ProtocolError.getErrorProtocolMessage(ErrorCode.ERRS7002, e);
        }
        finally {
            // Runs on every path through this method, which is how a successful request releases
            // the client.
            logger.info("RepoService cleaning up service client");
            this.serviceClient.cleanup();
        }
    }

}
