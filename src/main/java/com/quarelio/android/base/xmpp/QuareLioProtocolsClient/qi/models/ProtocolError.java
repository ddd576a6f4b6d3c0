/*
 * Maps protocol error codes to fixed English descriptions, logs errors, and wraps a code and its
 * text into outgoing error messages. The description table is filled once in the static block when
 * the class loads, and is only read after that. Each static getErrorMessage and
 * getErrorProtocolMessage overload first calls the logError overload with the same arguments. That
 * call logs one info line and returns the text to use. The overload then wraps the code and that
 * text in a ProtocolError and converts it to a ProtocolMessage (as IProtocolMessage) or a
 * NewMessage. A null or empty caller message falls back to the table text, and a code missing from
 * the table gives a null description.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

import java.util.HashMap;
import java.util.logging.Logger;

public class ProtocolError
{
    /**
     * Every logError overload writes through this logger at info level, so error lines are only
     * visible where info logging is enabled.
     */
    private static final Logger logger = Logger.getLogger(ProtocolError.class.getSimpleName());

    /**
     * Codes are grouped by a four-letter prefix. Within most groups, 4001 to 4005 reuse the same
     * generic wording, and ERUP4012 and ERUP4013 have identical text. So a description alone
     * cannot be traced back to one code; log and send the code with it.
     */
    private static final HashMap<ErrorCode,String> errDesc;
    static
    {
        // Any ErrorCode without a put below makes getErrorDesc return null. A logged line then
        // reads, for example, "CODE - null", and that null becomes the message sent.
        errDesc = new HashMap<ErrorCode,String>();
        errDesc.put(ErrorCode.ERWC7001, "Cannot send request to missing endpoint");
        errDesc.put(ErrorCode.ERWC7002, "Unknown WebSocket client error sending request");
        errDesc.put(ErrorCode.ERWC7003, "WebSocket error");
        errDesc.put(ErrorCode.ERWC7004, "Failed to parse response from WebSocket");

        errDesc.put(ErrorCode.ERAU4001, "Invalid message");
        errDesc.put(ErrorCode.ERAU4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERAU4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERAU4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERAU4005, "Exception generating M5");
        errDesc.put(ErrorCode.ERAU4006, "Exception processing M6");
        errDesc.put(ErrorCode.ERAU4101, "Could not decrypt crypto");

        errDesc.put(ErrorCode.ERCU4001, "Invalid message");

        errDesc.put(ErrorCode.ERRE4001, "Invalid message");
        errDesc.put(ErrorCode.ERRE4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERRE4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERRE4004, "Exception processing M2");
        errDesc.put(ErrorCode.ERRE4005, "Failed to write GUID to Crypto file");
        errDesc.put(ErrorCode.ERRE4006, "Failed to write email to Crypto file");
        errDesc.put(ErrorCode.ERRE4007, "Failed to perform Registration post-protocol step");

        errDesc.put(ErrorCode.ERVE4001, "Invalid message");
        errDesc.put(ErrorCode.ERVE4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERVE4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERVE4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERVE4005, "Exception processing M4");
        errDesc.put(ErrorCode.ERVE4010, "Decrypting RV in M2 failed");
        errDesc.put(ErrorCode.ERVE4011, "Hashing RV failed");
        errDesc.put(ErrorCode.ERVE4012, "Failed to decode encrRv");
        errDesc.put(ErrorCode.ERVE4013, "Parsing Crypto Material in M2 failed");
        errDesc.put(ErrorCode.ERVE4014, "Parsing Crypto Material in M4 failed");

        errDesc.put(ErrorCode.EREN4001, "Invalid message");
        errDesc.put(ErrorCode.EREN4002, "Unknown protocol error");
        errDesc.put(ErrorCode.EREN4003, "Exception generating M1");
        errDesc.put(ErrorCode.EREN4004, "Exception generating M3");
        errDesc.put(ErrorCode.EREN4005, "Exception processing M4");
        errDesc.put(ErrorCode.EREN4010, "Failed to create encryptor");
        errDesc.put(ErrorCode.EREN4011, "Result not success");

        errDesc.put(ErrorCode.ERDE4001, "Invalid message");
        errDesc.put(ErrorCode.ERDE4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERDE4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERDE4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERDE4005, "Exception processing M4");
        errDesc.put(ErrorCode.ERDE4010, "Failed to create encryptor");

        errDesc.put(ErrorCode.ERKS4001, "Invalid message");
        errDesc.put(ErrorCode.ERKS4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERKS4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERKS4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERKS4005, "Exception processing M4");
        errDesc.put(ErrorCode.ERKS4010, "Target Result not success");
        errDesc.put(ErrorCode.ERKS4011, "Admin Result not success");

        errDesc.put(ErrorCode.ERUS4001, "Invalid message");
        errDesc.put(ErrorCode.ERUS4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERUS4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERUS4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERUS4005, "Exception processing M4");

        errDesc.put(ErrorCode.ERCP4001, "Invalid message");
        errDesc.put(ErrorCode.ERCP4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERCP4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERCP4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERCP4005, "Exception processing M4");
        errDesc.put(ErrorCode.ERCP4010, "Null hash value from server");

        errDesc.put(ErrorCode.ERRP4001, "Invalid message");
        errDesc.put(ErrorCode.ERRP4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERRP4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERRP4004, "Exception processing M3");

        errDesc.put(ErrorCode.ERUP4001, "Invalid message");
        errDesc.put(ErrorCode.ERUP4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERUP4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERUP4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERUP4005, "Exception processing M4");
        errDesc.put(ErrorCode.ERUP4010, "Cannot upload the file because it contains no data");
        errDesc.put(ErrorCode.ERUP4011, "Cannot find the file to upload");
        errDesc.put(ErrorCode.ERUP4012, "Unable to read data from the file to upload");
        errDesc.put(ErrorCode.ERUP4013, "Unable to read data from the file to upload");

        errDesc.put(ErrorCode.ERRU4001, "Invalid message");
        errDesc.put(ErrorCode.ERRU4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERRU4003, "Exception generating M5");
        errDesc.put(ErrorCode.ERRU4004, "Exception generating M8 or M9");
        errDesc.put(ErrorCode.ERRU4005, "Exception processing M12");

        errDesc.put(ErrorCode.ERCG4001, "Invalid message");
        errDesc.put(ErrorCode.ERCG4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERCG4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERCG4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERCG4005, "Exception processing M4");

        errDesc.put(ErrorCode.ERJG4001, "Invalid message");
        errDesc.put(ErrorCode.ERJG4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERJG4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERJG4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERJG4005, "Exception processing M4");

        errDesc.put(ErrorCode.ERLG4001, "Invalid message");
        errDesc.put(ErrorCode.ERLG4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERLG4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERLG4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERLG4005, "Exception processing M4");

        errDesc.put(ErrorCode.ERGA4001, "Invalid message");
        errDesc.put(ErrorCode.ERGA4002, "Unknown protocol error");
        errDesc.put(ErrorCode.ERGA4003, "Exception generating M1");
        errDesc.put(ErrorCode.ERGA4004, "Exception generating M3");
        errDesc.put(ErrorCode.ERGA4005, "Exception processing M4");

    }

    /**
     * This field is public and set directly by the constructors. If it is null,
     * getErrorCodeString, getMessage and getProtocolMessage throw NullPointerException on
     * toString().
     */
    public ErrorCode errorCode;

    /**
     * Holds whatever the constructor or a caller assigned. The constructors apply no empty-string
     * fallback here, unlike logError.
     */
    public String errorMessage;

    /**
     * Leaves both fields null. Assign errorCode before calling any method that formats the code.
     */
    public ProtocolError()
    {
    }

    /**
     * Takes the text from the table and does not log, unlike the static factory methods.
     */
    public ProtocolError(ErrorCode errorCode)
    {
        this.errorCode = errorCode;
        this.errorMessage = getErrorDesc(errorCode);
    }

    /**
     * Stores the message exactly as given, including null or empty. The static factories pass in
     * text that logError has already defaulted.
     */
    public ProtocolError(ErrorCode errorCode, String errorMessage)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    public String getErrorCodeString()
    {
        return errorCode.toString();
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Builds a new ProtocolMessage on every call from the code's string form and the stored text.
     * Later changes to the public fields show up in the next message built.
     */
    public IProtocolMessage getMessage()
    {
        return new ProtocolMessage(errorCode.toString(), errorMessage);
    }

    /**
     * Same code and text pair as getMessage, but packaged as a NewMessage for the other message
     * path.
     */
    public NewMessage getProtocolMessage()
    {
        return new NewMessage(errorCode.toString(), errorMessage);
    }

    public static String getErrorDesc(ErrorCode errorCode)
    {
        // Plain HashMap lookup, so it returns null both for a code missing from the table and for
        // a null code.
        return errDesc.get(errorCode);
    }

    /**
     * Logs "CODE - description" and returns the description for the caller to reuse. For example,
     * ERWC7001 logs "ERWC7001 - Cannot send request to missing endpoint". The code must be
     * non-null, because code.toString() is called in every logError overload.
     */
    public static String logError(ErrorCode code)
    {
        String message = getErrorDesc(code);
        logger.info(String.format("%s - %s", code.toString(), message));
        return message;
    }

    public static String logError(ErrorCode code, String message)
    {
        // Only null or zero length triggers the fallback. A message of spaces is kept as is and
        // becomes the returned text.
        if ((message == null) || (message.length() == 0))
            message = getErrorDesc(code);
        logger.info(String.format("%s - %s", code.toString(), message));
        return message;
    }

    /**
     * The returned text is always the table description. The exception appears only in the log
     * line, never in the value returned.
     */
    public static String logError(ErrorCode code, Exception ex)
    {
        String message = getErrorDesc(code);
        // The exception's toString is appended right after the description with no separator, and
        // no stack trace is logged. For example, ERAU4006 with an IOException logs "ERAU4006 -
        // Exception processing M6java.io.IOException: ...".
        if (ex == null)
            logger.info(String.format("%s - %s", code.toString(), message));
        else
            logger.info(String.format("%s - %s", code.toString(), message) + ex);
        return message;
    }

    public static String logError(ErrorCode code, String message, Exception ex)
    {
        // Same null-or-empty fallback as the two-argument form, applied before the exception is
        // checked.
        if ((message == null) || (message.length() == 0))
            message = getErrorDesc(code);
        if (ex == null)
            logger.info(String.format("%s - %s", code.toString(), message));
        else
            logger.info(String.format("%s - %s", code.toString(), message) + ex);
        return message;
    }

    /**
     * The source string goes first, followed by a colon. For example, source "Auth" with ERAU4001
     * logs "Auth: ERAU4001 - Invalid message". A null source prints as "null".
     */
    public static String logError(String source, ErrorCode code)
    {
        String message = getErrorDesc(code);
        logger.info(String.format("%s: %s - %s", source, code.toString(), message));
        return message;
    }

    /**
     * The caller's message is used when non-empty. Otherwise the table text is used, and whichever
     * was used is returned.
     */
    public static String logError(String source, ErrorCode code, String message)
    {
        if ((message == null) || (message.length() == 0))
            message = getErrorDesc(code);
        logger.info(String.format("%s: %s - %s", source, code.toString(), message));
        return message;
    }

    /**
     * As with the sourceless exception overload, the exception reaches only the log, and the table
     * text is returned.
     */
    public static String logError(String source, ErrorCode code, Exception ex)
    {
        String message = getErrorDesc(code);
        if (ex == null)
            logger.info(String.format("%s: %s - %s", source, code.toString(), message));
        else
            logger.info(String.format("%s: %s - %s", source, code.toString(), message) + ex);
        return message;
    }

    /**
     * The most complete logging form. Every other logError overload is this one with some parts
     * left out, and they share the same fallback and append rules.
     */
    public static String logError(String source, ErrorCode code, String message, Exception ex)
    {
        if ((message == null) || (message.length() == 0))
            message = getErrorDesc(code);
        if (ex == null)
            logger.info(String.format("%s: %s - %s", source, code.toString(), message));
        else
            logger.info(String.format("%s: %s - %s", source, code.toString(), message) + ex);
        return message;
    }

    /**
     * The text stored in the ProtocolError is the one logError returned, so the logged line and
     * the sent message carry the same description.
     */
    public static IProtocolMessage getErrorMessage(ErrorCode code)
    {
        String message = logError(code);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * The parameter is reassigned to logError's result, so an empty argument ends up as the table
     * text in the returned message.
     */
    public static IProtocolMessage getErrorMessage(ErrorCode code, String message)
    {
        message = logError(code, message);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * Exception details are logged only. The returned message carries just the table description
     * for the code.
     */
    public static IProtocolMessage getErrorMessage(ErrorCode code, Exception ex)
    {
        String message = logError(code, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * The message falls back to the table text when empty, and the exception goes only to the log
     * before the message is built.
     */
    public static IProtocolMessage getErrorMessage(ErrorCode code, String message, Exception ex)
    {
        message = logError(code, message, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * The source only prefixes the log line. It is not part of the returned message, which holds
     * only the code and its text.
     */
    public static IProtocolMessage getErrorMessage(String source, ErrorCode code)
    {
        String message = logError(source, code);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * Logs with the source prefix and the defaulted text, then sends that same text without the
     * source.
     */
    public static IProtocolMessage getErrorMessage(String source, ErrorCode code, String message)
    {
        message = logError(source, code, message);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * Combines the source prefix and exception suffix in the log. The returned message holds only
     * the table text.
     */
    public static IProtocolMessage getErrorMessage(String source, ErrorCode code, Exception ex)
    {
        String message = logError(source, code, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * The fullest IProtocolMessage factory. It logs with every part present, then sends only the
     * code and the defaulted text.
     */
    public static IProtocolMessage getErrorMessage(String source, ErrorCode code, String message, Exception ex)
    {
        message = logError(source, code, message, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getMessage();
    }

    /**
     * This and the following overloads mirror the getErrorMessage family argument for argument,
     * but end with getProtocolMessage, so they return a NewMessage.
     */
    public static NewMessage getErrorProtocolMessage(ErrorCode code)
    {
        String message = logError(code);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

    /**
     * An empty or null message is replaced by the table text before it goes into the NewMessage.
     */
    public static NewMessage getErrorProtocolMessage(ErrorCode code, String message)
    {
        message = logError(code, message);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

    /**
     * The exception is logged but not included. The NewMessage gets the table description.
     */
    public static NewMessage getErrorProtocolMessage(ErrorCode code, Exception ex)
    {
        String message = logError(code, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

    public static NewMessage getErrorProtocolMessage(ErrorCode code, String message, Exception ex)
    {
        message = logError(code, message, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

    /**
     * The source appears only in the log line, not in the NewMessage.
     */
    public static NewMessage getErrorProtocolMessage(String source, ErrorCode code)
    {
        String message = logError(source, code);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

    public static NewMessage getErrorProtocolMessage(String source, ErrorCode code, String message)
    {
        message = logError(source, code, message);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

    public static NewMessage getErrorProtocolMessage(String source, ErrorCode code, Exception ex)
    {
        String message = logError(source, code, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

    /**
     * Logs source, code, text and exception, then returns a NewMessage holding only the code and
     * the defaulted text.
     */
    public static NewMessage getErrorProtocolMessage(String source, ErrorCode code, String message, Exception ex)
    {
        message = logError(source, code, message, ex);
        ProtocolError pe = new ProtocolError(code, message);
        return pe.getProtocolMessage();
    }

}
