package com.cyvifen.android.netsvpn;

import android.os.SystemClock;

import com.cyvifen.android.apps.AppInfoHelper;

import java.util.HashMap;
import java.util.Map;

import con.netspark.mobile.R;
import logging.AppLogger;

/**
 * Requests to the filter server. send blocks the caller until the server answers or the retries
 * run out, so it is called off the main thread.
 */
public abstract class ServerApi {

    public abstract static class Endpoints {
        /** The filter server's base URL, from the "server_base_url" setting. */
        public static String baseUrl = load();

        /** Re-reads the setting; its default is the server_base_url resource. */
        public static synchronized String load() {
            String url = "";
            try {
                url = CyviFenApplication.instance.getString(R.string.server_base_url);
                if (PrefsStore.isInitialized()) {
                    url = PrefsStore.getString("server_base_url", url);
                }
            } catch (Exception ignored) {
            }
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            baseUrl = url;
            return url;
        }
    }

    /** A parsed answer of the server: its fields by name. */
    public static class ServerResponse {
        public final Map<String, String> fields;

        public ServerResponse(Map<String, String> fields) {
            this.fields = fields;
        }

        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    public static class ServerRequest {
        final String command;
        final String[] values;
        private int retries = 2;
        /** the server answered and accepted the request */
        public boolean success;
        /** the answer's fields; empty until a send succeeds */
        public Map<String, String> responseData = new HashMap<>();

        public ServerRequest(String command, String... values) {
            this.command = command;
            this.values = values;
        }

        /** How many times a failed send is repeated; a value that is not a number keeps the default. */
        public ServerRequest withRetries(String retries) {
            try {
                this.retries = Math.max(0, Integer.parseInt(retries.trim()));
            } catch (Exception ignored) {
            }
            return this;
        }

        public String getResponseField(String name) {
            String value = responseData.get(name);
            return value == null ? "" : value;
        }

        public String getValue(String name) {
            return getResponseField(name);
        }
    }

    public static void send(ServerRequest request) {
        sendRequest(request);
    }

    /**
     * Sends until the server answers, at most 1 + retries times, waiting 1 s, 2 s ... between
     * tries. A refused request (an "error" field) is not repeated. Setting watchers see every
     * answer.
     */
    public static void sendRequest(ServerRequest request) {
        request.success = false;
        request.responseData = new HashMap<>();
        ServerClient.SendTask task = new ServerClient.SendTask(request.command, request.values);
        for (int attempt = 0; attempt <= request.retries; attempt++) {
            if (attempt > 0) SystemClock.sleep(1000L * attempt);
            ServerClient.send(task);
            if (task.success) break;
        }
        if (!task.success) {
            AppLogger.log("ServerApi", request.command + ": no answer from the server");
            return;
        }
        request.responseData = task.response;
        request.success = task.succeeded;
        if (!task.succeeded) {
            AppLogger.log("ServerApi", request.command + " refused: " + task.getParam("error"));
        }
        AppInfoHelper.SettingWatcher.dispatch(new ServerResponse(task.response));
    }
}
