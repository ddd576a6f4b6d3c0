/*
 * Each constructor passes its arguments unchanged to Exception, so the message, the cause and the
 * stack-trace behaviour are exactly those of the base class.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions;

/**
 * Checked exception with only the standard constructors. Unlike QuareLioProtocolException, it
 * carries no extra state.
 */
public class ProtocolHandlerException extends Exception {

   public ProtocolHandlerException () {
      super ();
   }

   public ProtocolHandlerException ( String message ) {
      super ( message );
   }

   public ProtocolHandlerException ( String message, Throwable cause ) {
      super ( message, cause );
   }

   public ProtocolHandlerException ( Throwable e ) {
      super ( e );
   }

   /**
    * Being protected, only subclasses can turn off suppressed exceptions or a writable stack
    * trace.
    */
   protected ProtocolHandlerException ( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace ) {
      super ( message, cause, enableSuppression, writableStackTrace );
   }
}
