/*
 * Runs the hotspot and mobile data switches from one receiver, which onCreate registers and
 * onDestroy removes. Wi-Fi network changes record the connected SSID. When the connection is lost
 * and switch3 is on, they schedule a hotspot start on HotSpotManager's shared handler. Hotspot
 * state changes turn mobile data on when the hotspot is enabled and switch1 is on, and off when it
 * is disabled and switch2 is on. The preferences are read again on every broadcast, so a change
 * made on the screen takes effect without restarting the service.
 */
package com.caltaren.smartwifihotspot;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Does MainActivity's hotspot work while the screen is not in front, reading the switches from
 * the preferences that the screen writes.
 */
public class BackgroundService extends Service {

    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver;


    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding gives no interface.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // After a boot the screen never ran, so nothing else has handed HotSpotManager a context.
        new HotSpotManager(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Read on each broadcast rather than once, so the latest switch values apply.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.State state = networkInfo.getState();

                    // Only CONNECTED and DISCONNECTED act; states such as connecting change
                    // nothing.
                    if (state == NetworkInfo.State.CONNECTED) {
                        HotSpotManager.setCurrentSSID();
                    } else if (state == NetworkInfo.State.DISCONNECTED && prefs.getBoolean("switch3", false)) {
                        // One pending start at most, as on the screen.
                        if (HotSpotManager.lastConnectedSSID != null) {
                            HotSpotManager.mHandler.removeCallbacks(HotSpotManager.startHotspotTask);
                            HotSpotManager.mHandler.postDelayed(HotSpotManager.startHotspotTask, 10 * 1000);
                        }
                        // Cleared only in this branch, so with switch3 off the last SSID stays
                        // recorded.
                        HotSpotManager.lastConnectedSSID = null;
                    }
                    // Network broadcasts never reach the hotspot handling below.
                    return;
                }

                // Registering replays the sticky hotspot state, which must toggle nothing.
                if (isInitialStickyBroadcast()) {
                    return;
                }

                // Maps both numbering schemes onto the Wi-Fi constants. For example, 13 % 10 = 3 =
                // WIFI_STATE_ENABLED and 11 % 10 = 1 = WIFI_STATE_DISABLED. A missing extra gives
                // 0, which matches neither branch.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) % 10;

                // The enabling and disabling states fall through and switch nothing.
                if (wifiState == WifiManager.WIFI_STATE_ENABLED && prefs.getBoolean("switch1", false)) {
                    setMobileDataEnabled(true);
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED && prefs.getBoolean("switch2", false)) {
                    setMobileDataEnabled(false);
                }
            }
        };

        // The first delivery after this call is the sticky replay that the check above skips.
        registerReceiver(receiver, filter);
    }


    /**
     * Reflection failures are printed and swallowed, so one failed switch leaves the receiver
     * registered and working.
     */
    private static void setMobileDataEnabled(boolean enabled) {
        try {
            HotSpotManager.SetMobileDataEnabled(enabled);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        // Without this the receiver would stay registered after the service is destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

}
