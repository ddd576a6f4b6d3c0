/*
 * Shows, as a horizontal strip, only the NewGroup entries that are currently checked. updateData
 * rebuilds that subset from the full list in order and refreshes the view. Tapping a chip's cancel
 * icon finds every entry in the full list whose contact matches the chip. It reports each one's
 * index in the full list to the hosting activity through ShouldRemoveListener, unless the activity
 * says it is loading.
 */
package com.quarelio.android.loginmodule.login.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.group.NewGroup;
import com.dorrotro.android.data.extension.avatar.AvatarManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class NewGroupAdpterHorizontal extends RecyclerView.Adapter<NewGroupAdpterHorizontal.ViewHolder> {

    Activity activity;
    private List<NewGroup> newGroups;
    /**
     * This list object is shared with every holder. updateData clears and refills it in place, so
     * the holders always see its current contents.
     */
    private List<NewGroup> newGroupsChecked = new ArrayList<>();

    public NewGroupAdpterHorizontal(Activity activity, List<NewGroup> newGroups) {
        this.newGroups = newGroups;
        this.activity = activity;
        // Builds the checked subset at once, so getItemCount is correct before the first layout.
        updateData(newGroups);
    }

    // inflate the selected_group layout and
    // return the view holder
    @Override
    public NewGroupAdpterHorizontal.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_group, null);
        // The activity must implement ShouldRemoveListener, or the cast throws. Each holder
        // receives the full list as it stands when the holder is created.
        NewGroupAdpterHorizontal.ViewHolder viewHolder = new NewGroupAdpterHorizontal.ViewHolder(v, (ShouldRemoveListener) activity, newGroupsChecked, newGroups);
        return viewHolder;
    }

    // set the data in items
    @Override
    public void onBindViewHolder(final NewGroupAdpterHorizontal.ViewHolder holder, final int position) {
        final int pos = holder.getAdapterPosition();
        // The position indexes the checked subset, not the full list.
        NewGroup item = newGroupsChecked.get(pos);

        holder.txtViewTitle.setText(item.getTitle());
        holder.avatar.setImageDrawable(AvatarManager.getInstance().getUserAvatar(item.getContact().getUser()));

        holder.imgViewIcon.setTag(holder);
        holder.txtViewTitle.setTag(holder);
    }

    public interface ShouldRemoveListener {
        boolean isLoadingHoriz();

        void clickCheckBoxHoriz(int position);
    }

    // Return the size arraylist
    @Override
    public int getItemCount() {
        return newGroupsChecked == null ? 0 : newGroupsChecked.size();
    }

    /**
     * Only entries whose getCheck() is true are copied, in their original order. For example, [A
     * checked, B, C checked] gives two chips: A, C.
     */
    public void updateData(List<NewGroup> newGroups) {
        this.newGroups = newGroups;
        newGroupsChecked.clear();
        for (NewGroup cont : this.newGroups) {
            if (cont.getCheck())
                newGroupsChecked.add(cont);
        }
        notifyDataSetChanged();
    }

    // class to initialize the views of selected_group
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public TextView txtViewTitle;
        public ImageView imgViewIcon;
        public CircleImageView avatar;

        private ShouldRemoveListener listener;
        private List<NewGroup> newGroupsChecked;
        private List<NewGroup> newgroups;


        public ViewHolder(View itemView, final ShouldRemoveListener listener, List<NewGroup> newGroupsChecked, List<NewGroup> newgroups) {
            super(itemView);


            this.listener = listener;
            this.newGroupsChecked = newGroupsChecked;
            this.newgroups = newgroups;
            txtViewTitle = (TextView) itemView.findViewById(R.id.lineartext);
            imgViewIcon = (ImageView) itemView.findViewById(R.id.linearCancel);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar_newgroup);

            imgViewIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Taps are ignored while isLoadingHoriz is true.
            if (!listener.isLoadingHoriz()) {
                int count = 0;
                for (NewGroup cont : newgroups) {
                    // A holder with no adapter position (-1) reports nothing. Matches are found by
                    // contact equality, so the index is a position in the full list. For example,
                    // with full list [A, B, C] and chips [A, C], tapping C reports 2.
                    if ((getAdapterPosition() != -1) && cont.getContact().equals(newGroupsChecked.get(getAdapterPosition()).getContact())) {
                        listener.clickCheckBoxHoriz(count);
                    }
                    count++;
                }
            }
        }

    }


}
