/*
 * Stand-in for the filter server, the HTTP host that ServerApi, HashUtil and ServerClient talk
 * to. It listens on loopback only and answers from what devices have sent it and from the values
 * it holds (account settings, admin e-mail, VPN addresses, pages). The app finds it through the
 * "server_base_url" setting. Start it with:
 *   java -cp <classes> filterserver.FilterServer 8765 [key=value ...]
 * where each key=value is held, and a key starting with "setting." is an account setting.
 */
package filterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** held account values: "admin_email", "vpn", "page:<a>", ... */
    private final Map<String, String> held = new ConcurrentHashMap<>();
    /** account settings, sent with every answer */
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    /** what each device (by hardware id) has reported */
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** image-classifier model files by name, served at /models/<name>.onnx */
    private final Map<String, byte[]> models = new ConcurrentHashMap<>();
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    private FilterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::handleApi);
        server.createContext("/models/", this::handleModel);
        server.createContext("/", this::handlePage);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on the given port (0 picks a free one), holding each key=value given. */
    public static FilterServer start(int port, String... values) throws IOException {
        FilterServer filterServer = new FilterServer(port);
        for (String value : values) {
            int eq = value.indexOf('=');
            if (eq <= 0) continue;
            String key = value.substring(0, eq);
            if (key.startsWith("setting.")) filterServer.putSetting(key.substring(8), value.substring(eq + 1));
            else filterServer.put(key, value.substring(eq + 1));
        }
        return filterServer;
    }

    public static void main(String[] args) throws IOException {
        FilterServer filterServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("filter server stand-in at " + filterServer.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public void put(String key, String value) {
        held.put(key, value);
    }

    public void putSetting(String name, String value) {
        settings.put(name, value);
    }

    /** What a device has reported under key ("permission.location", "registration_id" ...), or null. */
    public String deviceValue(String hardwareId, String key) {
        Map<String, String> device = devices.get(hardwareId);
        return device == null ? null : device.get(key);
    }

    /** The requests received with the given command, oldest first. */
    public List<Map<String, String>> requests(String command) {
        List<Map<String, String>> result = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> request : received) {
                if (command.equals(request.get("cmd"))) result.add(request);
            }
        }
        return result;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        Map<String, String> request = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        received.add(request);
        Map<String, String> answer = new LinkedHashMap<>(answer(request));
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            answer.putIfAbsent(setting.getKey(), setting.getValue());
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : answer.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        reply(exchange, 200, "application/x-www-form-urlencoded", body.toString());
    }

    private Map<String, String> answer(Map<String, String> request) {
        String command = request.getOrDefault("cmd", "");
        String hardwareId = request.getOrDefault("hardware_id", "");
        Map<String, String> answer = new LinkedHashMap<>();
        if (hardwareId.isEmpty() || hardwareId.equals("-")) {
            answer.put("error", "unknown_device");
            return answer;
        }
        Map<String, String> device = devices.computeIfAbsent(hardwareId, id -> new ConcurrentHashMap<>());
        String v1 = request.get("v1");
        switch (command) {
            case "update_permission":
                if (v1 == null || request.get("v2") == null) {
                    answer.put("error", "missing_values");
                } else {
                    device.put("permission." + v1, request.get("v2"));
                    answer.put("data", "ok");
                }
                break;
            case "changeHardwareId":
                device.put("hardware_id_changed", "1");
                answer.put("ok", "1");
                break;
            case "rdl":
                device.put("lock." + v1, request.getOrDefault("v2", "") + "," + request.getOrDefault("v3", ""));
                answer.put("id", v1 == null ? "" : v1);
                break;
            case "new_password":
                device.put("password", v1 == null ? "" : v1);
                answer.put("data", "ok");
                break;
            case "send_logs":
                device.put("logs", v1 == null ? "" : v1);
                answer.put("data", "ok");
                break;
            case "trf":
                device.put("registration_id", v1 == null ? "" : v1);
                answer.put("pcr", "1");
                break;
            case "send_alert_about_attempt_to_uninstall_the_admin":
                device.merge("uninstall_alerts", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
                answer.put("data", held.getOrDefault("admin_email", ""));
                break;
            case "get_vpn":
                answer.put("data", held.getOrDefault("vpn", ""));
                break;
            case "consent":
                device.put("consent", v1 == null ? "" : v1);
                answer.put("data", "ok");
                break;
            case "report_screen_filter_mistake":
                device.merge("screen_filter_mistakes", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
                device.put("last_screen_filter_mistake", v1 == null ? "" : v1);
                answer.put("data", "ok");
                break;
            case "rl":
                // release of the permanent block: "1" once the held "rl" value says so
                answer.put("rl", held.getOrDefault("rl", "0"));
                break;
            case "get_settings":
            case "resend_cmds":
                // the held settings are added to every answer
                answer.put("data", "ok");
                break;
            default:
                answer.put("error", "unknown_command");
        }
        return answer;
    }

    public void putModel(String name, byte[] bytes) {
        models.put(name, bytes);
    }

    private void handleModel(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/models/".length());
        byte[] model = file.endsWith(".onnx") ? models.get(file.substring(0, file.length() - 5)) : null;
        if (model == null) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, model.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(model);
        }
    }

    // pages that WebSite loads: "/?a=section/page..." answers the held "page:section/page"
    private void handlePage(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String page = query == null ? null : held.get("page:" + parseForm(query).getOrDefault("a", ""));
        if (page == null) {
            reply(exchange, 404, "text/plain", "not found");
        } else {
            reply(exchange, 200, "text/html; charset=utf-8", page);
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
