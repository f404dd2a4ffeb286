/*
 * Checks the channel order that getInstance gives when asked to prefer the pistol, then that stop
 * resets and closes every device. Name order runs pistolChannelsAreGivenFirst before
 * stopSendsBothResetsAndClosesEachDevice, which matters because stop ends the shared instance's
 * links for any test after it.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.SolmeLor.stubs.ShadowPairedDevice;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

/** Channels given in turn with preferPistolForChannelOrder; stop comes last. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPairedDevice.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PistolOrderAndStopTest extends DeviceHarness {

    @Before
    public void connect() throws Exception {
        start(true, 3, "ForceTubeVR 1042", "ForceTubeVR 1563", "ForceTubeVR 2084");
    }

    @Test
    public void pistolChannelsAreGivenFirst() throws Exception {
        // With preferPistol, the first two devices take targets 4 and 5, and the third gets target
        // 2, channel 0.
        assertEquals(Set.of(0), kickReaches(4));
        assertEquals(Set.of(1), kickReaches(5));
        assertEquals(Set.of(2), kickReaches(2));
    }

    @Test
    public void stopSendsBothResetsAndClosesEachDevice() throws Exception {
        instance.stop();
        // Waits up to 7 s for the last device to disconnect; each device should then hold the kick
        // reset and the rumble reset and nothing else.
        until(() -> !device(2).socket().isConnected(), 7000);
        for (int i = 0; i < 3; i++) {
            assertFalse(device(i).socket().isConnected());
            assertArrayEquals(new byte[]{42, -80, 0, 0, 42, -80, 1, 0}, device(i).received());
        }
    }
}
