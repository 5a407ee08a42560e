/*
 * Hosts the history screen: onCreate puts a HistoryFragment in the content view and builds a
 * HistoryPresenter for it over the repository for the intent's token.
 */
package com.privonor.android.sdk.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privonor.android.sdk.data.source.PrivonorRepository;
import com.privonor.android.sdk.profile.history.HistoryFragment;
import com.privonor.android.sdk.profile.history.HistoryPresenter;

/**
 * The user's history. An app opens it with the access token in EXTRA_ACCESS_TOKEN; opened without
 * one, it uses the token that the SDK already keeps.
 */
public class ProfileActivity extends AppCompatActivity {

    public static final String EXTRA_ACCESS_TOKEN = "com.privonor.android.sdk.ACCESS_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment, so it is reused rather than
        // added twice.
        HistoryFragment fragment = (HistoryFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = HistoryFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        // Runs on every onCreate, so a recreated fragment gets a new presenter; getStringExtra
        // gives null when the extra is absent.
        new HistoryPresenter(PrivonorRepository.getInstance(getIntent().getStringExtra(EXTRA_ACCESS_TOKEN)), fragment);
    }
}
