/*
 * Supplies a view pager with three fixed pages (recent chats, contacts and settings) and, once a
 * conversation is chosen, a fourth chat page. The fixed-page fragments are built on first request
 * and then reused, while the chat fragment is rebuilt on every request for its position.
 * selectChat and setChat change the conversation by bumping chatCount and clearing mChatFragment.
 * getItemId, getItemPosition and destroyItem then treat the old chat page as a new item once
 * notifyDataSetChanged runs. finishUpdate reports each pager update to the listener.
 */
package com.quarelio.android.loginmodule.login.ui.group;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.quarelio.android.loginmodule.login.ui.fragment.ContactListFragment;
import com.quarelio.android.loginmodule.login.ui.fragment.RecentChatQuarelioFragment;
import com.quarelio.android.loginmodule.login.ui.fragment.SettingsFragment;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.ui.adapter.ChatViewerAdapter;
import com.dorrotro.android.ui.fragment.ChatFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private static final String LOG_TAG = ChatViewerAdapter.class.getSimpleName();

    public static final int PAGE_POSITION_RECENT_CHATS = 0;
    public static final int PAGE_POSITION_CONTACTS = 1;
    public static final int PAGE_POSITION_SETTINGS = 2;
    public static final int PAGE_POSITION_CHAT = 3;
    /**
     * Page count: 3 without a chat, 4 once a chat is set. Nothing here lowers it back to 3.
     */
    private int size = 0;
    private SettingsFragment mSettingsFragment;
    private RecentChatQuarelioFragment mRecentChatFragment;
    private ContactListFragment mContactListFragment;
    private AccountJid mAccountJid;
    private FinishUpdateListener finishUpdateListener;
    private UserJid userJid;
    /**
     * Counts chat selections. Because the chat page exists only after setChat has raised this to
     * at least 1, chat page ids start at 4 and never collide with the fixed ids 0 to 2.
     */
    private int chatCount;
    /**
     * The current chat page. It is null from setChat until the next getItem(3), so any older
     * ChatFragment compares unequal and is treated as stale.
     */
    private ChatFragment mChatFragment;

    public ViewPagerAdapter(FragmentManager fm, FinishUpdateListener finishUpdateListener) {
        super(fm);
        this.finishUpdateListener = finishUpdateListener;
        size = 3;
    }

    public ViewPagerAdapter(FragmentManager fm, FinishUpdateListener finishUpdateListener, @NonNull AccountJid accountJid) {
        super(fm);
        this.mAccountJid = accountJid;
        this.finishUpdateListener = finishUpdateListener;
        size = 3;
    }

    public ViewPagerAdapter(FragmentManager fm, FinishUpdateListener finishUpdateListener, @NonNull AccountJid accountJid, @NonNull UserJid userJid) {
        super(fm);
        this.mAccountJid = accountJid;
        this.finishUpdateListener = finishUpdateListener;
        size = 4;
        setChat(accountJid, userJid);
    }

    public void selectChat(@NonNull AccountJid accountJid, @NonNull UserJid contactJid) {
        // Re-selecting the same account and contact keeps the existing page and its id. With the
        // two-argument constructor userJid is still null, so the first selection always passes.
        if (accountJid.equals(mAccountJid) && contactJid.equals(userJid))
            return;

        setChat(accountJid, contactJid);
        // The count is raised before notifyDataSetChanged so the pager sees the chat position
        // during the refresh.
        size = 4;
        notifyDataSetChanged();
    }

    private void setChat(@NonNull AccountJid accountJid, @NonNull UserJid contactJid) {
        this.mAccountJid = accountJid;
        this.userJid = contactJid;
        chatCount++;
        mChatFragment = null;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == PAGE_POSITION_RECENT_CHATS) {
            if (mRecentChatFragment == null) {
                mRecentChatFragment = RecentChatQuarelioFragment.newInstance();
            }
            return mRecentChatFragment;
        } else if (position == PAGE_POSITION_CONTACTS) {
            if (mContactListFragment == null)
                mContactListFragment = new ContactListFragment();
            return mContactListFragment;
        } else if (position == PAGE_POSITION_SETTINGS) {
            if (mSettingsFragment == null)
                mSettingsFragment = new SettingsFragment();
            return mSettingsFragment;
        } else if (position == PAGE_POSITION_CHAT)
            return mChatFragment = ChatFragment.newInstance(mAccountJid, userJid);

        // Any position outside 0 to 3 yields null.
        return null;
    }

    /**
     * Each chosen chat has its own page id, so the pager makes a new chat page for it.
     */
    @Override
    public long getItemId(int position) {
        // For example, the first chat gets id 4 and a second selection gives 5, so the pager
        // cannot reuse the earlier fragment cached under 4.
        return position == PAGE_POSITION_CHAT ? PAGE_POSITION_CHAT + chatCount : position;
    }

    /**
     * On notifyDataSetChanged the former chat's page goes.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return object instanceof ChatFragment && object != mChatFragment ? POSITION_NONE : POSITION_UNCHANGED;
    }

    /**
     * The former chat's page is removed from the fragment manager; other pages are only detached.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof ChatFragment && object != mChatFragment) {
            Fragment fragment = (Fragment) object;
            // commitAllowingStateLoss lets the removal go through even if the manager's state has
            // already been saved, where a plain commit would throw.
            fragment.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        } else {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public int getCount() {
        return size;
    }


    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // Called after every update, so the listener passed to the constructor must not be null.
        finishUpdateListener.onChatViewAdapterFinishUpdate();
    }

    public void updateContacts() {
        // Does nothing until the contacts page has been created.
        if (mContactListFragment != null) mContactListFragment.updateContacts();
    }

    public void showChangeFragment() {
        // Requires that getItem has already created the settings page.
        mSettingsFragment.showChangePassword();
        notifyDataSetChanged();
    }

    public void setNewAvatar(Bitmap bitmap){
        if(mSettingsFragment!=null)
            mSettingsFragment.setNewAvatar(bitmap);
    }

    public interface FinishUpdateListener {
        void onChatViewAdapterFinishUpdate();
    }
}
