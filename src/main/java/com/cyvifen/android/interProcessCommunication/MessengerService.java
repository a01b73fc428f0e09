package com.cyvifen.android.interProcessCommunication;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyvifen.android.apps.BlockerPopupService;

import logging.AppLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries messages from the app's activities to the service side. Registered activities bind to
 * this service; send() posts through the bound Messenger, or handles the message in this process
 * when no binding is up yet.
 */
public class MessengerService extends Service {
    private static final String TAG = "MessengerService";

    /**
     * Sent by WebSite when a page opened for a block loader finished: obj is a list of
     * [1 shown or 0 error, block type].
     */
    public static final int MSG_WEB_PAGE_FINISHED = 7;

    private static final Map<Activity, ServiceConnection> connections = new HashMap<>();
    private static Messenger serviceMessenger;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        dispatch(msg.what, msg.obj);
        return true;
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public static synchronized void register(Activity activity) {
        if (connections.containsKey(activity))
            return;
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceMessenger = service == null ? null : new Messenger(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceMessenger = null;
            }
        };
        try {
            if (activity.bindService(new Intent(activity, MessengerService.class), connection, Context.BIND_AUTO_CREATE))
                connections.put(activity, connection);
        } catch (Throwable e) {
            AppLogger.log(TAG, "register got error " + e);
        }
    }

    public static synchronized void unregister(Activity activity) {
        ServiceConnection connection = connections.remove(activity);
        if (connection == null)
            return;
        try {
            activity.unbindService(connection);
        } catch (Throwable e) {
            AppLogger.log(TAG, "unregister got error " + e);
        }
        if (connections.isEmpty())
            serviceMessenger = null;
    }

    public static void send(int what, Object obj, Messenger replyTo) {
        Messenger target = serviceMessenger;
        if (target != null) {
            Message msg = Message.obtain(null, what);
            msg.obj = obj;
            msg.replyTo = replyTo;
            try {
                target.send(msg);
                return;
            } catch (RemoteException | RuntimeException e) {
                AppLogger.log(TAG, "send got error " + e);
            }
        }
        dispatch(what, obj);
    }

    // the block page's callbacks may wait, so they run off the calling thread
    private static void dispatch(int what, Object obj) {
        if (what == MSG_WEB_PAGE_FINISHED && obj instanceof List && ((List) obj).size() >= 2) {
            List values = (List) obj;
            boolean shown = Integer.valueOf(1).equals(values.get(0));
            int blockType = values.get(1) instanceof Integer ? (Integer) values.get(1) : -1;
            new Thread(() -> BlockerPopupService.onWebSitePageFinished(shown, blockType)).start();
        } else {
            AppLogger.log(TAG, "unhandled message " + what);
        }
    }
}
