// Stand-in for Firebase messaging: hands out the device's push token, which the push host would
// issue; here a test or the start program hands it in with setToken. Without one, getToken fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }

    public Task<String> getToken() {
        String current = token;
        return current == null ? Tasks.forException(new Exception("no push token issued")) : Tasks.forResult(current);
    }
}
