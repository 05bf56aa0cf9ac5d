/*
 * Robolectric tests of BackgroundService. StubDevice is installed into the application and records
 * each hotspot enable and the last mobile data value. One test checks that MainActivity starts the
 * service when paused and stops it when resumed. The other drives the service alone through
 * hotspot and Wi-Fi broadcasts and checks that each switch acts only while its preference is on.
 */
package com.caltaren.smartwifihotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed at field initialisation, before any activity or service is built, so
     * HotSpotManager gets StubDevice's managers from the application context.
     */
    private final StubDevice device = StubDevice.install(app);

    @Test
    public void leavingTheScreenStartsTheServiceAndReturningStopsIt() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Takes any stop recorded during setup, so the assertion after resume() sees only the stop
        // that resume() records.
        shadowOf(app).getNextStoppedService();

        screen.pause();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        screen.resume();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Connected records an SSID, and two disconnects schedule one start at most. Idling ten
     * seconds runs that start, so each call adds one enable only while switch3 is on.
     */
    private void loseWifi() {
        MainActivityTest.sendNetworkState(NetworkInfo.State.CONNECTED);
        MainActivityTest.sendNetworkState(NetworkInfo.State.DISCONNECTED);
        MainActivityTest.sendNetworkState(NetworkInfo.State.DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /**
     * Drives StubDevice directly; idling delivers its enabling/enabled or disabling/disabled
     * broadcasts to the registered receiver.
     */
    private void switchHotspot(boolean enabled) {
        device.hotspot.setWifiApEnabled(null, enabled);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void runningServiceAppliesTheSwitchesWithoutTheScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // switch2 on: the sticky "disabled" that registering replays must not turn mobile data off.
        prefs.edit().putBoolean("switch2", true).commit();
        // create() registers the receiver; the sticky disabled state is replayed on the idle
        // below.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        ShadowLooper.idleMainLooper();
        // Still null: the replayed disabled state changed nothing, although switch2 is on.
        assertNull(device.mobileData.enabled);

        switchHotspot(true);
        loseWifi();
        // With switch1 and switch3 off, the hotspot turning on leaves mobile data alone and the
        // lost Wi-Fi starts nothing, so the one enable is switchHotspot's own.
        assertNull(device.mobileData.enabled);
        assertEquals(1, device.hotspot.enables);

        prefs.edit().putBoolean("switch1", true).putBoolean("switch3", true).commit();
        switchHotspot(false);
        // switch2, on since the start, turns data off when the hotspot is disabled.
        assertFalse(device.mobileData.enabled);
        switchHotspot(true);
        assertTrue(device.mobileData.enabled);
        loseWifi();
        // Two enables from switchHotspot(true) plus one restart after the lost Wi-Fi.
        assertEquals(3, device.hotspot.enables);

        // Unregisters the receiver, so later tests' broadcasts do not reach it.
        service.destroy();
    }

}
