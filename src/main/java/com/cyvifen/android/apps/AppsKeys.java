package com.cyvifen.android.apps;

/**
 * Names of the app events reported to the device manager.
 */
public class AppsKeys {
    public static final String BLOCK_PAGE_CLOSED = "BlockPageClosed";
}
