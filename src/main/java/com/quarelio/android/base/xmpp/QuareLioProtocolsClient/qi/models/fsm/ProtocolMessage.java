/*
 * A mutable, HashMap-backed implementation of IProtocolMessage. Its constructors build either a
 * normal message with an action and a State, optionally carrying a NewMessage, or an error message
 * whose state is forced to ERROR. isError looks only at the error field, and toString picks its
 * format from that field and from whether a NewMessage is present.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

import java.util.HashMap;
import java.util.Map;

public class ProtocolMessage implements IProtocolMessage {

   private String action = "UNKNOWN";
   private String error = null;
   private String stackTrace = null;
   private NewMessage message = null;
   private Map<String, Object> inputs = new HashMap<String, Object> ();
   private Map<String, Object> outputs = new HashMap<String, Object> ();
   private State state;

   /**
    * Leaves the action as "UNKNOWN" and the state as null, and only code inside this class can
    * call it.
    */
   private ProtocolMessage () {
   }

   public ProtocolMessage ( String action, State state ) {
      this.action = action;
      this.state = state;
   }

   public ProtocolMessage ( String action, NewMessage message, State state ) {
      this.action = action;
      this.message = message;
      this.state = state;
   }

   /**
    * The state is always ERROR here and the action stays "UNKNOWN".
    */
   public ProtocolMessage ( String error, String stackTrace ) {
      this.error = error;
      this.stackTrace = stackTrace;
      this.state = State.ERROR;
   }

   @Override
   public String getAction () {
      return action;
   }

   @Override
   public void setAction ( String action ) {
      this.action = action;
   }

   @Override
   public boolean isError () {
      // Independent of the state: setError(null) clears the error, and setError on a normal
      // message turns it into an error while its state is unchanged.
      return error != null;
   }

   @Override
   public String getError () {
      return error;
   }

   @Override
   public void setError ( String error ) {
      this.error = error;
   }

   @Override
   public String getStackTrace () {
      return stackTrace;
   }

   @Override
   public void setStackTrace ( String stackTrace ) {
      this.stackTrace = stackTrace;
   }

   @Override
   public NewMessage getMessage () {
      return message;
   }

   @Override
   public void setMessage ( NewMessage message ) {
      this.message = message;
   }

   @Override
   public State getState () {
      return state;
   }

   @Override
   public Map<String, Object> getInputMap () {
      return inputs;
   }

   @Override
   public void setInputMap ( Map<String, Object> inputs ) {
      // Stores the caller's map itself, not a copy, so later setInputParam calls write into that
      // map.
      this.inputs = inputs;
   }

   @Override
   public Object getInputParam ( String param ) {
      return inputs.get ( param );
   }

   @Override
   public void setInputParam ( String param, Object value ) {
      inputs.put ( param, value );
   }

   @Override
   public Map<String, Object> getOutputMap () {
      return outputs;
   }

   @Override
   public void setOutputMap ( Map<String, Object> outputs ) {
      // Keeps the given reference, so changes made through getOutputMap show up in the caller's
      // map.
      this.outputs = outputs;
   }

   @Override
   public String toString () {
      // Error details take priority over message details; new ProtocolMessage("x", "t") prints
      // "action=UNKNOWN, state=ERROR, error=x, stackTrace=t".
      if ( isError () )
         return String.format ( "action=%s, state=%s, error=%s, stackTrace=%s", action, state.toString (), error, stackTrace );
      else if ( message != null )
         return String.format ( "action=%s, state=%s, qiid=%s, step=%s, timestamp=%s, uuid=%s", action, state.toString (), message.getQiid (),
                                message.getStep (), message.getTimestamp (), message.getUUID () );
      else
         return String.format ( "action=%s, state=%s", action, state.toString () );
   }

}
