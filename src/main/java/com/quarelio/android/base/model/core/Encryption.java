package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.EncryptionMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

/**
 * The Encryption protocol is used to encrypt a file specified by the user into a &lt;filename&gt;.qi file.
 *
 * The core behavior is:<br>
 * 1. Send M1<br>
 * 2. Receive M2, with the XORed challenge and key parts<br>
 * 3. Encrypt the file into &lt;filename&gt;.qi<br>
 * 4. Send M3, with the XORed checksum, file name, file size and encrypted header<br>
 * 5. Receive M4, with the protocol result<br>
 */
public class Encryption extends Protocol {

	/**
	 * call() blocks on this lock until onClose or onError calls notifyAll, so each protocol
	 * instance needs its own lock.
	 */
	private final Object synchronizer = new Object();
	private boolean sessionEnded;
	private String filePath;
	private String verifier;
	private String mod;
	private String expo;
	private String kpart1;
	/**
	 * Holds the M3 JSON built by receiveM2. onMessage sends it only when receiveM2 returns true.
	 */
	private String messageToSend;
	/**
	 * When false, an existing <filename>.qi ends the protocol with EREN9100 before any connection
	 * is made.
	 */
	private boolean shouldOverwrite;

	/**
	 * Constructor for the Encryption protocol
	 * 
	 * @param qiid
	 *            the user's QIID
	 * @param email
	 *            the user's email address
	 * @param filePath
	 *            the full path of the file Encryption Action is to be performed on
	 * @param verifier
	 *            used for XOR encryption
	 * @param mod
	 *            used for XOR encryption
	 * @param kpart1
	 *            used for XOR encryption
	 * @param expo
	 *            used for XOR encryption
	 * @param serverURL
	 *            the URL of the server to connect to
	 * @param context
	 *            the context in which this protocol is taking place
	 */
	public Encryption(String qiid, String email, String filePath, String verifier, String mod, String kpart1,
			String expo, boolean shouldOverwrite, String serverURL, Context context) {
		// "ENCR" is also the keyword on the M1 and M3 messages built in onOpen and receiveM2, so
		// the three must stay equal.
		super(qiid, email, "ENCR", serverURL, context);
		this.filePath = filePath;
		this.verifier = verifier;
		this.mod = mod;
		this.expo = expo;
		this.kpart1 = kpart1;
		this.shouldOverwrite = shouldOverwrite;
	}

	/**
	 * This method performs the actual execution of the Encryption Protocol.
	 * 
	 * 1. Verifies that the file exists 2. Checks if <filename>.qi exists 3. Checks if the length of the file is 0
	 */
	@Override
	public String call() {
		ClientEndpointConfig clientConfig = ClientEndpointConfig.Builder.create().build();
		ClientManager client = ClientManager.createClient();

		boolean shouldEnd = false;

		Logger.info("---Started Encryption---");

		// All local checks run before connecting, so a missing file, a refused overwrite or an
		// empty file never opens a session. The zero-length check sits in the else branch, so it
		// applies only when no .qi file exists yet.
		File serverFile = new File(filePath);
		if (serverFile.exists()) {
			File qiFilePreCheck = new File(serverFile.getAbsolutePath() + ".qi");
			if (qiFilePreCheck.exists()) {
				if (!shouldOverwrite) {
					setProtocolResult("EREN9100");
					shouldEnd = true;
				}
			} else {
				if (serverFile.length() == 0) {
					setProtocolResult("EREN9102");
					shouldEnd = true;
				}
			}
		} else {
			setProtocolResult("EREN9101");
			shouldEnd = true;
		}

		if (shouldEnd) {
			Logger.info("---Completed Encryption---");
			return getProtocolResult();
		}

		try {
			// A successful connect invokes onOpen, which sends M1 and registers the reply handler.
			client.connectToServer(this, clientConfig, getURI());
		} catch (DeploymentException | IOException e) {
			Logger.error("Connection to the server could not be established.ERPE9002", e);
			setProtocolResult("ERPE9002");
			Logger.info("---Completed Encryption---");
			return getProtocolResult();
		}

		// Wait for the message exchanges to be completed
		synchronized (synchronizer) {
			// This returns only when onClose or onError notifies, or when the thread is
			// interrupted. An interrupt sets ERPE9003 and returns without waiting for the session
			// to end.
			try {
				while (!sessionEnded) {
					synchronizer.wait();
				}
			} catch (InterruptedException e) {
				Logger.error("Protocol Interrupted. ERPE9003", e);
				setProtocolResult("ERPE9003");
			}
		}

		Logger.info("---Completed Encryption---");
		return getProtocolResult();
	}

