package com.cyvifen.android.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import con.netspark.mobile.R;

/**
 * Started with a "Cause" extra, it asks BlockerPopupService for the block page of that cause and
 * closes. It also keeps the time of the last block page and the texts of each cause.
 */
public class BlockerPopup extends Activity {

    public static long lastBlockTime = 0;

    public static void setLastBlockTime(long time) {
        lastBlockTime = time;
    }

    /**
     * [0] is the text shown under the main text of a page of this cause.
     */
    public static int[] getCauseTexts(String cause) {
        if ("adb".equals(cause))
            return new int[]{R.string.block_cause_adb_subtext};
        if ("from_another_user".equals(cause))
            return new int[]{R.string.block_cause_from_another_user_subtext};
        return new int[]{R.string.block_cause_default_subtext};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String cause = getIntent().getStringExtra("Cause");
        // The developer-options cause has its own page type (2 with cause "adb"); others are app
        // block pages.
        int blockType = "adb".equals(cause) ? 2 : 0;
        BlockerPopupService.launchBlockerService(new Intent(this, BlockerPopupService.class)
                .putExtra("BlockType", blockType)
                .putExtra("BlockCause", cause == null ? "" : cause));
        finish();
    }
}
