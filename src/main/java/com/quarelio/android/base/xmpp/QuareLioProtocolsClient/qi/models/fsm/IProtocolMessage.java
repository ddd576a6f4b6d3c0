/*
 * Defines a message passed between protocol flow states. It holds an action name, a State, an
 * optional NewMessage, error text with a stack trace, and separate input and output maps keyed by
 * String. The PARAM_ constants are strings matching the keys that getInputParam and setInputParam
 * take, and they cover identity, group, password reset, crypto, key sharing, file upload and
 * repository fields.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

import java.util.Map;

public interface IProtocolMessage {

   static final String PARAM_QIURL = "qirul";
   static final String PARAM_QIID = "qiid";
   static final String PARAM_TRANSACTION = "transaction";

   static final String PARAM_EMAIL = "email";
   static final String PARAM_FIRSTNAME = "firstname";
   static final String PARAM_LASTNAME = "lastname";
   static final String PARAM_COMPANYID = "companyId";
   static final String PARAM_ISGROUP = "isgroup";
   static final String PARAM_GROUPNAME = "groupname";
   static final String PARAM_METADATA = "metaData";
   static final String PARAM_TARGETEMAIL = "targetEmail";
   static final String PARAM_PLAINTXTPWD_NEW = "passwordNew";
   static final String PARAM_PLAINTXTPWD = "password";
   static final String PARAM_RESETCODE = "resetcode";
   static final String PARAM_INVALIDATEOLDCODE = "invalidateoldcode";
   static final String PARAM_ENCRYPTO = "createCrypto";
   static final String PARAM_ENCRYPTO_UPDATE = "updateCrypto";
   static final String PARAM_DECLINEOWNERSHIP = "declineownership";
   static final String PARAM_GROUPOWNERSHIP = "groupownership";
   static final String PARAM_KEYSHAREFILENAME = "keysharefilename";
   static final String PARAM_ENCRYPTFILENAME = "encryptfilename";
   static final String PARAM_ENCRYPTFILESIZE = "encryptfilesize";
   static final String PARAM_FILEOLDVERSION = "fileoldversion";
   static final String PARAM_ENCRYPTKEY = "encryptkey";
   static final String PARAM_KEYSHAREFILELINK = "keysharefilelink";
   static final String PARAM_APRIVACYFILE = "aprivacyfile";
   static final String PARAM_UPLOADFILEID = "uploadfileid";
   static final String PARAM_UPLOADUUID = "uploaduuid";
   static final String PARAM_KEYUID = "keyuid";
   static final String PARAM_KEYSHAREISATTACHMENT = "keyshareisattachment";

   static final String PARAM_GROUPAUTHCODE = "groupauthcode";

   static final String PARAM_RESULT = "result";
   static final String PARAM_KEYSHARERESULT = "keyshareresult";
   static final String PARAM_KEYUNSHARERESULT = "keyunshareresult";
   static final String PARAM_REPOHOST = "repohost";
   static final String PARAM_REPOPORT = "repoport";
   static final String PARAM_PERFORMREPOUPLOAD = "performrepoupload";
   static final String PARAM_TARGETQIID = "targetQiid";

   String getAction ();

   void setAction ( String action );

   /**
    * Is expected to agree with getError; in ProtocolMessage it is true exactly when the error text
    * is non-null.
    */
   boolean isError ();

   String getError ();

   void setError ( String error );

   String getStackTrace ();

   void setStackTrace ( String stackTrace );

   NewMessage getMessage ();

   void setMessage ( NewMessage message );

   /**
    * There is no setter for the state, so an implementation fixes it when the message is built.
    */
   State getState ();

   Map<String, Object> getInputMap ();

   void setInputMap ( Map<String, Object> inputs );

   /**
    * Reads a single entry of the input map; outputs have no single-entry accessor, so callers work
    * on getOutputMap directly.
    */
   Object getInputParam ( String field );

   void setInputParam ( String param, Object value );

   Map<String, Object> getOutputMap ();

   void setOutputMap ( Map<String, Object> outputs );

}
