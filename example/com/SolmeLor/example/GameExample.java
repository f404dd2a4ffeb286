/*
 * Drives the library the way a game would, against Robolectric's Bluetooth adapter with the stub
 * device and companion shadows. Three devices are bonded and the companion provider is given a
 * two-channel order, then getInstance connects the two devices that pass the key check. Each game
 * call is followed by step, which sleeps long enough for the frames and their resets to go out,
 * then prints what each device's latest socket received and drains it, so each printout holds only
 * that step's bytes. The devices set is shared by connectedCount, step and the battery feed.
 */
package com.SolmeLor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.SolmeLor.ForceTubeVRInterface.ForceTubeVRInterface;
import com.SolmeLor.stubs.CompanionProvider;
import com.SolmeLor.stubs.ShadowPairedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Does the game's part, with the stand-ins of stubs/ for the companion app and the devices: pairs
 * devices, fills the companion's channel order, then makes each call that a game makes once and
 * prints the bytes that each device received after each step.
 * Run with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPairedDevice.class)
public class GameExample {
    /**
     * Insertion-ordered, so the adapter's bonded set and every printout list the devices in the
     * order they are paired below.
     */
    private final Set<BluetoothDevice> devices = new LinkedHashSet<>();

    @Test
    public void play() throws Exception {
        // Prints the library's android.util.Log output to the console, between the printed bytes.
        ShadowLog.stream = System.out;

        devices.add(ShadowPairedDevice.pair("00:11:22:33:44:01", "ForceTubeVR 1042"));
        // 1042 and 1563 are 521 × 2 and 521 × 3, the form that the passing names in the tests
        // share.
        devices.add(ShadowPairedDevice.pair("00:11:22:33:44:02", "ForceTubeVR 1563"));
        devices.add(ShadowPairedDevice.pair("00:11:22:33:44:03", "ForceTubeVR 1000")); // fails the key check
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set must be in place before the adapter is enabled, because the library reads
        // it once the adapter is on.
        shadowOf(adapter).setBondedDevices(devices);
        shadowOf(adapter).setEnabled(true);

        // Companion order: channel 0 (rifle butt), then channel 1 (rifle bolt).
        CompanionProvider.register("ForceTubeVR 1563", "ForceTubeVR 1042");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ForceTubeVRInterface game = ForceTubeVRInterface.getInstance(activity, false);
        // Polls every 100 ms for at most 200 rounds, about 20 s, until both passing devices hold a
        // connected socket; the third never gets one, so waiting for three would always run the
        // full bound.
        for (int i = 0; i < 200 && connectedCount() < 2; i++) Thread.sleep(100);
        // The 1.2 s settle lets the test frame and its rumble reset arrive before the first print.
        step("getInstance: connected, test frame then rumble reset", 1200);

        // ForceTubeVRInterfaceTest expects 51 for a tempo of 0.05.
        byte kickPower = game.tempoToKickPower(0.05f);
        game.sendShot(kickPower, (byte) 120, 300, 0);
        // 600 ms is longer than the 300 ms rumble, so its reset lands in this step.
        step("sendShot(tempoToKickPower(0.05) = " + kickPower + ", 120, 300 ms, target 0: all)", 600);

        game.sendKick((byte) 100, 2);
        // Target 2 is channel 0, the first companion row, so only ForceTubeVR 1563 should show
        // bytes; 300 ms covers the kick and its reset.
        step("sendKick(100, target 2: rifle butt)", 300);

        game.sendRumble((byte) 90, 400, 3);
        // Target 3 is channel 1, ForceTubeVR 1042; 700 ms outlasts the 400 ms rumble, so its reset
        // shows here too.
        step("sendRumble(90, 400 ms, target 3: rifle bolt)", 700);

        for (BluetoothDevice device : devices) {
            BluetoothSocket socket = shadow(device).socket();
            // Writes one byte, 77, into what the library reads from each connected device; devices
            // without a socket are skipped.
            if (socket != null) shadowOf(socket).getInputStreamFeeder().write(77);
        }
        // Polls for up to 8 s and stops once the library reports a nonzero battery value.
        for (int i = 0; i < 80 && game.getBatteryPercent() == 0; i++) Thread.sleep(100);
        System.out.println("getBatteryPercent after a battery byte of 77: " + game.getBatteryPercent());

        game.setActiveResearch(false);
        System.out.println("setActiveResearch(false): no new device is connected");

        game.openBluetoothSettings();
        // The application's shadow records the intent the library started; no screen opens.
        System.out.println("openBluetoothSettings started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        game.stop();
        // Waits up to 8 s for every socket to report disconnected.
        for (int i = 0; i < 80 && connectedCount() > 0; i++) Thread.sleep(100);
        // The wait above already ran until the sockets closed, so 200 ms is enough; each device
        // should show its two reset frames.
        step("stop: both resets, then the sockets closed", 200);
    }

    private static ShadowPairedDevice shadow(BluetoothDevice device) {
        return Shadow.extract(device);
    }

    private int connectedCount() {
        int count = 0;
        for (BluetoothDevice device : devices) {
            BluetoothSocket socket = shadow(device).socket();
            // Looks only at each device's latest socket, so a socket replaced by a reconnect is
            // not counted.
            if (socket != null && socket.isConnected()) count++;
        }
        return count;
    }

    /**
     * Sleeps first so the frames of the call just made are all written, then drains each socket,
     * so the next step starts from empty.
     */
    private void step(String label, long settleMillis) throws InterruptedException, IOException {
        Thread.sleep(settleMillis);
        System.out.println("== " + label);
        for (BluetoothDevice device : devices) {
            System.out.println("   " + device.getName() + " received " + Arrays.toString(shadow(device).received()));
        }
    }
}
