/*
 * Shows the recent chats of the first account as a list of contacts, newest first, and reports
 * taps to the hosting activity through Listener. On attach the activity is cast to Listener and
 * registers this fragment, and onDetach unregisters it and drops the reference. updateChats runs
 * when the view is created and again on each resume. It merges the open chats with that account's
 * private chats, and drops chats with no last message or whose jid text StringIntUtils.isInteger
 * accepts. It then adds each remaining user to contacts, sorts the list, hands it to the adapter
 * and toggles the empty view. The room-info callback redraws the list, and the vCard callback
 * stores the first name as the roster name.
 */
package com.quarelio.android.loginmodule.login.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.loginmodule.login.ui.adapter.ChatListAdapter;
import com.dorrotro.android.R;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.BaseEntity;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.extension.muc.MUCManager;
import com.dorrotro.android.data.extension.vcard.OnVCardListener;
import com.dorrotro.android.data.message.AbstractChat;
import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.android.data.message.chat.ChatManager;
import com.dorrotro.android.data.roster.AbstractContact;
import com.dorrotro.android.data.roster.RosterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.Jid;

public class RecentChatQuarelioFragment extends Fragment implements ChatListAdapter.Listener, MUCManager.RoomInfoListener, OnVCardListener {

    /**
     * Created in onCreateView, so it is null until the view exists; notifyDatasetChanged checks
     * for that.
     */
    ChatListAdapter adapter;
    private View emptyView;
    @Nullable
    private Listener listener;

    /**
     * Taps are passed on only while attached, because onDetach sets listener to null.
     */
    @Override
    public void onRecentChatClick(AbstractContact abstractContact) {
        if (listener != null) {
            listener.onChatSelected(abstractContact);
        }
    }

