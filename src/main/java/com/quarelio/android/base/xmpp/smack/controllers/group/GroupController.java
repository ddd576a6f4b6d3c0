/*
 * Wraps four group requests (create, join, generate auth, leave) in the same sequence of steps.
 * Each reads a guid from the crypto directory, refreshes cached device information, sends the
 * request on the Connection's XMPPTCPConnection, and stores the protocol object's output message
 * in the message field. Afterwards, a connection that is connected but unauthenticated is cycled
 * through the wrapper. getOutputMessage reflects only the latest request on this instance, so
 * callers read it right after the call, as the invite controller does after createGroup.
 */
package com.quarelio.android.base.xmpp.smack.controllers.group;

import android.content.Context;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.protocols.CreateGroup;
import com.quarelio.android.base.xmpp.smack.protocols.GenGroupAuth;
import com.quarelio.android.base.xmpp.smack.protocols.JoinGroup;
import com.quarelio.android.base.xmpp.smack.protocols.LeaveGroup;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import solid.collectors.ToSolidList;
import solid.stream.Stream;

public class GroupController
{
    /**
     * Overwritten by every request method, and null until the first one finishes.
     */
    private String message;

    public String createGroup(Connection connection, String bearerToken, String gid, boolean isAPR, String nickname, String deviceId, Context context)
            throws IOException, XMPPException, SmackException {
        String guid = Encrypto.getGuid(new SystemProperties().getCryptoDirPath(context));
        Device.getInstance(context).cacheDeviceInformation(context);


        XMPPTCPConnection abstractXMPPConnection = connection.getConnection();

        CreateGroup createGroupConnection = new CreateGroup();


        // nickname and deviceId are ';'-separated lists, trimmed per item, e.g. " a ; b" gives
        // ["a","b"] and "1;2" gives [1,2]; a blank string gives null; a non-numeric device id
        // makes parseInt throw NumberFormatException.
        String response = createGroupConnection.createGroup(abstractXMPPConnection, bearerToken, guid, gid, isAPR,
                nickname.trim().isEmpty() ? null : Stream.of(nickname.split(";"))
                        .map(String::trim)
                        .collect(ToSolidList.toSolidList()),
                deviceId.trim().isEmpty() ? null : Stream.of(deviceId.split(";"))
                        .map(String::trim).map(Integer::parseInt)
                        .collect(ToSolidList.toSolidList())
                , context);

        // Stored before the reconnect check, so it reflects this request even if the connection is
        // then cycled.
        this.message = createGroupConnection.getOutputMessage();

        if (!connection.getConnection().isAuthenticated() && connection.getConnection().isConnected())
        {
            connection.disconnect();
            connection.connect();
        }

        return response;
    }

    public String joinGroup(Connection connection, String bearerToken, String gid, Context context)
                    throws IOException, XMPPException, SmackException {
        String guid = Encrypto.getGuid(new SystemProperties().getCryptoDirPath(context));
        Device.getInstance(context).cacheDeviceInformation(context);

        XMPPTCPConnection abstractXMPPConnection = connection.getConnection();

        JoinGroup joinGroupGonnection = new JoinGroup();

        // gid here is a group code, as passed by the invite controller's join branch.
        String response = joinGroupGonnection.joinGroup(abstractXMPPConnection, bearerToken, guid, gid, context);

        this.message = joinGroupGonnection.getOutputMessage();

        if (!connection.getConnection().isAuthenticated() && connection.getConnection().isConnected())
        {
            connection.disconnect();
            connection.connect();
        }

        return response;
    }

    public String genGroupAuth(Connection connection, String gid, String bearerToken, String nickname, boolean isAPR, Context context)
            throws IOException, XMPPException, SmackException {
        String guid = Encrypto.getGuid(new SystemProperties().getCryptoDirPath(context));

        Device.getInstance(context).cacheDeviceInformation(context);

        XMPPTCPConnection abstractXMPPConnection = connection.getConnection();

        GenGroupAuth genGroupAuthConnection = new GenGroupAuth();

        String response = genGroupAuthConnection.genGroupAuth(abstractXMPPConnection, bearerToken, guid, gid, isAPR, context);
        this.message = genGroupAuthConnection.getOutputMessage();

        if (!connection.getConnection().isAuthenticated() && connection.getConnection().isConnected())
        {
            connection.disconnect();
            connection.connect();
        }

        return response;
    }

    public String leaveGroup(Connection connection, String gid, String bearerToken, String nickname, String deviceId, Context context)
                    throws IOException, XMPPException, SmackException {
        String guid = Encrypto.getGuid(new SystemProperties().getCryptoDirPath(context));

        Device.getInstance(context).cacheDeviceInformation(context);

        XMPPTCPConnection abstractXMPPConnection = connection.getConnection();

        LeaveGroup leaveGroupConnection = new LeaveGroup();

        // device ids are not sent when leaving
        deviceId.trim().isEmpty();
        // The device list argument is passed as null no matter what deviceId holds.
        String response = leaveGroupConnection.leaveGroup(abstractXMPPConnection, bearerToken, guid, gid, null, context);

        this.message = leaveGroupConnection.getOutputMessage();

        if (!connection.getConnection().isAuthenticated() && connection.getConnection().isConnected())
        {
            connection.disconnect();
            connection.connect();
        }

        return response;
    }

    public String getOutputMessage()
    {
        // Never returns null, so callers can call contains or indexOf on the result even before
        // any request has run.
        if (message == null)
        {
            return "";
        }
        else
        {
            return message;
        }
    }
}
