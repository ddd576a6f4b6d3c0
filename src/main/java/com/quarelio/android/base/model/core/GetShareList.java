package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.model.user.KeyContact;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.user.GetShareListMessage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import junit.framework.Assert;

import org.glassfish.tyrus.client.ClientManager;

/**
 * The class represents the action to get shared local contacts list
 */
public class GetShareList extends Protocol {

	private final String filepath;
	private List<KeyContact> sharedContacts;
	/**
	 * call() waits on this lock. onClose and onError release it.
	 */
	private final Object synchronizer = new Object();
	private boolean finished;
	private String kpart1;

	/**
	 * Constructor Initializes instance variables and super class variables
	 *
	 * @param qiid
	 *            user's QIID
	 * @param email
	 *            is the user's email address
	 * @param kpart1
	 *            - part 1 of private key
	 * @param filePath
	 *            - full filepath for qi encrypted file
	 * @param serverURL
	 *            the URL of the server to connect to
	 * @param context
	 *            the context in which this protocol is taking place
	 */
	public GetShareList(String qiid, String email, String kpart1, String filePath, String serverURL, Context context) {
		// The keyword from GetShareListMessage is used both here and on M1, so the two cannot
		// drift apart.
		super(qiid, email, GetShareListMessage.keyword, serverURL, context);
		this.kpart1 = kpart1;
		this.filepath = filePath;
	}

	/**
	 * Handle communications with the server. Connects to server and waits for replies. Notifies the synchronizer when
	 * the transaction has ended.
	 *
	 * @return A string representing the protocol's exit state, will be "success" if no errors were encountered,
	 *         otherwise, an error
	 */
	@Override
	public String call() throws Exception {

		ClientEndpointConfig clientConfig = ClientEndpointConfig.Builder.create().build();
		ClientManager client = ClientManager.createClient();

		Logger.info("---Get Share List---");

		try {
			client.connectToServer(this, clientConfig, getURI());
		} catch (DeploymentException | IOException e) {
			Logger.error("Connection to the server could not be established. ERPE9002", e);
			setProtocolResult("ERPE9002");
			Logger.info("---Completed Get Shared List---");
			return getProtocolResult();
		}

		// Wait for the message exchanges to be completed
		synchronized (synchronizer) {
			try {
				while (!finished) {
					synchronizer.wait();
				}
			} catch (InterruptedException e) {
				Logger.error("Protocol Interrupted. ERPE9003", e);
				setProtocolResult("ERPE9003");
			}
		}

		Logger.info("---Completed Get Shared List---");
		return getProtocolResult();
	}

	/**
	 * Create Message M1, with the XOR of filepath and kpart1 as checksum. Sends it to the server using the session.
	 *
	 * @param session
	 *            The session used to send/receive messages
	 */
	@Override
	public void onOpen(final Session session, EndpointConfig config) {
		Message M1 = new Message(qiid, GetShareListMessage.keyword, 1, getTimeStamp(), getEmail(), getContext());

		// The checksum of the encrypted file at filepath (the key's id), XORed with kpart1.
		String xKID;
		try {
			xKID = Data.XORb16(SHA1.hash_file_output_b16(new File(filepath)), kpart1, 40);
		} catch (Exception e) {
			Logger.error("Could not hash the file: ERLS9006", e);
			setProtocolResult("ERLS9006");
			xKID = null;
			try {
				session.close();
			} catch (IOException ioe) {
				Logger.error("Could not close the connection to the server. ERSL9007", ioe);
			}
			return;
		}
		GetShareListMessage data = new GetShareListMessage();
		data.setXorChecksum(xKID);
		data.setQloudShare(1);
		M1.setData(data);
		final String message = M1.getJson();

		try {
			Logger.log("Sending Message: " + message);
			session.getBasicRemote().sendText(message);
		} catch (IOException e) {
			Logger.error("Could not send M1 to server: ERSL9001", e);
			setProtocolResult("ERLS9001");
			try {
				session.close();
			} catch (IOException ioe) {
				Logger.error("Could not close the connection to the server. ERSL9007", ioe);
			}
			return;
		}

		// The timeout is in milliseconds, so 100000 means 100 seconds idle.
		session.setMaxIdleTimeout(100000);
		session.addMessageHandler(new MessageHandler.Whole<String>() {

			@Override
			public void onMessage(String message) {
				Logger.log("Received message: " + message);

				boolean received = true;
				Message m = (Message) Message.decodeJson(message, Message.class);
				int step = m.getStep();
				String error = m.getError();
				if (error == null) {
					GetShareListMessage received_m = GetShareListMessage.decodeData(m);
					// Only step 2 is expected. The session is closed after any reply, so a single
					// server message always ends the protocol.
					switch (step) {
						case 2:
							received = receiveM2(received_m, m.getUUID());
							break;
						default:
							Logger.error("Default case. Incorrect step: " + step + "ERLS9002");
							setProtocolResult("ERLS9002");
							received = false;
					}

					try {
						// receiveM2 has already set the result on both outcomes. This line only
						// repeats success.
						if (received) {
							setProtocolResult("success");
						}
						session.close();
					} catch (IOException e) {
						Logger.error("Could not send M1. ERSL9003", e);
						setProtocolResult("ERLS9003");
					}

				} else {
					try {
						Logger.error("Error received from the server in Get Shared List protocol. " + error + "\n"
								+ m.getStackTrace());
						setProtocolResult(error);
						// Closing triggers onClose, which wakes call() with the server's error as
						// the result.
						session.close();
					} catch (IOException e) {
						Logger.error("Could not close the connection to the server. ERSL9007", e);
						setProtocolResult("ERSL9007");
					}

				}
			}
		});
	}
	
	/**
	 * Used to detect errors in the session.
	 * If encountered, set protocol result to ERSL9004, and signal to unblock main thread which is waiting in call method.
	 *
	 * @param session Associated session, not used
	 * @param throwable Possible exception or error that occurred
	 */
	@Override
	public void onError(Session session, Throwable throwable) {
		Logger.error("Error has occured on the session to the server. ERSL9004", throwable);
		setProtocolResult("ERSL9004");

		// Wakeup the call() method from its wait()
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}

	/**
	 * Once the session is closed, wake up the call() method waiting for the protocol to end.
	 */
	@Override
	public void onClose(Session session, CloseReason closeReason) {
		Logger.log("Session has been Closed : " + closeReason.getCloseCode());
		super.onClose(session,closeReason);

		// Wakeup the call() method from its wait()
		synchronized (synchronizer) {
			finished = true;
			synchronizer.notifyAll();
		}
	}

	/**
	 * Processes message2 from the server. Verifies that each shared contact has an email and a QIID, and stores the list locally.
	 * 
	 * @param m2
	 *            received message from Core, containing requested file share list
	 * @param uuid The UUID of the message
	 * @return true if everything continued without errors, false if we encountered an error
	 */
	private boolean receiveM2(GetShareListMessage m2, String uuid) {
		// The list is stored before it is checked, so getSharedContacts returns it even when a
		// contact fails the check.
		this.sharedContacts = m2.getShares();

		try {
			for (KeyContact contact : sharedContacts) {
				Assert.assertNotNull(contact.getEmail());
				Assert.assertNotNull(contact.getQIID());
			}
		}
		catch (Exception | AssertionError e) {
			Logger.error(e.getMessage());
			setProtocolResult(e.getMessage());
			return false;
		}

		setProtocolResult("success");
		return true;
	}

	/**
	 * @return the shared contacts associated with the file when queried from the server
	 */
	public List<KeyContact> getSharedContacts() {
		
		// Stays null until an M2 has been received.
		return sharedContacts;
	}

}
