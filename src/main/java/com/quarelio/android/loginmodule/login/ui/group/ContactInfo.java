/*
 * Shows a contact's name, taken from the launching intent's "name" extra, under a toolbar whose
 * back button acts like the system back key.
 */
package com.quarelio.android.loginmodule.login.ui.group;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarelio.android.loginmodule.R;

public class ContactInfo extends AppCompatActivity {

    private ImageView backBtn;
    private TextView namee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.contacttool_bar);
        Toolbar toolbar = findViewById(R.id.toolbarr);
        backBtn = findViewById(R.id.back_btnn);
        namee = findViewById(R.id.activity_vendor_profile_first_name_text_view);
        // A missing extra gives null, and the name view then shows empty text.
        String name = getIntent().getStringExtra("name");
        namee.setText(name);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });



    }

}
