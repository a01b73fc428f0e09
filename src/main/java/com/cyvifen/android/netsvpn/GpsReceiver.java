package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import gps.GpsSetup;

public class GpsReceiver extends BroadcastReceiver {
    private static int providerState = 0;
    private static boolean pendingUpdate = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        final String[] data = new String[2];
        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            data[0] = "location";
            try {
                boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (locationEnabled && providerState <= 0) {
                    providerState = 1;
                    pendingUpdate = true;
                    GpsSetup.onGpsEnabled();
                    data[1] = "1";
                }
                if (!locationEnabled && providerState >= 0) {
                    providerState = -1;
                    pendingUpdate = true;
                    data[1] = "0";
                }

                if (pendingUpdate) {
                    pendingUpdate = false;
                    new Thread() {
                        public void run() {
                            sendPermissionUpdate(data);
                        }
                    }.start();
                }
            } catch (Exception ignored) { }
        }
    }

    private static void sendPermissionUpdate(String[] data) {
        try {
            ServerApi.ServerRequest updatePermissionRequest =
                    new ServerApi.ServerRequest("update_permission", data).withRetries("0");
            ServerApi.send(updatePermissionRequest);
        } catch (Exception ignored) { }
    }
}
