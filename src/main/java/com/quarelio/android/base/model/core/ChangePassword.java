/*
 * Runs the client side of a password change over a WebSocket. call() connects this object as the
 * endpoint, then blocks until onClose or onError sets the shared finished flag, and returns the
 * protocol result. onOpen sends an empty step-1 message and installs a handler for the replies. A
 * step-2 reply goes to receiveM2, which re-encrypts the challenge and key material under the new
 * password hash and leaves the step-3 JSON in messageToSend for the handler to send. A step-4
 * reply goes to receiveM4, which keeps the hash the server returned, and then the session is
 * closed.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.ChangePasswordMessage;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class ChangePassword extends Protocol {
	
	private String xorChallenge;
	private String passHashold;
	private String passHashnew;
	private String mod;
	private String expo;
	private String kpart1;
	private String kpart3;
	/**
	 * These outputs of receiveM2 are encrypted with the new hash and stay null until a step-2
	 * reply has been processed; the getters at the end Base64 encode them.
	 */
	private byte[] eKPart1 = null;
	private byte[] eKPart3 = null;
	private byte[] eExpo = null;
	private byte[] newEPChallenge = null;
	private String qiid;
	private String email;	
	/**
	 * Holds the JSON of the next outgoing message. receiveM2 fills it with step 3, and the reply
	 * handler sends it only when it is non-null; otherwise the handler closes the session.
	 */
	private String messageToSend;
	/**
	 * Guards finished: call() waits on it, and onClose and onError set finished and notify.
	 */
	private final Object synchronizer = new Object();
	private boolean finished = false;
	
	//Users hash value returned by the server
	private String mNewHash;
	private String dataDir;

	public ChangePassword(String address, String hashold, String hashnew, String xorchallenge, String e, String n, String kpart1, String kpart3, String qiid, String email, Context context) {

		super(address,qiid,"CHPW", email, context);
		xorChallenge = xorchallenge;
		passHashold = hashold;
		passHashnew = hashnew;
		mod = n;
		expo = e;
		this.kpart1 = kpart1;
		this.kpart3 = kpart3;
		this.qiid = qiid;
		this.email = email;
	}
	@Override
	public String call() {
		
		ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
		ClientManager client = ClientManager.createClient();

		Logger.info("---Started Changing Password1---");
		try {

			// connectToServer registers this object as the endpoint, so the callbacks onOpen,
			// onError and onClose are invoked on it while this thread goes on to the wait below.
			client.connectToServer(this, cec, getURI());
		} catch (DeploymentException | IOException e2) {

	        Logger.error("Connection to the server could not be established.ERPE9002", e2);
	        // Returning early skips the wait, because no session exists whose close could set
	        // finished.
	        setProtocolResult("ERPE9002");
			Logger.info("---Completed Changing Password3---");
			return this.getProtocolResult();
		}

		synchronized (synchronizer) {
			try {
				// The loop on finished means a wakeup before either callback has run does not end
				// the wait; the result set last by the callbacks is returned.
				while (!finished)
					synchronizer.wait();
			} catch (InterruptedException e) {
				Logger.error("Protocol Interrupted. ERPE9003", e);
				// On interrupt the wait is abandoned and ERPE9003 replaces any earlier result.
				setProtocolResult("ERPE9003");
			}
		}
		Logger.info("---Completed Changing Password4---");
		return this.getProtocolResult();
	}
	
	/**
	 * M1 to server
	 */
	@Override
	public void onOpen(Session session, EndpointConfig config) {

		// Step 1 carries an empty object as its data; the server's step-2 reply supplies the
		// challenge and the encrypted old challenge.
		Message M1 = new Message(qiid, "CHPW", 1,getTimeStamp(),getEmail(), getContext());
		Object obj = new Object();
		M1.setData(obj);
		
		String msgText = M1.getJson();
		try {
			Logger.info("Sending Message: " + msgText);
			session.getBasicRemote().sendText(msgText);

		} catch (IOException e) {

	        Logger.error("Could not send M1 to the server. ERCP9001", e);
	        setProtocolResult("ERCP9001");
			try {
				session.close();
			} catch (IOException ioe) {
				Logger.error("Could not close the connection to the server. ERCP9004", ioe);
			}
			// Returning here leaves no message handler installed, and the close above triggers
			// onClose, which releases call().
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
				Logger.info("The error received from the server: "+error);
				if(error== null){
					//Message is in good condition
					ChangePasswordMessage data = ChangePasswordMessage.decodeData(newMsg);
					// Only steps 2 and 4 are expected from the server; step 3 is this client's
					// answer to step 2.
					switch (step) {
					
					case 2:
						sendM = receiveM2(data, newMsg.getUUID());
						if(sendM){
							messageToSend = ChangePassword.this.messageToSend;
						}
						else{
							// A failed receiveM2 leaves nothing to send, so the session is closed
							// below with ERCP9006 as the result.
							messageToSend = null;
							
							ChangePassword.this.setProtocolResult("ERCP9006");
						}
						break;
					case 4:
						// Receive M4
						sendM = receiveM4(data);
						// Nothing is sent after step 4; success is recorded below only if
						// receiveM4 found a hash.
						messageToSend = null;
						break;
					default:
						// Incorrect Step
						// Log Incorrect step and shutdown the protocol
						messageToSend = null;
						sendM = false;
						Logger.error("Default Case. Incorrect step: "
								+ step + ". ERCP9002");
						ChangePassword.this
								.setProtocolResult("ERCP9002");

					}
					try {
						// A pending message means the exchange continues. Otherwise the protocol
						// is done, and closing the session triggers onClose, which wakes call().
						if (messageToSend != null) {
							Logger.info("Sending message to the server.");
							session.getBasicRemote().sendText(messageToSend);
						} else {
							if (sendM)
								ChangePassword.this.setProtocolResult("success");
							session.close();
						}

					} catch (IOException e) {
						Logger.error("Could not send M3 / M5 to the server. ERCP9003", e);
						setProtocolResult("ERCP9003");
					}

				}else{
					//Some error message is received from server
					try {
						Logger.error("Error received from the server in Change Password protocol. "+error +"\n"+newMsg.getStackTrace());
						// The server's error string itself becomes the protocol result returned by
						// call().
						ChangePassword.this.setProtocolResult(error);
						session.close();
					} catch (IOException e) {

						Logger.error("Could not close the connection to the server. ERCP9004", e);
						setProtocolResult("ERCP9004");
					}
				}
			}

		});

	}
	
	@Override
	public void onError(Session session, Throwable thr) {
		Logger.error("Error has occured on the session to the server. ERCP9005", thr);
		// onError also sets finished, so call() returns with ERCP9005 even if onClose never
		// follows.
		setProtocolResult("ERCP9005");
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}
	
	/**
	 * Handles the closing of the connection
	 */
	@Override
	public void onClose(Session session, CloseReason closeReason) {
		Logger.info("Session has been Closed : " + closeReason.getCloseCode());
		super.onClose(session, closeReason);
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}
	
	/**
	 * Receive M2 as answer to M1
	 * 
	 */
	
	private boolean receiveM2(ChangePasswordMessage m2, String uuid) {

		// The challenge taken from the reply with xorChallenge is passed with the exponent and
		// modulus to LGenerator below.
		String liIV = m2.getChallenge(xorChallenge);
		String detoken = m2.getePChallengeold();
		// Step 1 decrypting ePChallenge from the message from the server
		// using passhash
		try {
			//Decrypting old challenge into eChallenge
			byte[] detokenbytes = Base64.decode(detoken, Base64.DEFAULT);
			// The old encrypted challenge is Base64 decoded and decrypted with the old password
			// hash; its text is re-encrypted below under the new hash.
			AesUtil dec = new AesUtil(true, passHashold);
			ByteArrayOutputStream l = new ByteArrayOutputStream();
			dec.decryptByteToStream(detokenbytes, l);
			byte[] bytesOfOldCh = l.toByteArray();
			String B16d = new String(bytesOfOldCh, "UTF-8");

			// RV calculation Step 1
			String rv = Data.random_b16(48);
			// This basically does the xor of kpart1 and rv
			String ipPart1xorRV = Data.XORb16(kpart1, rv, 48);
			
			// Calculating L

			LGenerator l_calculator = new LGenerator(liIV, expo, mod);
			// L is XORed with rv to fill the XorRV field.
			String valueL = l_calculator.getL(32);
			String xoredLRV = Data.XORb16(valueL, rv, 48);

			// Step 2 generating
			// SHA-1[kpart1 XOR RV]
			byte[] rv_hashed = SHA1.hash_output160(ipPart1xorRV);

			// Step 3 encrypting kpart1, kpart3, exponent and challenge with new user hash value
			AesUtil enc = new AesUtil(false, passHashnew);
			// One encryptor under the new hash is reused for all four values, and each is written
			// to a fresh stream so the byte arrays stay separate.
			ByteArrayOutputStream k = new ByteArrayOutputStream();
			enc.encrypt(kpart1, k);
			eKPart1 = k.toByteArray();

			l = new ByteArrayOutputStream();
			enc.encrypt(kpart3, l);
			eKPart3 = l.toByteArray();
			
			l = new ByteArrayOutputStream();
			enc.encrypt(expo, l);
			eExpo = l.toByteArray();
			
			l = new ByteArrayOutputStream();
			enc.encrypt(B16d, l);
			newEPChallenge = l.toByteArray();


			// Creating new ChangePasswordMessage for data field
			Message newMsg = new Message(qiid, "CHPW", 3, getTimeStamp(), getEmail(), getContext(), uuid);
			ChangePasswordMessage data = new ChangePasswordMessage();
			data.seteExpo(Base64.encodeToString(eExpo, Base64.DEFAULT));
			data.setEkPart1(Base64.encodeToString(eKPart1, Base64.DEFAULT));
			data.seteKpart3(Base64.encodeToString(eKPart3, Base64.DEFAULT));
			
			data.setePChallengenew(Base64.encodeToString(newEPChallenge, Base64.DEFAULT));
			// HASHRV alone uses NO_WRAP; the other fields use DEFAULT, which wraps long output
			// across lines.
			data.setHASHRV(Base64.encodeToString(rv_hashed, Base64.NO_WRAP));
			data.setXorRV(xoredLRV);
			newMsg.setData(data);

			// The JSON is stored rather than sent here; the reply handler sends messageToSend
			// after this method returns true.
			messageToSend = newMsg.getJson();



		} catch (Exception p) {
			Logger.error("Exception in change password",p);
			this.setProtocolResult("ERCP9006");
			return false;
		}
		return true;
	}
	
	private boolean receiveM4(ChangePasswordMessage m4) {
		messageToSend = null;
		// New hash value returned by the server
		mNewHash = m4.getHashrv_server();
		if (mNewHash != null) {
			Logger.info("The hash value has been returned by server.");
		} else {
			// A null hash returns false, so the handler closes the session without recording
			// success.
			return false;
		}
		return true;
	}

	public String getNewHash() {
		return mNewHash;
	}
	/**
	 * Encrypted exponent as Base64 without line breaks; eExpo is only assigned in receiveM2, so
	 * this is meaningful only after a step-2 reply was processed.
	 */
	public String getExpo() {
		return new String(Base64.encode(eExpo, Base64.NO_WRAP));
	}
	
	public String getKPart1() {
		return new String(Base64.encode(eKPart1, Base64.NO_WRAP));
	}
	
	public String getKPart3() {
		return new String(Base64.encode(eKPart3, Base64.NO_WRAP));
	}
	
}
