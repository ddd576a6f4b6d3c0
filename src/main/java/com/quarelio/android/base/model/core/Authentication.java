/*
 * Runs a client-side authentication exchange over a WebSocket and returns the result string. call
 * connects and blocks on the synchronizer until onError or onClose marks the run finished. onOpen
 * sends step 1, and a handler then answers step 2 through receiveM2, answers step 4 through
 * receiveM4, and checks step 6 through receiveM6 before closing. The steps must arrive in this
 * order because they share x. receiveM2 stores a random value in x, and receiveM4 uses it and then
 * replaces it with characters 10 to 19 of kpart1, which receiveM6 compares with the server's
 * reply.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;
import android.util.Log;

import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.AuthenticationMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class Authentication extends Protocol {

	private final Object synchronizer = new Object();
	private String challenge;
	private String messageToSend;

	private String v;
	private String mod;
	private String kpart3;
	private String x;
	/**
	 * Passed only into the step 1 message.
	 */
	private boolean shouldSendInfo;
	private boolean finished;

	public Authentication(String qiid, String email, String v, String mod,
						  String kpart3, String ipAndPort, Context context, boolean shouldSendInfo) {
		super(qiid, email, "AUTH", ipAndPort, context);
		this.v = v;
		this.mod = mod;
		this.kpart3 = kpart3;
		this.shouldSendInfo = shouldSendInfo;
	}

	@Override
	public String call() {
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().build();
		ClientManager client = ClientManager.createClient();
		Log.e("log", "---Started Authentication---");
		try {
			client.connectToServer(this, config, getURI());
		} catch (DeploymentException | IOException e) {
			Log.e("log","Connection to the server could not be established.ERPE9002", e);
			setProtocolResult("ERPE9002");
			Log.e("log","---Completed Authentication---");
			return getProtocolResult();
		}
		// An interrupt ends the wait through the catch and sets the interrupt code as the result.
		synchronized (synchronizer) {
			try {
				while (!finished) {
					synchronizer.wait();
				}
			} catch (InterruptedException e) {
				Log.e("log","Protocol Interrupted. ERPE9003", e);
				setProtocolResult("ERPE9003");
			}
		}

		Log.e("log","---Completed Authentication---");
		return getProtocolResult();
	}

	@Override
	public void onOpen(final Session session, EndpointConfig config) {
		final Message m1 = new Message(qiid, "AUTH", 1,
				getTimeStamp(), getEmail(), getContext(), shouldSendInfo);
		m1.setData(new Object());
		String message = m1.getJson();
		try {
			Log.e("log","Sending Message: " + message);
			session.getBasicRemote().sendText(message);
		} catch (IOException e) {
			Log.e("log", "Could not send M1 to the server. ERAU9001", e);
			setProtocolResult("ERAU9001");
			try {
				session.close();
			} catch (IOException ioe) {
				Log.e("log", "Could not close the connection to the server. ERAU9007", ioe);
			}
			return;
		}
		// The timeout is in milliseconds, so the session closes after 100 seconds with no traffic.
		session.setMaxIdleTimeout(100000);
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			@SuppressWarnings("unused")
			@Override
			public void onMessage(String str) {
				boolean success = true;
				Log.e("log","Received message: " + str);
				NewMessage response = (NewMessage) NewMessage.decodeJson(str, NewMessage.class);
				int step = response.getStep();
				String errorMessage = response.getError();
				if (errorMessage == null) {
					AuthenticationMessage data = AuthenticationMessage.decodeData(response);
					String messageToBeSent = null;
					// Steps 2 and 4 prepare a reply in messageToSend. Step 6 and unknown steps
					// leave messageToBeSent null, which leads to the close branch below.
					switch (step) {
						case 2:
							if (receiveM2(data, response.getUUID())) {
								messageToBeSent = messageToSend;
							}
							break;
						case 4:
							if (receiveM4(data, response.getUUID())) {
								messageToBeSent = messageToSend;
							}
							break;
						case 6:
							success = receiveM6(data);
							break;
						default:
							Log.e("log","Default Case. Incorrect step: " + step + ". ERAU9002");
							setProtocolResult("ERAU9002");
							success = false;
					}
					try {
						if (messageToBeSent != null) {
							Log.e("log","Sending Message: " + messageToBeSent);
							session.getBasicRemote().sendText(messageToBeSent);
						} else {
							if (success) {
								setProtocolResult("success");
							}
							// Closing fires onClose, which sets finished and lets call return. A
							// failed step 6 has already set its own code, so success guards
							// against overwriting it.
							session.close();
						}
					} catch (IOException e1) {
						Log.e("log", "Could not send M3 / M5 to the server. ERAU9003", e1);
						setProtocolResult("ERAU9003");
					}
				} else {
					try {
						Log.e("log", "Error received from the server in Authentication protocol. " + errorMessage + "\n" + response.getStackTrace());
						setProtocolResult(errorMessage);
						session.close();
					} catch (IOException e) {
						Log.e("log", "Could not close the connection to the server. ERAU9007", e);
						setProtocolResult("ERAU9007");
					}
				}
			}
		});
	}

	@Override
	public void onError(Session session, Throwable thr) {
		Log.e("log", "Error has occured on the session to the server. ERAU9004", thr);
		setProtocolResult("ERAU9004");
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {
		Log.e("log", "Session has been Closed : " + closeReason.getCloseCode());
		super.onClose(session, closeReason);
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}

	private boolean receiveM2(AuthenticationMessage data, String uuid) {
		challenge = data.getChallenge(v);
		// x is a fresh value from random_b16(32) and must be kept for receiveM4, which applies
		// aexpobmodmb16 to the server's encrY with this same x and mod.
		x = Data.random_b16(32);
		String encrX = Data.aexpobmodmb16(challenge, x, mod, 32);
		Message response = new Message(qiid, "AUTH", 3,
				getTimeStamp(), getEmail(), getContext(), uuid);
		AuthenticationMessage responseMessage = new AuthenticationMessage();
		responseMessage.setEncrX(encrX);
		response.setData(responseMessage);
		messageToSend = response.getJson();
		return true;
	}

	private boolean receiveM4(AuthenticationMessage data, String uuid) {
		String y = Data.aexpobmodmb16(data.getEncrY(), x, mod, 32);
		String kpart1 = null;
		try {
			// kpart1 is the hash of y followed by kpart3, and the two substrings below require it
			// to be at least 20 characters long.
			kpart1 = SHA1.hash_output_b16(y + kpart3);
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			Log.e("log","Could not perform hash in M4", e);
		}
		// When hashing fails, no step 5 is prepared, so the handler closes the session instead of
		// replying.
		if (kpart1 == null) {
			return false;
		}
		// first half goes to the server, second half is kept to verify M6
		String kpart1ToSend = kpart1.substring(0, 10);
		// x is overwritten here, so every later step sees these ten characters and not the random
		// value from step 2.
		x = kpart1.substring(10, 20);
		Message response = new Message(qiid, "AUTH", 5,
				getTimeStamp(), getEmail(), getContext(), uuid);
		AuthenticationMessage responseMessage = new AuthenticationMessage();
		responseMessage.sety(kpart1ToSend);
		response.setData(responseMessage);
		messageToSend = response.getJson();
		return true;
	}

	private boolean receiveM6(AuthenticationMessage data) {
		String xFromData = data.getx();
		// Only the first ten characters of the server's x are compared. For example, if kpart1
		// begins with c0 to c19, step 5 sends c0 to c9, and step 6 must return a value whose first
		// ten characters are c10 to c19. The server's x must have at least ten characters.
		String x_kpart1 = xFromData.substring(0, 10);
		if (x.equals(x_kpart1)) {
			return true;
		} else {
			Log.e("log","Error has occured during processing of M6. ERAU9006");
			// The mismatch code is set before returning false, so the handler skips its success
			// result and closes the session with this code.
			setProtocolResult("ERAU9006");
			return false;
		}
	}
}
