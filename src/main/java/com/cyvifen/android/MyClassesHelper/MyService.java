package com.cyvifen.android.MyClassesHelper;

import android.app.Service;

/**
 * Base of the app's services. A service that runs in the foreground sets the type it declares in
 * the manifest, which it also passes to ServiceHelper.startForeground.
 */
public abstract class MyService extends Service {

    protected int foregroundServiceType = 0;
}
