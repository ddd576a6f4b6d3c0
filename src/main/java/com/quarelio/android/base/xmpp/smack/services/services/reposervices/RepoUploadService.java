/*
 * Repository service for the upload protocol code; it logs and then runs the shared RepoService
 * request flow against the endpoint passed to its constructor.
 */
package com.quarelio.android.base.xmpp.smack.services.services.reposervices;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.model.messages.Request;

import java8.util.concurrent.CompletableFuture;

public class RepoUploadService extends RepoService{

	public RepoUploadService(String endPoint) {
		super(endPoint);
        logger.info(String.format("RepoUploadService created with the following endpoint: %s", endPoint));
	}

    @Override
    public CompletableFuture<NewMessage> performService(final Request request) {
        logger.info("Performing RepoUploadService...");
        return super.performService(request);
    }

}
