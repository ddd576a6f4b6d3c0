/*
 * Drives one group chat accept exchange with the ChatProvider. groupChatAccept resets the shared
 * status fields under a lock, hands the provider a callback handler, waits on that lock, and then
 * turns the fields into its return value. The handler built by createChatProviderCallbackHandler
 * records either the completion message or an error code and trace, then sets the done flag and
 * notifies. The method returns the text after the message's first hyphen on success, a combined
 * error string on a reported error, and null when nothing was reported in time.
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
 * Sends a group chat accept request and blocks the caller until the callback handler reports
 * completion or an error, or the connection's reply timeout passes. Status, message and error live
 * in fields shared by all calls on this instance.
 */
public class GroupChatAccept {
	
	/**
	 * This is the monitor the request waits on and the handler notifies. It also guards the done
	 * flag.
	 */
	private final Object groupChatAcceptLock = new Object();
	
	
	private static final String GTAC_COMPLETE = "GTAC COMPLETE";
	
	protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

	private CallbackHandler chatProviderCallbackHandler;
	
	private String message;
	
	private String errorCode;
	
	private String stackTrace;
	
	/**
	 * Holds "success" only after a completion callback arrives. Each request resets it to "fail",
	 * and it stays "fail" on error or timeout.
	 */
	private String groupChatAcceptCompleted="fail"; 

	private boolean groupChatAcceptDone;



	public String groupChatAccept(XMPPConnection xconn, String chatId, String giid,final Context context) {

		ChatProvider chatProvider = new ChatProvider();
		String pluginJid = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();
		EntityFullJid userJid;
		try{
			userJid = xconn.getUser();
		}catch(NullPointerException e){
			// An NPE while reading the user, for example when xconn is null, ends the request here
			// with this text instead of an exception.
			return ("User Jid is null as the user is not connected");
		}
		logger.info("Valid Jid for an active user " + xconn.getUser());

		chatProviderCallbackHandler = createChatProviderCallbackHandler();

		logger.info("Sending group chat accept request");


		try {
			
			
			
			// The reset, the provider call and the wait all hold the lock. A handler on another
			// thread that reports before wait() starts therefore blocks until wait() releases the
			// lock, so its notify is not lost. A handler called on this same thread re-enters the
			// lock and sets the flag before the loop begins.
			synchronized (groupChatAcceptLock) {
				setGroupChatInviteCompleted("fail");
				setError(null, null);
				message = null;
				groupChatAcceptDone = false;
				chatProvider.groupChatAccept(xconn,
						(userJid != null) ? userJid.toString() : null, pluginJid,
						giid, chatId,chatProviderCallbackHandler);
				try {
					//waits until the callback handler reports completion or an error, at most the
					//connection's reply timeout
					long deadline = System.currentTimeMillis() + xconn.getReplyTimeout();
					// Looping on the flag absorbs spurious wakeups. With a 5000 ms timeout and a
					// wakeup after 3000 ms while the flag is still false, it waits again for the
					// remaining 2000 ms.
					while (!groupChatAcceptDone) {
						long remaining = deadline - System.currentTimeMillis();
						if (remaining <= 0) {
							break;
						}
						groupChatAcceptLock.wait(remaining);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait early. The result then depends only on what the
					// handler has stored so far.
					logger.info("Exception occurred at thread interrupt");
					
				}
			}
			//on failure, returns the reported error if there is one
			if(!getGroupChatAcceptCompleted().equals("success")){
				String errorInfo[] = getError();
				if(errorInfo != null) {
					try {
					// Throwing and catching at once builds the return text. Code "E1" and trace
					// "boom" give "E1-java.lang.Throwable: boom", because Throwable.toString()
					// puts the class name before the message.
					throw new SmackException(errorInfo[0],new Throwable(errorInfo[1]));
					} catch (SmackException e) {
						return e.getMessage()+"-"+e.getCause().toString();
						
					}
				}
				// Reached after a timeout or interrupt with no error reported.
				return null;
			} else {
				
				// The completion message is expected to contain a hyphen after the marker. For
				// "GTAC COMPLETE-42" the split yields "GTAC COMPLETE" and "42", and "42" is
				// returned.
				String[] msgArray = message.split("-",2);
				String responseMessage = msgArray[1]; 
				
				return responseMessage;
			}
		} catch (SmackException e) {
			// Catches a SmackException from the provider call. The one thrown above is caught
			// locally.
			return e.getMessage();
		}
	}
	
	public String getGroupChatAcceptCompleted() {
		return groupChatAcceptCompleted;
	}
	
	
	public void setGroupChatInviteCompleted(String completed) {
		this.groupChatAcceptCompleted = completed;
	}
	
	public String[] getError() {

		// A half-set error, where only one part is non-null, counts as no error.
		if(errorCode==null || stackTrace==null)
			return null;
		
		String error[]=new String[2]; 
		error[0]=errorCode;
		error[1]=stackTrace;

		return error;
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
						
						// Type 0 messages without the marker, and any types other than 0 and 2,
						// are ignored, and the request keeps waiting.
						switch(tc.getMessageType()){

						case 0:
							
							if((tc.getMessage().contains(GTAC_COMPLETE))){
								// The message and status are written before the synchronized
								// block, so they are visible to the waiting thread once it
								// reacquires the lock.
								message = tc.getMessage();
								setGroupChatInviteCompleted("success");
								synchronized (groupChatAcceptLock) {
									groupChatAcceptDone = true;
									groupChatAcceptLock.notify();
								}
								logger.info("Group Chat Accept completed");
							}
						break;
						
						case 2:
							
							logger.info(tc.getMessage());
							// The error text must use " - " as its separator. For example, "E1 -
							// boom" gives code "E1" and trace "boom".
							String[] errorMsg = tc.getMessage().split(" - ", 2);
							setError(errorMsg[0], errorMsg[1]);
							synchronized (groupChatAcceptLock) {
								groupChatAcceptDone = true;
								groupChatAcceptLock.notify();
							}
							logger.info("groupChatAccept failed");
						break;
						
						}
					} else {
						// Any other callback type stops processing of the remaining callbacks in
						// the array.
						throw new UnsupportedCallbackException(callbacks[i], "This callback is currently unsupported");
					}
					
				}
			}
		};
	}

}
