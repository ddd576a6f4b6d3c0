/*
 * Performs one group chat invite exchange with the ChatProvider and, on success, turns the
 * returned group id into a web link. The request method resets the shared status and error under a
 * lock, sends the invite with a callback handler, and waits until the handler reports or the reply
 * timeout passes. On completion the handler keeps the message; on an error report it splits the
 * text into code and trace. On success the method URL-encodes the group id after the message's
 * first hyphen and builds the link from the https scheme, the configured host and the chatsecure
 * path. Otherwise it returns a combined error string or null.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.ChatProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

/**
 * Sends a group chat invite and blocks the caller until the callback handler reports completion or
 * an error, or the connection's reply timeout passes. It returns an invite link on success. Results
 * live in fields shared by all calls on this instance.
 */
public class GroupChatInvite {
	
	/**
	 * The waiter and the callback handler synchronize on this object. It also guards the done
	 * flag.
	 */
	private final Object groupChatInviteLock = new Object();
	
	
	private static final String GTIV_COMPLETE = "GTIV COMPLETE";
	
	protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

	private CallbackHandler chatProviderCallbackHandler;
	
	private String message;
	
	private String errorCode;
	
	private String stackTrace;
	
	/**
	 * This stays "fail" unless a completion callback replaced it during the current request.
	 */
	private String groupChatInviteCompleted="fail"; 

	private boolean groupChatInviteDone;



	public String groupChatInvite(XMPPConnection xconn, String inviteeJid, String memberJid, String userJid,final Context context) {

		ChatProvider chatProvider = new ChatProvider();
		// The properties file is kept in a local so that its host can build the link after
		// success.
		XMPPConnectionPropertiesFile propertiesFile = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context);
		String pluginJid = propertiesFile.getPluginJid();
		EntityFullJid jidUser;
		try{
			jidUser = xconn.getUser();
		}catch(NullPointerException e){
			// An NPE from reading the user, for example when xconn is null, ends the call with
			// this text.
			return ("User Jid is null as the user is not connected");
		}
		logger.info("Valid Jid for an active user " + xconn.getUser());

		chatProviderCallbackHandler = createChatProviderCallbackHandler();

		logger.info("Sending group chat invite request");


		try {
			
			
			
			// Send and wait share one lock hold, so a report from another thread blocks until
			// wait() releases the lock, and its notify cannot arrive unheard.
			synchronized (groupChatInviteLock) {
				setGroupChatInviteCompleted("fail");
				setError(null, null);
				groupChatInviteDone = false;
				// The provider takes the member JID, user JID and invitee JID in that order. This
				// differs from the parameter order of this method.
				chatProvider.groupChatInvite(xconn,
						(jidUser != null) ? jidUser.toString() : null, pluginJid,
								memberJid, userJid, inviteeJid,chatProviderCallbackHandler);
				try {
					//waits until the callback handler reports completion or an error, at most the
					//connection's reply timeout
					long deadline = System.currentTimeMillis() + xconn.getReplyTimeout();
					// With a 4000 ms timeout and a wakeup at 2500 ms with the flag still false,
					// the loop waits for the remaining 1500 ms.
					while (!groupChatInviteDone) {
						long remaining = deadline - System.currentTimeMillis();
						if (remaining <= 0) {
							break;
						}
						groupChatInviteLock.wait(remaining);
					}
				} catch (InterruptedException e) {
					logger.info("Exception occurred at thread interrupt");
					// Restores the interrupt flag so the caller can still see the interruption.
					Thread.currentThread().interrupt();
					
				}
			}
			//on failure, returns the reported error if there is one
			if(!getGroupChatInviteCompleted().equals("success")){
				String errorInfo[] = getError();
				if(errorInfo != null) {
					try {
					// Produces code, hyphen and cause text. For example, "E4" and "late" become
					// "E4-java.lang.Throwable: late".
					throw new SmackException(errorInfo[0],new Throwable(errorInfo[1]));
					} catch (SmackException e) {
						return e.getMessage()+"-"+e.getCause().toString();
						
					}
				}
				// Null means no report arrived before the timeout or interrupt.
				return null;
			} else {
				
				String[] msgArray = message.split("-",2);
				// For "GTIV COMPLETE-g 1" the split at the first hyphen yields the group id "g 1".
				String giid = msgArray[1];	
				
				// If encoding fails, the empty string is returned instead of a link.
				String link = "";
				try {
					// URLEncoder turns a space into "+" and "&" into "%26". The group id "g 1"
					// therefore becomes "g+1" in the query parameter.
					link = "https://"+propertiesFile.getHost()+"/chatsecure?giid="+URLEncoder.encode(giid,"UTF-8");
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}	
				return link;
			}
		} catch (SmackException e) {
			// Catches a SmackException raised by the provider call.
			return e.getMessage();
		}
	}
	
	public String getGroupChatInviteCompleted() {
		return groupChatInviteCompleted;
	}
	
	
	public void setGroupChatInviteCompleted(String completed) {
		this.groupChatInviteCompleted = completed;
	}

	public String[] getError() {

		// Returns null unless both code and trace are set.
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
						
						switch(tc.getMessageType()){

						case 0:
							
							// Only a type 0 message containing the marker counts as completion.
							// Other type 0 messages leave the request waiting.
							if((tc.getMessage().contains(GTIV_COMPLETE))){
								message = tc.getMessage();
								setGroupChatInviteCompleted("success");
								synchronized (groupChatInviteLock) {
									groupChatInviteDone = true;
									groupChatInviteLock.notify();
								}
								logger.info("Group Chat Invite completed");
							} 
						break;
						
						case 2:
							
							logger.info(tc.getMessage());
							// The error text splits once at " - ". For example, "E4 - late" gives
							// "E4" and "late".
							String[] error = tc.getMessage().split(" - ",2);
							setError(error[0], error[1]);
							synchronized (groupChatInviteLock) {
								groupChatInviteDone = true;
								groupChatInviteLock.notify();
							}
							logger.info("groupChatInvite failed");
						break;
						
						}
					} else {
						// Stops processing at the first callback of an unsupported type.
						throw new UnsupportedCallbackException(callbacks[i], "This callback is currently unsupported");
					}
					
				}
			}
		};
	}

}
