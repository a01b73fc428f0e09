package com.cyvifen.android.MyClassesHelper;

import android.app.Activity;

/**
 * Base of the app's own screens. useBackButtonForMenu: the back key opens the options menu
 * instead of leaving the screen (the web site sets it from its page).
 */
public class HiddenActivity extends Activity {
    public boolean useBackButtonForMenu;
}
