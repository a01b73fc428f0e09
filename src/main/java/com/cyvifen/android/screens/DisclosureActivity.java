package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.netsvpn.DisclosureManager;

/**
 * Shows the disclaimers one after another. Agreeing to the last applies every accepted one (the
 * privacy one runs the app with the launch intent, "orig_intent").
 */
public class DisclosureActivity extends Activity {
    DisclosureManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent origIntent = getIntent().getParcelableExtra("orig_intent");
        manager = new DisclosureManager(this, view -> onAgreed(), origIntent == null ? new Intent() : origIntent);
        manager.show();
    }

    private void onAgreed() {
        manager.setCurrentAccepted(true);
        for (Object item : manager.disclosures) {
            DisclosureManager.DisclosureObject disclosure = (DisclosureManager.DisclosureObject) item;
            if (disclosure.accepted)
                disclosure.onAccept();
        }
        finish();
    }
}
