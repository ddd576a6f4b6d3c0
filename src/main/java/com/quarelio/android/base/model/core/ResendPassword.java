/*
 * Runs the "RSWE" request for one email address over a WebSocket. call connects with this object
 * as the endpoint, waits on synchronizer until onError or onClose sets finished, and then returns
 * the stored protocol result. onOpen sends step 1 with the email and installs a reply handler. A
 * step 2 reply whose result equals ServerConstants.SUCCESS yields "success"; any other outcome
 * leaves an error code or the server's own result string. Every handled reply closes the session,
 * and that close is what releases call.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.messages.ResendWelcomeEmailMessage;
import com.quarelio.android.base.model.protocol.Protocol;

import java.io.IOException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class ResendPassword extends Protocol
{
    /**
     * Guards finished: call waits on it while the callbacks set finished and notify.
     */
    private final Object synchronizer = new Object();
    private boolean finished = false;
    private String email;

    /**
     * Argument order is email, then server address; the same email goes to super and into the step
     * 1 payload.
     */
    public ResendPassword(String mEmail, String protocolServer, Context context) {
        super(protocolServer, "", "RSWE", mEmail,context);
        Logger.info(protocolServer);
        this.email = mEmail;
    }

    @Override
    public String call()
    {
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();

        Logger.log("---Started Resend Password---");
        try
        {
            // If connecting fails, call returns ERRW9002 right away, because it would otherwise
            // wait for a callback that never comes.
            client.connectToServer(this, cec, getURI());
        }
        catch (DeploymentException | IOException e)
        {
            Logger.error("Connection to the server could not be established.ERRW9002", e);
            setProtocolResult("ERRW9002");
            Logger.log("---Completed Resend Password---");
            return this.getProtocolResult();
        }
        synchronized (synchronizer)
        {
            try
            {
                // Rechecking finished keeps an early wakeup from ending the wait before onError or
                // onClose has run.
                while (!finished)
                {
                    synchronizer.wait();
                }
            }
            catch (InterruptedException e)
            {
                Logger.error("Protocol Interrupted. ERRW9003", e);
                // An interrupt ends the wait and overrides the result with ERRW9003.
                setProtocolResult("ERRW9003");
            }
        }
        Logger.log("---Completed Resend Password---");
        return this.getProtocolResult();

    }




    @Override
    public void onOpen(Session session, EndpointConfig config)
    {
        // The request payload carries only the email; the handler expects the reply as step 2.
        Message m1 = new Message(this.qiid, "RSWE", 1, getTimeStamp(), getEmail(), getContext());
        ResendWelcomeEmailMessage dt1 = new ResendWelcomeEmailMessage();
        dt1.setEmail(this.email);
        m1.setData(dt1);
        String msg = m1.getJson();
        try
        {
            Logger.info("Sending Message: " + msg);
            session.getBasicRemote().sendText(msg);
        }
        catch (IOException e)
        {
            Logger.error("Could not send M1 to the server. ERRW9001", e);
            setProtocolResult("ERRW9001");
        }
        // 100000 ms (100 s) of inactivity lets the container close the session, which reaches
        // onClose and so releases call.
        session.setMaxIdleTimeout(100000);
        session.addMessageHandler(new MessageHandler.Whole<String>()
        {
            @Override
            public void onMessage(String s)
            {
                Logger.info("Received message: " + s);
                Message m2 = (Message) Message.decodeJson(s, Message.class);
                int step = m2.getStep();
                String error = m2.getError();
                if (error == null)
                {
                    ResendWelcomeEmailMessage data = ResendWelcomeEmailMessage.decodeData(m2);
                    // error_value is true only when receiveM2 confirms success; the default branch
                    // and a failed receiveM2 both leave it false, so the result they already set
                    // is kept.
                    boolean error_value = false;
                    switch (step)
                    {
                        case 2:
                            error_value = receiveM2(data);
                            break;
                        default:
                            Logger.error("Default Case. Incorrect step: " + step + ". ERRW9002");
                            setProtocolResult("ERRW9002");
                            error_value = false;
                            break;
                    }
                    try
                    {
                        if (error_value)
                        {
                            // Success is recorded here rather than in receiveM2, so receiveM2
                            // writes the result only on failure.
                            setProtocolResult("success");
                        }
                        // Closed after every error-free reply, successful or not; onClose then
                        // sets finished.
                        session.close();
                    }
                    catch (IOException e)
                    {
                        Logger.error("Could not send message to the server. ERRW9003", e);
                        setProtocolResult("ERRW9003");
                    }
                }
                else
                {
                    try
                    {
                        Logger.error("Error received from the server in Resend protocol. " + error + "\n" + m2.getStackTrace());
                        // The server's error code becomes the result as received.
                        setProtocolResult(error);
                        session.close();
                    }
                    catch (IOException e)
                    {
                        Logger.error("Could not close the connection to the server. ERRW9007", e);
                        setProtocolResult("ERRW9007");
                    }
                }
            }
        });
    }

    @Override
    public void onError(Session session, java.lang.Throwable ex)
    {
        Logger.error("Error has occured on the session to the server. ERRW9004", ex);
        this.setProtocolResult("ERRW9004");
        synchronized (synchronizer)
        {
            finished = true;
            synchronizer.notifyAll();
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason)
    {
        Logger.info("Session has been Closed : " + closeReason.getCloseCode());
        // Base-class handling runs first, then finished is set and the waiting call is woken.
        super.onClose(session, closeReason);
        synchronized (synchronizer) {
            finished = true;
            synchronizer.notifyAll();
        }
    }

    private boolean receiveM2(ResendWelcomeEmailMessage data)
    {
        String result = data.getResult();

        // An exact, case-sensitive match with "success": e.g. "Success" takes the failure branch
        // and is stored as the result. result must not be null.
        if(result.equals(ServerConstants.SUCCESS))
        {
            return true;
        }
        else
        {
            Logger.error("Error has occured during processing of M2. "+result);
            setProtocolResult(result);
            return false;
        }
    }
}
