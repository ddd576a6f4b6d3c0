/*
 * Runs the "RSPW" exchange for a given qiid and email over a WebSocket, with an empty payload at
 * step 1. call connects with this object as the endpoint, waits on synchronizer until onError or
 * onClose sets closed, and returns the stored protocol result. The reply handler records "success"
 * for a step 2 reply, ERRE9002 for any other step, or the server's error code. In each of these
 * cases it closes the session, which is what releases call.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.messages.ResetMessage;
import com.quarelio.android.base.model.protocol.Protocol;

import java.io.IOException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class ResetPassword extends Protocol
{
    /**
     * Lock for closed: call waits on it, and onError and onClose set closed and notify.
     */
    private final Object synchronizer = new Object();
    private boolean closed = false;
    private String email;
    /**
     * Declared in this class, so this.qiid in onOpen reads this field, which holds the same value
     * handed to super.
     */
    private String qiid;

    public ResetPassword(String email, String protocolServer, String qiid, Context context) {
        super(protocolServer, qiid, "RSPW", email, context);
        this.email = email;
        this.qiid = qiid;
    }

    @Override
    public String call()
    {
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();

        Logger.info("---Started Reset Password---");
        try
        {
            // If connecting fails, call returns ERRE9002 at once without waiting for any callback.
            client.connectToServer(this, cec, getURI());
        }
        catch (DeploymentException | IOException e)
        {
            Logger.error("Connection to the server could not be established.ERRE9002", e);
            setProtocolResult("ERRE9002");
            Logger.info("---Completed Reset Password---");
            return this.getProtocolResult();
        }
        synchronized (synchronizer)
        {
            try
            {
                // The loop rechecks closed, so a wakeup that comes before onError or onClose does
                // not end the wait.
                while (!closed)
                {
                    synchronizer.wait();
                }
            }
            catch (InterruptedException e)
            {
                Logger.error("Protocol Interrupted. ERRE9003", e);
                // An interrupt ends the wait and overrides any result with ERRE9003.
                setProtocolResult("ERRE9003");
            }
        }
        Logger.info("---Completed Reset Password---");
        return this.getProtocolResult();

    }

    @Override
    public void onOpen(Session session, EndpointConfig config)
    {
        Message m1 = new Message(this.qiid, "RSPW", 1, getTimeStamp(), getEmail(), getContext());
        // A plain Object has no fields, so the only data in step 1 are the Message envelope
        // arguments: qiid, type, step, timestamp and email.
        Object dt1 = new Object();
        m1.setData(dt1);
        String msg = m1.getJson();
        try
        {
            Logger.info("Sending Message: " + msg);
            session.getBasicRemote().sendText(msg);
        }
        catch (IOException e)
        {
            Logger.error("Could not send M1 to the server. ERRE9001", e);
            setProtocolResult("ERRE9001");
        }
        // After 100000 ms (100 s) idle the container closes the session, which reaches onClose and
        // releases call.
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
                    ResetMessage data = ResetMessage.decodeData(m2);
                    // Both switch branches end with error_value true: receiveM2 always returns
                    // true and the default case sets it directly. So every error-free reply closes
                    // the session.
                    boolean error_value = false;
                    switch (step)
                    {
                        case 2:
                            error_value = receiveM2(data);
                            break;
                        default:
                            Logger.error("Default Case. Incorrect step: " + step + ". ERRE9002");
                            setProtocolResult("ERRE9002");
                            error_value = true;
                            break;
                    }
                    try
                    {
                        if (error_value)
                        {
                            // Only step 2 becomes "success". For any other step, e.g. step 3, the
                            // session still closes but ERRE9002 stays the result.
                            if (step == 2) setProtocolResult("success");
                            session.close();
                        }
                    }
                    catch (IOException e)
                    {
                        Logger.error("Could not send M3 / M5 to the server. ERRE9003", e);
                        setProtocolResult("ERRE9003");
                    }
                }
                else
                {
                    try
                    {
                        Logger.error("Error received from the server in Reset Password protocol. " + error + "\n" + m2.getStackTrace());
                        // The server's error code is stored as the result before closing.
                        setProtocolResult(error);
                        session.close();
                    }
                    catch (IOException e)
                    {
                        Logger.error("Could not close the connection to the server. ERRE9007", e);
                        setProtocolResult("ERRE9007");
                    }
                }
            }
        });
    }

    @Override
    public void onError(Session session, java.lang.Throwable ex)
    {
        Logger.error("Error has occured on the session to the server. ERRE9004", ex);
        this.setProtocolResult("ERRE9004");
        synchronized (synchronizer)
        {
            closed = true;
            synchronizer.notifyAll();
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason)
    {
        Logger.info("Session has been Closed : " + closeReason.getCloseCode());
        super.onClose(session, closeReason);
        // Base-class close handling runs first, then closed is set and call is woken.
        synchronized (synchronizer) {
            closed = true;
            synchronizer.notifyAll();
        }
    }

    /**
     * Accepts any step 2 payload; the ResetMessage contents are not read.
     */
    private boolean receiveM2(ResetMessage data)
    {
        return true;
    }
}
