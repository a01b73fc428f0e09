package com.cyvifen.android.apps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import con.netspark.mobile.R;

/**
 * Tells the user that this device's user may not use the app.
 */
public class UserNotPermitted extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.user_not_permitted);
        setContentView(text);
    }
}
