/*
 * Runs a one-round crypto update over a WebSocket. call() connects this object as the endpoint and
 * blocks until onClose or onError sets finished, then returns the protocol result. onOpen sends
 * the key parts and the exponent in a step-1 message and installs a handler that accepts only a
 * step-2 reply. receiveM2 keeps that reply for getResultMessage and judges it; the handler then
 * records the outcome and closes the session, which releases call().
 */
package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.CryptoUpdateMessage;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;

import java.io.IOException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class CryptoUpdate extends Protocol {

	private String kpart1;
	private String kpart3;
	private String expo;
	private String qiid;
	/**
	 * Guards finished: call() waits on it until onClose or onError sets finished and notifies.
	 */
	private final Object synchronizer = new Object();
	private boolean finished;
	private CryptoUpdateMessage resultMessage;

	public CryptoUpdate(String address, String qiid, String kpart1, String expo, String kpart3, String email, Context context) {

		super(address, qiid, "CRUP", email, context);
		this.qiid = qiid;
		this.expo = expo;
		this.kpart1 = kpart1;
		this.kpart3 = kpart3;
	}

	@Override
	public String call() {

		ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
		ClientManager client = ClientManager.createClient();

		Logger.info("---Started Crypto Update---");
		try {
			client.connectToServer(this, cec, getURI());
		} catch (DeploymentException | IOException e2) {

			Logger.error("Connection to the server could not be established.ERPE9002", e2);
			setProtocolResult("ERPE9002");
			Logger.info("---Completed Crypto Update---");
			return this.getProtocolResult();
		}

		synchronized (synchronizer) {
			try {
				// The loop on finished means a wakeup before either callback has run does not end
				// the wait.
				while (!finished)
					synchronizer.wait();
			} catch (InterruptedException e) {
				Logger.error("Protocol Interrupted. ERPE9003", e);
				setProtocolResult("ERPE9003");
			}
		}
		Logger.info("---Completed Crypto Update---");
		return this.getProtocolResult();
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {

		// Generates the M1 Message which contains the qiid
		Message M1 = new Message(qiid, "CRUP", 1, getTimeStamp(), getEmail(), getContext());
		CryptoUpdateMessage m_data = new CryptoUpdateMessage();
		m_data.setexpo(expo);
		m_data.setkpart1(kpart1);
		m_data.setkpart3(kpart3);
		M1.setData(m_data);
		String msgText = M1.getJson();
		// Sends M1 to server
		try {
			Logger.info("Sending M1 to the server.");
			session.getBasicRemote().sendText(msgText);

		} catch (IOException e) {

			Logger.error("Could not send M1 to the server. ERCU9001", e);
			setProtocolResult("ERCU9001");
			try {
				session.close();
			} catch (IOException ioe) {
				Logger.error("Could not close the connection to the server. ERCU9004", ioe);
			}
			return;
		}

		// The idle timeout is in milliseconds, so the session is dropped after 100 seconds without
		// traffic.
		session.setMaxIdleTimeout(100000);
		session.addMessageHandler(new MessageHandler.Whole<String>() {
           
			@Override
			
			/**
			 * Handles the responses from the server (except M1).
			 */
			public void onMessage(String message) {
				
				boolean sendM = true;
				Logger.info("Received message from the server.");
				Message newMsg = (Message) Message.decodeJson(message, Message.class);
				int step = newMsg.getStep();
				String error = newMsg.getError();

				if (error == null) {
					// Message is in good condition
					CryptoUpdateMessage data = CryptoUpdateMessage.decodeData(newMsg);
					// Step 2 is the only reply expected; any other step ends the exchange with
					// ERCU9002.
					switch (step) {

					case 2:
						sendM = receiveM2(data);
						break;

					default:
						// Incorrect Step
						// Log Incorrect step and shutdown the protocol
						Logger.error("Default Case. Incorrect step: " + step + ". ERCU9002");
						CryptoUpdate.this.setProtocolResult("ERCU9002");
						sendM = false;
						break;

					}
					try {

						// receiveM2 has already set success or ERCU9007; success is set again only
						// when it returned true, and the session is closed in every case because
						// no further message is sent.
						if (sendM)
							CryptoUpdate.this.setProtocolResult("success");
						session.close();
					} catch (IOException e) {
						Logger.error("Could not send M3 / M5 to the server. ERCU9003", e);
						setProtocolResult("ERCU9003");
					}

				} else {
					// Some error message is received from server
					try {
						Logger.error("Error received from the server in Crypto Update protocol. " + error + "\n"
								+ newMsg.getStackTrace());
						// The server's error string itself becomes the protocol result returned by
						// call().
						CryptoUpdate.this.setProtocolResult(error);
						session.close();
					} catch (IOException e) {

						Logger.error("Could not close the connection to the server. ERCU9004", e);
						setProtocolResult("ERCU9004");
					}
				}
			}

		});

	}
	
	@Override
	public void onError(Session session, Throwable thr) {
		Logger.error("Error has occured on the session to the server. ERCU9005", thr);
		// onError also sets finished, so call() returns with ERCU9005 even if onClose never
		// follows.
		setProtocolResult("ERCU9005");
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

	private boolean receiveM2(CryptoUpdateMessage m2) {
		// The reply is kept before it is checked, so getResultMessage returns it even when the
		// result is ERCU9007.
		this.resultMessage = m2;
		// A non-null result field alone counts as success. Otherwise all three new values must be
		// present, and they replace the values sent in step 1. For example, kpart1 and kpart3
		// present with expo missing gives ERCU9007.
		if (m2.getresult() != null) {
			setProtocolResult("success");
		} else if (m2.getKpart1_new() != null && m2.getKpart3_new() != null && m2.getExpo_new() != null) {
			kpart1 = m2.getKpart1_new();
			kpart3 = m2.getKpart3_new();
			expo = m2.getExpo_new();
			setProtocolResult("success");
		} else {
			setProtocolResult("ERCU9007");
			return false;
		}
		return true;
	}

	/**
	 * Stays null until a step-2 reply without an error has been handled.
	 */
	public CryptoUpdateMessage getResultMessage() {
		return resultMessage;

	}

}
