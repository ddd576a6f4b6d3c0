/*
 * A checked exception that records, besides a message and a cause, whether the error lies on the
 * client side, and isClientError reports that flag.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions;

public class QuareLioProtocolException extends Exception {

   /**
    * Defaults to true, so every constructor without a client argument, including the protected
    * four-argument one, marks the error as a client error; only the boolean overloads can set it
    * to false.
    */
   private boolean client = true;

   public QuareLioProtocolException () {
      super ();
   }

   public QuareLioProtocolException ( String message ) {
      super ( message );
   }

   public QuareLioProtocolException ( String message, Throwable cause ) {
      super ( message, cause );
   }

   public QuareLioProtocolException ( String message, Throwable cause, boolean client ) {
      super ( message, cause );
      this.client = client;
   }

   protected QuareLioProtocolException ( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace ) {
      super ( message, cause, enableSuppression, writableStackTrace );
   }

   public QuareLioProtocolException ( String message, boolean client ) {
      super ( message );
      this.client = client;
   }

   public QuareLioProtocolException ( Throwable e ) {
      super ( e );
   }

   public QuareLioProtocolException ( Throwable cause, boolean client ) {
      super ( cause );
      this.client = client;
   }

   public QuareLioProtocolException ( boolean client ) {
      super ();
      this.client = client;
   }

   public boolean isClientError () {
      return client;
   }
}