	/**
	 * Sends the first M1 message, waits for message meant for the Encryption Protocol
	 */
	@Override
	public void onOpen(final Session session, EndpointConfig config) {
		// M1 carries an empty data object. The server's answer to it is M2.
		Message M1 = new Message(qiid, "ENCR", 1, getTimeStamp(), getEmail(), getContext());
		M1.setData(new Object());
		final String message = M1.getJson();

		try {
			Logger.info("Sending Message: " + message);
			session.getBasicRemote().sendText(message);
		} catch (IOException e) {
			Logger.error("Could not send M1 to the server. EREN9001", e);
			setProtocolResult("EREN9001");
			try {
				session.close();
			} catch (IOException ioe) {
				Logger.error("Could not close the connection to the server. EREN9007", ioe);
			}
			return;
		}

		// The timeout is in milliseconds, so 100000 closes the session after 100 seconds without
		// traffic.
		session.setMaxIdleTimeout(100000);
		session.addMessageHandler(new MessageHandler.Whole<String>() {

			@Override
			public void onMessage(String message) {
				Logger.info("Received message: " + message);

				boolean received = true;
				NewMessage m = (NewMessage) NewMessage.decodeJson(message, NewMessage.class);
				int step = m.getStep();
				String error = m.getError();
				// A non-null error from the server skips step handling. The error becomes the
				// result and the session is closed.
				if (error == null) {

					EncryptionMessage received_m = EncryptionMessage.decodeData(m);
					String toSend = null;
					// Step 2 yields M3 to send back, and step 4 ends the exchange. Any other step
					// sets EREN9002 and closes the session.
					switch (step) {
					case 2:
						if (receiveM2(received_m, m.getUUID())) {
							toSend = messageToSend;
						} else {
							received = false;
						}
						break;
					case 4:
						received = receiveM4(received_m);
						break;
					default:
						Logger.error("Default Case. Incorrect step: " + step + ". EREN9002");
						setProtocolResult("EREN9002");
						received = false;
					}

					try {
						// toSend is non-null only after a successful M2, and the session then
						// stays open for M4. Every other path closes the session, which triggers
						// onClose and wakes call().
						if (toSend != null) {
							Logger.info("Sending Message: " + toSend);
							session.getBasicRemote().sendText(toSend);
						} else {
							// When received is false, the code set by receiveM2, receiveM4 or the
							// default case is left as the result.
							if (received) {
								setProtocolResult("success");
							} else {
								File qiFile = new File(filePath + ".qi");
								if (qiFile.exists()) {

								}
							}
							session.close();
						}
					} catch (IOException e) {
						Logger.error("Could not send M3 / M5 to the server. EREN9003", e);
						setProtocolResult("EREN9003");
					}

				} else {
					try {
						Logger.error("Error received from the server in Encryption protocol. " + error + "\n"
								+ m.getStackTrace());
						setProtocolResult(error);

						File qiFile = new File(filePath + ".qi");
						if (qiFile.exists()) {

						}
						session.close();
					} catch (IOException e) {
						Logger.error("Could not close the connection to the server. EREN9007", e);
						setProtocolResult("EREN9007");
					}
				}
			}
		});
	}

	/**
	 * Used to detect errors in the session
	 */
	@Override
	public void onError(Session session, Throwable throwable) {
		Logger.error("Error has occured on the session to the server. EREN9004", throwable);
		// This overwrites any result set earlier in the exchange.
		setProtocolResult("EREN9004");

		// Wakeup the call() method from its wait()
		synchronized (synchronizer) {
			sessionEnded = true;
			synchronizer.notifyAll();
		}
	}

	/**
	 * Once the session is closed, wake up the call() method waiting for the protocol to end
	 */
	@Override
	public void onClose(Session session, CloseReason closeReason) {
		Logger.info("Session has been Closed : " + closeReason.getCloseCode());
		// super.onClose runs before the notify, so its work is done before call() resumes.
		super.onClose(session, closeReason);

		// Wakeup the call() method from its wait()
		synchronized (synchronizer) {
			sessionEnded = true;
			synchronizer.notifyAll();
		}
	}

