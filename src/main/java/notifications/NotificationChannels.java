package notifications;

import con.netspark.mobile.R;

/**
 * Notification channels with the text of the notification each one shows.
 */
public enum NotificationChannels {
    NETWORK("network", R.string.channel_network_name, R.string.notification_network_title, R.string.notification_network_text);

    final String id;
    final int nameRes;
    final int titleRes;
    final int textRes;

    NotificationChannels(String id, int nameRes, int titleRes, int textRes) {
        this.id = id;
        this.nameRes = nameRes;
        this.titleRes = titleRes;
        this.textRes = textRes;
    }
}
