/*
 * Counts launches in a private preferences file and shows a rating dialog once both the launch
 * count and the days since the first recorded launch reach their limits. Each app_launched call
 * adds one launch and stores the first launch time if none is recorded yet, then checks both
 * limits. The dialog's "rate" and "never" buttons set a flag that makes every later app_launched
 * return at once. "Later" erases the count and the first launch time, so the wait starts over.
 * OpenFeedback works on its own and opens a mail app with a subject naming the app and its
 * version.
 */
package com.caltaren.smartwifihotspot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateUtils;

/**
 * Asks for a rating once the app has been used for a while, and opens the mail app for feedback.
 */
public class AppRater {

    /**
     * Measured from the first recorded launch, not from the previous one; three days is 3 *
     * DateUtils.DAY_IN_MILLIS added to that time.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * Compared with the count that includes the current launch, so the earliest prompt comes on
     * the seventh call.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * A file of its own, apart from the default preferences that hold the switches; the tests open
     * it by this name.
     */
    private static final String PREFERENCES = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";


    /**
     * For example, the first call stores count 1 and the current time. The seventh call, made
     * three days after that time, sees 7 >= 7 and an elapsed time of at least three days, so it
     * shows the dialog.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        // A missing count reads as 0, so the first call stores 1.
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        // Zero means no time is recorded yet, either on the first run or after "later" removed it.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        // Both values are written before the check, so a launch that shows the dialog is still
        // counted.
        prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).apply();

        // Both the days and the launches must have passed.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) {
            // Closing the dialog without a button leaves the count and the time as they are, so
            // the next launch asks again.
            showRateDialog(context, prefs);
        }
    }


    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getString(R.string.app_name);

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.appRater_title, appName))
                .setMessage(context.getString(R.string.appRater_message, appName))
                .setPositiveButton(R.string.appRater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the store opens, so coming back to the app
                        // never prompts again.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.appRater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starting the count again asks after the same wait.
                        prefs.edit().remove(LAUNCH_COUNT).remove(FIRST_LAUNCH).apply();
                    }
                })
                .setNegativeButton(R.string.appRater_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same flag as "rate", but nothing is opened.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }


    /**
     * The subject names the app and its version, so that feedback tells which build it is about.
     */
    public static void OpenFeedback(Context context) throws PackageManager.NameNotFoundException {
        // Flag 0 requests no extra package details; only versionName is read. A
        // NameNotFoundException is passed to the caller.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        // A bare mailto: with ACTION_SENDTO offers mail apps only and leaves the recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Gives, for example, "Smart WiFi Hotspot 1.0".
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + info.versionName);
        context.startActivity(intent);
    }

}
