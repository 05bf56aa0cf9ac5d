/*
 * Shows a preference screen for switching a wifi hotspot on and off, naming it, setting its
 * password, enabling a boot receiver, and choosing how mobile data and hotspot restarts follow
 * wifi events. onCreate loads one of two preference XML files by SDK level, so the toggles are
 * SwitchPreference from ICE_CREAM_SANDWICH on and CheckBoxPreference before, and every read
 * repeats that check. While the screen is visible, onResume stops BackgroundService and registers
 * a receiver that keeps the toggle, a progress dialog and mobile data in step with hotspot
 * broadcasts; onPause unregisters it and starts the service again. onPreferenceChange validates
 * edits, and hotspot changes go to static HotSpotManager calls.
 */
package com.caltaren.smartwifihotspot;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

@SuppressWarnings("deprecation")
public class MainActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Declared as Preference because their concrete class depends on which XML onCreate loaded;
     * each cast below must use the same SDK test as that load or it throws ClassCastException.
     */
    private Preference switchWifiHotspot, switchMobileDataOn, switchMobileDataOff, switchRestartOnWifiLost, switchAutoStart;
    private BroadcastReceiver receiver;
    /**
     * Constructed in onCreate ahead of the static HotSpotManager calls there; the rest of this
     * class reaches HotSpotManager only through its static members.
     */
    private HotSpotManager hotspotManager;

    private EditTextPreference editTextNetworkName;
    private EditTextPreference editTextPassword;

    /**
     * At most one dialog is tracked: LaunchRingDialog dismisses the previous one before showing
     * another, and the receiver and onDestroy close it.
     */
    private ProgressDialog ringProgressDialog;

    /**
     * Cleared by the first delivery of each action and never set again, so only the first receiver
     * registered by this activity instance skips a delivery.
     */
    private boolean is_first_WIFI_AP_STATE_CHANGED = true;
    private boolean is_first_NETWORK_STATE_CHANGED_ACTION = true;


    /**
     * Builds the default hotspot name: manufacturer "samsung" with model "SM-G900F" gives "Samsung
     * SM-G900F", while a model already starting with the manufacturer, such as "samsung-x", is
     * used alone as "Samsung-x". The prefix test is case-sensitive, so "Samsung" with "samsung-x"
     * yields "Samsung samsung-x".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input and otherwise upper-cases only the first character, so
     * "lge" becomes "Lge" and "LGE" is returned unchanged.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }


    /**
     * The receiver registered in onResume is unregistered before BackgroundService is started, and
     * onResume stops the service again, so the two alternate with the screen's visibility.
     */
    @Override
    protected void onPause() {

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        //start service
        Intent intent = new Intent(this, BackgroundService.class);
        getApplicationContext().startService(intent);


        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // No receiver is left to dismiss the dialog, which would leak with this window.
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * A new receiver is built and registered on every resume; the one from the previous resume was
     * already unregistered in onPause.
     */
    @Override
    protected void onResume() {

        //stop service
        Intent intent = new Intent(this, BackgroundService.class);
        getApplicationContext().stopService(intent);


        IntentFilter filter = new IntentFilter();

        // The hotspot action is a literal string because WifiManager does not expose it as a
        // public constant.
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {


                // Only the two actions added to the filter arrive here.
                switch (intent.getAction()) {

                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:

                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                        // STATE CAN BE CONNECTED OR DISCONNECTED NOT ONLY IF CONNECTED
                        NetworkInfo.State state = networkInfo.getState();

                        if (state == NetworkInfo.State.CONNECTED) {
                            HotSpotManager.setCurrentSSID();
                        }


                        boolean bRestartOnWifiLost;

                        // The restart option is read at each delivery, so toggling it takes effect
                        // without registering the receiver again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            bRestartOnWifiLost = ((SwitchPreference) switchRestartOnWifiLost).isChecked();
                        } else {
                            bRestartOnWifiLost = ((CheckBoxPreference) switchRestartOnWifiLost).isChecked();
                        }

                        if (bRestartOnWifiLost) {

                            // Same skip as above, but for the first network-state delivery after
                            // onCreate.
                            if (is_first_NETWORK_STATE_CHANGED_ACTION) {
                                is_first_NETWORK_STATE_CHANGED_ACTION = false;
                                break;
                            }

                            // A disconnect schedules a restart only when lastConnectedSSID is set;
                            // clearing it afterwards means further DISCONNECTED deliveries
                            // schedule nothing until it is set again.
                            if (state == NetworkInfo.State.DISCONNECTED) {
                                if (HotSpotManager.lastConnectedSSID != null) {

                                    // Removing any pending start before posting keeps at most one
                                    // queued, so two disconnects 3 seconds apart start the hotspot
                                    // once, 10 seconds after the second.
                                    HotSpotManager.mHandler.removeCallbacks(HotSpotManager.startHotspotTask);

                                    HotSpotManager.mHandler.postDelayed(HotSpotManager.startHotspotTask, 10 * 1000); // waiting 10 seconds to start again
                                }

                                HotSpotManager.lastConnectedSSID = null;
                            }
                        }
                        // Cleared with the option off too, so turning it on later skips no real
                        // disconnect.
                        is_first_NETWORK_STATE_CHANGED_ACTION = false;
                        break;

                    case "android.net.wifi.WIFI_AP_STATE_CHANGED":


                        // Skips the first AP-state delivery, which registerReceiver can replay at
                        // once for this sticky action; onCreate has set the switch already. Each
                        // later onResume replays it too: isInitialStickyBroadcast() below keeps
                        // that from reopening a dialog or toggling mobile data, while the switch
                        // and a dialog left from before still follow the state.
                        if (is_first_WIFI_AP_STATE_CHANGED) {
                            is_first_WIFI_AP_STATE_CHANGED = false;
                            break;
                        }


                        // A missing extra reads as 0. With the WifiManager states 0 to 4
                        // (DISABLING, DISABLED, ENABLING, ENABLED, UNKNOWN), 13 % 10 = 3 is
                        // handled as ENABLED, 11 as DISABLED, 0 opens the disabling dialog, and 14
                        // reduces to UNKNOWN and takes the default branch.
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

                        // hotspot states may be reported offset by 10, so reduce them to the plain wifi state values
                        switch (wifiState % 10) {


                            case WifiManager.WIFI_STATE_DISABLING:

                                // The progress dialog opens only for live transitions, not for a
                                // replayed sticky state.
                                if (!isInitialStickyBroadcast())
                                    LaunchRingDialog(MainActivity.this, getString(R.string.mainActivity_pleaseWait), getString(R.string.mainActivity_disablingWifiHotspot));

                                break;

                            case WifiManager.WIFI_STATE_DISABLED:

                                Boolean bMobileDataOff;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    ((SwitchPreference) switchWifiHotspot).setChecked(false);
                                    bMobileDataOff = ((SwitchPreference) switchMobileDataOff).isChecked();
                                } else {
                                    ((CheckBoxPreference) switchWifiHotspot).setChecked(false);
                                    bMobileDataOff = ((CheckBoxPreference) switchMobileDataOff).isChecked();
                                }

                                onContentChanged();//refresh the preference list

                                // Any reflection exception that SetMobileDataEnabled declares is
                                // only printed; the toggle has already been updated and the dialog
                                // is still dismissed below.
                                if (bMobileDataOff && !isInitialStickyBroadcast()) {
                                    try {
                                        HotSpotManager.SetMobileDataEnabled(false);
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (NoSuchFieldException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Dismissed once a final state arrives, closing the dialog opened
                                // for DISABLING.
                                if (ringProgressDialog != null)
                                    ringProgressDialog.dismiss();

                                break;

                            case WifiManager.WIFI_STATE_ENABLING:

                                if (!isInitialStickyBroadcast())
                                    LaunchRingDialog(MainActivity.this, getString(R.string.mainActivity_pleaseWait), getString(R.string.mainActivity_enablingWifiHotspot));

                                break;

                            case WifiManager.WIFI_STATE_ENABLED:

                                Boolean bMobileDataOn;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    ((SwitchPreference) switchWifiHotspot).setChecked(true);
                                    bMobileDataOn = ((SwitchPreference) switchMobileDataOn).isChecked();
                                } else {
                                    ((CheckBoxPreference) switchWifiHotspot).setChecked(true);
                                    bMobileDataOn = ((CheckBoxPreference) switchMobileDataOn).isChecked();
                                }

                                onContentChanged();//refresh the preference list

                                // Mirrors the disabled branch: mobile data is switched on only
                                // when the user chose it and the state is not a replayed sticky
                                // one.
                                if (bMobileDataOn && !isInitialStickyBroadcast()) {
                                    try {
                                        HotSpotManager.SetMobileDataEnabled(true);
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (NoSuchFieldException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (ringProgressDialog != null)
                                    ringProgressDialog.dismiss();

                                break;

                            // Any other reduced value, such as 4 for an unknown state, only closes
                            // a pending dialog and leaves the toggle as it was.
                            default:

                                if (ringProgressDialog != null)
                                    ringProgressDialog.dismiss();

                                break;
                        }

                        break;
                }

            }
        };

        registerReceiver(receiver, filter);

        super.onResume();
    }


    /**
     * The preference XML must be loaded before any findPreference call, and every key looked up
     * here must exist in both XML files, or the lookup returns null and the listener calls below
     * fail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hotspotManager = new HotSpotManager(this);

        AppRater.app_launched(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            addPreferencesFromResource(R.xml.preferences_new);
        } else {
            addPreferencesFromResource(R.xml.preferences_old);
        }


        PreferenceScreen prefScreen = getPreferenceScreen();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switchWifiHotspot = ((SwitchPreference) prefScreen.findPreference("switchHotspot"));
        } else {
            switchWifiHotspot = ((CheckBoxPreference) prefScreen.findPreference("switchHotspot"));
        }

        editTextNetworkName = (EditTextPreference) prefScreen.findPreference("editTextNetworkName");
        editTextPassword = (EditTextPreference) prefScreen.findPreference("editTextPassword");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switchAutoStart = ((SwitchPreference) prefScreen.findPreference("switchAutoStart"));
        } else {
            switchAutoStart = ((CheckBoxPreference) prefScreen.findPreference("switchAutoStart"));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switchMobileDataOn = ((SwitchPreference) prefScreen.findPreference("switch1"));
        } else {
            switchMobileDataOn = ((CheckBoxPreference) prefScreen.findPreference("switch1"));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switchMobileDataOff = ((SwitchPreference) prefScreen.findPreference("switch2"));
        } else {
            switchMobileDataOff = ((CheckBoxPreference) prefScreen.findPreference("switch2"));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switchRestartOnWifiLost = ((SwitchPreference) prefScreen.findPreference("switch3"));
        } else {
            switchRestartOnWifiLost = ((CheckBoxPreference) prefScreen.findPreference("switch3"));
        }


        // Only these four preferences get the listener; the mobile data and restart switches are
        // read directly by the receiver when broadcasts arrive, so their changes need no handling.
        switchWifiHotspot.setOnPreferenceChangeListener(this);
        editTextNetworkName.setOnPreferenceChangeListener(this);
        editTextPassword.setOnPreferenceChangeListener(this);
        switchAutoStart.setOnPreferenceChangeListener(this);


        // On first run no name is stored, so the device name is shown and saved through setText;
        // UpdateWifiHotspot later relies on a stored name existing.
        if (editTextNetworkName.getText() == null) {
            editTextNetworkName.setSummary(getDeviceName());
            editTextNetworkName.setText(getDeviceName());
        } else {

            UpdateNetworkNameSummary(
                    editTextNetworkName.getSharedPreferences()
                            .getString(editTextNetworkName.getKey(), getDeviceName())
            );
        }


        // With no password stored, the summary shows the formatted empty marker and the stored
        // value stays null, which UpdateWifiHotspot turns into an open network.
        if (editTextPassword.getText() == null) {
            UpdatePasswordSummary(String.format(getString(R.string.mainActivity_empty), "<", ">"));
            editTextPassword.setText(null);
        } else {

            UpdatePasswordSummary(
                    editTextPassword.getSharedPreferences()
                            .getString(editTextPassword.getKey(), null)
            );
        }


        // The toggle is checked only for ENABLED; ENABLING, DISABLING and FAILED all show it
        // unchecked until a broadcast updates it.
        WifiApState wifiState = HotSpotManager.getWifiApState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((SwitchPreference) switchWifiHotspot).setChecked(
                    wifiState == WifiApState.WIFI_AP_STATE_ENABLED
            );
        } else {
            ((CheckBoxPreference) switchWifiHotspot).setChecked(
                    wifiState == WifiApState.WIFI_AP_STATE_ENABLED
            );
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * The action_settings item opens feedback through AppRater; a NameNotFoundException is only
     * printed and the item still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == R.id.action_settings) {


            try {
                AppRater.OpenFeedback(this);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * Returning true lets the preference store newValue; returning false keeps the old stored
     * value. This runs before storage, so SharedPreferences reads made from here still see the
     * previous value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        switch (preference.getKey()) {

            case "switchHotspot":

                Boolean value = Boolean.valueOf(newValue.toString());
                WifiApState wifiState = HotSpotManager.getWifiApState();

                // Skips requests already met or in progress, such as switching on while ENABLING;
                // a FAILED state falls through and tries again. The method still returns true, so
                // the toggle shows the new value until a broadcast sets it.
                if ((value && wifiState == WifiApState.WIFI_AP_STATE_ENABLING)
                        || (value && wifiState == WifiApState.WIFI_AP_STATE_ENABLED)
                        || (!value && wifiState == WifiApState.WIFI_AP_STATE_DISABLING)
                        || (!value && wifiState == WifiApState.WIFI_AP_STATE_DISABLED)) {
                    break;
                }
                UpdateWifiHotspot(value);

                break;
            case "editTextNetworkName":


                // The trimmed name must be non-empty, so "   " is rejected with a toast; an
                // accepted value is stored untrimmed, and UpdateWifiHotspot trims it again when
                // reading it.
                String valueNetworkName = newValue.toString().trim();
                if (valueNetworkName.length() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mainActivity_networkNameCanNotBeBlank), Toast.LENGTH_SHORT).show();
                    return false;
                }

                // A new name reaches the hotspot only at its next enable, since UpdateWifiHotspot
                // reads the stored preference.
                UpdateNetworkNameSummary(valueNetworkName);

                break;
            case "editTextPassword":

                // Length is counted after trimming, so " abcdefg " counts 7 and is rejected; a
                // blank entry clears the stored password and returns false so the blank text
                // itself is not saved.
                String valuePassword = newValue.toString().trim();

                int passwordLength = valuePassword.length();

                if (passwordLength == 0) {
                    UpdatePasswordSummary(String.format(getString(R.string.mainActivity_empty),"<", ">"));
                    editTextPassword.setText(null);
                    return false;
                } else if (passwordLength < 8) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mainActivity_passwordShouldBeAtLeast8Letters), Toast.LENGTH_SHORT).show();
                    return false;
                }

                UpdatePasswordSummary(valuePassword);


                break;
            // The listener is attached to four keys only, so these four cases cover every call.
            case "switchAutoStart":

                UpdateAutoStart(Boolean.valueOf(newValue.toString()));

                break;
        }


        return true;
    }


    /**
     * A null argument does nothing; false disables with no configuration; true builds a
     * configuration from the stored name and password, saves it with setWifiApConfiguration and
     * then enables the hotspot with it.
     */
    private void UpdateWifiHotspot(Boolean newValue) {


        if (newValue != null) {


            if (newValue == false) {

                HotSpotManager.setWifiApEnabled(null, false);


            } else {


                WifiConfiguration myConfig = new WifiConfiguration();


                // onCreate stores a default name on first run, so a value is present for trim()
                // here.
                myConfig.SSID = editTextNetworkName.getSharedPreferences()
                        .getString(editTextNetworkName.getKey(), null)
                        .trim();


                String password = editTextPassword.getSharedPreferences()
                        .getString(editTextPassword.getKey(), null);


                // A null or blank password yields an open network with KeyMgmt.NONE; otherwise
                // WPA_PSK uses the trimmed password as preSharedKey. For a blank one preSharedKey
                // is still set to "" while key management stays NONE.
                if (password != null) {
                    password = password.trim();
                    myConfig.preSharedKey = password;
                }


                if (password == null || password.length() == 0) {
                    myConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                } else {
                    myConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                }


                myConfig.status = WifiConfiguration.Status.ENABLED;
                myConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                myConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                myConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                myConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                myConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                myConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);


                // The configuration is saved before enabling, and the same object is passed to
                // both calls.
                HotSpotManager.setWifiApConfiguration(myConfig);
                HotSpotManager.setWifiApEnabled(myConfig, true);

            }

        }

    }


    private void UpdateNetworkNameSummary(String newValue) {
        editTextNetworkName.setSummary(newValue);

    }


    private void UpdatePasswordSummary(String newValue) {
        editTextPassword.setSummary(newValue);
    }


    /**
     * Turns the OnBootLauncher component on or off through the package manager, a setting that
     * outlives the process; DONT_KILL_APP keeps this app running while it changes. Both branches
     * target the same component and differ only in the state.
     */
    private void UpdateAutoStart(boolean bAutoStart) {

        if (bAutoStart) {

            ComponentName receiver = new ComponentName(this, OnBootLauncher.class);
            PackageManager pm = this.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

        } else {

            ComponentName receiver = new ComponentName(this, OnBootLauncher.class);
            PackageManager pm = this.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

    }


    /**
     * Dismisses any previous dialog first so only one is tracked, then shows an indeterminate one
     * the user cannot cancel; only state broadcasts, onDestroy or another call close it.
     */
    public void LaunchRingDialog(final Context context, final String title, final String message) {

        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }

        ringProgressDialog = ProgressDialog.show(context, title, message, true);
        ringProgressDialog.setCancelable(false);
    }


}
