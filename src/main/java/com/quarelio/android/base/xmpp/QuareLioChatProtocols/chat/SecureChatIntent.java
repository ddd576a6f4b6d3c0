/*
 * Performs one chat intent exchange with the ChatProvider and returns the id carried in the
 * completion message. The request method clears the done flag under a lock, sends the intent with
 * a callback handler, and waits until the handler sets the flag or the reply timeout passes. The
 * handler records completion or an error from text callbacks. For any other callback type it also
 * sets the flag and notifies before rejecting, so the waiter is not left blocked until timeout.
 * The status and error fields are then read outside the lock to build the result.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat;

import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.providers.qi.ChatProvider;

import java.io.IOException;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jxmpp.jid.EntityFullJid;

/**
 * Sends a chat intent request and blocks the caller until the callback handler reports completion,
 * an error or an unsupported callback, or the connection's reply timeout passes. Results live in
 * fields shared by all calls on this instance.
 */
public class SecureChatIntent {

	/**
	 * The request waits on this monitor and the handler notifies through it. It also guards the
	 * done flag.
	 */
	private final Object chatIntentLock = new Object();
	
	
	private static final String CTIT_COMPLETE = "CTIT COMPLETE";
	
	protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

	private CallbackHandler chatProviderCallbackHandler;
	
	private String message;
	
	private String errorCode;
	
	private String stackTrace;
	
	/**
	 * Starts as "fail" and changes only when a completion callback sets it to "success".
	 */
	private String chatIntentCompleted="fail"; 

	private boolean chatIntentDone;


	/**
	 * Convenience overload that always requests an encrypted intent.
	 */
	public String chatIntent(AbstractXMPPConnection xconn, String senderJid, String receiverJid, String pluginJid, String chatId) {
		return chatIntent(xconn, senderJid, receiverJid, pluginJid, chatId, true);
		
	}
	
	public String chatIntent(AbstractXMPPConnection xconn, String senderJid, String receiverJid, String pluginJid, String chatId, boolean isEncrypted) {

		ChatProvider chatProvider = new ChatProvider();
		EntityFullJid jidUser;
		try{
			jidUser = xconn.getUser();
		}catch(NullPointerException e){
			// Returned when reading the user throws an NPE, for example when xconn is null.
			return ("User Jid is null as the user is not connected");
		}
		logger.info("Valid Jid for an active user " + xconn.getUser());

		chatProviderCallbackHandler = createChatProviderCallbackHandler();

		logger.info("Sending chat intent request");
		try {
			
			
			// The send and the timed wait hold the lock together, so a handler report from another
			// thread cannot be lost before wait() starts.
			synchronized (chatIntentLock) {
				// Only the done flag is reset here. The status and error fields keep the values
				// last stored by the handler on this instance.
				chatIntentDone = false;
				// The receiver JID is passed before the sender JID, with the encryption choice
				// last.
				chatProvider.chatIntent(xconn,
						(jidUser != null) ? jidUser.toString() : null,receiverJid,
								senderJid, pluginJid,chatId,chatProviderCallbackHandler, isEncrypted);
				try {
					//waits until the callback handler reports completion or an error, at most the
					//connection's reply timeout
					long deadline = System.currentTimeMillis() + xconn.getReplyTimeout();
					// Each pass waits only for the time left. A 6000 ms timeout with a wakeup at
					// 4000 ms leaves 2000 ms for the next wait.
					while (!chatIntentDone) {
						long remaining = deadline - System.currentTimeMillis();
						if (remaining <= 0) {
							break;
						}
						chatIntentLock.wait(remaining);
					}
				} catch (InterruptedException e) {
					logger.info("Exception occured at thread interrupt");
					// Restores the interrupt flag so callers can detect the interruption.
					Thread.currentThread().interrupt();
					
				}
			}
			//on failure, returns the reported error if there is one
			if(!getChatIntentCompleted().equals("success")){
				String errorInfo[] = getError();
				if(errorInfo != null) {
					try {
					// Code "E5" and trace "gone" are returned as "E5-java.lang.Throwable: gone".
					throw new SmackException(errorInfo[0],new Throwable(errorInfo[1]));
					} catch (SmackException e) {
						return e.getMessage()+"-"+e.getCause().toString();
						
					}
				}
				// No success and no error reported, for example after a timeout or an unsupported
				// callback.
				return null;
			} else {
				
				String[] msgArray = message.split("-",2);
				// For "CTIT COMPLETE-c7" the id "c7" after the first hyphen is returned.
				String cqid = msgArray[1];	
				
				return cqid;
			}
		} catch (SmackException e) {
			// Catches a SmackException raised by the provider call.
			return e.getMessage();
		}
	}
	
	public String[] getError() {

		// Returns null unless both parts are set.
		if(errorCode==null || stackTrace==null)
			return null;
		
		String[] error=new String[2];
		error[0]=errorCode;
		error[1]=stackTrace;
		
		return error;
	}

	public String getChatIntentCompleted() {
		return chatIntentCompleted;
	}
	
	
	public void setChatIntentCompleted(String completed) {
		this.chatIntentCompleted = completed;
	}
	
	public void setError(String statusCode, String stackTrace) {
		this.errorCode=statusCode;
		this.stackTrace=stackTrace;
		
	}


	/*
	 * This Callback Handler receives the provider's completion and error messages and wakes up the waiting request
	 */
	private CallbackHandler createChatProviderCallbackHandler() {
	
		return new CallbackHandler() {
			
			@Override
			public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {

				for (int i = 0; i < callbacks.length; i++) {
					if (callbacks[i] instanceof TextOutputCallback ) {
						TextOutputCallback tc = (TextOutputCallback) callbacks[i];
						
						switch(tc.getMessageType()){

						case 0:
							
							// A type 0 message without this marker does not end the wait.
							if((tc.getMessage().contains(CTIT_COMPLETE))){
								message = tc.getMessage();
								setChatIntentCompleted("success");
								synchronized (chatIntentLock) {
									chatIntentDone = true;
									chatIntentLock.notify();
								}
								logger.info("Chat Intent completed");
							
							} 
						break;
						
						case 2:
							
							logger.info(tc.getMessage());
							// The error text splits once at " - ". "E5 - gone" gives code "E5" and
							// trace "gone".
							String[] error = tc.getMessage().split(" - ",2);
							setError(error[0], error[1]);
							synchronized (chatIntentLock) {
								chatIntentDone = true;
								chatIntentLock.notify();
							}
							logger.info("chatIntent failed");
						break;
						
						}
						
					} else {
						//wakes up the waiting request before rejecting the callback
						synchronized (chatIntentLock) {
							chatIntentDone = true;
							chatIntentLock.notify();
						}
						// The exception leaves the remaining callbacks in the array unprocessed.
						throw new UnsupportedCallbackException(callbacks[i], "This callback is currently unsupported");								
					}
					
					
				}
			}
		};
	}

}
