/*
 * Shows a help screen with three rows, for support email, phone and FAQ link, filled from the
 * host's configuration values. Views are looked up in onCreateView and filled after the view is
 * created. Only the FAQ row responds to taps, by opening its link in a viewer activity.
 */
package com.quarelio.android.settingsmodule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseFragment;

public class HelpFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.help_fragment, container, false);

        mPhone = view.findViewById(R.id.help_phone);
        mEmail = view.findViewById(R.id.help_email);
        mFaq = view.findViewById(R.id.help_faq);

        mContactTextView = (TextView) view.findViewById(R.id.contact_textview);


        // Each row uses the same row_title and row_sub ids, so the lookups are made within each
        // row's own view and not the whole layout.
        mEmailTitle = (TextView) mEmail.findViewById(R.id.row_title);
        mPhoneTitle = (TextView) mPhone.findViewById(R.id.row_title);
        mFaqTitle = (TextView) mFaq.findViewById(R.id.row_title);
        mEmailContent = (TextView) mEmail.findViewById(R.id.row_sub);
        mPhoneContent = (TextView) mPhone.findViewById(R.id.row_sub);
        mFaqContent = (TextView) mFaq.findViewById(R.id.row_sub);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTextViews();
        getActivity().setTitle(getString(R.string.help));
    }

    private void setupTextViews() {
        mEmailTitle.setText(getString(R.string.email));
        mPhoneTitle.setText(getString(R.string.phone_number));
        mFaqTitle.setText(getString(R.string.faqs));
        String supportEmail = getConfigValue("APP_SUPPORT_EMAIL");
        String supportPhone = getConfigValue("APP_SUPPORT_NUMBER");
        String supportLink = getConfigValue("APP_FAQ_LINK");
        mEmailContent.setText(supportEmail);
        mPhoneContent.setText(supportPhone);
        mFaqContent.setText(supportLink);
        // The intent is built once from the configured link; if no installed activity can handle
        // it, startActivity throws ActivityNotFoundException.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(supportLink));
        mFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(browserIntent);
            }
        });
    }

    private TextView mEmailTitle;
    private TextView mPhoneTitle;
    private TextView mFaqTitle;
    TextView mContactTextView;
    private TextView mEmailContent;
    private TextView mPhoneContent;
    View mFaq;
    View mPhone;
    View mEmail;
    private TextView mFaqContent;
}
