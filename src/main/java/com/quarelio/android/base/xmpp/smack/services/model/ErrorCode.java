package com.quarelio.android.base.xmpp.smack.services.model;

/**
 * Each code needs an entry in ProtocolError.errDesc, or its description is null.
 */
public enum ErrorCode {
    //QI Resource Errors
    ERQR7001, ERQR7002,
    //REPO Resource Errors
    ERRR7001, ERRR7002,
    //QI Service Errors
    ERQS7001, ERQS7002,
    //REPO Service Errors
    ERRS7001, ERRS7002,
    //Service Client Errors
    ERRC7001, ERRC7002, ERRC7003, ERRC7004,
    //Web Client Errors
    ERWC7001, ERWC7002, ERWC7003
}
