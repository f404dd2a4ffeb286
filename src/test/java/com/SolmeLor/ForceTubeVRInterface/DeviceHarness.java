/*
 * Shared setup for the tests. On the first call, start pairs the devices and creates the single
 * library instance. On every call it bonds them again on the current test's adapter and drains
 * each device, so each test begins with empty sockets. The other helpers act through that shared
 * instance and read results back through the stub shadows: until polls a condition, kickReaches
 * reports which devices a kick reached, and receivedAfter reads one device after a delay. Tests
 * must call start before any other helper, because devices and instance are empty until then.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.SolmeLor.stubs.ShadowPairedDevice;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * What the test classes share. The library is a singleton that outlives each test's Android
 * environment, so the devices and the instance are static and set up by the first test.
 */
abstract class DeviceHarness {
    /** The test frame, its reset, then the battery check that the watcher sends 5 s in. */
    static final byte[] FIRST_FRAMES = {42, -80, 1, -52, 42, -80, 1, 0, 76};

    /**
     * Indexed in the order of the names given to the first start; every later call must expect the
     * same order.
     */
    static final List<BluetoothDevice> devices = new ArrayList<>();
    static Activity activity;
    /** The first test's, which records what the instance's context starts. */
    static Instrumentation instrumentation;
    static ForceTubeVRInterface instance;
    /** What each device got while getInstance connected them. */
    static byte[][] firstFrames;

    /**
     * Bonds the named devices, in this order, on this test's adapter and enables it. The first
     * call pairs them, calls getInstance and waits for the first `connecting` of them to take
     * their first frames, kept in firstFrames.
     */
    static void start(boolean preferPistol, int connecting, String... names) throws Exception {
        // Only the first call pairs devices; names passed later are ignored.
        if (devices.isEmpty()) {
            for (int i = 0; i < names.length; i++) {
                devices.add(ShadowPairedDevice.pair("00:00:00:00:00:0" + i, names[i]));
            }
        }
        // Each test gets a fresh adapter shadow, so the devices are bonded again on every call.
        bond(new LinkedHashSet<>(devices));
        if (instance == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            instrumentation = ShadowInstrumentation.getInstrumentation();
            instance = ForceTubeVRInterface.getInstance(activity, preferPistol);
            // Waits up to 15 s for each of the first `connecting` devices in turn; device is a
            // final copy of i for the lambda.
            for (int i = 0; i < connecting; i++) {
                int device = i;
                until(() -> device(device).socket() != null && device(device).socket().isConnected(), 15000);
            }
            // 5.6 s covers the battery request the watcher sends 5 s in, so it lands in
            // firstFrames and not in a later test's bytes; with no device to wait for, 1.2 s is
            // given.
            Thread.sleep(connecting > 0 ? 5600 : 1200);
            firstFrames = new byte[devices.size()][];
            for (int i = 0; i < devices.size(); i++) firstFrames[i] = device(i).received();
        }
        // received drains the pipe, so this empties every device and each test reads only its own
        // frames.
        for (int i = 0; i < devices.size(); i++) device(i).received();
    }

    static void bond(Set<BluetoothDevice> bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded before enabled: the loop reads the bonded set once the adapter is on.
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
    }

    /** Bonds the devices and one more. */
    static void bondWith(BluetoothDevice extra) {
        // The extra device goes last, after the known ones.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(devices);
        bonded.add(extra);
        bond(bonded);
    }

    static ShadowPairedDevice device(int index) {
        return Shadow.extract(devices.get(index));
    }

    static void until(BooleanSupplier done, long boundMillis) throws InterruptedException {
        // Returns when done holds or the bound passes, without failing; the caller's assertion is
        // what reports a timeout.
        long end = System.currentTimeMillis() + boundMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    /** Kicks the target and returns the indexes of the devices that got a frame. */
    static Set<Integer> kickReaches(int target) throws Exception {
        instance.sendKick((byte) 10, target);
        // 300 ms gives the kick and its reset time to reach every device the target covers.
        Thread.sleep(300);
        Set<Integer> reached = new TreeSet<>();
        for (int i = 0; i < devices.size(); i++) {
            // Any byte counts, and reading drains the device, so consecutive calls do not see each
            // other's frames.
            if (device(i).received().length > 0) reached.add(i);
        }
        return reached;
    }

    static byte[] receivedAfter(int index, long millis) throws InterruptedException, IOException {
        Thread.sleep(millis);
        return device(index).received();
    }
}
