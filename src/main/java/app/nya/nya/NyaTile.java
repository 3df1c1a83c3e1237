/*
 * Quick Settings tile that mirrors and toggles the VPN. It shows the connected state from
 * VpnState, stops the service when clicked while connected or connecting, and otherwise starts it
 * when VPN consent is already held and a profile file exists. When it cannot start, it opens
 * MainActivity and collapses the panel, leaving consent and profile setup to the app.
 */
package app.nya.nya;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import unnamed.hf0;

public final class NyaTile extends TileService {
    @Override
    public void onStartListening() {
        this.refresh();
    }

    private void refresh() {
        Tile tile = this.getQsTile();
        if (tile != null) {
            // Only connected gets state 2; connecting is drawn the same as disconnected.
            tile.setState(hf0.a(VpnState.INSTANCE.getState(), "connected") ? 2 : 1);
        }

        tile = this.getQsTile();
        if (tile != null) {
            // updateTile pushes the state set above to the system UI; setting it alone does not
            // redraw the tile.
            tile.updateTile();
        }

    }

    @Override
    public void onClick() {
        boolean active = hf0.a(VpnState.INSTANCE.getState(), "connected")
                || hf0.a(VpnState.INSTANCE.getState(), "connecting");

        if (active) {
            NyaVpnService.Companion.stop(this);
            Tile tile = this.getQsTile();
            if (tile != null) {
                // The tile is updated at once rather than waiting for VpnState to report the
                // change.
                tile.setState(1);
            }

            tile = this.getQsTile();
            if (tile != null) {
                tile.updateTile();
            }
        } else {
            boolean canStart = VpnService.prepare(this) == null
                    && NyaVpnService.Companion.profileFile(this).exists();

            if (canStart) {
                NyaVpnService.Companion.start(this);
                Tile tile = this.getQsTile();
                if (tile != null) {
                    // Set to the connected look right away, although the service may still be
                    // connecting.
                    tile.setState(2);
                }

                tile = this.getQsTile();
                if (tile != null) {
                    tile.updateTile();
                }
                return;
            }

            // without permission or profile, open the app instead
            Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.getClass();
            // From API 34 startActivityAndCollapse is called with a PendingIntent; older versions
            // pass the Intent directly.
            if (Build.VERSION.SDK_INT >= 34) {
                this.startActivityAndCollapse(PendingIntent.getActivity(this, 0, i, 67108864));
            } else {
                this.startActivityAndCollapse(i);
            }
        }

    }
}
