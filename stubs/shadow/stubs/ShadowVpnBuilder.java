/*
 * Stand-in for the device's VPN facility, set in robolectric.properties. Under Robolectric, establish() gives
 * null and the String overloads throw; this Builder takes the settings and hands out a real descriptor, the
 * read end of a pipe whose write end, {@link #device}, is where the device's apps send their packets.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static ParcelFileDescriptor device;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        if (device != null) {
            device.close();
        }
        device = pipe[1];
        return pipe[0];
    }
}
