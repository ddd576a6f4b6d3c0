/*
 * Shows a group's name, taken from the launching intent's "name" extra, in the group toolbar
 * layout.
 */
package com.quarelio.android.loginmodule.login.ui.group;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quarelio.android.loginmodule.R;

public class GroupInfo extends AppCompatActivity {


    private TextView namee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouptool_bar);

        namee = findViewById(R.id.activity_vendor_profile_first_name_text_view);
        // Without the extra, getStringExtra returns null and the name view stays empty.
        String name = getIntent().getStringExtra("name");
        namee.setText(name);



    }
}
