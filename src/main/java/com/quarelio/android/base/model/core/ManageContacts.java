package com.quarelio.android.base.model.core;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.ManageContactsMessage;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.user.ContactObj;
import com.quarelio.android.base.model.user.ManageContact;
import com.quarelio.android.base.model.user.ManageContactsContact;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.ByteArrayOutputStream;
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

/**
 * This protocol is to be used to add, remove, and obtain contacts from the Core Server's records
 *
 * If mode is get all, there is no contact to provide
 * If the mode is add, all contacts in contactsToAdd will be added to the Core Server's record
 * If the mode is remove, all contacts in contactsToAdd will be removed from the Core Server's record
 */
public class ManageContacts extends Protocol {

    private String kpart1;
    private String eQIID;
    /**
     * call() waits on this lock. onClose and onError release it.
     */
    private final Object synchronizer = new Object();
    private boolean exchangeFinished = false;
    private List<ContactObj> contactsFromServer;
    /**
     * In ADD and REMOVE modes this list is read and must be non-null. GET and GET_ALL never read
     * it.
     */
    private List<String> contactsToAdd;
    private ContactMode contactMode;

    /**
     * Constructor fpr the Obtain contacts protocol
     *
     * @param qiid      the user's QIID
     * @param email     the user's email address
     * @param kpart1    used for XOR encryption
     * @param contactMode the mode in which the protocol will be run in. Can either be GET, GET_ALL, ADD or REMOVE.
     * @param serverURL the URL of the server to connect to
     * @param context   the context in which this protocol is taking place
     */
    public ManageContacts(String qiid, String email, String kpart1, List<String> contactsToAdd, ContactMode contactMode, String serverURL, Context context) {
        super(qiid, email, "CNTC", serverURL, context);
        this.kpart1 = kpart1;
        try {
            // eQIID is computed once here. If encryption throws, only the stack trace is printed
            // and eQIID stays null for every mode.
            eQIID = encryptKey(this.qiid, this.kpart1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.contactsToAdd = contactsToAdd;
        this.contactMode = contactMode;
    }

    /**
     * Encrypts the provided message using the provided key
     * @param message The message to encrypt
     * @param key The key to use for encryption
     * @return The encrypted message combined and base64 encoded
     * @throws Exception When the encryption fails
     */
    private String encryptKey(String message, String key) throws Exception {
        AesUtil aesUtil = new AesUtil( true, key);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        aesUtil.encrypt(message, baos);
        // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP omits line breaks, so the
        // result is one line.
        return Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * This method performs the actual execution of the Obtain Contacts Protocol.
     */
    @Override
    public String call() {
        ClientEndpointConfig clientConfig = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();

        Logger.info("---Started Obtaining Contacts---");
        try {
            client.connectToServer(this, clientConfig, getURI());
        } catch (DeploymentException | IOException e) {
            Logger.error("Connection to the server could not be established.ERPE9002", e);
            setProtocolResult("ERPE9002");
            Logger.info("---Completed Obtaining Contacts---");
            return getProtocolResult();
        }

        // Wait for the message exchanges to be completed
        synchronized (synchronizer) {
            try {
                while (!exchangeFinished) {
                    synchronizer.wait();
                }
            } catch (InterruptedException e) {
                Logger.error("Protocol Interrupted. ERPE9003", e);
                setProtocolResult("ERPE9003");
            }
        }

        Logger.info("---Completed Obtaining Contacts---");
        return getProtocolResult();
    }

    /**
     * Sends the first M1 message built for the contact mode, waits for message meant for the Obtain Contacts Protocol
     */
    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        String message = "";
        Message M1 = new Message(qiid, "CNTC", 1, getTimeStamp(), getEmail(), getContext());

        System.out.println("");
        // GET_ALL, ADD and REMOVE build the same message type. They differ only in the contact
        // list: empty, tagged "add", or tagged "delete".
        if(contactMode.equals(ContactMode.GET_ALL)) {
            ManageContactsMessage em1 = new ManageContactsMessage();
            ArrayList<ManageContact> contactsList = new ArrayList<>();
            em1.setContactsR(contactsList);
            em1.seteQiid(eQIID);
            M1.setData(em1);

            message = M1.getJson();
        }
        else if (contactMode.equals(ContactMode.GET)){
            // GET builds no message, so an empty text is sent
        }
        else if(contactMode.equals(ContactMode.ADD)) {
            ManageContactsMessage em1 = new ManageContactsMessage();
            ArrayList<ManageContact> contactsList = new ArrayList<>();

            for(int i = 0; i < contactsToAdd.size(); i++) {
                String QIIDHash =  contactsToAdd.get(i);
                ManageContactsContact contact = new ManageContactsContact(QIIDHash, "add");
                contactsList.add(new ManageContact(contact));
            }
            em1.setContactsR(contactsList);
            em1.seteQiid(eQIID);
            M1.setData(em1);

            message = M1.getJson();
        }
        else if(contactMode.equals(ContactMode.REMOVE)) {
            ManageContactsMessage em1 = new ManageContactsMessage();
            ArrayList<ManageContact> contactsList = new ArrayList<>();

            for(int i = 0; i < contactsToAdd.size(); i++) {
                String QIIDHash =  contactsToAdd.get(i);
                // The same input list serves REMOVE, with each entry tagged "delete" instead of
                // "add".
                ManageContactsContact contact = new ManageContactsContact(QIIDHash, "delete");
                contactsList.add(new ManageContact(contact));
            }
            em1.setContactsR(contactsList);
            em1.seteQiid(eQIID);
            M1.setData(em1);

            message = M1.getJson();
        }
        try {
            Logger.info("Sending Message: " + message);
            session.getBasicRemote().sendText(message);
        } catch (IOException e) {
            Logger.error("Could not send M1 to the server. ERCE9001", e);
            setProtocolResult("ERCE9001");
        }

        // The timeout is in milliseconds, so 100000 means 100 seconds idle.
        session.setMaxIdleTimeout(100000);
        session.addMessageHandler(new MessageHandler.Whole<String>() {

            @Override
            public void onMessage(String message) {
                Logger.info("Received message: " + message);

                boolean received = true;
                Message m = (Message) Message.decodeJson(message, Message.class);
                int step = m.getStep();
                String error = m.getError();
                if (error == null) {
                    ManageContactsMessage received_m = ManageContactsMessage.decodeData(m);
                    switch (step) {
                        case 2:
                            received = receiveM2(received_m);
                            break;
                        // received stays true in this branch, so ERCE9002 is not replaced by
                        // ERCE9008 below.
                        default:
                            Logger.error("Default Case. Incorrect step: " + step + ". ERCE9002");
                            setProtocolResult("ERCE9002");
                    }

                    try {
                        // ERCE9008 replaces whatever receiveM2 left, including the empty result it
                        // sets first.
                        if (!received) {
                            setProtocolResult("ERCE9008");
                        }
                        // Closing triggers onClose, which wakes call().
                        session.close();
                    } catch (IOException e) {
                        Logger.error("Could not close connection with the core. ERCE9003", e);
                        setProtocolResult("ERCE9003");
                    }

                } else {
                    try {
                        Logger.error("Error received from the server in Contacts Manager protocol. " + error + "\n"
                                + m.getStackTrace());
                        setProtocolResult(error);
                        session.close();
                    } catch (IOException e) {
                        Logger.error("Could not close the connection to the server. ERCE9007", e);
                        setProtocolResult("ERCE9007");
                    }

                }
            }
        });
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        Logger.error("Error has occured on the session to the server. ERCE9004", throwable);
        setProtocolResult("ERCE9004");

        // Wakeup the call() method from its wait()
        synchronized (synchronizer) {
            exchangeFinished = true;
            synchronizer.notifyAll();
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        Logger.info("Session has been Closed : " + closeReason.getCloseCode());
        super.onClose(session, closeReason);

        // Wakeup the call() method from its wait()
        synchronized (synchronizer) {
            exchangeFinished = true;
            synchronizer.notifyAll();
        }
    }

    /**
     * Reflects the contacts stored on the server to the user if the status is "success"
     * @param received_m The message to process
     * @return true if the status is success
     */
    private boolean receiveM2(ManageContactsMessage received_m) {
        if (received_m == null) {
            return false;
        }

        // The result is cleared first, so a reply without any success entry never keeps an earlier
        // result.
        this.setProtocolResult("");
        // The contacts are kept even when this method returns false.
        contactsFromServer = received_m.getContacts();
        if (contactsFromServer != null) {
            for(int i = 0; i < contactsFromServer.size(); i++) {
                String result = contactsFromServer.get(i).getResult();
                // The first entry reporting success is enough to return true. Entries after it are
                // not examined.
                if(result.equalsIgnoreCase("success")) {
                    setProtocolResult("success");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the list of contacts as stored by the core on the server.
     *
     * @return the list of contacts
     */
    public List<ContactObj> getContactsFromServer() {

        // Stays null until a valid M2 has been processed.
        return contactsFromServer;
    }

    /**
     * The different modes the Manage Contacts Protocol can operate in. GET sends no contact data.
     */
    public enum ContactMode {
        ADD, REMOVE, GET, GET_ALL
    }
}
