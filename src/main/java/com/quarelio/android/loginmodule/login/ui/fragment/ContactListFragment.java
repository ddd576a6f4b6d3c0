/*
 * Shows the roster contacts of the first account from AccountManager in a recycler view, with an
 * empty-state panel when there are none. The host activity must implement Listener. The fragment
 * registers with it on attach and unregisters on detach, and it forwards contact clicks to it as a
 * BaseEntity. updateContacts refills the contact list in place, notifies the adapter and
 * recomputes the empty panel's visibility; onResume recomputes that visibility too.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.adapter.MyContactAdapter;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.BaseEntity;
import com.dorrotro.android.data.roster.RosterContact;
import com.dorrotro.android.data.roster.RosterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactListFragment extends Fragment implements MyContactAdapter.Listener {

    @Nullable
    private Listener listener;

    private View emptyView;

    private AccountJid account;

    /**
     * updateContacts clears and refills this same list object instead of assigning a new one, and
     * then notifies mAdapter.
     */
    private List<RosterContact> mContacts=new ArrayList<>();

    MyContactAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts this fragment into the host's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calls, container, false);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.card_recycler_view); // Recycler view

// 2. Set the layoutManger
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

// 3. Create an adapter
         mAdapter = new MyContactAdapter(mContacts, this,getActivity());
// 4. Set adapter
        recyclerView.setAdapter(mAdapter);
// 5. Set item animator to DefaultAnimator
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The empty panel must contain icon_empty, tostart and title_empty, or the lookups below
        // return null and the setters throw.
        emptyView = view.findViewById(R.id.empty_view);
        ImageView image = (ImageView) emptyView.findViewById(R.id.icon_empty);
        // Set icon
        image.setImageResource(R.drawable.images_bg_empty_contacts);
        // Set text
        ((TextView) emptyView.findViewById(R.id.tostart)).setText(getString(R.string.to_invite, getString(R.string.app_name)));

        ((TextView) emptyView.findViewById(R.id.title_empty)).setText(getString(R.string.no_contacts));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty panel is visible exactly when the list holds no contacts; otherwise it
                // is removed from layout with GONE.
                if (mContacts ==null||mContacts.size()==0){
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement Listener, so a host
        // must provide these callbacks.
        listener = (Listener) context;
        listener.registerContactListFragment(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same registration as the Context overload, for the Activity-based attach callback.
        listener = (Listener) activity;
        listener.registerContactListFragment(this);
    }

    @Override
    public void onDetach() {
        // The null check makes detach harmless when no listener was set, and clearing the
        // reference stops later clicks from reaching a detached host.
        if (listener != null) {
            listener.unregisterContactListFragment();
            listener = null;
        }
        super.onDetach();
    }

    public void updateContacts( ) {
        Collection<AccountJid> connectedAccounts = AccountManager.getInstance().getAllAccounts();
        // With no accounts, the method returns early and leaves the list, adapter and empty panel
        // as they were.
        if (connectedAccounts == null || connectedAccounts.size()<=0) {
            return;
        }
        // Only the first account in the collection's iteration order is shown; for example, with
        // accounts A then B, only A's roster is loaded.
        AccountJid firstAccount = (AccountJid) connectedAccounts.toArray()[0];
        // The list is cleared before refilling so contacts from an earlier call are not
        // duplicated.
        mContacts.clear();
        Collection<RosterContact> mContactsCollection = RosterManager.getInstance().getAccountRosterContacts(firstAccount);
        for (RosterContact rc: mContactsCollection){
            mContacts.add(rc);
        }

       // The adapter is notified after the refill so it redraws from the new contents.
       mAdapter.notifyDataSetChanged();
        // The empty-panel check is posted through Application's runOnUiThread because the view may
        // only be changed on the UI thread.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContacts ==null||mContacts.size()==0){
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onRecentChatClick(RosterContact contact) {

        if (listener != null) {
            // The click is turned into a BaseEntity from the contact's account and user, and is
            // dropped when no host listener is attached.
            listener.onChatSelected(new BaseEntity(contact.getAccount(),contact.getUser()));
        }
    }

    @Override
    public void onRecentChatLongClick(RosterContact contact) {

    }

    /**
     * Callbacks the host activity provides: chat selection and long click, plus registration of
     * this fragment so the host can reach it.
     */
    public interface Listener {
        void onChatSelected(BaseEntity entity);

        void onChatLongClick(BaseEntity entity);
        void registerContactListFragment(ContactListFragment contactListFragment);
        void unregisterContactListFragment();
    }


}
