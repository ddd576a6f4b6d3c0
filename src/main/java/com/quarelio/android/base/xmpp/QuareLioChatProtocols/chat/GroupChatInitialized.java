/*
 * Performs one group chat initialized exchange with the ChatProvider, passing the chat id, a user
 * JID and a member JID, with the connection's own user as sender. The request method resets status
 * and error, sends through the provider with a callback handler, and waits on a shared lock until
 * the handler reports or the reply timeout passes. The handler stores the completion message when
 * it contains the constant's text, or splits an error message into code and trace, before waking
 * the waiter. The method returns the text after the first hyphen, a combined error string, or
 * null.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.ChatProvider;

import java.io.IOException;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

/**
 * Sends a group chat initialized request and blocks the caller until the callback handler reports
 * completion or an error, or the connection's reply timeout passes. Results live in fields shared
 * by all calls on this instance.
 */
public class GroupChatInitialized {

	/**
	 * This monitor pairs the request's timed wait with the handler's notify and guards the done
	 * flag.
	 */
	private final Object groupChatInitializedLock = new Object();
	
	/**
	 * The completion check matches this exact text anywhere inside a type 0 message.
	 */
	private static final String GTIV_COMPLETE = "GTIZ COMPLETE";
	
	protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

	private CallbackHandler chatProviderCallbackHandler;
	
	private String message;
	
	private String errorCode;
	
	private String stackTrace;
	
	/**
	 * Each request resets this to "fail". Only a completion callback sets it to "success".
	 */
	private String groupChatInitializedCompleted = "fail";

	private boolean groupChatInitializedDone;
	
	public String groupChatInitialized(XMPPConnection xconn, String chatId , String userJid,
			String memberJid, final Context context) {

		ChatProvider chatProvider = new ChatProvider();
		String pluginJid = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();
		EntityFullJid jidUser;
		try{
			jidUser = xconn.getUser();
		}catch(NullPointerException e){
			// Returned instead of throwing when reading the user raises an NPE, for example when
			// xconn is null.
			return ("User Jid is null as the user is not connected");
		}
		logger.info("Valid Jid for an active user " + xconn.getUser());

		chatProviderCallbackHandler = createChatProviderCallbackHandler();

		logger.info("Sending group chat initialized request");

		try {
			
			
			
			// Holding the lock across send and wait means a report from another thread cannot slip
			// in between and lose its notify. A report made on this same thread sets the flag
			// before the loop, which then exits at once.
			synchronized (groupChatInitializedLock) {
				setGroupChatInitializedCompleted("fail");
				setError(null, null);
				// The message field is not cleared here. It is read only when the status is
				// "success", and the handler sets that status together with the message.
				groupChatInitializedDone = false;
				// The connection's own JID goes first. The userJid and memberJid parameters are
				// passed through unchanged.
				chatProvider.groupChatInitialized(xconn,
						(jidUser != null) ? jidUser.toString() : null, pluginJid,
						userJid, memberJid,chatId,chatProviderCallbackHandler);
				try {
					//waits until the callback handler reports completion or an error, at most the
					//connection's reply timeout
					long deadline = System.currentTimeMillis() + xconn.getReplyTimeout();
					// For example, with a 3000 ms timeout and a spurious wakeup after 1000 ms, the
					// loop waits another 2000 ms. It leaves once the flag is set or the deadline
					// passes.
					while (!groupChatInitializedDone) {
						long remaining = deadline - System.currentTimeMillis();
						if (remaining <= 0) {
							break;
						}
						groupChatInitializedLock.wait(remaining);
					}
				} catch (InterruptedException e) {
					logger.info("Exception occurred at thread interrupt");
					// Restores the interrupt flag so code further up the stack can still see the
					// interruption after this method returns.
					Thread.currentThread().interrupt();
					
				}
			}
			//on failure, returns the reported error if there is one
			if(!getGroupChatInitializedCompleted().equals("success")){
				String errorInfo[] = getError();
				if(errorInfo != null) {
					try {
					// The return text is the code, a hyphen and the cause's toString(). Code "E2"
					// with trace "x" becomes "E2-java.lang.Throwable: x".
					throw new SmackException(errorInfo[0],new Throwable(errorInfo[1]));
					} catch (SmackException e) {
						return e.getMessage()+"-"+e.getCause().toString();
						
					}
				}
				// Timeout or interrupt with no reported error yields null.
				return null;
			} else {
				
				// For "GTIZ COMPLETE-abc-1" the split stops at the first hyphen, so "abc-1" is
				// returned.
				String[] msgArray = message.split("-",2);
				String responseMessage = msgArray[1]; 
				
				return responseMessage;
			}
		} catch (SmackException e) {
			// Only the provider call can let a SmackException reach here, since the one thrown
			// above is caught locally.
			return e.getMessage();
		}
				
	}
	
	
	public String getGroupChatInitializedCompleted() {
		return groupChatInitializedCompleted;
	}
	

	public void setGroupChatInitializedCompleted(String completed) {
		this.groupChatInitializedCompleted = completed;
	}

	public String[] getError() {

		// Both parts must be set, otherwise this reports no error.
		if(errorCode==null || stackTrace==null)
			return null;
		
		String[] error=new String[2];
		error[0]=errorCode;
		error[1]=stackTrace;
		

		return error;
	}

	public void setError(String statusCcode, String stackTrace) {
		this.errorCode=statusCcode;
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
							
							// A type 0 message without this text is ignored, and the wait goes on.
							if((tc.getMessage().contains(GTIV_COMPLETE))){
								message = tc.getMessage();
								setGroupChatInitializedCompleted("success");
								synchronized (groupChatInitializedLock) {
									groupChatInitializedDone = true;
									groupChatInitializedLock.notify();
								}
								logger.info("Group Chat Initialized completed");
							}
						break;
						
						case 2:
							
							logger.info(tc.getMessage());
							// The limit of 2 keeps later " - " sequences inside the trace. "E3 - a
							// - b" gives "E3" and "a - b".
							String[] error = tc.getMessage().split(" - ",2);
							setError(error[0], error[1]);
							synchronized (groupChatInitializedLock) {
								groupChatInitializedDone = true;
								groupChatInitializedLock.notify();
							}
							logger.info("groupChatInitialized failed");
						break;
						
						}
					} else {
						// An unexpected callback type aborts handling of the rest of the array.
						throw new UnsupportedCallbackException(callbacks[i], "This callback is currently unsupported");
					}
					
				}
			}
		};
	}




}
