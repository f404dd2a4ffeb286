/*
 * Checks that, with a companion order registered, each connected device joins every channel whose
 * row names it, and that a device named in no row is never connected.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.SolmeLor.stubs.CompanionProvider;
import com.SolmeLor.stubs.ShadowPairedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

/** Channels in the companion app's order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPairedDevice.class)
public class CompanionOrderTest extends DeviceHarness {

    @Test
    public void devicesJoinTheChannelsThatNameThem() throws Exception {
        // Channel 0 is the rifle butt (target 2), channel 1 the rifle bolt (target 3).
        CompanionProvider.register("ForceTubeVR 1563", "ForceTubeVR 1042\nForceTubeVR 1563");
        // The device named in no channel comes first, so the pass has passed it once the others connect.
        start(false, 0, "ForceTubeVR 2084", "ForceTubeVR 1042", "ForceTubeVR 1563");
        // start waits for no device here, so this waits up to 15 s for device 1 to have a socket
        // and for device 2 to connect.
        until(() -> device(1).socket() != null && device(2).socket() != null && device(2).socket().isConnected(), 15000);
        Thread.sleep(1200);

        // ForceTubeVR 2084 appears in no row, so it never gets a socket.
        assertNull(device(0).socket());
        assertEquals(Set.of(2), kickReaches(2));
        // ForceTubeVR 1563 is named in both rows, so target 3 reaches it as well as 1042.
        assertEquals(Set.of(1, 2), kickReaches(3));
    }
}
