package com.dorrotro.android.data.extension.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.entity.UserJid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jxmpp.jid.BareJid;

/**
 * The users' avatars, decoded from the vCards that came.
 */
public class AvatarManager {

    /** Side of the placeholder, in pixels. */
    private static final int PLACEHOLDER_SIZE = 96;

    private static final AvatarManager instance = new AvatarManager();

    private final Map<BareJid, Bitmap> bitmaps = new ConcurrentHashMap<>();

    public static AvatarManager getInstance() {
        return instance;
    }

    /**
     * Keeps the avatar that the user's vCard carries; a vCard without one leaves the last one.
     */
    public void onAvatarReceived(BareJid user, byte[] avatar) {
        Bitmap bitmap = avatar == null ? null : BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        if (bitmap != null) {
            bitmaps.put(user, bitmap);
        }
    }

    /**
     * The user's avatar, or a plain grey circle while there is none.
     */
    public Drawable getUserAvatar(UserJid user) {
        Bitmap bitmap = bitmaps.get(user.getBareJid());
        if (bitmap != null) {
            return new BitmapDrawable(Application.getInstance().getResources(), bitmap);
        }
        ShapeDrawable placeholder = new ShapeDrawable(new OvalShape());
        placeholder.getPaint().setColor(Color.GRAY);
        placeholder.setIntrinsicWidth(PLACEHOLDER_SIZE);
        placeholder.setIntrinsicHeight(PLACEHOLDER_SIZE);
        return placeholder;
    }

    public Map<BareJid, Bitmap> getAllDrawables() {
        return bitmaps;
    }
}
