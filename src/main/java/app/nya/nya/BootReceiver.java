/*
 * Starts the VPN service after boot, but only when the autoBoot preference in nya_native is set,
 * VPN consent is already held and a saved profile file exists; otherwise it does nothing.
 */
package app.nya.nya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import unnamed.hf0;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startOnBoot(context, intent);
    }

    private static void startOnBoot(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // The getClass calls above throw NullPointerException on a null context or intent; any
        // action other than BOOT_COMPLETED returns here.
        if (!hf0.a(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        if (!context.getSharedPreferences("nya_native", 0).getBoolean("autoBoot", false)) {
            return;
        }
        // VpnService.prepare returns null only when consent was already given; a receiver cannot
        // show the consent dialog, so boot start is skipped otherwise.
        if (VpnService.prepare(context) == null) {
            NyaVpnService.Companion companion = NyaVpnService.Companion;
            if (companion.profileFile(context).exists()) {
                companion.start(context);
            }
        }
    }
}
