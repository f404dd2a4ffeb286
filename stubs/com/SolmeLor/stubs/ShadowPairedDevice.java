/*
 * Unlike Robolectric's ShadowBluetoothDevice, whose one socket is shared, each
 * createRfcommSocketToServiceRecord call here makes a new socket and replaces the kept one, so
 * socket() and received() follow only the newest link and bytes left in an older one go unread.
 */
package com.SolmeLor.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Stand-in for a paired device's link, taken in with @Config(shadows = ShadowPairedDevice.class).
 * Robolectric's own shadow hands one socket to every device for the whole run; this one gives a
 * new socket on each call and keeps the latest, so a run can read what each device got.
 */
@Implements(BluetoothDevice.class)
public class ShadowPairedDevice extends ShadowBluetoothDevice {
    private volatile BluetoothSocket socket;
    private volatile boolean outOfRange;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (outOfRange) ((Link) Shadow.extract(socket)).outOfRange = true;
        return socket;
    }

    /** Switched off or out of range: the sockets made after this fail to connect. Needs Link. */
    public void goOutOfRange() {
        outOfRange = true;
    }

    /** A device with this name, as the adapter's bonded set holds it. */
    public static BluetoothDevice pair(String address, String name) {
        BluetoothDevice device = newInstance(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        return device;
    }

    /** The latest socket, or null: its shadow's feeder sends the device's bytes to the library. */
    public BluetoothSocket socket() {
        return socket;
    }

    /** What the latest socket got since the last call. A pipe whose last writer has ended throws
     * once it is empty, so this reads only what is there. */
    public byte[] received() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (socket != null) {
            InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
            while (sink.available() > 0) bytes.write(sink.read());
        }
        return bytes.toByteArray();
    }

    /** A socket's shadow, taken in beside ShadowPairedDevice: one made out of range throws on
     * connect, as a switched-off device's does, and each tells whether it was closed. */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        private volatile boolean outOfRange;
        private volatile boolean closed;

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (outOfRange) throw new IOException("device out of range");
            super.connect();
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            closed = true;
            super.close();
        }

        public boolean isClosed() {
            return closed;
        }
    }
}
