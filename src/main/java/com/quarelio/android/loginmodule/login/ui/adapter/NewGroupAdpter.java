/*
 * Binds a vertical list of NewGroup entries, each with title, avatar and a check box, for choosing
 * group members. The hosting activity must implement ShouldCheckListener. Every holder reports
 * check changes to it with the row's adapter position. While the listener says it is loading, a
 * change is undone and not reported. The last row gets an extra bottom margin.
 */
package com.quarelio.android.loginmodule.login.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.group.NewGroup;
import com.dorrotro.android.data.extension.avatar.AvatarManager;

import java.util.List;

public class NewGroupAdpter extends RecyclerView.Adapter<NewGroupAdpter.ViewHolder> {

    private List<NewGroup> newGroups;
    /**
     * Also used for the bottom-margin dimension in onBindViewHolder.
     */
    Activity activity;

    public NewGroupAdpter(Activity activity, List<NewGroup> newGroups) {
        this.newGroups = newGroups;
        this.activity = activity;
    }

    // inflate the itemlist_group layout and
    // return the view holder
    @Override
    public NewGroupAdpter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_group, null);
        // The activity is cast to the listener, so a host that does not implement
        // ShouldCheckListener fails here with ClassCastException.
        NewGroupAdpter.ViewHolder viewHolder = new NewGroupAdpter.ViewHolder(v, (ShouldCheckListener) activity);
        return viewHolder;
    }

    // set the data in items
    @Override
    public void onBindViewHolder(final NewGroupAdpter.ViewHolder holder, final int position) {
        // The row reads its entry by the holder's adapter position.
        final int pos = holder.getAdapterPosition();
        holder.txtViewTitle.setText(newGroups.get(pos).getTitle());
        holder.imgViewIcon.setImageDrawable(AvatarManager.getInstance().getUserAvatar(newGroups.get(pos).getContact().getUser()));
        // setChecked fires onCheckedChanged when the recycled box held the other state, so the
        // holder's listener is detached while the bound state is applied.
        holder.checkBoxx.setOnCheckedChangeListener(null);
        holder.checkBoxx.setChecked(newGroups.get(pos).getCheck());
        holder.checkBoxx.setOnCheckedChangeListener(holder);
        holder.imgViewIcon.setTag(holder);
        holder.txtViewTitle.setTag(holder);
        // The cast assumes rlmainlayout sits inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rlmainlayout.getLayoutParams();
        // Only the last row gets the newgroup_bot_padding bottom margin. Other rows are set back
        // to zero, because a recycled holder may still carry the last row's margin.
        if(position == getItemCount()-1){
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, activity.getResources().getDimensionPixelSize(R.dimen.newgroup_bot_padding));
        } else{
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
        }
        holder.rlmainlayout.setLayoutParams(params);
    }

    /**
     * isLoading blocks check changes. clickCheckBox receives the row's adapter position and its
     * new checked state.
     */
    public interface ShouldCheckListener {
        boolean isLoading();

        void clickCheckBox(int position, boolean val);
    }

    // Return the size arraylist
    @Override
    public int getItemCount() {
        return newGroups == null ? 0 : newGroups.size();
    }


    // class to initialize the views of itemlist_group
    public static class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {


        public TextView txtViewTitle;
        public ImageView imgViewIcon;
        public TextView chatno;
        public CheckBox checkBoxx;
        public RelativeLayout rlmainlayout;

        public ImageView chaticon;
        public TextView timestamp, chattext;
        private ShouldCheckListener listener;

        public ViewHolder(View itemView, ShouldCheckListener listener) {
            super(itemView);
            this.listener = listener;
            txtViewTitle = (TextView) itemView.findViewById(R.id.textView);
            imgViewIcon = (ImageView) itemView.findViewById(R.id.activity_vendor_profile_image_view);
            checkBoxx = (CheckBox) itemView.findViewById(R.id.checkboxx);
            rlmainlayout = (RelativeLayout) itemView.findViewById(R.id.rlmainlayout);
            checkBoxx.setOnCheckedChangeListener(this);
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // While not loading, the new state stays and is reported to the listener together with
            // the row position.
            if (!listener.isLoading()) {
                checkBoxx.setChecked(isChecked);

                listener.clickCheckBox(getAdapterPosition(), isChecked);
            } else {
                // While loading, the box is put back to its previous state and nothing is
                // reported.
                checkBoxx.setChecked(!isChecked);
            }
        }
    }


}
