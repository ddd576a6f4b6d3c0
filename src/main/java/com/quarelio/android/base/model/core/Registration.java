/*
 * Runs the "RGST" registration exchange over a WebSocket. call opens a client connection with this
 * object as the endpoint, then blocks on synchronizer until onError or onClose sets finished.
 * onOpen sends the step 1 message with the email, names, company, language and mail flag, and
 * installs a handler for the reply. A step 2 reply is mapped by receiveM2 to a protocol result,
 * and the session is then closed, which wakes call. call returns whatever setProtocolResult stored
 * last, whether that came from a callback or from call itself.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.messages.RegistrationMessage;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;

import java.io.IOException;
import java.util.Locale;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class Registration extends Protocol {
    /**
     * Lock and condition object for finished: call waits on it while the WebSocket callbacks set
     * finished and notify.
     */
    private final Object synchronizer = new Object();
    private boolean finished;
    private boolean shouldSendInfo;
    private String email;
    /**
     * Set when the object is built, before the constructor body runs, so User.getInstance() must
     * already be usable here; fname and lname stay empty and are sent empty.
     */
    private String fname = "", lname = "", company = User.getInstance().getAuthCode();
    private String language;
    private int sendEmail;

    public Registration(String protocolServer, String email, int sendEmail, Locale locale, Context context) {
        super(protocolServer, "", "RGST",email,context);
        this.email = email;
        // Keeps the first two characters of the language code, e.g. "en" stays "en"; the locale
        // must carry a language code of at least two characters for substring to succeed.
        this.language = locale.getLanguage().substring(0, 2);
        this.sendEmail = sendEmail;
    }

    @Override
    public String call() {
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();


        Logger.info("---Started Registration---");
        try {
            // Registers this object as the endpoint, so the container calls onOpen, onError and
            // onClose on it; if connecting fails, call returns ERPE9002 at once without waiting.
            client.connectToServer(this, cec, getURI());
        } catch (DeploymentException | IOException e) {
            Logger.error("Connection to the server could not be established.ERPE9002", e);
            setProtocolResult("ERPE9002");
            Logger.info("---Completed Registration---");
            return this.getProtocolResult();
        }
        synchronized (synchronizer) {
            try {
                // The loop rechecks finished, so a wakeup that comes before onError or onClose has
                // set it does not end the wait.
                while (!finished) {
                    synchronizer.wait();
                }
            } catch (InterruptedException e) {
                Logger.error("Protocol Interrupted. ERPE9003", e);
                // An interrupt ends the wait early and replaces any earlier result with ERPE9003.
                setProtocolResult("ERPE9003");
            }
        }
        Logger.info("---Completed Registration---");
        return this.getProtocolResult();

    }
    @Override
    public void onOpen(Session session, EndpointConfig config) {
        // Step 1 of the exchange; the handler below only accepts step 2 as a valid reply.
        Message m1 = new Message(this.qiid, "RGST", 1, getTimeStamp(), getEmail(), getContext(), true);
        RegistrationMessage dt1 = new RegistrationMessage();
        dt1.setEmail(this.email);
        dt1.setCompany(this.company);
        dt1.setFname(this.fname);
        dt1.setLanguage(this.language);
        dt1.setLname(this.lname);
        dt1.setSendMail(this.sendEmail);
        m1.setData(dt1);
        String msg = m1.getJson();
        try {
            Logger.info("Sending Message: " + msg);
            session.getBasicRemote().sendText(msg);
        } catch (IOException e) {
            Logger.error("Could not send M1 to the server. ERRE9001", e);
            setProtocolResult("ERRE9001");
        }
        // After 100000 ms (100 s) without traffic the container closes the session, which reaches
        // onClose and releases call.
        session.setMaxIdleTimeout(100000);
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String s) {

                Logger.info("Received message: " + s);
                Message m2 = (Message) Message.decodeJson(s, Message.class);
                int step = m2.getStep();
                String error = m2.getError();
                // A non-null error means the server reported a failure: its code becomes the
                // result and no payload is decoded.
                if (error == null) {
                    RegistrationMessage data = RegistrationMessage.decodeData(m2);
                    switch (step) {
                        case 2:
                            receiveM2(data);
                            break;
                        default:
                            Logger.error("Default Case. Incorrect step: " + step + ". ERRE9002");
                            setProtocolResult("ERRE9002");
                            break;
                    }
                    // The session is closed after every error-free reply, whatever its step, so
                    // one reply ends the exchange.
                    try {
                        session.close();
                    } catch (IOException e) {
                        Logger.error("Could not close the connection to the server. ERRE9003", e);
                        setProtocolResult("ERRE9003");
                    }
                } else {
                    try {
                        Logger.error("Error received from the server in Registration protocol. " + error + "\n" + m2.getStackTrace());
                        setProtocolResult(error);
                        session.close();
                    } catch (IOException e) {
                        Logger.error("Could not close the connection to the server. ERRE9005", e);
                        setProtocolResult("ERRE9005");
                    }
                }
            }
        });
    }

    @Override
    public void onError(Session session, java.lang.Throwable ex) {
        Logger.error("Error has occured on the session to the server. ERRE9004", ex);
        this.setProtocolResult("ERRE9004");
        synchronized (synchronizer) {
            finished = true;
            synchronizer.notifyAll();
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        Logger.info("Session has been Closed : " + closeReason.getCloseCode());
        // Base-class close handling runs before finished is set, so it has completed by the time
        // call returns.
        super.onClose(session, closeReason);
        synchronized (synchronizer) {
            finished = true;
            synchronizer.notifyAll();
        }
    }

    private boolean receiveM2(RegistrationMessage data) {
        String result = data.getResult();
        // "inuse" gives result "0" and "register" gives "1"; any other string is stored as the
        // result unchanged. getResult must not return null, because equals is called on it.
        if (result.equals("inuse")) {
            setProtocolResult("0");
        } else if (result.equals("register")) {
            setProtocolResult("1");
        } else {
            Logger.error("Error has occured during processing of M6. "+result);
            setProtocolResult(result);
            return false;
        }
        return true;
    }
}
