/*
 * Shows one chat page. Arguments carry the account's full JID and the user as strings, and
 * onCreate parses them back and gets or creates the chat through MessageManager. onCreateView
 * wires the list to the chat's live Realm results, keeps it scrolled to the newest row, and sends
 * typed text through MessageManager. A static field tracks the single page that is both resumed
 * and chosen by the pager. setUserVisibleHint, onResume and onPause each recompute it, and only
 * that page marks messages read.
 */
package com.dorrotro.android.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrotro.android.R;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.extension.vcard.VCardManager;
import com.dorrotro.android.data.message.AbstractChat;
import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.android.data.message.RegularChat;
import com.dorrotro.android.ui.adapter.ChatViewerAdapter;
import com.quarelio.android.loginmodule.login.ui.group.ContactInfo;
import com.quarelio.android.loginmodule.login.ui.group.GroupInfo;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * The chat page: the chat's messages, a field and a send button. While the page is on screen its
 * received messages are marked read; tapping the name opens the contact's or the group's info.
 */
public class ChatFragment extends Fragment {

    private static final String ARGUMENT_ACCOUNT = "ARGUMENT_ACCOUNT";
    private static final String ARGUMENT_USER = "ARGUMENT_USER";

    /** True while a chat page is on screen (the secure keyboard refuses invites then). */
    public static boolean isShowing;
    /**
     * Because this is static, at most one chat page counts as shown across all instances.
     */
    private static ChatFragment showing;

    private AbstractChat chat;
    private TextView nameView;
    private EditText inputView;

    public static ChatFragment newInstance(AccountJid account, UserJid user) {
        ChatFragment fragment = new ChatFragment();
        Bundle arguments = new Bundle();
        // onCreate parses this string back with entityFullFrom, so it must stay a full JID with
        // its resource.
        arguments.putString(ARGUMENT_ACCOUNT, account.getFullJid().toString());
        arguments.putString(ARGUMENT_USER, user.toString());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If parsing fails, the error is rethrown as IllegalArgumentException, so the fragment
            // cannot be created with bad arguments.
            AccountJid account = AccountJid.from(JidCreate.entityFullFrom(getArguments().getString(ARGUMENT_ACCOUNT)));
            chat = MessageManager.getInstance().getOrCreateChat(account, UserJid.from(getArguments().getString(ARGUMENT_USER)));
        } catch (XmppStringprepException | UserJid.UserJidCreateException e) {
            throw new IllegalArgumentException(e);
        }
        // The vCard request lets getName later show the user's name instead of the bare JID.
        VCardManager.getInstance().request(chat.getAccount(), chat.getUser().getJid());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_page, container, false);
        nameView = (TextView) view.findViewById(R.id.chat_name);
        nameView.setText(getName());
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class<?> info = chat instanceof RegularChat ? ContactInfo.class : GroupInfo.class;
                startActivity(new Intent(getActivity(), info).putExtra("name", getName()));
            }
        });

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.chat_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end anchors a short list to the bottom, next to the input field.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        final ChatViewerAdapter adapter = new ChatViewerAdapter(chat.getMessages());
        recyclerView.setAdapter(adapter);
        // Realm changes reach the adapter as these callbacks, and each one scrolls to the last
        // row.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                // A page the pager keeps alive off screen leaves new messages unread.
                if (showing == ChatFragment.this) {
                    chat.markAllAsRead();
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }
        });

        inputView = (EditText) view.findViewById(R.id.chat_input);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a message of only spaces is never sent. The field is cleared only
                // after sendMessage returns.
                String text = inputView.getText().toString().trim();
                if (text.length() > 0) {
                    MessageManager.getInstance().sendMessage(chat.getAccount(), chat.getUser(), text);
                    inputView.setText("");
                }
            }
        });
        return view;
    }

    /** The pager tells the page whether it is the one chosen. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateShowing();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateShowing();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateShowing();
    }

    private void updateShowing() {
        // Both conditions are needed: the pager can keep an unchosen page resumed, and the chosen
        // page pauses when the activity leaves the foreground. isResumed also guards nameView,
        // which exists only after onCreateView.
        if (isResumed() && getUserVisibleHint()) {
            showing = this;
            // The name is refreshed because the vCard may have arrived since the view was built.
            nameView.setText(getName());
            chat.markAllAsRead();
        } else if (showing == this) {
            showing = null;
        }
        // isShowing mirrors showing, so other code can read it without a reference to the
        // fragment.
        isShowing = showing != null;
    }

    private String getName() {
        // VCardManager.getName must return a non-null string. An empty name falls back to the bare
        // JID.
        String name = VCardManager.getInstance().getName(chat.getUser().getJid());
        return name.length() > 0 ? name : chat.getUser().getBareJid().toString();
    }
}
