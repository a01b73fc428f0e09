package config;

/**
 * Names of the settings the filter server sends. Each setting is kept in the preference store
 * under its name; the default applies until the server has sent a value.
 */
public final class PrefKeys {
    private PrefKeys() {
    }

    public static final class SettingKey {
        public final String name;
        public final String defaultValue;

        public SettingKey(String name, String defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // the ONNX models (comma-separated names) that image classifiers may use
    public static final SettingKey IMAGE_MODELS = new SettingKey("image_models", "");
    // the screen filter's classifier: its models (a JSON array of modelName, levelConfidence and
    // toDoTemporaryAction) and the image score above which a screen is blocked
    public static final SettingKey IMAGE_CLASSIFIER = new SettingKey("image_classifier", "");
    public static final SettingKey IMAGE_THRESHOLD = new SettingKey("image_threshold", "7");

    // the account is active: as the server says, inactive until it has
    public static final SettingKey ACCOUNT_ACTIVE = new SettingKey("account_active", "0");

    // manufacturer manager
    public static final SettingKey MANAGER_FEATURES_ENABLED = new SettingKey("manager_features_enabled", "0");
    public static final SettingKey MANAGER_REQUIRED_VERSION = new SettingKey("manager_required_version", "0");
    public static final SettingKey MANAGER_UPDATE_LEVEL = new SettingKey("manager_update_level", "0");
    public static final SettingKey XIAOMI_MANAGER_ENABLED = new SettingKey("xiaomi_manager_enabled", "0");
    public static final SettingKey XIAOMI_MANAGER_PACKAGE = new SettingKey("xiaomi_manager_package", "");
    public static final SettingKey XIAOMI_PLUGIN_URL = new SettingKey("xiaomi_plugin_url", "");
    public static final SettingKey XIAOMI_PLUGIN_PAGE = new SettingKey("xiaomi_plugin_page", "");
    public static final SettingKey SAMSUNG_MANAGER_ENABLED = new SettingKey("samsung_manager_enabled", "0");
    public static final SettingKey SAMSUNG_MANAGER_PACKAGE = new SettingKey("samsung_manager_package", "");
    public static final SettingKey SAMSUNG_PLUGIN_URL = new SettingKey("samsung_plugin_url", "");
    public static final SettingKey SAMSUNG_PLUGIN_PAGE = new SettingKey("samsung_plugin_page", "");
    public static final SettingKey LG_MANAGER_ENABLED = new SettingKey("lg_manager_enabled", "0");
    public static final SettingKey LG_MANAGER_PACKAGE = new SettingKey("lg_manager_package", "");
    public static final SettingKey LG_PLUGIN_URL = new SettingKey("lg_plugin_url", "");
    public static final SettingKey LG_PLUGIN_PAGE = new SettingKey("lg_plugin_page", "");
    public static final SettingKey REMOTE_SUPPORT_ENABLED = new SettingKey("remote_support_enabled", "0");
    public static final SettingKey REMOTE_CONTROL_ENABLED = new SettingKey("remote_control_enabled", "0");
    public static final SettingKey PROTECT_REMOVAL_PACKAGES = new SettingKey("protect_removal_packages", "");
    public static final SettingKey EXEMPT_PACKAGES = new SettingKey("exempt_packages", "");

    // web site
    public static final SettingKey DEBUG_ALLOW_BACKGROUND = new SettingKey("debug_allow_background", "0");
    public static final SettingKey LATEST_VERSION_CODE = new SettingKey("latest_version_code", "0");
    public static final SettingKey APPS_STORE_SHORTCUT = new SettingKey("apps_store_shortcut", "0");
    public static final SettingKey NEW_UI = new SettingKey("new_ui", "0");

    // block pages
    public static final SettingKey SCREENSHOT_ON_CLOSE = new SettingKey("screenshot_on_close", "0");
    public static final SettingKey SCREENSHOT_SHARE = new SettingKey("screenshot_share", "0");

    // vpn tunnel
    public static final SettingKey FIXED_TUNNEL_CONFIG = new SettingKey("fixed_tunnel_config", "0");
    public static final SettingKey FIXED_TUNNEL_IP4 = new SettingKey("fixed_tunnel_ip4", "");
    public static final SettingKey FIXED_TUNNEL_IP6 = new SettingKey("fixed_tunnel_ip6", "");
    public static final SettingKey TUNNEL_READY = new SettingKey("tunnel_ready", "0");
    public static final SettingKey SIGNED_CONNECT = new SettingKey("signed_connect", "0");
    public static final SettingKey SESSION_TOKEN = new SettingKey("session_token", "");
    public static final SettingKey CARRIER_NET = new SettingKey("carrier_net", "");
    public static final SettingKey CARRIER = new SettingKey("carrier", "");
    public static final SettingKey SSID = new SettingKey("ssid", "");
    public static final SettingKey ISP_NAME = new SettingKey("isp_name", "");
    public static final SettingKey GOOGLE_DNS = new SettingKey("google_dns", "");
    public static final SettingKey ASN = new SettingKey("asn", "");
    public static final SettingKey USER_AGENT = new SettingKey("user_agent", "");

    /**
     * Settings travel as "1" and "0".
     */
    public static String toStringValue(boolean value) {
        return value ? "1" : "0";
    }
}
