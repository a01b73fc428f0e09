package model;

/**
 * Wifi, mobile data and airplane mode states, as read or to be applied.
 */
public class NetworkStatus {
    public boolean wifiOn;
    public boolean mobileOn;
    public boolean airplaneOn;

    public void set(boolean wifiOn, boolean mobileOn, boolean airplaneOn) {
        this.wifiOn = wifiOn;
        this.mobileOn = mobileOn;
        this.airplaneOn = airplaneOn;
    }
}
