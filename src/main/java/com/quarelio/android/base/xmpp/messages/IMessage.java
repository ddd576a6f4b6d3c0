/*
 * Declares no members, so implementing it requires no methods.
 */
package com.quarelio.android.base.xmpp.messages;

public interface IMessage {

}
