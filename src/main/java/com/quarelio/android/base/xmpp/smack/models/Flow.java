package com.quarelio.android.base.xmpp.smack.models;

public enum Flow {
    RGST,
    RGVF_AUTH,
    ENCR,
    DECR,
    KSV2,
    UNSH,
    CHPW,
    RSPW,
    RSP2,
    CHP2,
    QLUP,
    CGRP,
    JGRP,
    LGRP,
    GAUT,
    RPUL,

    CTIV, // Chat Invite
    CTAC, // Chat Accept
    CTIT, // Chat Intent
    GTIV, // Group Chat invite
    GTAC, // Group Chat invite accept
    GTIZ, // Group Chat Initialized
    UNKNOWN
}
