/*
 * Checks the network type that NetworkMonitor reports from the active network's transport, and
 * what it does when it gets no connectivity manager. The monitors are built on a ServiceContext
 * that answers with the shadowed manager.
 */
package com.unity3d.player.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import host.ServiceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private int typeWith(final int transport) {
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // The capabilities go on the current active network, and a new monitor is built each time
        // so it reads them afresh.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
        return new NetworkMonitor(new ServiceContext(app, manager)).getNetworkType();
    }

    @Test
    public void reportsTheActiveNetworksType() {
        // Cellular reports 1 and Wi-Fi reports 2; with no active network info, the type is 0.
        assertEquals(1, typeWith(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(2, typeWith(NetworkCapabilities.TRANSPORT_WIFI));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, new NetworkMonitor(new ServiceContext(app, manager)).getNetworkType());
    }

    @Test
    public void withoutAManagerLogsAnErrorAndReportsNone() {
        // A plain application context gives the monitor no connectivity manager, so it logs an
        // error and reports 0 instead of failing.
        final NetworkMonitor monitor = new NetworkMonitor(app);
        assertNull(monitor.connectivityManager);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR));
        assertEquals(0, monitor.getNetworkType());
    }
}
