/*
 * Wraps one connected Bluetooth socket to a device: it sends byte frames, reads single bytes and
 * keeps a battery reading current. The constructor takes the socket streams and starts a watcher
 * thread that polls the battery every five seconds. It then sends a test frame and, a second
 * later, a reset frame, so construction blocks the caller for about one second. Any read or write
 * IOException sets fail, which ForceTubeVRInterface.tryConnection checks to drop the device.
 */
package com.SolmeLor.ForceTubeVRInterface;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectedThread {
    private int watchBatteryFrequencyInMilliseconds = 5000;
    private Thread t;

    private byte[] test = {42, -80, 1, -52};
    private byte[] reset = {42, -80, 1, 0};
    private byte[] batteryCheck = {76};
    /**
     * Set by write and read on any IOException and never cleared here. The connection manager
     * cancels and removes the device once it sees this flag.
     */
    protected boolean fail=false;

    /**
     * Written only by the watcher thread and always in 0..100. It stays 0 until the first poll
     * completes, and getBatteryPercent reports it.
     */
    protected byte batteryPercent;
    public String deviceName;

    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    public ConnectedThread(BluetoothSocket socket,String deviceName) {
        this.deviceName = deviceName;
        mmSocket = socket;
        OutputStream tmpOut = null;
        InputStream tmpIn = null;

        try {
            tmpOut = socket.getOutputStream();
            tmpIn = socket.getInputStream();
        } catch (IOException e) {
            Log.e("ForceTubeVR","BluetoothError : Error occurred when creating output/output streams ( "+e+" ).");
        }

        mmOutStream = tmpOut;
        mmInStream = tmpIn;

        //Create a thread for battery watcher
        t = new Thread() {

            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(watchBatteryFrequencyInMilliseconds);
                    } catch (InterruptedException e){
                        break;
                    }
                    // Asks for the battery, then reads one byte per cycle: 0 to 255 from the
                    // stream, or -1 at end of stream or on error. The value is clamped here to
                    // 0..100.
                    write(batteryCheck);
                    // read blocks until a byte arrives, so the next five-second sleep only starts
                    // once the device answers or the stream fails.
                    int batteryLevel = read();
                    if (batteryLevel>100) batteryLevel = 100;
                    else if (batteryLevel<0) batteryLevel = 0;

                    batteryPercent = (byte) batteryLevel;
                }
            }
        };

        t.start();
        InitSignal();
    }

    private void InitSignal() {
        // test signal
        write(test);

        try {
            // Waits one second between the test frame and the reset frame. This runs on the thread
            // that called the constructor.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
        }

        write(reset);
    }

    public void write(byte[] bytes) {
        try {
            mmOutStream.write(bytes);
        } catch (IOException e) {
            fail = true;
            Log.e("ForceTubeVR","BluetoothError : Error occurred when sending bytes ( "+e+" ).");
        }
    }

    public int read() {

        int received = 0;
        try {
            received  = mmInStream.read();
        } catch (IOException e) {
            fail = true;
            Log.e("ForceTubeVR","BluetoothError : Error occurred when receiving bytes ( "+e+" ).");
            received = -1;
        }
        return received;
    }

    // Stops the battery watcher and shuts down the connection.
    public void cancel() {
        try {
            // If the interrupt arrives while the watcher is blocked in read, the interrupt flag
            // stays set. The next sleep then throws at once and the loop ends.
            t.interrupt();
            mmSocket.close();
            Log.d(deviceName,"Disconnected.");
        } catch (IOException e) {
            Log.e("ForceTubeVR","BluetoothError : Could not close the connect socket ( "+e+" ).");
        }
    }

}
