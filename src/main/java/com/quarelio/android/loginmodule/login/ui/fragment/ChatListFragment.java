/*
 * Inflates the chat layout and sets up its recycler view with a vertical linear layout manager and
 * the default item animator. It also builds a fixed in-memory array of thirteen ItemData entries,
 * each holding a display name, a preview line and the blank profile drawable.
 */
package com.quarelio.android.loginmodule.login.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.adapter.ItemData;

public class ChatListFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host activity that this fragment takes part in the options menu, so its menu
        // callbacks are invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // If the layout lacks card_recycler_view, findViewById returns null and the setup calls
        // below throw.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view); // Recycler view
        // The entries are literal sample data. Names repeat across entries, so nothing here
        // assumes a name is unique, and preview strings may be cut short or end in an ellipsis.
        ItemData itemsData[] = {new ItemData("Mara Quill", "I’m free to chat if you want. ", R.drawable.ic_blank_profile),
                new ItemData("Nora Vell", "Here is the files you asked for, che. ", R.drawable.ic_blank_profile),
                new ItemData("Mara Quill", "Here is the files you asked for, check you ", R.drawable.ic_blank_profile),
                new ItemData("Ida Crane", "Hello there, thank you for the invite to t…", R.drawable.ic_blank_profile),
                new ItemData("Rosa Lind", "Hello there, I hope you are doing well this...", R.drawable.ic_blank_profile),
                new ItemData("Nora Vell", "filename.pdf", R.drawable.ic_blank_profile),
                new ItemData("Rosa Lind", "Victor: does Tartine at 11am so ", R.drawable.ic_blank_profile),
                new ItemData("Elsa Moor", "Victor: does Tartine at 11am so ", R.drawable.ic_blank_profile),
                new ItemData("Rosa Lind", "Here is the files you asked for, check", R.drawable.ic_blank_profile),
                new ItemData("Nora Vell", "Hello there, thank you for the invite to th...", R.drawable.ic_blank_profile),
                new ItemData("Mara Quill", "filename.pdf", R.drawable.ic_blank_profile),
                new ItemData("Ida Crane", "Victor: does Tartine at 11am so ", R.drawable.ic_blank_profile),
                new ItemData("Elsa Moor", "Victor: does Tartine at 11am so", R.drawable.ic_blank_profile)
        };

// 2. Set the layoutManger
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

// 5. Set item animator to DefaultAnimator
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The returned view becomes the fragment's root view.
        return view;
    }
}
