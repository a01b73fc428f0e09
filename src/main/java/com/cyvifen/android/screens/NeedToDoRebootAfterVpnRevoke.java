package com.cyvifen.android.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import con.netspark.mobile.R;

/**
 * Tells the user that the device has to be restarted (after the vpn permission was revoked, or
 * when background data is restricted); the message may come in EXTRA_MESSAGE_STRING.
 */
public class NeedToDoRebootAfterVpnRevoke extends Activity {
    public static final String EXTRA_MESSAGE_STRING = "EXTRA_MESSAGE_STRING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE_STRING);
        if (message == null || message.isEmpty()) {
            message = getString(R.string.need_reboot_after_vpn_revoke);
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        text.setTextSize(20);
        text.setText(message);
        setContentView(text);
    }
}
