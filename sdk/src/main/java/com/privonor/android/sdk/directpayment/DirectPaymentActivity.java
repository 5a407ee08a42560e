/*
 * Hosts the payment form fragment and wires it to a presenter built on a repository for the
 * intent's token. A missing extra gives null, so the token held from an earlier screen is used.
 */
package com.privonor.android.sdk.directpayment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privonor.android.sdk.data.source.PrivonorRepository;
import com.privonor.android.sdk.profile.ProfileActivity;

/**
 * The direct payment flow. An app opens it for a result with the access token in
 * ProfileActivity.EXTRA_ACCESS_TOKEN; the result codes are IntentHelper's.
 */
public class DirectPaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already restored the fragment, so it is reused
        // rather than added twice. Either way, a fresh presenter is attached.
        FormFragment fragment = (FormFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = FormFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        new DirectPaymentPresenter(PrivonorRepository.getInstance(
                getIntent().getStringExtra(ProfileActivity.EXTRA_ACCESS_TOKEN)), fragment);
    }
}
