// Test-only stand-in for the phone's hotspot and mobile data switch (see the README).
package com.caltaren.smartwifihotspot;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the phone's hotspot and mobile data switch, which Android 15 under Robolectric
 * lacks: a WifiManager with the hidden setWifiApEnabled, and a ConnectivityManager whose mService
 * has the hidden setMobileDataEnabled. They keep the state and send the broadcasts a phone sends.
 */
public class StubDevice {

    public final Hotspot hotspot;
    public final MobileData mobileData = new MobileData();


    /** Puts both in the application context, where every context of the app finds them. */
    public static StubDevice install(Application application) {
        return new StubDevice(application);
    }


    private StubDevice(Application application) {
        hotspot = new Hotspot(application);
        ShadowContextImpl context = Shadow.extract(application.getBaseContext());
        context.setSystemService(Context.WIFI_SERVICE, hotspot);
        context.setSystemService(Context.CONNECTIVITY_SERVICE, new Connectivity(application, mobileData));
    }


    public static class Hotspot extends WifiManager {

        private final Context context;
        private int apState;

        // What the last enable used, and how many there were.
        public WifiConfiguration enabledWith;
        public int enables;

        Hotspot(Context context) {
            super(context, new IWifiManager.Default(), Looper.getMainLooper());
            this.context = context;
            // A phone always has a sticky hotspot state for a new receiver.
            send(WIFI_AP_STATE_DISABLED);
        }

        public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            if (enabled) {
                enables++;
                enabledWith = config != null ? config : getWifiApConfiguration();
                send(WIFI_AP_STATE_ENABLING);
                send(WIFI_AP_STATE_ENABLED);
            } else {
                send(WIFI_AP_STATE_DISABLING);
                send(WIFI_AP_STATE_DISABLED);
            }
            return true;
        }

        @Override
        public int getWifiApState() {
            return apState;
        }

        private void send(int state) {
            apState = state;
            Intent intent = new Intent(WIFI_AP_STATE_CHANGED_ACTION);
            intent.putExtra(EXTRA_WIFI_STATE, state);
            context.sendStickyBroadcast(intent);
        }
    }


    public static class MobileData {

        // Null until something switches it.
        public Boolean enabled;

        public void setMobileDataEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }


    static class Connectivity extends ConnectivityManager {

        // Found by HotSpotManager by reflection, as the framework's own field is on a phone.
        private final MobileData mService;

        Connectivity(Context context, MobileData mobileData) {
            super(context, new IConnectivityManager.Default());
            mService = mobileData;
        }
    }

}
