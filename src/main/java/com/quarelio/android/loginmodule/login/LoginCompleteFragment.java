/*
 * Shows the login-success state by reusing the login_fragment layout with its inputs, button and
 * terms row hidden, the title replaced and a blue splash background. As soon as the view exists it
 * asks the host activity to move on to the reader, so the screen is only a transition. The host
 * activity must implement LoginInterface, or the cast fails with a ClassCastException.
 */
package com.quarelio.android.loginmodule.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseFragment;
import com.quarelio.android.base.common.view.EditTextBackEvent;
import com.quarelio.android.loginmodule.R;

public class LoginCompleteFragment extends BaseFragment {

    /**
     * These are bound in onCreateView and stay null until then, so onViewCreated relies on running
     * after it.
     */
    EditTextBackEvent mEmailEditText, mAuthEditText;
    TextView mTitle;
    Button mButton;
    LinearLayout mTerms;
    ScrollView mBackground;

    public static Fragment newInstance() {
        LoginCompleteFragment loginFragment = new LoginCompleteFragment();
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is the same layout the registration screen uses, and the views this screen doesn't
        // need are hidden in onViewCreated rather than removed.
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        mEmailEditText = (EditTextBackEvent) view.findViewById(R.id.login_edittext);
        mTitle = (TextView) view.findViewById(R.id.register_text);
        mButton = (Button) view.findViewById(R.id.register_next);
        mTerms = (LinearLayout) view.findViewById(R.id.terms_textview);
        mBackground = (ScrollView) view.findViewById(R.id.login_background);
        mAuthEditText = (EditTextBackEvent) view.findViewById(R.id.authentication_edittext);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButton.setVisibility(View.GONE);
        mEmailEditText.setVisibility(View.GONE);
        mAuthEditText.setVisibility(View.GONE);
        mTitle.setText(R.string.login_success);
        mBackground.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_splash_blue));
        mTerms.setVisibility(View.GONE);
        ((LoginInterface) getActivity()).redirectToReader();
        // Returning true consumes every touch that reaches the ScrollView, so its own touch
        // handling, including scrolling, never runs.
        mBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
