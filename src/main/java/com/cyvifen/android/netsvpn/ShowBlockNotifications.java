package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.utils.Utils;

/**
 * Opens the server's block notifications page in WebSite and closes.
 */
public class ShowBlockNotifications extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = WebSite.newIntentSimple(this, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("client_single_page", "block_notifications");
        Utils.startActivitySimple(this, intent);
        finish();
    }
}
