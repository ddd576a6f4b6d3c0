/*
 * Runs the "RGVF" exchange for an email over a WebSocket and keeps the server's final payload.
 * call connects and waits on synchronizer until onError or onClose sets sessionEnded. onOpen sends
 * step 1 with the email. If the step 2 reply carries an encrypted value, receiveM2 decrypts it
 * with an AesUtil built from passwordHash, hashes it and stages a step 3 message for the handler
 * to send, and the step 4 reply is then stored by receiveM4. Without an encrypted value, the step
 * 2 payload is stored as the final result directly. getFinalResult returns the stored payload
 * after call returns.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.xmpp.protocolmessages.VerificationMessage;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.ByteArrayInputStream;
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

public class Verification extends Protocol {
    private final Object synchronizer = new Object();
    private String email;
    private String passwordHash;
    /**
     * Written by receiveM2 with the step 3 JSON and cleared by receiveM4; the handler copies it
     * into a local of the same name, and that local decides between sending and closing.
     */
    private String messageToSend;
    private String encrRV;
    /**
     * Stays null unless a step 2 or step 4 payload reached receiveM4.
     */
    private VerificationMessage mFinalResult;
    private boolean sessionEnded;

    public Verification(String protocolServer, String email, String passwordHash, Context context) {
        super(protocolServer, "", "RGVF",email,context);
        this.email = email;
        this.passwordHash = passwordHash;
    }

    @Override
    public String call() {
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();
        Logger.info("---Started Verification---");
        try {
            client.connectToServer(this, cec, getURI());
        } catch (DeploymentException | IOException e) {
            Logger.error("Connection to the server could not be established.ERPE9002", e);
            setProtocolResult("ERPE9002");
            Logger.info("---Completed Verification---");
            return this.getProtocolResult();
        }
        synchronized (synchronizer) {
            try {
                // The loop rechecks sessionEnded, so only onError or onClose can end the wait.
                while (!sessionEnded)
                    synchronizer.wait();
            } catch (InterruptedException e) {
                Logger.error("Protocol Interrupted. ERPE9003", e);
                setProtocolResult("ERPE9003");
            }
        }
        Logger.info("---Completed Verification---");
        return this.getProtocolResult();

    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        Message m1 = new Message(this.qiid, "RGVF", 1, getTimeStamp(), getEmail(), getContext());
        VerificationMessage dt1 = new VerificationMessage();
        dt1.setEmail(this.email);
        m1.setData(dt1);
        String msg = m1.getJson();
        try {
            Logger.info("Sending Message: " + msg);
            session.getBasicRemote().sendText(msg);
        } catch (IOException e) {
            Logger.error("Could not send M1 to the server. ERVE9001", e);
            setProtocolResult("ERVE9001");
        }
        session.setMaxIdleTimeout(100000);
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String s) {

                Logger.info("Received message: " + s);
                // Replies are decoded as NewMessage, whose UUID is needed to build step 3.
                NewMessage m2 = (NewMessage) NewMessage.decodeJson(s, NewMessage.class);
                int step = m2.getStep();
                String error = m2.getError();
                if (error == null) {
                    VerificationMessage data = VerificationMessage.decodeData(m2);
                    // Shadows the field: it stays null unless receiveM2 succeeded with a step 3
                    // message staged.
                    String messageToSend = null;
                    boolean error_value = true;
                    switch (step) {
                        case 2:
                            // With an encrypted value, the field holds the step 3 JSON and the
                            // local picks it up to send. Without one, receiveM4 has cleared the
                            // field, so the local stays null and the session closes with
                            // "success".
                            if(receiveM2(data, m2.getUUID()))
                                messageToSend = Verification.this.messageToSend;
                            else
                                error_value = false;
                            break;
                        case 4:
                            error_value = receiveM4(data);
                            break;
                        default:
                            Logger.error("Default Case. Incorrect step: " + step + ". ERVE9002");
                            setProtocolResult("ERVE9002");
                            error_value = false;
                            break;
                    }
                    try {
                        // A pending step 3 keeps the session open for the step 4 reply; otherwise
                        // the exchange ends here with the close.
                        if (messageToSend != null) {
                            Logger.info("Sending Message: " + messageToSend);
                            session.getBasicRemote().sendText(messageToSend);
                        } else {
                            // error_value is false after a failed receiveM2 or an unknown step, so
                            // the error result those paths recorded is kept.
                            if (error_value)
                                setProtocolResult("success");
                            session.close();
                        }
                    } catch (IOException e) {
                        Logger.error("Could not send M3 / M5 to the server. ERVE9003", e);
                        setProtocolResult("ERVE9003");
                    }
                } else {
                    try {
                        Logger.error("Error received from the server in Verification protocol. " + error + "\n" + m2.getStackTrace());
                        setProtocolResult(error);
                        session.close();
                    } catch (IOException e) {
                        Logger.error("Could not close the connection to the server. ERVE9007", e);
                        setProtocolResult("ERVE9007");
                    }
                }
            }
        });
    }

    @Override
    public void onError(Session session, java.lang.Throwable ex) {
        Logger.error("Error has occured on the session to the server. ERVE9004", ex);
        this.setProtocolResult("ERVE9004");
        synchronized (synchronizer) {
            sessionEnded = true;
            synchronizer.notifyAll();
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        Logger.info("Session has been Closed : " + closeReason.getCloseCode());
        super.onClose(session, closeReason);
        synchronized (synchronizer) {
            sessionEnded = true;
            synchronizer.notifyAll();
        }
    }

    private boolean receiveM2(VerificationMessage data, String uuid) {

        AesUtil aesUtil = null;
        encrRV = data.getEncrRV();
        if (encrRV != null) {
            // Decoding the server value with Base64.DEFAULT gives the ciphertext bytes that are
            // decrypted below.
            byte[] encrypted = Base64.decode(encrRV,Base64.DEFAULT);
            try {
                // Built from passwordHash; any exception while building it fails the step with
                // ERVE9003 and no step 3 is staged.
                aesUtil = new AesUtil(false, this.passwordHash);
            } catch (Exception e) {
                Logger.error("Decrypting RV in M2 failed. ERVE9003", e);
                setProtocolResult("ERVE9003");
                return false;
            }
            String RV = aesUtil.decrypt(new ByteArrayInputStream(encrypted));
            Logger.log("RV decrypted");
            String hashRV="";
            try {
                // The hash of the decrypted value is what goes into step 3, not the decrypted
                // value itself; a hashing failure gives ERVE9008.
                hashRV = SHA1.hash_output_b16(RV);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Logger.error("Hashing RV failed",e);
                setProtocolResult("ERVE9008");
                return false;
            }
            Logger.log("RV hex val post hash : " + hashRV);

            // Step 3 carries the UUID taken from the step 2 reply.
            Message m3 = new Message(this.qiid, "RGVF", 3, getTimeStamp(), getEmail(), getContext(), uuid);
            VerificationMessage dt3 = new VerificationMessage();
            dt3.setHashRV(hashRV);
            m3.setData(dt3);
            // Staged here, not sent; the message handler sends it after receiveM2 returns true.
            messageToSend = m3.getJson();
        } else {
            // Without RV the e-mail is verified already, and M2 holds the final crypto parts.
            return receiveM4(data);
        }
        return true;
    }

    private boolean receiveM4(VerificationMessage data) {
        // Keeps the server payload and writes "success" into its result, so getFinalResult shows
        // the outcome on the object itself.
        this.mFinalResult = data;
        // Clearing the field makes the handler close the session instead of sending again, also
        // when this is reached from receiveM2.
        messageToSend = null;
        setProtocolResult("success");
        mFinalResult.setResult(getProtocolResult());
        return true;
    }

    public VerificationMessage getFinalResult() {
        return mFinalResult;
    }

    /**
     * Changes only the email placed in the step 1 payload, and has that effect only if called
     * before onOpen runs.
     */
    public void setEmail(String email) {
        this.email = email;
    }
}
