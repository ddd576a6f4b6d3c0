/*
 * Sends a chat invite over an XMPP connection through ChatProvider, blocks the calling thread
 * until the callback handler reports a reply or the connection's reply timeout passes, and then
 * turns the reply into a share link. The handler writes the outcome into shared fields (message,
 * completion flag, error code and trace) and wakes the waiting thread through chatInviteLock and
 * replyReceived. On success, the ciid taken from the reply is combined with a key decrypted from a
 * local file to make a hash. That hash is registered as an IQ listener, stored in the "ciidList"
 * preference, and returned inside the link. Later CTIT HASH messages are checked against the same
 * hash: a match removes it from the list, posts a ChatIntentCompleteEvent, and either outcome is
 * reported back through chatIntentResult.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.event.ChatIntentCompleteEvent;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.Session;
import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.ChatProvider;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.jxmpp.jid.EntityFullJid;

public class SecureChatInvite {

    /**
     * Monitor for the handshake between chatInvite and the handler, which both read and write
     * replyReceived only while holding it.
     */
    private final Object chatInviteLock = new Object();
    private ChatProvider chatProvider;
    private String qiid;
    private String password;
    private EntityFullJid jid;
    private Context mContext;
    private CallbackHandler chatProviderCallbackHandler;
    private String message;
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    /**
     * Starts as "fail" and is set to "success" only by the handler on a CTIV COMPLETE message;
     * chatInvite itself does not reset it.
     */
    private String chatInviteCompleted = "fail";
    private boolean replyReceived;
    private String errorCode;
    private String stackTrace;
    private static final String CTIV_COMPLETE = "CTIV COMPLETE";
    private static final String CTIT_HASH = "CTIT HASH";


    /**
     * Returns the share URL on success, an error text when the connection has no user, when
     * waiting is interrupted or when a SmackException or error reply occurs, or null when no
     * success and no error was recorded, as after a timeout. The qiid, password and jid it stores
     * are read later by the handler's CTIT HASH branch, so this must run on the instance before
     * such a message arrives.
     */
    public String chatInvite(XMPPConnection connection, String qiid, String password, Context applicationContext) {
        this.qiid = qiid;
        this.password = password;
        this.mContext = applicationContext;
        ChatProvider chatProvider = new ChatProvider();

        XMPPConnectionPropertiesFile xmppConnectionPropertyFile = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(mContext);
        EntityFullJid jid;

        String smackPrefUrl = SharedPreferencesManager.getSharedPreferences(applicationContext)
                .restoreStringValue("prefUrl");

        // Example: a stored prefUrl of "example.org" gives "chatcore.example.org"; a missing or
        // empty prefUrl falls back to the host from the properties file.
        String chatCoreUrl = "chatcore.".concat(smackPrefUrl == null || smackPrefUrl.length() == 0
                ? xmppConnectionPropertyFile.getHost() : smackPrefUrl);

        try {
            jid = connection.getUser();
            this.jid = jid;
        } catch (NullPointerException e) {
            return "User Jid is null as the user is not connected";
        }
        logger.info("Valid Jid for an active user " + connection.getUser());

        chatProviderCallbackHandler = createChatProviderCallbackHandler(applicationContext);
        logger.info("Sending chat invite request");


        if (jid != null) {
            this.chatProvider = chatProvider;
            try {
                // The flag is cleared and the request sent while the lock is held, so a handler on
                // another thread cannot set the flag and notify until wait releases the lock. If
                // the handler runs on this thread during the send, the reentrant lock lets it set
                // the flag and the loop exits at once.
                synchronized (chatInviteLock) {
                    replyReceived = false;
                    chatProvider.chatInvite(connection, jid.toString(), chatCoreUrl, qiid, chatProviderCallbackHandler);
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!replyReceived) {
                        // Remaining time is recomputed after each wake-up to absorb spurious or
                        // early wake-ups. Breaking at zero matters, because wait(0) would block
                        // with no limit.
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        try {
                            chatInviteLock.wait(remaining);
                        } catch (InterruptedException e) {
                            logger.info("Exception occured at thread interrupt");
                            // Restores the interrupt status so callers up the stack can still see
                            // the interruption.
                            Thread.currentThread().interrupt();
                            return "Interrupted while waiting for chat invite reply";
                        }
                    }
                }

                if (!getChatInviteCompleted().equals("success")) {
                    String[] errorString = getError();
                    if (errorString != null) {
                        try {
                            // The exception is thrown and caught straight away only to format it;
                            // errorCode "E1" with trace "x" returns "E1-java.lang.Throwable: x".
                            throw new SmackException(errorString[0], new Throwable(errorString[1]));
                        } catch (SmackException smackException) {
                            return smackException.getMessage()+"-"+smackException.getCause().toString();
                        }
                    } else{
                        return null;
                    }
                } else {

                    // The limit of 2 keeps later dashes in the ciid: "CTIV COMPLETE-ab-cd" gives
                    // "ab-cd".
                    String ciid = message.split("-", 2)[1];
                    //CIIDHash is produced here
                    String ciidHash = getCiidHash(ciid, password);
                    if (ciidHash == null) {
                        return "Unable to compute the chat invite hash";
                    }
                    chatProvider.addChatIQListener(connection, ciidHash);

                    //Add ciid to user's preferences
                    List<String> list = SharedPreferencesManager.getSharedPreferences(mContext).getStringList("ciidList");
                    if(!list.contains(ciidHash)) {
                        list.add(ciidHash);
                    }
                    SharedPreferencesManager.getSharedPreferences(mContext).setList("ciidList", list);
                    com.quarelio.android.base.common.Logger.error("Waiting for chat Intent with this hash: " + ciidHash);

                    // Session keeps the ciid so the CTIT HASH branch can recompute the same hash
                    // when the other side answers.
                    Session.getInstance().setCiid(ciid);
                    return "https://" + xmppConnectionPropertyFile.getHost() + "/chatsecure?ciid=" + ciid + "&hash=" + ciidHash;

                }

            } catch (SmackException e) {
                return e.getMessage();
            }
        } else {
            return "You are not connected, please make sure your data network is active or try to relaunch QuareLio";
        }
    }

    /**
     * Gives a result only when both parts were set by an error reply.
     */
    public String[] getError() {
        if (errorCode != null && stackTrace != null) {
            return new String[]{errorCode, stackTrace};
        } else {
            return null;
        }
    }

    public String getChatInviteCompleted() {
        return chatInviteCompleted;
    }

    public void setChatInviteCompleted(String chatInviteCompleted) {
        this.chatInviteCompleted = chatInviteCompleted;
    }

    public void setError(String errorCode, String stackTrace) {
        this.errorCode = errorCode;
        this.stackTrace = stackTrace;
    }

    /**
     * Builds the handler that ChatProvider calls with reply callbacks. Each call also overwrites
     * mContext with the given context.
     */
    public CallbackHandler createChatProviderCallbackHandler(final Context applicationContext) {
        CallbackHandler chatProviderCallbackHandler = new CallbackHandler() {

            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                mContext = applicationContext;

                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof TextOutputCallback) {
                        TextOutputCallback callback = (TextOutputCallback) callbacks[i];
                        switch (callback.getMessageType()) {
                            // Information messages that contain neither marker fall through to the
                            // break and are ignored.
                            case 0: // information
                                if (callback.getMessage().contains(CTIV_COMPLETE)) {
                                    message = callback.getMessage();
                                    setChatInviteCompleted("success");

                                    synchronized (chatInviteLock) {
                                        replyReceived = true;
                                        chatInviteLock.notify();
                                    }
                                    logger.info("Chat Invite completed");
                                } else if (callback.getMessage().contains(CTIT_HASH)) {

                                    //Report success only if the received hash matches
                                    String message = callback.getMessage();
                                    // The text after the first '-' is a JSON array whose first
                                    // element is the received hash and whose second is the remote
                                    // JID. A JSONException breaks out of the switch, so nothing is
                                    // sent back.
                                    String[] informs = message.split("-", 2);
                                    Utils utils = new Utils();
                                    String json = informs[1], status = "failure";
                                    ArrayList<String> myJsonArray = null;
                                    try {
                                        myJsonArray = utils.getGson(json);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                    String hashReceived = myJsonArray.get(0);
                                    String remoteJid = myJsonArray.get(1);
                                    String ciid = Session.getInstance().getCiid();

                                    // Falls back to the user's stored pass hash when this instance
                                    // was not given a password through chatInvite.
                                    if (null==password){
                                        password = User.getInstance().getPassHash();
                                    }
                                    //Verify CIIDHash here
                                    if(hashReceived != null && hashReceived.equals(getCiidHash(ciid, password))){
                                        List<String> list = SharedPreferencesManager.getSharedPreferences(mContext).getStringList("ciidList");
                                        list.remove(hashReceived); //removing the ciidHash from the list, since chat is secured
                                        SharedPreferencesManager.getSharedPreferences(mContext).setList("ciidList", list);
                                        status = "success";
                                    }

                                    if ("success".equals(status)) {
                                        ChatIntentCompleteEvent event = new ChatIntentCompleteEvent(ciid, remoteJid);
                                        EventBus.getDefault().post(event);
                                    }

                                    // The result is sent for both success and failure, using the
                                    // provider, jid and qiid fields set by chatInvite.
                                    try {   // send CTIT result
                                        chatProvider.chatIntentResult(status, jid.toString(), remoteJid, qiid, hashReceived, ciid, mContext);
                                    } catch (SmackException e) {
                                        e.printStackTrace();
                                    }

                                    logger.info("Chat Invite Accept Hash received completed");
                                }
                                break;
                            case 2: // error
                                logger.info(callback.getMessage());
                                String message = callback.getMessage();
                                // Error texts are expected as "code - trace"; for example, "E1 -
                                // timeout" stores "E1" and "timeout".
                                String[] informs = message.split(" - ", 2);
                                setError(informs[0], informs[1]);
                                synchronized (chatInviteLock) {
                                    replyReceived = true;
                                    chatInviteLock.notify();
                                }
                                logger.info("chatInvite failed");
                                break;
                        }
                    } else {
                        // The waiter is woken before throwing so chatInvite does not sit until its
                        // timeout; callbacks after this one in the array are not handled.
                        synchronized (chatInviteLock) {
                            replyReceived = true;
                            chatInviteLock.notify();
                        }
                        throw new UnsupportedCallbackException(callbacks[i], "This callback is currently unsupported");
                    }
                }
            }
        };
        return chatProviderCallbackHandler;
    }


    /**
     * Returns the SHA-256 digest (32 bytes) of the first era.length() bytes of the string's UTF-8
     * encoding, or an empty array if hashing throws.
     */
    public static byte[] hash_output160(String era) {
        byte[] retVal = {};

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(era.getBytes("UTF-8"), 0, era.length());
            retVal = sha.digest();
        } catch (NoSuchAlgorithmException nsae) {

        } catch (UnsupportedEncodingException ex) {

        } catch (Exception p) {
            System.out.println("hash_output160 exception");
        }
        return retVal;
    }


    /**
     * Decrypts a.txt from the crypto directory with AesUtil keyed by the password, fits the text
     * to 48 characters, XORs it with the ciid through Data.XORb16 over 48 characters, hashes it
     * and Base64-encodes it URL-safe without line breaks (44 characters for 32 bytes). The same
     * ciid and password always give the same hash, which is what lets the CTIT HASH check match
     * the invite. It returns null on any exception.
     */
    private String getCiidHash(String ciid, String password) {
        String anPassword = "";
        String hash = "";
        try {
            AesUtil aesUtil = new AesUtil(false, password);
            File cipherFile = new File(new SystemProperties().getCryptoDirPath(mContext) + File.separator + "a.txt");
            FileInputStream fis = new FileInputStream(cipherFile.getPath());
            ByteArrayOutputStream plainTextFile = new ByteArrayOutputStream();
            aesUtil.decrypt(fis, plainTextFile);
            anPassword = new String(plainTextFile.toByteArray());
            // Longer text is cut to 48 characters. Shorter text is padded to 48 so a hash is still
            // produced, though the log treats this as a wrong password.
            if (anPassword.length() >= 48) {
                anPassword = anPassword.substring(0, 48);
            } else {
                anPassword = Data.pad(anPassword, 48);
                logger.info("Incorrect password. Authentication will fail.");
            }
            anPassword = Data.XORb16(anPassword, ciid, 48);
            byte[] glake = hash_output160(anPassword);
            hash = Base64.encodeToString(glake, Base64.URL_SAFE | Base64.NO_WRAP);

        } catch (FileNotFoundException exception) {
            logger.warning(exception.getMessage() + "-" + String.valueOf(exception.getCause()));
            return null;
        } catch (Exception exception) {
            logger.warning(exception.getMessage() + "-" + String.valueOf(exception.getCause()));
            return null;
        }
        return hash;
    }

}
