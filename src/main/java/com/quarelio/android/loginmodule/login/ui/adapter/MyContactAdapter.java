/*
 * Lists roster contacts as rows with a display name and avatar, and forwards taps and long presses
 * to a Listener. Each bind works out the name in steps. It starts from the vCard name or a
 * placeholder, cuts it at "@" or "_", lets a non-empty status text replace it, and falls back to
 * the roster name if the result is empty.
 */
package com.quarelio.android.loginmodule.login.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.loginmodule.R;
import com.dorrotro.android.data.extension.avatar.AvatarManager;
import com.dorrotro.android.data.extension.vcard.VCardManager;
import com.dorrotro.android.data.roster.RosterContact;

import java.util.ArrayList;
import java.util.List;

public class MyContactAdapter extends RecyclerView.Adapter<MyContactAdapter.ViewHolder> {

    /**
     * The constructor replaces this list with the caller's list, which may be null. getItemCount
     * treats null as an empty list.
     */
    private List<RosterContact> itemsData = new ArrayList<>();
    private Context mContext;
    private final Listener listener;

    public MyContactAdapter(List<RosterContact> itemsData, Listener listener, Context context) {
        this.itemsData = itemsData;
        this.listener = listener;
        this.mContext = context;
    }

    /**
     * Receives the contact bound to the row that was tapped or long-pressed.
     */
    public interface Listener {
        void onRecentChatClick(RosterContact contact);
        void onRecentChatLongClick(RosterContact contact);
    }

    // inflate the itemlist layout and
    // return the view holder
    @Override
    public MyContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist,null);
        MyContactAdapter.ViewHolder viewHolder = new MyContactAdapter.ViewHolder(v);
        return viewHolder;
    }

    // set the data in items
    @Override
    public void onBindViewHolder(MyContactAdapter.ViewHolder holder, int position) {

        // The holder's current adapter position is used to pick the contact, not the position
        // argument.
        final RosterContact contact = itemsData.get(holder.getAdapterPosition());

        String name = "";

        // A non-empty vCard name is used. Without one, the placeholder depends on whether the
        // roster name parses as an integer.
        if (VCardManager.getInstance().getName(contact.getUser().getJid()).length() > 0) {
            name = VCardManager.getInstance().getName(contact.getUser().getJid());
        } else{
            if(StringIntUtils.isInteger(contact.getName())) {
                name = "Waiting for receiver";
            }else {
                name = "Username not set";
            }
        }


        if(name != null) {
            // Each cut keeps the text before the first marker unless the marker comes first. For
            // example, "alice_smith@host" becomes "alice_smith" and then "alice".
            if (name.contains("@") && !name.startsWith("@")) {
                name = name.substring(0, name.indexOf("@"));
            }

            if (name.contains("_") && !name.startsWith("_")) {
                name = name.substring(0, name.indexOf("_"));
            }
        }

        // A non-empty status text replaces every name worked out above and is shown trimmed.
        if (contact.getStatusText().length() > 0) {
            name = contact.getStatusText().trim();
        }


        // This fallback is reached only when the status text trims to an empty string.
        if (name.length() == 0)
            name = contact.getName();


        holder.txtViewTitle.setText(name);
        holder.imgViewIcon.setImageDrawable(AvatarManager.getInstance().getUserAvatar(contact.getUser()));

        holder.layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.error("ON CLICK");
                listener.onRecentChatClick(contact);
            }
        });

        // Returning true consumes the long press, so the normal click does not also fire.
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onRecentChatLongClick(contact);
                return true;
            }
        });
    }

    // Return the size arraylist
    @Override
    public int getItemCount() {
        return itemsData == null ? 0 : itemsData.size();
    }


    // class to initialize the views of itemlist
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtViewTitle;
        public ImageView imgViewIcon;
        public RelativeLayout layout;
        public TextView chattext;
        public TextView last_message_date;
        public ImageView read;

        public ViewHolder(View itemView) {
            super(itemView);

            txtViewTitle = (TextView) itemView.findViewById(R.id.textView);

            layout = (RelativeLayout) itemView.findViewById(R.id.rlmainlayout);
            imgViewIcon = (ImageView) itemView.findViewById(R.id.activity_vendor_profile_image_view);
            chattext = (TextView) itemView.findViewById(R.id.chattext);
            last_message_date = (TextView) itemView.findViewById(R.id.last_message_date);
            read = (ImageView) itemView.findViewById(R.id.read);
            // The read indicator starts hidden and is never shown by this adapter.
            read.setVisibility(View.GONE);
        }
    }
}
