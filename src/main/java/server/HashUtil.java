package server;

import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.ServerApi;
import com.cyvifen.android.utils.Utils;

import java.net.URLEncoder;
import java.util.List;

/**
 * Builds filter-server page URLs and sends requests whose answer is a single "data" value.
 */
public class HashUtil {
    private static HashUtil instance;

    public static synchronized HashUtil getInstance() {
        if (instance == null) {
            instance = new HashUtil();
        }
        return instance;
    }

    /**
     * Returns the answer's "data" field, or "" when the request failed or was refused.
     */
    public String send(ServerRequest request) {
        ServerApi.send(request);
        return request.success ? request.getResponseField("data") : "";
    }

    /** "&key=value" with the value URL-encoded; a null value is sent empty. */
    public static String keyValue(String key, String value) {
        try {
            return "&" + key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "&" + key + "=";
        }
    }

    /**
     * baseUrl/?a=section/page followed by the remaining parts as key/value pairs; a null page
     * leaves "a" as the section alone.
     */
    public static String buildPath(String section, String page, String... keyValues) {
        StringBuilder url = new StringBuilder(ServerApi.Endpoints.load()).append("/?a=").append(section);
        if (page != null) url.append('/').append(page);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            url.append(keyValue(keyValues[i], keyValues[i + 1]));
        }
        return url.toString();
    }

    /**
     * The given pairs, then the device's hardware id and app version, each as "&key=value".
     */
    public static String joinParams(List<Utils.StringPair> params) {
        StringBuilder joined = new StringBuilder();
        if (params != null) {
            for (Utils.StringPair pair : params) {
                joined.append(keyValue(pair.first, pair.second));
            }
        }
        joined.append(keyValue("hardware_id", DeviceInfo.getHardwareId()));
        joined.append(keyValue("app_version", "41.41"));
        return joined.toString();
    }
}
