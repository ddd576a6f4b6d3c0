/*
 * Lists every avatar bitmap that AvatarManager holds. The first adapter is built five seconds
 * after the view is inflated, from a snapshot of getAllDrawables values. While the fragment is
 * resumed, it listens for vCards and rebuilds the adapter from a fresh snapshot each time one
 * arrives, but only once that first adapter exists.
 */
package com.quarelio.android.loginmodule.login.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.loginmodule.R;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.extension.avatar.AvatarManager;
import com.dorrotro.android.data.extension.vcard.OnVCardListener;

import java.util.ArrayList;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.Jid;

public class AvatarFragment extends Fragment implements OnVCardListener {

    ListView listView;

    AvatarAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.temp_avatar_view, container, false);
        listView = (ListView) view.findViewById(R.id.avatar_listview);
        // A no-argument Handler binds to the current thread's looper, which is the main thread in
        // onCreateView, so run fires there after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay
                Activity activity = getActivity();
                // With no activity there is nothing to bind to, so the load is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Copying values into a new ArrayList freezes the set of bitmaps, so the
                        // list only shows later changes when it is rebuilt.
                        adapter = new AvatarAdapter(new ArrayList<>(AvatarManager.getInstance().getAllDrawables().values()), getActivity());
                        listView.setAdapter(adapter);
                    }
                });
            }
        }, 5000);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so vCard callbacks arrive only while the
        // fragment is resumed.
        Application.getInstance().addUIListener(OnVCardListener.class, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getInstance().removeUIListener(OnVCardListener.class, this);
    }

    @Override
    public void onVCardReceived(AccountJid accountJid, Jid user, VCard vCard) {
        // Until the delayed load has run, adapter is null and incoming vCards are skipped, since
        // the first load reads the current drawables anyway.
        if (adapter != null) {
            adapter = new AvatarAdapter(new ArrayList<>(AvatarManager.getInstance().getAllDrawables().values()), getActivity());
            listView.setAdapter(adapter);
        }
        Logger.error("AvatarFragment onVcardReceived");
    }

    /**
     * Failed vCard lookups leave the list as it is.
     */
    @Override
    public void onVCardFailed(AccountJid accountJid, Jid user) {

    }
}
