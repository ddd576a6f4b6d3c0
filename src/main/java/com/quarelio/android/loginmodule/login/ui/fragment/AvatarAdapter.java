/*
 * Shows a list of bitmaps in a list view, one avatar image per row. Each row is inflated once and
 * reused: its ImageView is cached in a holder stored as the view's tag, so later binds only swap
 * the bitmap.
 */
package com.quarelio.android.loginmodule.login.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.loginmodule.R;

import java.util.ArrayList;
import java.util.List;

public class AvatarAdapter extends BaseAdapter {
    Context mContext;

    LayoutInflater inflater;

    List<Bitmap> bitmaps = new ArrayList<>();

    public AvatarAdapter(List<Bitmap> bitmapList, Context context) {
        // The caller's list is kept by reference, so this empty default list is replaced at once.
        this.bitmaps = bitmapList;
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order, not the bitmap itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated and
        // tagged with its holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.avatar_item, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        viewHolder.avatar.setImageBitmap(bitmaps.get(position));
        // Logs each bound bitmap's size in bytes at error level on every bind.
        Logger.error("AvatarFragment " + bitmaps.get(position).getByteCount());
        return convertView;
    }

    /**
     * Caches the row's ImageView so recycled rows skip findViewById.
     */
    static class ViewHolderItem {
        ImageView avatar;
    }
}
