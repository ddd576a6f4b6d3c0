/*
 * Pairs an ErrorCode with a message and turns the pair into the two reply forms the services send:
 * a NewMessage that carries the code string and text, and a TCPResponse. A static table gives each
 * of the fifteen ErrorCode constants a default description. The static getErrorProtocolMessage and
 * getErrorTCPResponse helpers first call the matching logError overload. That overload picks the
 * custom text or the table default and logs it at info level. The helper then builds a
 * ProtocolError from the returned text and converts it, so the text sent always equals the
 * description that was logged.
 */
package com.quarelio.android.base.xmpp.smack.services.model;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.model.messages.TCPResponse;

import java.util.HashMap;
import java.util.logging.Logger;

public class ProtocolError {
    /**
     * errorCode must be set before getErrorCodeString, getMessage or getTCPResponse is called,
     * since each of them calls toString on it.
     */
    public ErrorCode errorCode;
    public String errorMessage;

    private static final Logger logger = Logger.getLogger(ProtocolError.class.getSimpleName());
    //todo: repeated calls to logger should be removed if object level/session level error
    // logging is enabled.

    private static final HashMap<ErrorCode, String> errDesc = new HashMap<>();

    static {
        //QI resource errors
        errDesc.put(ErrorCode.ERQR7001, "Resource failed to initialize service");
        // Several codes share the same text; for example, both QI and REPO resource errors map to
        // these two descriptions, and only the code tells them apart.
        errDesc.put(ErrorCode.ERQR7002, "Unknown error");
        //REPO resource errors
        errDesc.put(ErrorCode.ERRR7001, "Resource failed to initialize service");
        errDesc.put(ErrorCode.ERRR7002, "Unknown error");
        //QI service errors
        errDesc.put(ErrorCode.ERQS7001, "Service failed to prepare request and setup service client");
        errDesc.put(ErrorCode.ERQS7002, "Service failed to handle response");
        //REPO service errors
        errDesc.put(ErrorCode.ERRS7001, "Service failed to prepare request and setup service client");
        errDesc.put(ErrorCode.ERRS7002, "Service failed to handle response");
        //TODO: Should refactor REST client errors out to be more general client errors
        //Service client errors
        errDesc.put(ErrorCode.ERRC7001, "Cannot send request to missing endpoint");
        errDesc.put(ErrorCode.ERRC7002, "Unknown REST client error sending request");
        errDesc.put(ErrorCode.ERRC7003, "Unknown REST client error receiving response");
        errDesc.put(ErrorCode.ERRC7004, "HTTP error");
        //Web client errors
        errDesc.put(ErrorCode.ERWC7001, "Cannot send request to missing endpoint");
        errDesc.put(ErrorCode.ERWC7002, "Unknown WebSocket client error sending request");
        errDesc.put(ErrorCode.ERWC7003, "WebSocket error");
    }

    public ProtocolError() {
    }

    /**
     * Fills in the message from the default table without logging it; the static helpers log as
     * well.
     */
    public ProtocolError(ErrorCode errorCode) {
        this.errorCode = errorCode;
        this.errorMessage = getErrorDesc(errorCode);
    }

