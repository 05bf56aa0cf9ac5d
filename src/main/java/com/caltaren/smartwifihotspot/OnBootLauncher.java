package com.caltaren.smartwifihotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED while switchAutoStart has it enabled: starts the hotspot, and the
 * background service so that the other switches apply from boot on.
 */
public class OnBootLauncher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new HotSpotManager(context);
        HotSpotManager.startHotspotTask.run();

        context.startService(new Intent(context, BackgroundService.class));
    }

}
