/*
 * Runs a client-side analytics exchange over a WebSocket and returns its result string. call
 * connects this endpoint to the server and then blocks on the synchronizer until onError or
 * onClose sets finished. onOpen sends the step 1 message and installs a handler. The handler
 * answers step 2 with a step 3 message built by receiveM2 and ends the run on step 4 through
 * receiveM4. The handler, the callbacks and call share the protocol result, and call returns
 * whichever value was set last before the session ended.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.AnalyticsFileList;
import com.quarelio.android.base.model.messages.AnalyticsFileLog;
import com.quarelio.android.base.model.messages.AnalyticsMessage;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class Analytics extends Protocol {

	/**
	 * Lock that guards finished; call waits on it, and the close and error callbacks notify it.
	 */
	private final Object synchronizer = new Object();
	private boolean finished;
	private String challenge;
	/**
	 * Set by receiveM2 and read right afterwards by the handler, so it only ever carries the step
	 * 3 message.
	 */
	private String messageToSend;

	private String checkSum;
	private String v;
	private String mod;
	private String expo;

	public Analytics(String qiid, String email, String checkSum, String v,
					 String expo, String mod, String ipAndPort, Context context) {
		super(qiid, email, "ALTC", ipAndPort, context);
		this.checkSum = checkSum;
		this.v = v;
		this.mod = mod;
		this.expo = expo;
	}

	@Override
	public String call() {
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().build();
		ClientManager client = ClientManager.createClient();
		Logger.info("---Started Analytics---");
		try {
			// On a connect failure the wait below is skipped, because no callback would ever set
			// finished.
			client.connectToServer(this, config, getURI());
		} catch (DeploymentException | IOException e) {
			Logger.error("Connection to the server could not be established.ERPE9002", e);
			setProtocolResult("ERPE9002");
			Logger.info("---Completed Analytics---");
			return getProtocolResult();
		}
		synchronized (synchronizer) {
			try {
				// The loop guards against spurious wake-ups. An interrupt leaves the loop through
				// the catch, so the result becomes the interrupt code instead of whatever the
				// session set.
				while (!finished) {
					synchronizer.wait();
				}
			} catch (InterruptedException e) {
				Logger.error("Protocol Interrupted. ERPE9003", e);
				setProtocolResult("ERPE9003");
			}
		}

		Logger.info("---Completed Analytics---");
		return getProtocolResult();
	}

	@Override
	public void onOpen(final Session session, EndpointConfig config) {
		final Message m1 = new Message(qiid, "ALTC", 1,
				getTimeStamp(), getEmail(), getContext());
		m1.setData(new Object());
		String message = m1.getJson();
		try {
			Logger.info("Sending Message: " + message);
			session.getBasicRemote().sendText(message);
		} catch (IOException e) {
			Logger.error("Could not send M1 to the server. ERAL9001", e);
			setProtocolResult("ERAL9001");
			try {
				session.close();
			} catch (IOException ioe) {
				Logger.error("Could not close the connection to the server. ERAL9004", ioe);
			}
			return;
		}
		// The timeout is in milliseconds, so the session closes after 100 seconds without traffic.
		session.setMaxIdleTimeout(100000);
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			@SuppressWarnings("unused")
			@Override
			public void onMessage(String str) {
				boolean success = true;
				Logger.info("Received message: " + str);
				Message response = (Message) Message.decodeJson(str, Message.class);
				int step = response.getStep();
				String errorMessage = response.getError();
				// A non-null error from the server skips step handling; the error text becomes the
				// result and the session is closed.
				if (errorMessage == null) {
					AnalyticsMessage data = AnalyticsMessage.decodeData(response);
					String messageToBeSent = null;
					switch (step) {
						case 2:
							if (receiveM2(data, response.getUUID())) {
								messageToBeSent = messageToSend;
							}
							break;
						case 4:
							success = receiveM4(data);
							break;
						default:
							Logger.error("Default Case. Incorrect step: " + step + ". ERAL9002");
							setProtocolResult("ERAL9002");
							success = false;
					}
					// Either the prepared reply is sent and the exchange continues, or the session
					// is closed, which fires onClose and releases call. success stays true only
					// for a step 4 that receiveM4 accepted, so a failure code set earlier is not
					// overwritten.
					try {
						if (messageToBeSent != null) {
							Logger.info("Sending Message: " + messageToBeSent);
							session.getBasicRemote().sendText(messageToBeSent);
						} else {
							if(success){
								setProtocolResult("success");
							}
							session.close();
						}
					} catch (IOException e1) {
						Logger.error("Could not send M3 / M5 to the server. ERAL9003", e1);
						setProtocolResult("ERAL9003");
					}
				} else {
					try {
						Logger.error("Error received from the server in Analytics protocol. "+errorMessage+"\n"+response.getStackTrace());
						setProtocolResult(errorMessage);
						session.close();
					} catch (IOException e) {
						Logger.error("Could not close the connection to the server. ERAL9004", e);
						setProtocolResult("ERAL9004");
					}
				}
			}
		});
	}

	@Override
	public void onError(Session session, Throwable thr) {
		Logger.error("Error has occured on the session to the server. ERAL9004", thr);
		setProtocolResult("ERAL9004");
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {
		Logger.info("Session has been Closed : " + closeReason.getCloseCode());
		super.onClose(session, closeReason);
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}

	private boolean receiveM2(AnalyticsMessage data, String uuid) {
		// The server's XOR challenge is combined with v at width 32 to recover challenge, which
		// then seeds LGenerator together with expo and mod.
		challenge = Data.XORb16(data.getXorChallenge(), v, 32);
		LGenerator l = new LGenerator(challenge, expo, mod);
		List<AnalyticsFileList> files = new ArrayList<AnalyticsFileList>();
		// checkSum is XORed with l.getL(40) at width 40, and the result is sent as the only file
		// entry, with 0 as its second argument.
		String xoredCheckSum = Data.XORb16(checkSum, l.getL(40), 40);
		AnalyticsFileList file = new AnalyticsFileList(xoredCheckSum, 0);
		files.add(file);
		Message response = new Message(qiid, "ALTC", 3,
				getTimeStamp(), getEmail(), getContext());
		AnalyticsMessage responseMessage = new AnalyticsMessage();
		responseMessage.setFiles(files);
		response.setData(responseMessage);
		messageToSend = response.getJson();
		// Always returns true, so a step 2 message always gets a step 3 reply.
		return true;
	}

	private boolean receiveM4(AnalyticsMessage responseMessage) {
		// Only the first file entry is checked, and it must exist or get(0) throws.
		AnalyticsFileList file = (AnalyticsFileList) responseMessage.getFiles().get(0);
		String errors = file.getError();
		// A file error becomes the result. Without one, an absent or empty log sets the result to
		// the text "null" and fails the run, while any log entry counts as success.
		if(errors == null){
			List<AnalyticsFileLog> logList = file.getLog();
			if (logList != null && logList.size() > 0) {
				return true;
			} else {
				setProtocolResult("null");
				return false;
			}
		}
		else{
			setProtocolResult(errors);
			return false;
		}
	}
}