	/**
	 * Handle the receipt of message M2<br>
	 * 1. Encrypts the file with a new AES key into &lt;filename&gt;.qi<br>
	 * 2. Recovers the challenge by XOR with the verifier<br>
	 * 3. Recovers key parts 2 and 4 by XOR with L values<br>
	 * 4. Encrypts the AES key into a header using a key built from kpart1 and the recovered key parts<br>
	 * 5. XOR (L) the checksum of the .qi file and builds M3 with the file name and the size of the .qi file<br>
	 * 
	 * @param received_m
	 *            the M2 message to extract data from
	 * @param uuid The UUID of the message
	 * @return true if Message M2 was processed correctly, false otherwise
	 */
	private boolean receiveM2(EncryptionMessage received_m, String uuid) {
		File originalFile = new File(filePath);
		String filename = originalFile.getName();
		File qiFile = new File(originalFile.getAbsolutePath() + ".qi");

		
		// These key bytes encrypt the file and are also the payload wrapped into the header, so
		// both uses must take the same array.
		byte[] encKey = Data.encryptionKey();
		SecretKeySpec key = new SecretKeySpec(encKey, "AES");
		
		RandomAccessFile rawAccessFile = null;
		try {
			// The file is encrypted before any M2 field is read. The .qi file therefore exists
			// before the checksum is computed.
			rawAccessFile = new RandomAccessFile(originalFile, "rw");
			AesUtil aesUtil = new AesUtil(key);
			aesUtil.encrypt(new FileInputStream(rawAccessFile.getFD()), new FileOutputStream(qiFile));
		} catch (Exception e) {
			Logger.error("File not found during encryption : " + originalFile.getAbsolutePath(), e);
			setProtocolResult("EREN9008");
			return false;
		} finally {
			if(rawAccessFile != null) {
				try {
					rawAccessFile.close();
				} catch (IOException e) {
					Logger.error("Could not close file : " + originalFile.getAbsolutePath(), e);
				}
			}
		}
		

		String K_D = received_m.getXorChallenge();
		String k_2PXOR = received_m.getXorKPart2();
		String k_4PXOR = received_m.getXorKPart4();

		// The challenge is recovered with the verifier, and every mask below derives from it. A
		// wrong verifier therefore corrupts both key parts and the checksum.
		String k_D = Data.XORb16(K_D, verifier, 16);
		String xorfChecksum = null;
		try {
			// The checksum covers the encrypted .qi file, not the original, so it must follow the
			// encryption step.
			xorfChecksum = SHA1.hash_file_output_b16(qiFile);
		} catch (NoSuchAlgorithmException | IOException e) {
			Logger.error("File not found during encryption : " + originalFile.getAbsolutePath(), e);
			setProtocolResult("EREN9006");
			return false;
		}

		// One generator, built from k_D, expo and mod, supplies the masks for key part 2, key part
		// 4 and the checksum, in that call order.
		LGenerator lgen = new LGenerator(k_D, expo, mod);
		String xork2Part2 = lgen.getL(48);
		k_2PXOR = Data.XORb16(k_2PXOR, xork2Part2, 48);

		String xork2Part4 = lgen.getL(16);
		k_4PXOR = Data.XORb16(k_4PXOR, xork2Part4, 16);

		// Part 2 is unmasked twice, by its L value and then by kpart1. Part 4 is unmasked only by
		// its L value.
		String rk2Part2 = Data.XORb16(kpart1, k_2PXOR, 48);
		String rk2Part4 = k_4PXOR;
		String header = null;
		// The header key is built from part 2 followed by part 4, and the header encrypts the file
		// key encKey.
		header = AesUtil.encrypt_header(Data.encryptionKey(rk2Part2 + rk2Part4), encKey);

		String xChecksum = xorfChecksum;
		xChecksum = Data.XORb16(xChecksum, lgen.getL(40), 40);
		// This is the size of the encrypted .qi file, not of the original.
		long filesize = qiFile.length();

		Message m = new Message(qiid, "ENCR", 3, getTimeStamp(), getEmail(), getContext(), uuid);
		EncryptionMessage em3 = new EncryptionMessage();
		em3.setXorChecksum(xChecksum);
		em3.setFilename(filename);
		em3.setFilesize(filesize);
		em3.setHeader(header);
		m.setData(em3);
		// The message is stored rather than sent here. onMessage sends it after this method
		// returns true.
		messageToSend = m.getJson();
		return true;
	}

	/**
	 * Handle the receipt of message M4<br>
	 * This message ideally will have the status be "success". Else, it will be an error message from the core that
	 * indicates a problem occurred on the server side while doing the file operations
	 * 
	 * @param received_m
	 *            the M4 message to extract data from
	 * @return true if M4 was processed correctly, false otherwise
	 */
	private boolean receiveM4(EncryptionMessage received_m) {
		String result = received_m.getSuccess();

		// The comparison ignores case. Any other value, including an error code, becomes the
		// protocol result unchanged.
		if (result.equalsIgnoreCase("Success")) {
			setProtocolResult("success");
			return true;
		}

		setProtocolResult(result);
		return false;
	}

}
