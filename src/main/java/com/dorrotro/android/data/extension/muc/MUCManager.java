package com.dorrotro.android.data.extension.muc;

import com.dorrotro.android.data.BaseUIListener;

import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * The accounts' group chats (multi-user chat rooms).
 */
public class MUCManager {

    /**
     * Hears of the information that a room gives about itself.
     */
    public interface RoomInfoListener extends BaseUIListener {

        void onRoomInfoReceived(RoomInfo roomInfo);
    }
}
