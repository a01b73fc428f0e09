package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import con.netspark.mobile.R;

import logging.AppLogger;

/**
 * The removal screen. It asks for the password unless started with ACTION_NO_PASSWORD_NEEDED;
 * without the password the removal can be requested on the site, which then gets a temporary code.
 */
public class Remove extends Activity {
    public static final String ACTION_NO_PASSWORD_NEEDED = "ACTION_NO_PASSWORD_NEEDED";

    /**
     * Set when the user asked for removal on the site; WebSite hands the next good page a
     * temporary code and clears it.
     */
    public static boolean pendingRemoval = false;

    private TextView messageText;

    /**
     * 1 for the app password, 0 for an empty input, -1 for anything else.
     */
    public static int checkPassword(String password) {
        if (password == null || password.trim().length() == 0)
            return 0;
        String appPassword = CyviFenApplication.AppFeatures.getPasswordValue();
        if (appPassword != null && appPassword.length() > 0 && appPassword.equals(password.trim()))
            return 1;
        return -1;
    }

    /**
     * Drops the device admin, which would block the uninstall, and asks the system to uninstall
     * this app.
     */
    public static void startRemoval(Activity activity) {
        pendingRemoval = false;
        try {
            ComponentName admin = SetAdmin.getAdminComponent();
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (admin != null && dpm != null && dpm.isAdminActive(admin))
                dpm.removeActiveAdmin(admin);
        } catch (Throwable e) {
            AppLogger.log("Remove", "removeActiveAdmin got error " + e);
        }
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ACTION_NO_PASSWORD_NEEDED.equals(getIntent().getAction())) {
            startRemoval(this);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        title.setText(R.string.remove_title);
        layout.addView(title);

        EditText passwordInput = new EditText(this);
        passwordInput.setHint(R.string.remove_password_hint);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordInput);

        messageText = new TextView(this);
        layout.addView(messageText);

        Button removeButton = new Button(this);
        removeButton.setText(R.string.remove_confirm);
        removeButton.setOnClickListener(v -> onPasswordEntered(passwordInput.getText().toString()));
        layout.addView(removeButton);

        Button requestButton = new Button(this);
        requestButton.setText(R.string.remove_request_code);
        requestButton.setOnClickListener(v -> {
            pendingRemoval = true;
            NsVpnClient.openWebSite(this);
            finish();
        });
        layout.addView(requestButton);

        setContentView(layout);
    }

    private void onPasswordEntered(String password) {
        switch (checkPassword(password)) {
            case 1:
                startRemoval(this);
                finish();
                break;
            case 0:
                messageText.setText(R.string.remove_empty_password);
                break;
            default:
                messageText.setText(R.string.remove_wrong_password);
                break;
        }
    }
}
