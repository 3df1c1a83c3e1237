/*
 * Stand-in for the system UI's part in a Quick Settings tile, set in robolectric.properties: Robolectric leaves
 * startActivityAndCollapse(PendingIntent) to a system service that it lacks; the system UI sends the intent.
 */
package stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowSystemTile extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
