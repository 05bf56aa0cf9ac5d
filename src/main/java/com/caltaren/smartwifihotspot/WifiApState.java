/*
 * Hotspot states returned by HotSpotManager.getWifiApState and compared in MainActivity.
 */
package com.caltaren.smartwifihotspot;

public enum WifiApState {

    WIFI_AP_STATE_DISABLING,
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLING,
    WIFI_AP_STATE_ENABLED,
    WIFI_AP_STATE_FAILED

}
