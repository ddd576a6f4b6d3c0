/*
 * Fetches the user's list of directories and files from the server over a four-step websocket
 * exchange and parses it into Root objects. call() connects and blocks on a lock until onClose or
 * onError sets finished. onOpen sends step 1; the step 2 reply carries a masked challenge that
 * receiveM2 unmasks with xorKey, hashes with SHA-1 and sends back Base64-encoded as step 3. The
 * raw step 4 text is cut down to its JSON array, kept as text, and parsed through setDirsOrFiles.
 * After call() returns "success", getDirectories and getDirsOrFiles expose the raw array and the
 * parsed list.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.file.Root;
import com.quarelio.android.base.model.messages.DirectoryStructureMessage;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class DirectoryStructure extends Protocol {
    /**
     * Lock and monitor shared by the thread blocked in call() and the websocket callback threads;
     * finished is only touched while holding it.
     */
    private final Object synchronizer = new Object();
    private boolean finished;
    private String xorKey;
    /**
     * directories holds the array text cut from step 4; messageToSend holds the step 3 JSON
     * produced by receiveM2.
     */
    private String directories, messageToSend;

    /**
     * Empty until a step 4 reply is parsed, at which point the parsed list replaces it.
     */
    private List<Root> dirsOrFiles = new ArrayList<>();

    public static final String charset = "UTF-8";

    /**
     * Initialise information
     *
     * @param qiid - QI identifier
     * @param email - the user's email
     * @param xorKey - key XORed with the challenge received from the server
     * @param URL - URL of the server
     * @param context - context of the application
     */
    public DirectoryStructure(String qiid, String email, String xorKey, String URL, Context context) {

        super(qiid, email, "DSTR", URL, context);
        this.xorKey = xorKey;

    }

    @Override
    public String call() throws Exception {
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();
        Logger.info("---Started Directory Structure Protocol---");
        try {
            // Registers this object as the endpoint; connection failures are recorded as ERPE9002
            // instead of being thrown.
            client.connectToServer(this, cec, getURI());
        } catch (DeploymentException | IOException e) {
            Logger.error("Connection to the server could not be established.ERPE9002", e);
            this.setProtocolResult("ERPE9002");
            Logger.info("---Completed Directory Structure Protocol---");
            return getProtocolResult();
        }

        // Waits in a loop so spurious wakeups are ignored; only onClose or onError end the wait,
        // and an interrupt records ERPE9003.
        synchronized (synchronizer) {
            try {
                while (!finished) {
                    synchronizer.wait();
                }
            } catch (InterruptedException e) {
                Logger.error("Protocol Interrupted. ERPE9003", e);
                this.setProtocolResult("ERPE9003");
            }
        }
        Logger.info("---Completed Directory Structure Protocol---");
        return this.getProtocolResult();
    }

    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {

        Object data = new Object();
        // Step 1 carries only an empty object as data.
        Message messageObj = new Message(qiid, "DSTR", 1, getTimeStamp(), getEmail(), getContext());

        messageObj.setData(data);

        String message = messageObj.getJson();

        try {
            Logger.info("Sending Message: " + message);
            session.getBasicRemote().sendText(message);
        } catch (IOException e) {
            Logger.error("Could not send M1 to the server. ERXL9001", e);
            this.setProtocolResult("ERXL9001");
            try {
                session.close();
            } catch (IOException ioe) {
                Logger.error("Could not close the connection to the server. ERXL9007", ioe);
            }
            return;
        }

        // Allows up to 100000 ms (100 s) of inactivity while waiting for the server.
        session.setMaxIdleTimeout(100000);

        session.addMessageHandler(new MessageHandler.Whole<String>() {

            @Override
            public void onMessage(String text) {

                Logger.log("Received message: " + text);

                Message message = (Message) Message.decodeJson(text, Message.class);

                int step = message.getStep();
                String error = message.getError();

                if (error == null) {

                    boolean result = true;

                    DirectoryStructureMessage messageData = DirectoryStructureMessage.decodeData(message);

                    String msgToSend = null;

                    switch (step) {

                        case 2:
                            try {
                                // receiveM2 always returns true, so step 3 is sent unless the hash
                                // throws; in that case msgToSend stays null and the session is
                                // closed below.
                                if (receiveM2(messageData, message.getUUID())) {
                                    msgToSend = messageToSend;
                                }
                            } catch (UnsupportedEncodingException e) {
                                Logger.error("UnsupportedEncodingException. ERXL9005");
                                setProtocolResult("ERXL9005");
                                result = false;
                            }
                            break;

                        case 4:
                            // Gets the whole raw reply rather than the decoded data, because
                            // receiveM4 slices the array straight out of the JSON text.
                            result = receiveM4(text);
                            break;
                        default:

                            Logger.error("Default Case. Incorrect step: " + step + ". ERXL9002");
                            setProtocolResult("ERXL9002");
                            result = false;
                            break;

                    }

                    try {

                        if (msgToSend != null) {

                            Logger.info("Sending Message: " + msgToSend);
                            session.getBasicRemote().sendText(msgToSend);

                        } else {

                            // Closing the session fires onClose, which releases call(); a failed
                            // step keeps the error code it already set.
                            if (result) {
                                setProtocolResult("success");
                            }
                            session.close();
                        }

                    } catch (IOException e) {
                        Logger.error("Could not send M3 to the server. ERXL9003", e);
                        setProtocolResult("ERXL9003");
                    }

                } else {

                    try {

                        Logger.error("Error received from the server in Directory Structure protocol. " + error + "\n" + message.getStackTrace());
                        // The server's error string becomes the protocol result as it is.
                        setProtocolResult(error);
                        session.close();
                    } catch (IOException e) {
                        Logger.error("Could not close the connection to the server. ERXL9007", e);
                        setProtocolResult("ERXL9007");
                    }
                }
            }

        });

    }

    @Override
    public void onError(Session session, Throwable t) {
        Logger.error("Error has occured on the session to the server. ERXL9004", t);
        this.setProtocolResult("ERXL9004");

        // Setting the flag under the lock and notifying wakes call(); onClose does the same.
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

    /**
     * XORs the masked challenge with xorKey at length 32, takes its 160-bit SHA-1 digest and
     * Base64-encodes it with NO_WRAP so the value has no line breaks inside the JSON.
     */
    private boolean receiveM2(DirectoryStructureMessage d, String dMsgUUID) throws UnsupportedEncodingException {
        String xorChallenge = d.getXorChallenge(); // C

        String challenge = Data.XORb16(xorChallenge, xorKey, 32);
        String finalChkSum = Base64.encodeToString(SHA1.hash_output160(challenge), Base64.NO_WRAP);

        Message m3 = new Message(qiid, "DSTR", 3, getTimeStamp(), getEmail(), getContext(), dMsgUUID);

        DirectoryStructureMessage dData = new DirectoryStructureMessage();
        dData.setHashChallenge(finalChkSum);

        m3.setData(dData);

        messageToSend = m3.getJson();
        return true;
    }

    /**
     * Keeps the text from the first "[" up to, but not including, the last "]", then adds "]"
     * back. For example, {"data":[{"a":1}]} gives [{"a":1} and then [{"a":1}]. This relies on the
     * first "[" and the last "]" of the whole message bounding the list.
     */
    private boolean receiveM4(String json) {
        Logger.log("M4 :" + json);

        if (json != null) {
            // extract the JSON array of directories and files
            directories = json.substring(json.indexOf("["), json.lastIndexOf("]"));

            directories = directories + "]";
            this.setDirsOrFiles(directories);

            setProtocolResult("success");

            return true;
        }
        return false;
    }

    /**
     * Null until a step 4 reply has been handled.
     */
    public String getDirectories() {
        return directories;
    }

    /**
     * Parses in two steps: text to a JsonArray, then to ArrayList<Root> through a TypeToken, which
     * keeps the generic element type that plain Class arguments lose. The result replaces the
     * current list.
     */
    public void setDirsOrFiles(String dirsOrFiles) {
        Gson gson = new Gson();
        JsonArray directories = gson.fromJson(dirsOrFiles, JsonArray.class);
        List<Root> ord = gson.fromJson(directories, new TypeToken<ArrayList<Root>>() {
        }.getType());
        this.dirsOrFiles = ord;

    }

    public List<Root> getDirsOrFiles() {
        return dirsOrFiles;
    }

}
