/*
 * States a ProtocolMessage carries, from flow start to end, plus error and crypto states.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm;

public enum State {
   START_FLOW,
   START_STAGE,
   START_STEP,
   LAST_STEP,
   END_STEP,
   END_STAGE,
   END_FLOW,
   ERROR,
   UNKNOWN_STATE,
   START_CRYPTO
}
