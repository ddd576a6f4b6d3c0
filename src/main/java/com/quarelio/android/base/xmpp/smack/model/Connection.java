/*
 * Wraps one Smack XMPP TCP connection and runs account flows over it: register, authenticate,
 * resend password and a two-step password reset. Each flow method stores its inputs in fields,
 * sets a Flow, and calls login. The callback handler built in the constructor answers the server's
 * prompts from those fields. It turns INFORMATION messages into completion flags or crypto files
 * and ERROR messages into an error pair. login reads the error pair and flags after a
 * SASLErrorException to build its result string. Callers must construct, then connect, before any
 * flow method or disconnect.
 */
package com.quarelio.android.base.xmpp.smack.model;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQProvider;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQProvider;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONException;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class Connection
{

    /**
     * Prompt names are compared exactly against the prompts of incoming callbacks, so each must
     * match the text the SASL side sends, case included.
     */
    private static final String COMPANYID_PROMPT = "COMPANYID";
    private static final String FIRSTNAME_PROMPT = "FIRSTNAME";
    private static final String LASTNAME_PROMPT = "LASTNAME";
    private static final String EMAIL_PROMPT = "EMAIL";
    private static final String RESETCODE_PROMPT = "RESETCODE";
    private static final String PASSWORDNEW_PROMPT = "PASSWORDNEW";
    private static final String ENCRYPTO_PROMPT = "ENCRYPTO";
    private static final String METADATA_PROMPT = "METADATA";
    private static final String FLOW_PROMPT = "FLOW";
    private static final String QIID_PROMPT = "QIID";
    /**
     * Whole INFORMATION messages are compared with these using equals, so any extra text around
     * them falls through to the "create"/"update" checks instead.
     */
    private static final String RGST_COMPLETE = "RGST COMPLETE";
    private static final String RSPW_COMPLETE = "RSPW COMPLETE";
    private static final String RSP2_COMPLETE = "RSP2 COMPLETE";
    private static final String CHP2_COMPLETE = "CHP2 COMPLETE";

    /**
     * Only password, the error pair and the registration flag are guarded by these locks; the
     * other flags and fields are read and written without synchronisation.
     */
    private final Object passwordLock = new Object();
    private final Object errorLock = new Object();
    private final Object registrationStatusLock = new Object();
    private QuareLioMechanism quareLioMechanism;
    private AlertDialog.Builder mAlertBuilder;
    private XMPPTCPConnection connection;
    private CallbackHandler callbackHandler;
    private ChatManager chatManager;
    private Flow flow;
    /**
     * Read from User on every connect and sent as decimal text when the COMPANYID prompt arrives.
     */
    private int companyId;
    /**
     * Sent for the QIID prompt; resendPassword fills it from the crypto directory before logging
     * in.
     */
    private String qiid;
    private String password;
    /**
     * Completion flags are set by the callback handler during login and read by login afterwards
     * to pick the success string.
     */
    private boolean registrationCompleted;
    private boolean resendPasswordCompleted;
    private boolean resetPasswordStep1Completed;
    private boolean resetPasswordStep2Completed;
    private String email;
    private String firstname;
    private String lastname;
    private String resetCode;
    private String passwordNew;
    /**
     * Error code and stack trace form a pair filled from an ERROR message; getError reports
     * nothing unless both are non-null.
     */
    private String errorCode;
    private String stackTrace;
    private String message;
    private SystemProperties prop = new SystemProperties();
    /**
     * Both tables are handed out and replaced only through their getters and setters here; nothing
     * in this class reads them.
     */
    private Map<String, Map<String, byte[]>> encryptionTable = new HashMap<>();
    private Map<String, String> decryptionTable = new HashMap<>();
    /**
     * One builder is kept for the object's life, so every connect edits the same builder and
     * settings such as credentials from setConnectionConfigurationCredentials stay in it for the
     * next build.
     */
    private XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();
    private Device device;
    private Context mContext;
    private MultiUserChatManager multiUserChatManager;

    /**
     * The callback handler is created here because setConnectionConfigurationSettings passes the
     * field to the builder, and it must already be non-null when connect runs.
     */
    public Connection(QuareLioMechanism quareLioMechanism, Context context)
    {
        this.quareLioMechanism = quareLioMechanism;
        this.mContext = context;
        device = Device.getInstance(mContext);
        createCallbackHandler();
    }

    /**
     * Creates a new connection to an XMPP server.
     *
     * @throws IOException
     * @throws XMPPException
     * @throws SmackException
     */
    public void connect() throws IOException, XMPPException, SmackException
    {

        // Null address and port make the overload fall back to the stored service name and the
        // properties file port.
        connect(null, null);
    }

    /**
     * Creates a new connection to an XMPP server.
     *
     * @param address The user-specified address.
     * @param port    The user-specified port.
     * @throws IOException
     * @throws XMPPException
     * @throws SmackException
     */
    public void connect(String address, String port) throws IOException, XMPPException, SmackException
    {
        // Domain resolution order is the "prefUrl" preference, then the properties file; the host
        // defaults to that domain and the port to the file value.
        XMPPConnectionPropertiesFile xmppCPF = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(mContext);

        SharedPreferencesManager prefs = SharedPreferencesManager.getSharedPreferences(mContext);

        String serviceName = prefs.restoreStringValue("prefUrl");

        // Example: "prefUrl" empty and the file naming domain X with port 5222 gives, for
        // connect(null, null), domain X, host X, port 5222.
        if (serviceName == null || serviceName.length() == 0) {
            serviceName = xmppCPF.getServiceName();
        }

        if (address == null || address.length() == 0) {
            address = serviceName;
        }

        if (port == null || port.length() == 0) {
            port = xmppCPF.getPort();
        }

        String sendPresence = xmppCPF.getSendPresence();
        String enableDebuggerStatus = xmppCPF.getEnableDebuggerStatus();
        // A fresh resource comes from Utils on each connect and is handed to the builder with the
        // other settings.
        String resource = Utils.generateResource().toString();
        companyId = User.getInstance().getCompanyId();

        // The builder must be complete before initialiseXMPPConnection builds from it; the roster
        // setting and SASL changes then apply to that new connection.
        setConnectionConfigurationSettings(serviceName, resource, address, port, sendPresence, enableDebuggerStatus);
        initialiseXMPPConnection();

        //Disable rostor.
        Roster.getInstanceFor(connection).setRosterLoadedAtLogin(false);

        // The custom mechanism is registered first and the listed built-in mechanisms removed
        // after, so those built-ins are not among the registered choices when the connection
        // authenticates.
        registerSASLMechanisms();
        unregisterSASLMechanisms();

        // The reply timeout is 1,000,000 ms, about 16.7 minutes, so a slow multi-step exchange is
        // not cut short by Smack.
        connection.setPacketReplyTimeout(1000000L);
        System.out.println("Connecting to the XMPP Server . . . . " + serviceName);
        try
        {
            connection.connect();
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored and the interruption turned into an
            // InterruptedIOException so the method keeps its declared exception types.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while connecting");
        }

        if (connection.isConnected())
        {
            System.out.println("Connection is successful!");
            // Stream management is switched on only when the connect call left the connection
            // connected.
            connection.setUseStreamManagement(true);
        }
    }

    /**
     * Disconnects from the XMPP server.
     */
    public void disconnect()
    {

        // Clears credentials, the error pair and all four completion flags so the next flow starts
        // without stale results; names become empty strings, while flow, qiid, reset code and new
        // password keep their values.
        setEmail(null);
        setFirstname("");
        setLastname("");
        setPassword(null);
        setError(null, null);
        setRegistrationCompleted(false);
        resendPasswordCompleted = false;
        setResetPasswordStep1Completed(false);
        setResetPasswordStep2Completed(false);

        // Relies on connect having run, since connection is only assigned by
        // initialiseXMPPConnection or setConnection.
        if (connection.isConnected())
        {
            connection.disconnect();
        }

    }

    /**
     * Returns the connection to an XMPP server.
     *
     * @return The current connection.
     */
    public XMPPTCPConnection getConnection()
    {

        return this.connection;
    }

    /**
     * Sets the Chat Manager so that it can be returned at a later time.
     *
     * @param chatManager The ChatManager instance
     */
    public void setChatManagerInstance(ChatManager chatManager)
    {

        this.chatManager = chatManager;
    }

    public ChatManager getChatManagerInstance()
    {

        return this.chatManager;
    }

    /**
     * Creates a user account through this quareLio application.
     * @param email The email of the new account.
     * @return register that will return either "Registration Success" or error
     * message
     */
    public String register(String email){

        // The registration flag is cleared first so a success left from an earlier register call
        // is not reported for this one.
        setRegistrationCompleted(false);
        setFlow(Flow.RGST);
        setEmail(email);

        return login();
    }

    /**
     * Authenticate a Register a user account into this quareLio application.
     *
     * @param email The email of the account to authenticate and activate.
     * @param password The password of the account to authenticate and activate.
     * @return authenticate that will return either "Authentication Success"
     * or error message
     */
    public String authenticate(String email, String password, String firstname, String lastname) {

        // The values set here are handed out by the callback handler: names for the
        // FIRSTNAME/LASTNAME prompts and the password for the password callback.
        setFlow(Flow.RGVF_AUTH);
        setEmail(email);
        setPassword(password);
        setFirstname(firstname);
        setLastname(lastname);

        return login();
    }

    public String resendPassword(String email) {

        setFlow(Flow.RSPW);
        setEmail(email);
        // RSPW names the user by the qiid that the log-in stored in the crypto files.
        setQiid(CryptoFile.isCryptoPresent(prop.getCryptoDirPath(mContext))
                ? new String(readFromFile(prop.getCryptoDirPath(mContext) + File.separator + "b.txt")) : null);

        return login();
    }

    /**
     * Reset the password for this quareLio application using Dual Authentication Step 1.
     * @param email he email of the new account.
     * @return resetPasswordStep1 that will return either "Reset Password Step 1 Success"
     * or error message
     */
    public String resetPasswordStep1(String email) {

        // RSP2 is the first reset step; an INFORMATION message of "RSP2 COMPLETE" sets the step 1
        // flag that login reports.
        setFlow(Flow.RSP2);
        setEmail(email);

        return login();
    }

    /**
     * Reset the password for this quareLio application using Dual Authentication Step 2.
     * @param email The email of the account to resetPasswordStep2.
     * @param resetCode The code used for reset password.
     * @param passwordNew  The new password of the email account.
     * @return resetPasswordStep2 that will return either "Reset Password Step 2 Success"
     * or error message
     */
    public String resetPasswordStep2(String email, String resetCode, String passwordNew) {

        Logger.error("ResetPassword Step 2");
        // CHP2 is the second reset step; the handler answers the RESETCODE and PASSWORDNEW prompts
        // from the two fields set next.
        setFlow(Flow.CHP2);
        setEmail(email);
        setResetCode(resetCode);
        setPasswordNew(passwordNew);

        return login();
    }

    /**
     * Logs in with null credentials, which the builder allows, so the identity and flow data reach
     * the server only through the callback handler. Returns a string on every path and never
     * throws. A flow can end in a SASLErrorException and still succeed, which the completion flags
     * set by the handler reveal. Only register and disconnect clear those flags.
     */
    public String login()
    {

        // The error pair is cleared first so only an ERROR message from this attempt is reported.
        setError(null, null);
        try
        {
            connection.login(null, null);
            return "Authentication Success";

        }
        catch (SASLErrorException e)
        {

            // The server-reported error wins over every completion flag. The flags are then
            // checked in the order registration, resend, step 1, step 2.
            String[] error = getError();

            // For failed authentications or registrations on the server side.
            if (error != null)
            {
                try
                {
                    // The exception is built and caught at once only to format the text. Example:
                    // an ERROR of "E12 - boom" gives "E12-java.lang.Throwable: boom".
                    throw new SmackException(error[0], new Throwable(error[1]));
                }
                catch (SmackException e1)
                {
                    return e1.getMessage() + "-" + e1.getCause().toString();
                }
            }
            // For successful registrations.
            else if (getRegistrationCompleted())
            {
                return "Registration Success";
            }
            else if (resendPasswordCompleted)
            {
                return "Resend Password Success";
            }
            // For successful step 1 reset password.
            else if (isResetPasswordStep1Completed())
            {
                return "Reset Password Step 1 Success";
            }
            // For successful step 2 reset password.
            else if (isResetPasswordStep2Completed())
            {
                return "Reset Password Step 2 Success";
            }
            else
            {
                // When the handler set neither an error nor a flag, the SASL failure's own message
                // and cause are returned.
                return e.getMessage() + "-" + e.getCause();
            }
        }
        catch (XMPPException xe)
        {
            return xe.getMessage() + "-" + xe.getCause();
        }
        catch (SmackException e)
        {
            // SmackException uses toString, so the result carries the exception class name as well
            // as its message.
            return e.toString();
        }
        catch (IOException e)
        {
            return e.getMessage() + "-" + e.getCause();
        }
        catch (Exception e)
        {
            return e.getMessage() + "-" + e.getCause();
        }

    }

    /**
     * Sets the connection configuration settings.
     *
     * @param option  The XMPP domain of the server.
     * @param address The address of the of the XMPP server.
     */
    public void setConnectionConfigurationSettings(String option, String resource, String address, String port, String sendPresence, String enableDebuggerStatus)
    {

        // TLS is required, so a server that cannot start TLS makes connect fail.
        configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        // A resource or domain rejected by stringprep is only printed, leaving whatever value the
        // shared builder already held.
        try
        {
            configBuilder.setResource(resource);
        }
        catch (XmppStringprepException e)
        {
            e.printStackTrace();
        }

        try
        {
            DomainBareJid domainBareJid = JidCreate.domainBareFrom(option);

            configBuilder.setXmppDomain(domainBareJid);
        }
        catch (XmppStringprepException e)
        {
            e.printStackTrace();
        }

        // parseInt throws NumberFormatException for a non-numeric port; it is unchecked and passes
        // up through connect.
        configBuilder.setPort(Integer.parseInt(port));
        configBuilder.setHost(address);
        // parseBoolean gives true only for "true" in any case; null or any other text means false.
        configBuilder.setDebuggerEnabled(Boolean.parseBoolean(enableDebuggerStatus));
        configBuilder.setSendPresence(Boolean.parseBoolean(sendPresence));
        configBuilder.setCallbackHandler(callbackHandler);
        // Needed because login passes null user and password.
        configBuilder.allowEmptyOrNullUsernames();
    }

    /**
     * Credentials only affect connections built after this call, since initialiseXMPPConnection
     * reads the builder when it runs.
     */
    public void setConnectionConfigurationCredentials(String userId, String password)
    {

        configBuilder.setUsernameAndPassword(userId, password);
    }

    public void initialiseXMPPConnection()
    {

        // Each call replaces the connection with a new one. The IQ providers are registered
        // process-wide for element "query" in the two namespaces, so repeating the call registers
        // them again.
        connection = new XMPPTCPConnection(configBuilder.build());

        ProviderManager.addIQProvider("query", "quarelio:protocol:qi", new QiIQProvider());
        ProviderManager.addIQProvider("query", "quarelio:chatinvite", new ChatIQProvider());
    }

    public void registerSASLMechanisms()
    {

        // Registration is static in SASLAuthentication and affects every connection in the
        // process, not only this one.
        SASLAuthentication.registerSASLMechanism(quareLioMechanism);
    }

    public void unregisterSASLMechanisms()
    {

        // Built-in mechanisms are removed by class name; removing one that is not registered has
        // no effect here.
        SASLAuthentication.unregisterSASLMechanism("org.jivesoftware.smack.sasl.javax.SASLGSSAPIMechanism");
        SASLAuthentication.unregisterSASLMechanism("org.jivesoftware.smack.sasl.core.SCRAMSHA1Mechanism");
        SASLAuthentication.unregisterSASLMechanism("org.jivesoftware.smack.sasl.javax.SASLExternalMechanism");
        SASLAuthentication.unregisterSASLMechanism("org.jivesoftware.smack.sasl.javax.SASLDigestMD5Mechanism");
        SASLAuthentication.unregisterSASLMechanism("org.jivesoftware.smack.sasl.javax.SASLCramMD5Mechanism");
        SASLAuthentication.unregisterSASLMechanism("org.jivesoftware.smack.sasl.javax.SASLPlainMechanism");
        SASLAuthentication.unregisterSASLMechanism("org.jivesoftware.smack.sasl.core.SASLXOauth2Mechanism");
    }

    /**
     * Returns the password associated with the account.
     *
     * @return String The password associated with the account.
     */
    public String getPassword()
    {

        synchronized (passwordLock)
        {

            return password;
        }
    }

    /**
     * Sets the password associated with the account.
     *
     * @param password The password associated with the account.
     */
    public void setPassword(String password)
    {

        synchronized (passwordLock)
        {

            this.password = password;
        }
    }

    /**
     * Checks if an account has been created on the server
     *
     * @return boolean true if the account is on the server and false otherwise.
     */
    public boolean getRegistrationCompleted()
    {

        synchronized (registrationStatusLock)
        {

            return registrationCompleted;
        }
    }

    /**
     * Specifies whether the account is completely created on the server.
     *
     * @param registrationCompleted true if the account is on the server and false otherwise.
     */
    public void setRegistrationCompleted(boolean registrationCompleted)
    {

        synchronized (registrationStatusLock)
        {

            this.registrationCompleted = registrationCompleted;
        }
    }

    /*
     * Checks if a Reset Password Step 1 has been completed.
     *
     * @return boolean true if the step has been completed and false otherwise.
     */
    public boolean isResetPasswordStep1Completed()
    {

        return resetPasswordStep1Completed;
    }

    /*
     * Specifies whether the Reset Password Step 1 has been completed.
     *
     * @param resetPasswordStep1Completed true if the step has been completed and false otherwise.
     */
    public void setResetPasswordStep1Completed(boolean resetPasswordStep1Completed)
    {

        this.resetPasswordStep1Completed = resetPasswordStep1Completed;
    }

    /*
     * Checks if a Reset Password Step 2 has been completed.
     *
     * @return boolean true if the step has been completed and false otherwise.
     */
    public boolean isResetPasswordStep2Completed()
    {

        return resetPasswordStep2Completed;
    }

    /*
     * Specifies whether the Reset Password Step 2 has been completed.
     *
     * @param resetPasswordStep2Completed true if the step has been completed and false otherwise.
     */
    public void setResetPasswordStep2Completed(boolean resetPasswordStep2Completed)
    {

        this.resetPasswordStep2Completed = resetPasswordStep2Completed;
    }

    /**
     * Returns the error code and stack trace of an authentication error.
     *
     * @return String[] The error code and stack trace, or null if either is not set.
     */
    public String[] getError()
    {

        // Returns a new two-element array of code and trace only when both are set; setError(null,
        // null) therefore clears it.
        synchronized (errorLock)
        {

            if (errorCode == null || stackTrace == null)
            {

                return null;
            }

            return new String[] {errorCode, stackTrace};

        }
    }

    /**
     * Sets the error code of an authentication error.
     *
     * @param errorCode The error code of an authentication error.
     */
    public void setError(String errorCode, String stackTrace)
    {

        synchronized (errorLock)
        {

            this.errorCode = errorCode;
            this.stackTrace = stackTrace;
        }
    }

    /**
     * Holds the latest "create" or "update" INFORMATION message, overwritten each time one
     * arrives.
     */
    public void setTextOutputCallbackMessage(String message)
    {

        this.message = message;
    }

    public String getTextOutputCallbackMessage()
    {

        return this.message;
    }

    /**
     * The handler walks the callbacks in order. An unknown callback type or prompt throws
     * UnsupportedCallbackException, and callbacks after it in the array are left unhandled. It
     * reads the outer object's fields at the moment each callback arrives, so flow methods must
     * set them before login.
     */
    private void createCallbackHandler()
    {

        callbackHandler = new CallbackHandler()
        {

            private String qiid;

            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
            {
                for (int callbackIndicator = 0; callbackIndicator < callbacks.length; callbackIndicator++)
                {
                    // Name callbacks accept only the FIRSTNAME and LASTNAME prompts; every other
                    // prompt is rejected.
                    if (callbacks[callbackIndicator] instanceof NameCallback)
                    {
                        NameCallback nameCallback = (NameCallback) callbacks[callbackIndicator];

                        switch (nameCallback.getPrompt())
                        {
                            case FIRSTNAME_PROMPT:
                                nameCallback.setName(getFirstname());
                                break;
                            case LASTNAME_PROMPT:
                                nameCallback.setName(getLastname());
                                break;

                            default:
                                throw new UnsupportedCallbackException(callbacks[callbackIndicator], "Invalid callback prompt");
                        }
                    }
                    else if (callbacks[callbackIndicator] instanceof PasswordCallback)
                    {
                        PasswordCallback passwordCallback = (PasswordCallback) callbacks[callbackIndicator];
                        // A null password is passed on as a null char array rather than an empty
                        // one.
                        passwordCallback.setPassword(getPassword() == null ? null : getPassword().toCharArray());

                    }
                    else if (callbacks[callbackIndicator] instanceof TextInputCallback)
                    {

                        TextInputCallback textInputCallback = (TextInputCallback) callbacks[callbackIndicator];
                        String prompt = textInputCallback.getPrompt();
                        if (prompt == null)
                        {
                            throw new UnsupportedCallbackException(callbacks[callbackIndicator], "TextInputCallback prompt is null");

                        }
                        else if (prompt.equals(COMPANYID_PROMPT))
                        {

                            // The company id is sent as decimal text, for example 42 becomes "42".
                            textInputCallback.setText(String.valueOf(companyId));
                        }
                        else if (prompt.equals(ENCRYPTO_PROMPT))
                        {

                            String encryptoJSON = null;
                            // With the crypto files present, all six are read and sent as one JSON
                            // array; without them the prompt is answered with null.
                            if (CryptoFile.isCryptoPresent(prop.getCryptoDirPath(mContext)))
                            {
                                byte b[] = readFromFile(prop.getCryptoDirPath(mContext) + File.separator + "b.txt");
                                byte d[] = readFromFile(prop.getCryptoDirPath(mContext) + File.separator + "d.txt");
                                byte e[] = readFromFile(prop.getCryptoDirPath(mContext) + File.separator + "e.txt");
                                byte a[] = readFromFile(prop.getCryptoDirPath(mContext) + File.separator + "a.txt");
                                byte f[] = readFromFile(prop.getCryptoDirPath(mContext) + File.separator + "f.txt");
                                byte c[] = readFromFile(prop.getCryptoDirPath(mContext) + File.separator + "c.txt");
                                // The array order is b, a, f, c, d, e. It is the same order the
                                // "create" branch below reads by index, so a set written from one
                                // message can be sent back in matching positions.
                                String[] arrayOfEncrypto = getGsonEncryptoStringArray(b, d, e, a, f, c);
                                Utils util = new Utils();
                                encryptoJSON = util.getJson(arrayOfEncrypto);
                                System.out.println("The value of the encrypto json generated and sent from the client");
                            }
                            else
                            {
                                System.out.println("The value of the encrypto json generated and sent from the client " + encryptoJSON);
                            }
                            textInputCallback.setText(encryptoJSON);

                        }
                        else if (prompt.equals(METADATA_PROMPT))
                        {
                            // Metadata is a JSON array of device name, OS architecture, OS name,
                            // OS version and the crypto directory's guid, in that order.
                            String guid = CryptoFile.getGuid(prop.getCryptoDirPath(mContext));
                            String[] deviceInformationArray = {device.getDeviceInformation(Device.DeviceInformation.DEVICE_NAME),
                                    device.getDeviceInformation(Device.DeviceInformation.OS_ARCHITECTURE),
                                    device.getDeviceInformation(Device.DeviceInformation.OS_NAME),
                                    device.getDeviceInformation(Device.DeviceInformation.OS_VERSION),
                                    guid};
                            Utils utils = new Utils();
                            String deviceInformation = utils.getJson(deviceInformationArray);
                            System.out.println("The json string of metadata containing the device information" + deviceInformation);
                            textInputCallback.setText(deviceInformation);

                        }
                        else if (prompt.equals(FLOW_PROMPT))
                        {
                            // Each public flow method sets the flow before calling login; a direct
                            // login without one has no flow to send here.
                            textInputCallback.setText(getFlow().toString());

                        }
                        else if (prompt.equals(QIID_PROMPT))
                        {
                            textInputCallback.setText(getQiid());
                        }
                        else if (prompt.equals(EMAIL_PROMPT))
                        {
                            textInputCallback.setText(getEmail());
                        }
                        else if (prompt.equals(RESETCODE_PROMPT))
                        {
                            textInputCallback.setText(getResetCode());
                        }
                        else if (prompt.equals(PASSWORDNEW_PROMPT))
                        {
                            textInputCallback.setText(getPasswordNew());
                        }
                        else
                        {
                            throw new UnsupportedCallbackException(callbacks[callbackIndicator], "Invalid TextInputCallback prompt");
                        }
                    }
                    else if (callbacks[callbackIndicator] instanceof TextOutputCallback)
                    {
                        TextOutputCallback textOutputCallback = (TextOutputCallback) callbacks[callbackIndicator];
                        // Only INFORMATION and ERROR messages are acted on; other message types
                        // are ignored without an exception.
                        switch (textOutputCallback.getMessageType())
                        {
                            case TextOutputCallback.INFORMATION:
                                // The exact completion messages are tested before the substring
                                // checks. A message containing both "create" and "update" takes
                                // the "create" branch.
                                if (textOutputCallback.getMessage().equals(RGST_COMPLETE))
                                {
                                    // For successful registrations.
                                    System.out.println("Registration completed");
                                    setRegistrationCompleted(true);
                                }
                                else if (textOutputCallback.getMessage().equals(RSPW_COMPLETE))
                                {
                                    resendPasswordCompleted = true;
                                }
                                else if (textOutputCallback.getMessage().equals(RSP2_COMPLETE))
                                {
                                    // For successful password resets step 1.
                                    System.out.println("Reset Password Step 1 completed");

                                    setResetPasswordStep1Completed(true);
                                }
                                else if (textOutputCallback.getMessage().equals(CHP2_COMPLETE))
                                {
                                    // For successful password resets step 2.
                                    System.out.println("Reset Password Step 2 completed");

                                    setResetPasswordStep2Completed(true);
                                }
                                else if (textOutputCallback.getMessage().contains("create"))
                                {
                                    System.out.println("Call back received for encrypto create");
                                    setTextOutputCallbackMessage(textOutputCallback.getMessage());
                                    // The first 15 characters are dropped and the rest is parsed
                                    // as a JSON list of six strings.
                                    String gsonCyptoCreateString = textOutputCallback.getMessage().substring(15);
                                    Utils utils = new Utils();
                                    List<String> decryptoList = null;
                                    try
                                    {
                                        decryptoList = utils.getGson(gsonCyptoCreateString);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    // List positions are b, a, f, c, d, e. a, c and f arrive
                                    // Base64-encoded and are decoded to raw bytes. b, d and e are
                                    // written as the platform-default encoding of their text.
                                    String b = decryptoList.get(0);
                                    String a = decryptoList.get(1);
                                    String f = decryptoList.get(2);
                                    String c = decryptoList.get(3);
                                    String d = decryptoList.get(4);
                                    String e = decryptoList.get(5);
                                    // Files are written only when all six values are non-null, so
                                    // a partial message leaves the existing set untouched.
                                    if ((a != null) && (b != null) && (c != null) && (d != null) && (e != null) && (f != null))
                                    {
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "a.txt", Base64.decode(a, Base64.DEFAULT));
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "b.txt", b.getBytes());
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "c.txt", Base64.decode(c, Base64.DEFAULT));
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "d.txt", d.getBytes());
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "e.txt", e.getBytes());
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "f.txt", Base64.decode(f, Base64.DEFAULT));
                                    }
                                }
                                else if (textOutputCallback.getMessage().contains("update"))
                                {
                                    setTextOutputCallbackMessage(textOutputCallback.getMessage());
                                    // An update replaces only a, c and f, read from positions 0 to
                                    // 2 after the same 15-character prefix. b, d and e keep their
                                    // earlier contents.
                                    String updateFromServer = textOutputCallback.getMessage().substring(15);
                                    Utils utils = new Utils();
                                    List<String> encryptoUpdateList = null;
                                    try
                                    {
                                        encryptoUpdateList = utils.getGson(updateFromServer);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    String a = encryptoUpdateList.get(0); //a
                                    String f = encryptoUpdateList.get(1); //f
                                    String c = encryptoUpdateList.get(2); //c
                                    if ((a != null) && (c != null) && (f != null))
                                    {
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "a.txt", Base64.decode(a, Base64.DEFAULT));
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "c.txt", Base64.decode(c, Base64.DEFAULT));
                                        writeToFile(prop.getCryptoDirPath(mContext) + File.separator + "f.txt", Base64.decode(f, Base64.DEFAULT));
                                    }
                                }
                                break;

                            case TextOutputCallback.ERROR:
                                // Error messages arrive as "<error code> - <stack trace>".
                                String[] errorInfo = textOutputCallback.getMessage().split(" - ", 2);
                                setError(errorInfo[0], errorInfo[1]);
                                break;
                        }
                    }
                    else
                    {

                        throw new UnsupportedCallbackException(callbacks[callbackIndicator], "This callback is currently unsupported");
                    }
                }
            }
        };
    }

    /**
     * The bytes are packed into the order b, a, f, c, d, e. a, f and c are Base64-encoded with the
     * DEFAULT flag, the same flag the handler uses to decode them, and b, d and e are turned back
     * into text.
     */
    private String[] getGsonEncryptoStringArray(byte b[], byte d[], byte e[], byte a[], byte f[], byte c[])
    {
        String[] encryptoArray = new String[6];
        encryptoArray[0] = new String(b);
        encryptoArray[1] = Base64.encodeToString(a, Base64.DEFAULT);
        encryptoArray[2] = Base64.encodeToString(f, Base64.DEFAULT);
        encryptoArray[3] = Base64.encodeToString(c, Base64.DEFAULT);
        encryptoArray[4] = new String(d);
        encryptoArray[5] = new String(e);
        return encryptoArray;
    }

    /**
     * Opening the stream truncates an existing file, so contents replace rather than append. The
     * stream is closed even when the write throws.
     */
    private void writeToFile(String filePath, byte[] contents) throws IOException
    {
        File file = new File(filePath);
        if (file.exists() == false)
        {
            file.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(filePath);
        try
        {
            fos.write(contents);
        }
        finally
        {
            fos.close();
        }
    }

    /**
     * The buffer is sized from the file length, and a single read must fill it, or null is
     * returned. A missing file gives a zero-length buffer whose open fails, so the result is also
     * null.
     */
    private byte[] readFromFile(String filePath)
    {
        File file = new File(filePath);
        byte fileContents[] = new byte[(int) file.length()];
        FileInputStream fis = null;
        int bytesRead = 0;
        try
        {
            fis = new FileInputStream(filePath);
            try
            {
                bytesRead = fis.read(fileContents);
            }
            finally
            {
                fis.close();
            }
        }
        catch (IOException e)
        {
            System.out.println("Reading from file " + filePath + " failed");
            return null;
        }
        // Example: for a 10-byte file, a read returning 10 yields the bytes, while a short read of
        // 6 yields null.
        if (bytesRead == fileContents.length)
        {
            return fileContents;
        }
        else
        {
            return null;
        }
    }

    /**
     * The flow is read by the handler when the FLOW prompt arrives, as its toString text.
     */
    public void setFlow(Flow flow)
    {

        this.flow = flow;
    }

    public Flow getFlow()
    {

        return flow;
    }

    public void setQiid(String qiid)
    {

        this.qiid = qiid;
    }

    public String getQiid()
    {

        return qiid;
    }

    public MultiUserChatManager getMultiUserChatManager()
    {

        return multiUserChatManager;
    }

    public void setMultiUserChatManager(MultiUserChatManager multiUserChatManager)
    {

        this.multiUserChatManager = multiUserChatManager;
    }

    public String getEmail()
    {

        return email;
    }

    public void setEmail(String email)
    {

        this.email = email;
    }

    public String getResetCode()
    {

        return resetCode;
    }

    public void setResetCode(String resetCode)
    {

        this.resetCode = resetCode;
    }

    public String getPasswordNew() {

        return passwordNew;
    }

    public void setPasswordNew(String passwordNew) {

        this.passwordNew = passwordNew;
    }

    public String getFirstname()
    {

        return firstname;
    }

    public void setFirstname(String firstname)
    {

        this.firstname = firstname;
    }

    public String getLastname() {

        return lastname;
    }

    public void setLastname(String lastname)
    {

        this.lastname = lastname;
    }

    /**
     * Replaces the connection directly without touching the builder; the next connect overwrites
     * it with a newly built one.
     */
    public void setConnection(XMPPTCPConnection connection) {

        this.connection = connection;
    }

    /**
     * The stored map itself is returned, so a caller's changes show up in this object.
     */
    public Map<String, Map<String, byte[]>> getEncryptionTable() {

        return encryptionTable;
    }

    public void setEncryptionTable(Map<String, Map<String, byte[]>> encryptionTable) {

        this.encryptionTable = encryptionTable;
    }

    public Map<String, String> getDecryptionTable() {

        return decryptionTable;
    }

    public void setDecryptionTable(Map<String, String> decryptionTable) {

        this.decryptionTable = decryptionTable;
    }



}