    /**
     * Posts the redraw through the activity's UI thread, since adapter notifications must run
     * there.
     */
    @Override
    public void onRoomInfoReceived(RoomInfo roomInfo) {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Copies the vCard first name into the roster as the contact's name. A jid that UserJid.from
     * cannot convert is only printed, and no name is set.
     */
    @Override
    public void onVCardReceived(AccountJid account, Jid user, VCard vCard) {
        // todo refactor
        try {
            RosterManager.getInstance().setName(account, UserJid.from(user), vCard.getFirstName());
        } catch (UserJid.UserJidCreateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed vCard leaves the roster name and the list as they were.
     */
    @Override
    public void onVCardFailed(AccountJid account, Jid user) {

    }

    /**
     * The hosting activity must implement this, because both onAttach overloads cast it without a
     * check; any other activity fails with ClassCastException.
     */
    public interface Listener {
        void onChatSelected(BaseEntity baseEntity);
        void updateContacts();
        void registerRecentChatFragment(RecentChatQuarelioFragment recentChatFragment);
        void unregisterRecentChatFragment();
    }

    public static RecentChatQuarelioFragment newInstance() {
        return new RecentChatQuarelioFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (Listener) context;
        listener.registerRecentChatFragment(this);
    }

    /**
     * This overload serves platform levels that call only the Activity variant. It does the same
     * cast and registration as the Context variant.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Listener) activity;
        listener.registerRecentChatFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_recent_chats, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recent_chats_recycler_view);

        emptyView = view.findViewById(R.id.empty_view);

        TextView empty_tostart = (TextView) emptyView.findViewById(R.id.tostart);

        // The app name is inserted into the to_start_chat format string that the empty view shows.
        String descString = getString(R.string.to_start_chat, getString(R.string.app_name));
        empty_tostart.setText(descString);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ChatListAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter must be set before this call, because the posted runnable passes the new
        // list to adapter.updateContacts.
        updateChats();

        return view;
    }

    @Override
    public void onDetach() {
        if (listener != null) {
            listener.unregisterRecentChatFragment();
            listener = null;
        }
        super.onDetach();
    }

    /**
     * All of the work below runs as a task on the UI thread, and the adapter update is posted as a
     * second task after it.
     */
    public void updateChats() {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Collection<AbstractChat> chats = MessageManager.getInstance().getChats();

                // With no account it returns before touching the adapter, so the list and empty
                // view keep their last state.
                if (AccountManager.getInstance().getAllAccounts() == null ||
                        AccountManager.getInstance().getAllAccounts().size() == 0)
                    return;

                // Only the first account in the collection's iteration order is listed.
                AccountJid accountJid =
                        (AccountJid) AccountManager.getInstance().getAllAccounts().toArray()[0];

                final List<AbstractContact> newContacts = new ArrayList<>();

                if (null != ChatManager.getInstance().getPrivateChats()) {
                    for (BaseEntity baseEntity : ChatManager.getInstance().getPrivateChats()) {
                        // Skips private chats that belong to any other account.
                        if (accountJid == null || !baseEntity.getAccount().equals(accountJid)) {
                            continue;
                        }

                        // The chat is looked up by bare jid, so chats with several resources of
                        // one user resolve to a single chat.
                        AbstractChat abstractChat = MessageManager.getInstance().getOrCreateChat(baseEntity.getAccount(), baseEntity.getUser().getBareUserJid());

                        // Skipping chats already present keeps each chat in the collection once.
                        if (chats.contains(abstractChat))
                            continue;

                        if (abstractChat.getMessages() == null) {
                            continue;
                        }

                        if (!abstractChat.getUser().getBareJid().equals(baseEntity.getUser().getBareJid())) {
                            continue;
                        }

                        // Users whose jid text StringIntUtils.isInteger accepts are left out here
                        // and are removed again in the loop below.
                        if (StringIntUtils.isInteger(abstractChat.getUser().getJid().toString())) {
                            continue;
                        }

                        chats.add(abstractChat);
                    }
                }

                // Removes entries through the iterator, so the loop does not hit
                // ConcurrentModificationException.
                Iterator<AbstractChat> iterator = chats.iterator();

                while (iterator.hasNext()) {
                    AbstractChat abstractChat = iterator.next();

                    // A chat is dropped if it has no last message, even when it came from the
                    // private-chat list above.
                    if (abstractChat.getLastMessage() == null || StringIntUtils.isInteger(abstractChat.getUser().getJid().toString())) {
                        iterator.remove();
                        continue;
                    }


                }

                for (AbstractChat chat : chats) {
                    if (chat == null || chat.getMessages() == null) {
                        continue;
                    }
                    // The user is added to contacts before getBestContact, so every kept chat
                    // yields a contact for the adapter.
                    RosterManager.addUserToContacts(chat.getAccount(), chat.getUser());
                    AbstractContact contact = RosterManager.getInstance().getBestContact(chat.getAccount(), chat.getUser());
                    newContacts.add(contact);
                }

                /** Sort by newest message on top */
                Collections.sort(newContacts, new Comparator<AbstractContact>() {

                    // Orders newest first: 1 when contact1 is older. For example, 10:00 against
                    // 11:00 puts contact2 first. A missing date sorts after every chat that has
                    // one, and the stable sort leaves equal dates in their incoming order.
                    @Override
                    public int compare(AbstractContact contact1, AbstractContact contact2) {
                        // Each comparison looks both chats up again through getOrCreateChat; the
                        // dates are not stored alongside the contacts.
                        Date date1 = MessageManager.getInstance()
                                .getOrCreateChat(contact1.getAccount(), contact1.getUser())
                                .getLastTime();

                        Date date2 = MessageManager.getInstance()
                                .getOrCreateChat(contact2.getAccount(), contact2.getUser())
                                .getLastTime();

                        if (date1 == null || date2 == null)
                            return date1 == null ? (date2 == null ? 0 : 1) : -1;

                        return date2.compareTo(date1);
                    }
                });
                // Posted as its own UI task, so the adapter and empty view change together after
                // sorting ends.
                Application.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        adapter.updateContacts(newContacts);
                        // The empty view is shown only when no contact survived the filters, for
                        // example when no chat has a last message yet.
                        if (newContacts.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.error("Recent Chats onResume");
        // The list is rebuilt on every resume, so chats that arrived while the screen was hidden
        // appear.
        updateChats();
    }

    /**
     * Lets the hosting activity redraw rows. Before onCreateView the adapter is null and the call
     * does nothing.
     */
    public void notifyDatasetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
