/*
 * Wraps a list of MessageItem objects so it can travel in a Parcel: writeToParcel writes the list
 * with writeList, and CREATOR rebuilds it through the protected Parcel constructor, which reads
 * the entries back into a new ArrayList.
 */
package com.quarelio.android.loginmodule.login.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrotro.android.data.database.messagerealm.MessageItem;

import java.util.ArrayList;
import java.util.List;

public class ParcelableMessageArray implements Parcelable {

    private List<MessageItem> pendingMessages;

    public ParcelableMessageArray(List<MessageItem> messageItem) {
        // The caller's list is stored as is, so later changes to it show through
        // getPendingMessages and the next writeToParcel.
        this.pendingMessages = messageItem;
    }

    public List<MessageItem> getPendingMessages() {
        return pendingMessages;
    }

    public void setPendingMessages(List<MessageItem> pendingMessages) {
        this.pendingMessages = pendingMessages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeList(pendingMessages);
    }

    protected ParcelableMessageArray(Parcel in) {
        pendingMessages = new ArrayList<>();
        // MessageItem's class loader lets readList rebuild the entries in the order writeList
        // wrote them.
        in.readList(pendingMessages, MessageItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<ParcelableMessageArray> CREATOR = new Parcelable.Creator<ParcelableMessageArray>() {
        @Override
        public ParcelableMessageArray createFromParcel(Parcel in) {
            return new ParcelableMessageArray(in);
        }

        @Override
        public ParcelableMessageArray[] newArray(int size) {
            return new ParcelableMessageArray[size];
        }
    };
}
