/*
 * Robolectric tests of MainActivity's preference screen against StubDevice, which setUp installs
 * before any activity starts. Each test builds a fresh activity with start() and changes the
 * preferences either by a click or by calling the change listener directly. The tests then check
 * StubDevice's enable count and mobile data value, toasts, dialogs, and the services and
 * activities that were started. sendNetworkState is static so that BackgroundServiceTest can send
 * the same Wi-Fi broadcasts. The rating test reads and writes the rater's own preferences file.
 */
package com.caltaren.smartwifihotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private StubDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Must come before start(), so the activity finds StubDevice's managers.
        device = StubDevice.install(app);
    }

    /**
     * Each call builds a new activity, so the rating test counts one launch per call. Idling
     * delivers the sticky hotspot state and any posted work.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Preference pref(String key) {
        return activity.getPreferenceScreen().findPreference(key);
    }

    private boolean checked(String key) {
        return ((SwitchPreference) pref(key)).isChecked();
    }

    /**
     * Goes through the preference's own click handling, so a switch toggles and its listener runs.
     * Idling delivers the broadcasts that result.
     */
    private void click(String key) {
        pref(key).performClick(activity.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls the listener without going through the preference, so only its return value and side
     * effects are seen.
     */
    private boolean change(String key, Object value) {
        return activity.onPreferenceChange(pref(key), value);
    }

    /**
     * Builds a Wi-Fi NetworkInfo in the given state and broadcasts it to every registered receiver
     * of the app, then idles to deliver it.
     */
    static void sendNetworkState(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsHotspotOffDeviceNameAndEmptyPassword() {
        start();
        assertEquals(7, activity.getPreferenceScreen().getPreferenceCount());
        assertFalse(checked("switchHotspot"));
        assertEquals(MainActivity.getDeviceName(), pref("editTextNetworkName").getSummary());
        assertEquals("<empty>", pref("editTextPassword").getSummary());
    }

    @Test
    public void hotspotSwitchEnablesTheConfiguredHotspotAndDisablesIt() {
        // The trailing space in the name is expected to be trimmed in the configuration.
        prefs.edit().putString("editTextNetworkName", "Cafe Net ").putString("editTextPassword", "secret123").commit();
        start();

        click("switchHotspot");
        WifiConfiguration config = device.hotspot.enabledWith;
        assertEquals("Cafe Net", config.SSID);
        assertEquals("secret123", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(checked("switchHotspot"));
        // The progress dialog shown while enabling is no longer showing once the broadcasts have
        // been idled.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mainActivity_enablingWifiHotspot), shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());

        // Already on: nothing is sent.
        assertTrue(change("switchHotspot", true));
        // Still one enable: the change to true for a hotspot that is already on sends nothing.
        assertEquals(1, device.hotspot.enables);

        click("switchHotspot");
        assertFalse(checked("switchHotspot"));
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, device.hotspot.getWifiApState());

        // A blank password is cleared, and the hotspot then comes on open.
        assertFalse(change("editTextPassword", " "));
        click("switchHotspot");
        // With no password the configuration uses KeyMgmt NONE instead of WPA_PSK.
        assertTrue(device.hotspot.enabledWith.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void networkNameAndPasswordRulesRejectBadValues() {
        start();
        EditTextPreference name = (EditTextPreference) pref("editTextNetworkName");
        // A name of spaces only is refused with a toast; the next case shows that a valid name is
        // stored trimmed.
        assertFalse(change("editTextNetworkName", "   "));
        assertEquals(app.getString(R.string.mainActivity_networkNameCanNotBeBlank), ShadowToast.getTextOfLatestToast());
        assertTrue(change("editTextNetworkName", " Home "));
        assertEquals("Home", name.getSummary());

        EditTextPreference password = (EditTextPreference) pref("editTextPassword");
        // Seven characters, one short of the eight required.
        assertFalse(change("editTextPassword", "seven77"));
        assertEquals(app.getString(R.string.mainActivity_passwordShouldBeAtLeast8Letters), ShadowToast.getTextOfLatestToast());
        password.setText("secret123");
        // An empty password is refused as a value, but the listener clears the text to null itself
        // and the summary shows "<empty>".
        assertFalse(change("editTextPassword", ""));
        assertNull(password.getText());
        assertEquals("<empty>", password.getSummary());
    }

    @Test
    public void mobileDataFollowsTheHotspotOnlyWithItsSwitches() {
        start();
        // On, then off, with switch1 and switch2 off: mobile data is never touched, so it stays
        // null.
        click("switchHotspot");
        click("switchHotspot");
        assertNull(device.mobileData.enabled);

        ((SwitchPreference) pref("switch1")).setChecked(true);
        click("switchHotspot");
        assertTrue(device.mobileData.enabled);

        ((SwitchPreference) pref("switch2")).setChecked(true);
        click("switchHotspot");
        // The click turns the hotspot off, and with switch2 on that turns mobile data off.
        assertFalse(device.mobileData.enabled);

        // Turned on elsewhere while the screen was away: returning shows it, but the replayed
        // state is no change and switches no mobile data.
        controller.pause();
        device.hotspot.setWifiApEnabled(null, true);
        controller.resume();
        assertTrue(checked("switchHotspot"));
        assertFalse(device.mobileData.enabled);
    }

    @Test
    public void lostWifiRestartsTheHotspotOnceAfterTenSeconds() {
        // Set before start(), so the screen reads switch3 as on.
        prefs.edit().putBoolean("switch3", true).commit();
        start();
        sendNetworkState(NetworkInfo.State.CONNECTED);
        // The SSID recorded is the one StubDevice reports.
        assertEquals(device.hotspot.getConnectionInfo().getSSID(), HotSpotManager.lastConnectedSSID);

        sendNetworkState(NetworkInfo.State.DISCONNECTED);
        sendNetworkState(NetworkInfo.State.DISCONNECTED);
        // Nine seconds is short of the ten-second delay, so nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, device.hotspot.enables);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Nineteen seconds in all, yet only one enable, because the second disconnect scheduled
        // nothing.
        assertEquals(1, device.hotspot.enables);
    }

    @Test
    public void autoStartSwitchTogglesTheBootReceiverWhichStartsHotspotAndService() {
        start();
        // The boot receiver's component, whose enabled state switchAutoStart sets.
        ComponentName boot = new ComponentName(app, OnBootLauncher.class);
        click("switchAutoStart");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        // Cleared so the next started service is the one the boot receiver starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The boot receiver's direct start of the hotspot, the first enable in this test.
        assertEquals(1, device.hotspot.enables);
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        click("switchAutoStart");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void feedbackMenuItemMailsWithAppNameAndVersion() {
        start();
        // This menu item opens the feedback mail.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // App name and the test build's version name, joined by a space.
        assertEquals("Smart WiFi Hotspot 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void ratingPromptWaitsForDaysAndLaunchesAndStopsWhenAnswered() {
        // The days have passed: only the launches hold it back.
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).commit();
        // Six launches give count 6 < 7, so no dialog appears even though three days have passed.
        for (int launch = 1; launch <= 6; launch++) {
            start();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Seven launches, but only two days.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(2).toMillis()).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).commit();
        // The eighth launch meets both limits.
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // "Rate" sets the flag and opens the store link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.caltaren.smartwifihotspot", store.getDataString());
        start();
        // The same dialog is still the latest, so the next launch made no new one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Asked again from scratch, "never" stops it too.
        rater.edit().putBoolean("dontshowagain", false).putLong("launch_count", 6).commit();
        start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // "Never" sets the same flag without opening the store.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        start();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

}
