package customrom;

import android.app.Activity;
import android.app.AlertDialog;

import con.netspark.mobile.R;

/**
 * Explains owner activation and starts it when the user continues.
 */
public class CustomRomDialog {
    public static AlertDialog show(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.custom_rom_dialog_title)
                .setMessage(R.string.custom_rom_dialog_text)
                .setPositiveButton(R.string.custom_rom_dialog_continue, (dialog, which) -> CustomRomLauncher.launch(activity))
                .setNegativeButton(R.string.custom_rom_dialog_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
