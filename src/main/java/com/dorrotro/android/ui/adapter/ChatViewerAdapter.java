/*
 * Binds a chat's live Realm message collection to a RecyclerView. The superclass listens for Realm
 * changes and notifies the list, so stored or edited messages redraw without calls from outside.
 * Each row's holder caches its container and its two text views once. Binding then only sets the
 * alignment, background color, text and formatted time.
 */
package com.dorrotro.android.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrotro.android.R;
import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.utils.StringUtils;

import java.util.Date;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

/**
 * The messages of the chat page, oldest first: received ones on the left, sent ones on the right,
 * each with its time. It redraws when messages are stored or change.
 */
public class ChatViewerAdapter extends RealmRecyclerViewAdapter<MessageItem, ChatViewerAdapter.ViewHolder> {

    public ChatViewerAdapter(OrderedRealmCollection<MessageItem> messages) {
        // Passing true turns on the automatic updates from the collection's Realm change listener.
        super(messages, true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MessageItem messageItem = getItem(position);
        boolean incoming = messageItem.isIncoming();
        // Gravity on the container pushes received messages to the start side and sent ones to the
        // end side, following the layout direction.
        holder.layout.setGravity(incoming ? Gravity.START : Gravity.END);
        holder.text.setBackgroundResource(incoming ? R.color.chat_incoming : R.color.chat_outgoing);
        holder.text.setText(messageItem.getText());
        // The stored timestamp is epoch milliseconds, set when the message was saved.
        holder.time.setText(StringUtils.getSmartTimeText(holder.itemView.getContext(), new Date(messageItem.getTimestamp())));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout layout;
        final TextView text;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.chat_message);
            text = (TextView) itemView.findViewById(R.id.chat_message_text);
            time = (TextView) itemView.findViewById(R.id.chat_message_time);
        }
    }
}
