package com.quarelio.android.loginmodule.login.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseActivity;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.base.common.view.CircularTextView;
import com.quarelio.android.loginmodule.R;
import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.data.extension.avatar.AvatarManager;
import com.dorrotro.android.data.extension.vcard.VCardManager;
import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.android.data.roster.AbstractContact;
import com.dorrotro.android.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row shows the contact name, a last-message preview, its time, a delivery icon and an unread
 * badge.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    private List<AbstractContact> recentchats;
    private final Listener listener;
    private Context context;

    public ChatListAdapter(Context context, Listener listener) {
        this.listener = listener;
        recentchats = new ArrayList<>();
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtViewTitle;
        public TextView lastMsg;
        public ImageView imgViewIcon;
        public ImageView read;
        public TextView chattext;
        public RelativeLayout mainrl;
        public CircularTextView notification;
        public View separator;

        public ViewHolder(View v) {
            super(v);
            txtViewTitle = (TextView) v.findViewById(R.id.textView);
            lastMsg = (TextView) v.findViewById(R.id.last_message_date);
            imgViewIcon = (ImageView) v.findViewById(R.id.activity_vendor_profile_image_view);
            read = (ImageView) v.findViewById(R.id.read);
            chattext = (TextView) v.findViewById(R.id.chattext);
            mainrl = (RelativeLayout) v.findViewById(R.id.rlmainlayout);
            notification = (CircularTextView) v.findViewById(R.id.circular_notification_view);
            separator = v.findViewById(R.id.list_separator);

            // The row's context must be a BaseActivity, or this cast throws.
            String colorCode = ((BaseActivity) v.getContext()).getConfigValue("APP_THEME_COLOR");
            notification.setSolidColor(colorCode);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the root layout params from the XML are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist, null);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final AbstractContact item = recentchats.get(position);
        MessageManager messageManager = MessageManager.getInstance();
        MessageItem messageItem = messageManager.getOrCreateChat(item.getAccount(), item.getUser()).getLastMessage();

        int unreadmessagecount = 0;

        // Counts a message as unread only if it is incoming, unread, not an error, and has no
        // action.
        for (MessageItem messageItem1 : messageManager.getOrCreateChat(item.getAccount(), item.getUser()).getMessages()) {
            if (!messageItem1.isRead() && !messageItem1.isError()
                    && messageItem1.isIncoming() && messageItem1.getAction() == null) {
                unreadmessagecount++;
            }
        }

        String name = "";

        // Uses the VCard name if there is one. Otherwise it uses a placeholder, chosen by whether
        // the contact name is an integer.
        if(VCardManager.getInstance().getName(item.getUser().getJid()).length() > 0){
            name = VCardManager.getInstance().getName(item.getUser().getJid());
        }
        else{
            if (StringIntUtils.isInteger(item.getName())) {
                name = "Waiting for receiver";
            } else {
                name = "Username not set";
            }
        }

        // The name is cut at the first '@' and then at the first '_', unless that character comes
        // first. For example, "alice_1@host" becomes "alice_1" and then "alice".
        if (name!= null && name.contains("@") && !name.startsWith("@"))
            name = name.substring(0, name.indexOf("@"));

        if (name!= null && name.contains("_") && !name.startsWith("_")) {
            name = name.substring(0, name.indexOf("_"));
        }


        // A non-empty status text overrides every name chosen above.
        if (item.getStatusText().length() > 0) {
            name = item.getStatusText();
            name = name.trim();
        }

        if (name.length() == 0) {
            name = item.getName();
        }

        String lastText = "";

        if (messageItem == null) {
            lastText = "";
        } else {
            lastText = messageItem.getText();
        }

        // A last message that starts with "102" and contains "shouldShowDialog" is shown as
        // "Secure chat".
        if (lastText.startsWith("102") && lastText.contains("shouldShowDialog")) {
            lastText = "Secure chat";
        }

        String status = "";

        if (messageItem == null) {
            status = "";
        } else {
            status = StringUtils.getSmartTimeText(context, new Date(messageItem.getTimestamp()));
        }

        // The default icon, which stays for undelivered messages whether or not they are
        // acknowledged.
        int resource = R.drawable.ic_check_not_received;

        if (messageItem == null) {
            // No message yet; the status icon is hidden below
        } else if (messageItem.isForwarded()) {
            resource = R.drawable.ic_message_forwarded_14dp;
        } else if (messageItem.isReceivedFromMessageArchive()) {
            resource = R.drawable.ic_message_synced_14dp;
        } else if (messageItem.isError() && !StringIntUtils.isInteger(messageItem.getUser().toString())) {
            resource = R.drawable.ic_message_has_error_14dp;
        } else if (!messageItem.isDelivered()) {
            if (messageItem.isAcknowledged()) {
                resource = R.drawable.ic_check_not_received;
            }
        } else {
            if (messageItem.isRead()) {
                resource = R.drawable.icon_checkmark;
            } else {
                resource = R.drawable.ic_check_sent;
            }
        }

        // The delivery icon is shown only for outgoing messages.
        if(messageItem != null && !messageItem.isIncoming()) {
            holder.read.setImageResource(resource);
            holder.read.setVisibility(View.VISIBLE);
        } else {
            holder.read.setVisibility(View.GONE);
        }

        // File messages carry a JSON payload; show its file name
        if (lastText.contains("filelink")) {
            // Every "101" is removed, not just a leading one. The JSON runs from the first '{' to
            // the end. If parsing fails, the raw text stays.
            String payload = lastText.replace("101", "");
            if (payload.contains("{")) {
                String json = payload.substring(payload.indexOf("{"), payload.length());
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    lastText = jsonObject.getString("filename");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        if(lastText.startsWith("voice_")){
            lastText = "Voice message";
        }

        holder.txtViewTitle.setText(name);
        holder.lastMsg.setText(status);

        try {
            String ft = "";
            // Text that contains '%' is shown as it is. Other text is URL-decoded, so "a+b" shows
            // as "a b".
            if (lastText.contains("%")) {
                ft = lastText;
            } else {
                ft = java.net.URLDecoder.decode(lastText, "UTF-8");
            }

            holder.chattext.setText(ft);
        } catch (UnsupportedEncodingException e) {
            Logger.error("ChatListAdapter - " + e.getMessage());
            holder.chattext.setText(lastText);
        }

            holder.imgViewIcon.setImageDrawable(AvatarManager.getInstance().getUserAvatar(item.getUser()));

            holder.imgViewIcon.setTag(holder);
            holder.mainrl.setTag(holder);
            holder.txtViewTitle.setTag(holder);

            holder.mainrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRecentChatClick(item);
                }
            });

        if (unreadmessagecount == 0) {
            holder.notification.setVisibility(View.GONE);
        } else {
            holder.notification.setVisibility(View.VISIBLE);
            holder.notification.setText(String.valueOf(unreadmessagecount));
        }

        // The last row hides its separator. INVISIBLE keeps the separator's space in the layout.
        if (position == getItemCount() - 1){
            holder.separator.setVisibility(View.INVISIBLE);
        }
        else{
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return recentchats.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy, then redraws every row.
     */
    public void updateContacts(List<AbstractContact> chats) {
        recentchats = chats;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the row position.
        return i;
    }


    public interface Listener {

        void onRecentChatClick(AbstractContact abstractContact);
    }

}
