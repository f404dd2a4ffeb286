/*
 * Tests the library's frames, channel targets, battery reading, research switch, settings intent
 * and reconnects against nine paired devices. Six of them pass the key check and take channels 0
 * to 5 in bonding order. Every test runs against the one instance built by the first start, so
 * tests leave devices connected, and connect drains the sockets before each test. A frame is four
 * bytes: 42, -80, then 0 for a kick or 1 for a rumble, then the power; a reset is the same frame
 * with power 0.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import com.SolmeLor.stubs.ShadowPairedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Set;

/** Channels given in turn, without preferPistolForChannelOrder and without the companion app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPairedDevice.class, ShadowPairedDevice.Link.class})
public class ForceTubeVRInterfaceTest extends DeviceHarness {
    // A rumble frame with power 0, the frame that ends a rumble.
    private static final byte[] RUMBLE_RESET = {42, -80, 1, 0};

    @Before
    public void connect() throws Exception {
        // Six devices pass the key check (521 * 2 to 7) and fill the six channels in turn; the
        // last three fail it: wrong prefix, not a number, a number that fails the check.
        start(false, 6, "ForceTubeVR 1042", "ForceTubeVR 1563", "ForceTubeVR 2084", "ForceTubeVR 2605",
                "ForceTubeVR 3126", "ForceTubeVR 3647", "ForceTubeVr 1042", "ForceTubeVR 10x2", "ForceTubeVR 1000");
    }

    @Test
    public void getInstanceConnectsEachDeviceThatPassesTheKeyCheckWithTestFrames() throws Exception {
        for (int i = 0; i < 6; i++) assertArrayEquals(FIRST_FRAMES, firstFrames[i]);
        // A later call returns the first instance, even with a different preferPistol.
        assertSame(instance, ForceTubeVRInterface.getInstance(activity, true));
    }

    @Test
    public void keyCheckRejectsWrongPrefixNonNumberAndFailingNumber() {
        // Indexes 6 to 8 are the three failing names; each device's name is the failure message.
        for (int i = 6; i < 9; i++) assertNull(devices.get(i).getName(), device(i).socket());
    }

    @Test
    public void targetsReachTheirChannelsInTurn() throws Exception {
        // Target 0 reaches all six channels, and target 1 reaches only channels 0 and 1.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), kickReaches(0));
        assertEquals(Set.of(0, 1), kickReaches(1));
        // Target n from 2 to 7 is channel n - 2, which bonding order gives to device n - 2; target
        // 8 reaches none.
        for (int target = 2; target <= 7; target++) assertEquals(Set.of(target - 2), kickReaches(target));
        assertEquals(Set.of(), kickReaches(8));
    }

    @Test
    public void sendKickSendsTheKickThenItsReset() throws Exception {
        instance.sendKick((byte) 100, 2);
        // The kick at power 100, then the same frame at power 0, all within 300 ms.
        assertArrayEquals(new byte[]{42, -80, 0, 100, 42, -80, 0, 0}, receivedAfter(0, 300));
    }

    @Test
    public void sendRumbleResetsAfterItsDuration() throws Exception {
        instance.sendRumble((byte) 90, 400, 2);
        // At 200 ms only the rumble is out; its reset is due at 400 ms and shows in the next 500
        // ms read.
        assertArrayEquals(new byte[]{42, -80, 1, 90}, receivedAfter(0, 200));
        assertArrayEquals(RUMBLE_RESET, receivedAfter(0, 500));
    }

    @Test
    public void newerRumbleIsNotCutShortByAnOlderReset() throws Exception {
        instance.sendRumble((byte) 50, 200, 2);
        Thread.sleep(50);
        instance.sendRumble((byte) 60, 800, 2);
        // The first rumble's reset would fall due about 200 ms in, after the second rumble started
        // at 50 ms, and none may appear by the read at about 550 ms; the second ends at about 850
        // ms, inside the next read at about 1150 ms.
        assertArrayEquals(new byte[]{42, -80, 1, 50, 42, -80, 1, 60}, receivedAfter(0, 500));
        assertArrayEquals(RUMBLE_RESET, receivedAfter(0, 600));
    }

    @Test
    public void sendShotSendsKickAndRumble() throws Exception {
        instance.sendShot((byte) 51, (byte) 120, 300, 2);
        // Kick and rumble frames may interleave, so only their contents are checked, not their
        // order.
        String shot = Arrays.toString(receivedAfter(0, 600));
        assertTrue(shot, shot.contains("42, -80, 0, 51, 42, -80, 0, 0"));
        assertTrue(shot, shot.contains("42, -80, 1, 120"));
        // Sixteen comma-split pieces are four frames, and the rumble reset, due 300 ms in, must
        // come last.
        assertTrue(shot, shot.endsWith("42, -80, 1, 0]") && shot.split(",").length == 16);
    }

    @Test
    public void zeroPowerSkipsThatPartOfAShot() throws Exception {
        // Kick power 0 sends no kick, and the 0 ms rumble shows no reset within 300 ms.
        instance.sendShot((byte) 0, (byte) 90, 0, 2);
        assertArrayEquals(new byte[]{42, -80, 1, 90}, receivedAfter(0, 300));
        // Rumble power 0 sends neither the rumble nor its reset.
        instance.sendShot((byte) 40, (byte) 0, 100, 2);
        assertArrayEquals(new byte[]{42, -80, 0, 40, 42, -80, 0, 0}, receivedAfter(0, 300));
    }

    @Test
    public void tempoToKickPowerScalesTheTempo() {
        assertEquals(51, instance.tempoToKickPower(0.05f));
    }

    @Test
    public void tempoToKickPowerBranches() {
        // A tempo outside the accepted range at either end gives -1, while 0.01, inside it, gives
        // 0.
        assertEquals(-1, instance.tempoToKickPower(0.2f));
        assertEquals(-1, instance.tempoToKickPower(-0.001f));
        assertEquals(0, instance.tempoToKickPower(0.01f));
    }

    @Test
    public void getBatteryPercentReadsTheFirstDevice() throws Exception {
        // Feeds one byte into what the library reads from device 0, which the watcher takes as the
        // battery level.
        shadowOf(device(0).socket()).getInputStreamFeeder().write(77);
        until(() -> instance.getBatteryPercent() == 77, 7000);
        assertEquals(77, instance.getBatteryPercent());
        // The watcher asks for the battery again before its next read.
        assertArrayEquals(new byte[]{76}, receivedAfter(0, 5500));
    }

    @Test
    public void batteryByteAbove100ReadsAs100() throws Exception {
        // 200 is above 100 and is expected to read as 100.
        shadowOf(device(0).socket()).getInputStreamFeeder().write(200);
        until(() -> instance.getBatteryPercent() == 100, 7000);
        assertEquals(100, instance.getBatteryPercent());
        assertArrayEquals(new byte[]{76}, receivedAfter(0, 5500));
    }

    @Test
    public void setActiveResearchStopsAndResumesConnecting() throws Exception {
        BluetoothDevice newcomer = ShadowPairedDevice.pair("00:00:00:00:00:10", "ForceTubeVR 4168");
        // Research is turned off before the newcomer is bonded, so the following passes must skip
        // it.
        instance.setActiveResearch(false);
        bondWith(newcomer);
        ShadowPairedDevice shadow = Shadow.extract(newcomer);
        // After 6.5 s with research off, a null socket shows the loop never tried the newcomer.
        Thread.sleep(6500);
        assertNull(shadow.socket());
        // Once research is back on, the newcomer is expected to connect within 8 s.
        instance.setActiveResearch(true);
        until(() -> shadow.socket() != null && shadow.socket().isConnected(), 8000);
        assertTrue(shadow.socket().isConnected());
    }

    @Test
    public void kickReachesEveryDeviceWhileTheLoopConnectsAnother() throws Exception {
        // Device 0's link is full, so the kick waits on it while the loop adds the newcomer.
        device(0).socket().getOutputStream().write(new byte[1024]);
        BluetoothDevice newcomer = ShadowPairedDevice.pair("00:00:00:00:00:11", "ForceTubeVR 4689");
        bondWith(newcomer);
        // This kick's write to device 0 blocks, because the 1024 bytes written above fill a
        // PipedInputStream's default buffer.
        instance.sendKick((byte) 10, 0);
        ShadowPairedDevice shadow = Shadow.extract(newcomer);
        until(() -> shadow.socket() != null && shadow.socket().isConnected(), 12000);
        Thread.sleep(1200);
        // Reading device 0 frees its pipe so the blocked kick can finish; what was read is
        // dropped.
        device(0).received();
        Thread.sleep(1500);
        // Devices 1 to 5 each got the whole kick while device 0 was blocked and the newcomer was
        // being added.
        for (int i = 1; i < 6; i++) assertArrayEquals(new byte[]{42, -80, 0, 10, 42, -80, 0, 0}, device(i).received());
    }

    @Test
    public void aDeviceOutOfRangeHasItsLinkClosed() throws Exception {
        BluetoothDevice away = ShadowPairedDevice.pair("00:00:00:00:00:12", "ForceTubeVR 5210");
        ShadowPairedDevice shadow = Shadow.extract(away);
        // Set before bonding, so the very first socket made for it already fails to connect.
        shadow.goOutOfRange();
        bondWith(away);
        // A socket appearing means the loop tried the device; 200 ms more lets the library close
        // it after the failed connect.
        until(() -> shadow.socket() != null, 8000);
        Thread.sleep(200);
        assertTrue(((ShadowPairedDevice.Link) Shadow.extract(shadow.socket())).isClosed());
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreen() {
        instance.openBluetoothSettings();
        // ShadowInstrumentation keeps this reader package-private.
        Intent started = ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "getNextStartedActivity");
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"), started.getComponent());
        // FLAG_ACTIVITY_NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void failedWriteDropsTheDeviceWhichReconnectsOnTheNextPass() throws Exception {
        BluetoothSocket failing = device(5).socket();
        // Closing the reading end makes the library's next write to device 5 throw an IOException.
        shadowOf(failing).getOutputStreamSink().close();
        // Target 7 is channel 5, which only device 5 holds.
        instance.sendKick((byte) 10, 7);
        // The stub makes a new socket for each connect, so a reconnect shows as a different,
        // connected socket.
        until(() -> device(5).socket() != failing && device(5).socket().isConnected(), 12000);
        assertNotSame(failing, device(5).socket());
        assertFalse(failing.isConnected());
        // The reconnect repeats getInstance's first frames, battery request included.
        assertArrayEquals(FIRST_FRAMES, receivedAfter(5, 5600));
        // Device 5 is back on channel 5.
        assertEquals(Set.of(5), kickReaches(7));
    }
}
