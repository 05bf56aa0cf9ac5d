package com.caltaren.smartwifihotspot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the hotspot and mobile data switches, which the framework keeps hidden, by reflection.
 * Its members are static so that the screen, the background service and the boot receiver share
 * one state; each of them creates an instance first to hand in a context.
 */
public class HotSpotManager {

    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;

    // SSID of the last Wi-Fi connection; null once it is lost, so a restart is scheduled only once.
    public static String lastConnectedSSID;

    public static Handler mHandler;

    // Starts the hotspot again; null makes the framework use the configuration saved last.
    public static final Runnable startHotspotTask = new Runnable() {
        @Override
        public void run() {
            setWifiApEnabled(null, true);
        }
    };


    public HotSpotManager(Context context) {
        // The application context outlives the screen or service that hands it in.
        Context app = context.getApplicationContext();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Hotspot states come as 10 to 14 on some versions and 0 to 4 on others; both map to the enum
     * by their order. A failed call gives WIFI_AP_STATE_FAILED.
     */
    public static WifiApState getWifiApState() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int state = (Integer) method.invoke(wifiManager);
            return WifiApState.values()[state % 10];
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }


    public static void setWifiApConfiguration(WifiConfiguration config) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            method.invoke(wifiManager, config);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }


    public static void setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, config, enabled);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }


    /**
     * ConnectivityManager keeps the connectivity service in its field mService, and that service
     * has the hidden setMobileDataEnabled. Failures go to the caller, whose catches this throws clause
     * keeps.
     */
    public static void SetMobileDataEnabled(boolean enabled) throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Field serviceField = connectivityManager.getClass().getDeclaredField("mService");
        serviceField.setAccessible(true);
        Object service = serviceField.get(connectivityManager);
        Method method = service.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
        method.setAccessible(true);
        method.invoke(service, enabled);
    }


    public static void setCurrentSSID() {
        lastConnectedSSID = wifiManager.getConnectionInfo().getSSID();
    }

}
