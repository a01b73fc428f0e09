package com.cyvifen.android.netsvpn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import logging.AppLogger;
import server.HashUtil;

/**
 * Transport to the filter server: a task's command and values are posted as a form to
 * {@link ServerApi.Endpoints#baseUrl} + "/api", and the form-encoded answer is parsed into
 * {@link SendTask#response}.
 */
public abstract class ServerClient {
    private static Thread netThread;

    /**
     * One command with its values. finished is set only by cancel, so a loop that resends the
     * task stops once it is cancelled.
     */
    public static class SendTask {
        final String command;
        final String[] values;
        String data;
        /** the server answered */
        public boolean success;
        /** the server answered and did not refuse the request */
        public boolean succeeded;
        public volatile boolean finished;
        public Map<String, String> response = new HashMap<>();

        public SendTask(String command, String... values) {
            this.command = command;
            this.values = values == null ? new String[0] : values;
        }

        public SendTask setData(String data) {
            this.data = data;
            return this;
        }

        public String getParam(String name) {
            String value = response.get(name);
            return value == null ? "" : value;
        }

        /** The registration id a "trf" task carries as its first value. */
        public String getRegId() {
            return values.length > 0 && values[0] != null ? values[0] : "";
        }

        public void cancel() {
            finished = true;
        }
    }

    public abstract static class ServerHost {
        /** The host part of the server's base URL. */
        public static String getAddress() {
            try {
                return new URL(ServerApi.Endpoints.load()).getHost();
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static void setNetThread(Thread thread) {
        netThread = thread;
    }

    /**
     * Sends once. A cancelled task is not sent. On failure success and succeeded stay false and
     * response is empty.
     */
    public static void send(SendTask task) {
        task.success = false;
        task.succeeded = false;
        task.response = new HashMap<>();
        if (task.finished) return;
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder(HashUtil.keyValue("cmd", task.command).substring(1));
            for (int i = 0; i < task.values.length; i++) {
                body.append(HashUtil.keyValue("v" + (i + 1), task.values[i]));
            }
            if (task.data != null) body.append(HashUtil.keyValue("data", task.data));
            body.append(HashUtil.joinParams(null));

            connection = (HttpURLConnection) new URL(ServerApi.Endpoints.load() + "/api").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLogger.log("ServerClient", task.command + " got http " + connection.getResponseCode());
                return;
            }
            task.response = parseForm(readAll(connection.getInputStream()));
            task.success = true;
            task.succeeded = !task.response.containsKey("error");
            wakeNetThread();
        } catch (Exception e) {
            AppLogger.log("ServerClient", task.command + " failed: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // a net thread waiting for server data retries at once
    private static void wakeNetThread() {
        Thread thread = netThread;
        if (thread != null && thread != Thread.currentThread()
                && (thread.getState() == Thread.State.WAITING || thread.getState() == Thread.State.TIMED_WAITING)) {
            thread.interrupt();
        }
    }

    static Map<String, String> parseForm(String text) throws Exception {
        Map<String, String> result = new HashMap<>();
        for (String pair : text.trim().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }
}
