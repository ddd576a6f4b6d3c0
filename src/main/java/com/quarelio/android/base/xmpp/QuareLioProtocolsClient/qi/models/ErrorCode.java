/*
 * Lists error identifiers as enum constants, grouped into the sections named by the inline
 * comments. Each name is a four-letter prefix followed by a four-digit number. The constants carry
 * no fields or messages, so other code can only compare them or use name() and valueOf().
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models;

public enum ErrorCode  {

    /**
     * valueOf throws IllegalArgumentException for any string that does not exactly match one of
     * these names, so parsing incoming text needs a catch.
     */
    ERWC7001,
    ERWC7002,
    ERWC7003,
    ERWC7004,

    // AUTH
    ERAU4001,
    ERAU4002,
    ERAU4003,
    ERAU4004,
    ERAU4005,
    ERAU4006,
    ERAU4101,

    ERCU4001,
    ERCU4002,
    ERCU4003,
    ERCU4004,
    ERCU4005,
    ERCU4006,

    // Registration
    ERRE4001,
    ERRE4002,
    ERRE4003,
    ERRE4004,
    ERRE4005,
    ERRE4006,
    ERRE4007,

    // Verification
    ERVE4001,
    ERVE4002,
    ERVE4003,
    ERVE4004,
    ERVE4005,
    ERVE4006,
    ERVE4010,
    ERVE4011,
    ERVE4012,
    ERVE4013,
    ERVE4014,

    // Encryption
    EREN4001,
    EREN4002,
    EREN4003,
    EREN4004,
    EREN4005,
    EREN4010,
    EREN4011,

    // Decryption
    ERDE4001,
    ERDE4002,
    ERDE4003,
    ERDE4004,
    ERDE4005,
    ERDE4010,

    // Key share
    ERKS4001,
    ERKS4002,
    ERKS4003,
    ERKS4004,
    ERKS4005,
    ERKS4010,
    ERKS4011,

    // Unshare
    ERUS4001,
    ERUS4002,
    ERUS4003,
    ERUS4004,
    ERUS4005,

    /**
     * ERCP names appear in two blocks: 40xx here and 41xx under change password below. These are
     * distinct constants, and ordinal() follows declaration order, not the numeric part. ERUP is
     * likewise split into a 400x group and a 401x group.
     */
    ERCP4001,
    ERCP4002,
    ERCP4003,
    ERCP4004,
    ERCP4005,
    ERCP4010,

    //reset password
    ERRP4001,
    ERRP4002,
    ERRP4003,
    ERRP4004,
    ERRP4101,
    ERRP4102,
    ERRP4103,
    ERRP4104,

    // change password
    ERCP4101,
    ERCP4102,
    ERCP4103,
    ERCP4104,
    ERCP4105,

    ERUP4001,
    ERUP4002,
    ERUP4003,
    ERUP4004,
    ERUP4005,

    ERUP4010,
    ERUP4011,
    ERUP4012,
    ERUP4013,

    ERRU4001,
    ERRU4002,
    ERRU4003,
    ERRU4004,
    ERRU4005,

    //Create Group
    ERCG4001,
    ERCG4002,
    ERCG4003,
    ERCG4004,
    ERCG4005,

    //JOIN GROUP
    ERJG4001,
    ERJG4002,
    ERJG4003,
    ERJG4004,
    ERJG4005,

    //LEAVE GROUP
    ERLG4001,
    ERLG4002,
    ERLG4003,
    ERLG4004,
    ERLG4005,

    //GROUP Authenticator
    ERGA4001,
    ERGA4002,
    ERGA4003,
    ERGA4004,
    ERGA4005,
}