    /**
     * Takes the message as given, with no fallback to the table, so a null message stays null.
     */
    public ProtocolError(ErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public String getErrorCodeString() {
        return this.errorCode.toString();
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Sender and recipient are empty strings; the code string goes in the third argument and the
     * text in the fourth.
     */
    public NewMessage getMessage() {
        return new NewMessage("", "", this.errorCode.toString(), this.errorMessage);
    }

    public NewMessage getMessage(String from, String to) {
        return new NewMessage(from, to, this.errorCode.toString(), this.errorMessage);
    }

    public TCPResponse getTCPResponse() {
        return new TCPResponse(this.errorCode.toString(), this.errorMessage);
    }

    public TCPResponse getTCPResponse(Exception e) {
        return new TCPResponse(this.errorCode.toString(), this.errorMessage, e);
    }

    /**
     * Returns null only for a null code, because every ErrorCode constant has an entry in the
     * table.
     */
    public static String getErrorDesc(ErrorCode errCode) {
        return ProtocolError.errDesc.get(errCode);
    }

    public static String logError(ErrorCode errCode) {
        String errDesc = ProtocolError.getErrorDesc(errCode);
        logger.info(String.format("%s - %s", errCode.toString(), errDesc));
        return errDesc;
    }

    /**
     * A null or empty custom text falls back to the table description; for example, (ERRC7004, "")
     * logs "ERRC7004 - HTTP error" and returns "HTTP error".
     */
    public static String logError(ErrorCode errCode, String customErrDesc) {
        if (customErrDesc == null || customErrDesc.length() == 0) {
            customErrDesc = ProtocolError.getErrorDesc(errCode);
        }
        logger.info(String.format("%s - %s", errCode.toString(), customErrDesc));
        return customErrDesc;
    }

    /**
     * A non-null exception's toString is appended straight after the description in the log line,
     * with no separator; the returned text never includes it.
     */
    public static String logError(ErrorCode errCode, Exception e) {
        String errDesc = ProtocolError.getErrorDesc(errCode);
        if (e == null) {
            logger.info(String.format("%s - %s", errCode.toString(), errDesc));
        } else {
            logger.info(String.format("%s - %s", errCode.toString(), errDesc) + e);
        }
        return errDesc;
    }

    /**
     * Combines both behaviours: the custom text replaces the default unless it is null or empty,
     * and the exception is appended only to the logged line.
     */
    public static String logError(ErrorCode errCode, String customErrDesc, Exception e) {
        if (customErrDesc == null || customErrDesc.length() == 0) {
            customErrDesc = ProtocolError.getErrorDesc(errCode);
        }
        if (e == null) {
            logger.info(String.format("%s - %s", errCode.toString(), customErrDesc));
        } else {
            logger.info(String.format("%s - %s", errCode.toString(), customErrDesc) + e);
        }
        return customErrDesc;
    }

    /**
     * The resulting message has empty sender and recipient; the overloads that take from and to
     * fill those in instead.
     */
    public static NewMessage getErrorProtocolMessage(ErrorCode errCode) {
        String errDesc = ProtocolError.logError(errCode);
        return new ProtocolError(errCode, errDesc).getMessage();
    }

    public static NewMessage getErrorProtocolMessage(ErrorCode errCode, String customErrDesc) {
        String errDesc = ProtocolError.logError(errCode, customErrDesc);
        return new ProtocolError(errCode, errDesc).getMessage();
    }

    /**
     * The exception reaches only the log, not the returned message.
     */
    public static NewMessage getErrorProtocolMessage(ErrorCode errCode, Exception e) {
        String customErrDesc = ProtocolError.logError(errCode, e);
        return new ProtocolError(errCode, customErrDesc).getMessage();
    }

    public static NewMessage getErrorProtocolMessage(ErrorCode errCode, String customErrDesc, Exception e) {
        customErrDesc = ProtocolError.logError(errCode, customErrDesc, e);
        return new ProtocolError(errCode, customErrDesc).getMessage();
    }

    public static NewMessage getErrorProtocolMessage(ErrorCode errCode, String from, String to) {
        String errDesc = ProtocolError.logError(errCode);
        return new ProtocolError(errCode, errDesc).getMessage(from, to);
    }

    public static NewMessage getErrorProtocolMessage(ErrorCode errCode, String customErrDesc, String from, String to) {
        String errDesc = ProtocolError.logError(errCode, customErrDesc);
        return new ProtocolError(errCode, errDesc).getMessage(from, to);
    }

    public static NewMessage getErrorProtocolMessage(ErrorCode errCode, Exception e, String from, String to) {
        String customErrDesc = ProtocolError.logError(errCode, e);
        return new ProtocolError(errCode, customErrDesc).getMessage(from, to);
    }

    public static NewMessage getErrorProtocolMessage(ErrorCode errCode, String customErrDesc, Exception e, String from, String to) {
        customErrDesc = ProtocolError.logError(errCode, customErrDesc, e);
        return new ProtocolError(errCode, customErrDesc).getMessage(from, to);
    }

    public static TCPResponse getErrorTCPResponse(ErrorCode errCode) {
        String errDesc = ProtocolError.logError(errCode);
        return new ProtocolError(errCode, errDesc).getTCPResponse();
    }

    public static TCPResponse getErrorTCPResponse(ErrorCode errCode, String customErrDesc) {
        String errDesc = ProtocolError.logError(errCode, customErrDesc);
        return new ProtocolError(errCode, errDesc).getTCPResponse();
    }

    /**
     * As with the message helpers, the exception is only logged, because the response is built
     * with the no-argument getTCPResponse.
     */
    public static TCPResponse getErrorTCPResponse(ErrorCode errCode, Exception e) {
        String customErrDesc = ProtocolError.logError(errCode, e);
        return new ProtocolError(errCode, customErrDesc).getTCPResponse();
    }

    public static TCPResponse getErrorTCPResponse(ErrorCode errCode, String customErrDesc, Exception e) {
        customErrDesc = ProtocolError.logError(errCode, customErrDesc, e);
        return new ProtocolError(errCode, customErrDesc).getTCPResponse();
    }


}
