/*
 * Singleton that finds paired ForceTubeVR Bluetooth devices, keeps a connection to each, and sends
 * kick and rumble frames to groups of them. The constructor loads the forced channel order, then
 * starts a background loop that runs every five seconds. Each pass prunes failed connections and
 * connects new bonded devices whose names pass checkKey. Each connection joins all and, by forced
 * name or first free slot, the channel lists ordered by IOThreads. Send methods start one thread
 * per signal, which writes through sendToIO and pauses connection attempts for a second.
 */
package com.SolmeLor.ForceTubeVRInterface;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ForceTubeVRInterface {

    private static ForceTubeVRInterface instance;
    private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private static List<List<String>> forcedChannels;

    //Channels
    private List<ConnectedThread> all = new CopyOnWriteArrayList<>();
    private List<ConnectedThread> rifleButt = new CopyOnWriteArrayList<>();
    private List<ConnectedThread> rifleBolt = new CopyOnWriteArrayList<>();
    private List<ConnectedThread> pistol1 = new CopyOnWriteArrayList<>();
    private List<ConnectedThread> pistol2 = new CopyOnWriteArrayList<>();
    private List<ConnectedThread> other = new CopyOnWriteArrayList<>();
    private List<ConnectedThread> vest = new CopyOnWriteArrayList<>();
    /**
     * Channel lists in assignment order. Index i matches forced channel i from the companion data,
     * so the order chosen in the constructor decides which list a forced name lands in.
     */
    private List<ConnectedThread>[] IOThreads;


    /* Fields */
    //Anti-collision
    private int key1 = 48991;
    private int key2 = 521;

    //Signals to send
    private int alertMessage = 89;
    /**
     * Counts timed rumbles across all targets. A rumble only sends its reset if no other timed
     * rumble started while it slept.
     */
    private final AtomicInteger rumbleCount = new AtomicInteger(0);
    private byte[] resetKick = {42, -80, 0, 0};
    private byte[] resetRumble = {42, -80, 1, 0};

    private byte[] reset = {42, -80, 0, 0, 42,-80, 1,0}; // reset kick, then reset rumble



    //Activate/desactivate bluetooth research and existings connections
    private boolean stopped = false;
    /**
     * Static so that CompanionApplicationLoader can set it. It is true when any non-blank forced
     * name was loaded, and it switches connection and channel assignment to the forced rules.
     */
    protected static boolean forced = false;
    private boolean activeResearch = true;
    private static boolean loadedForced = false;

    /**
     * Cleared by each sendToIO and set again by a timer one second later, so the loop skips
     * tryConnection while signals are being sent.
     */
    private boolean canCheck = true;
    private Timer minuter = new Timer();

    private Context applicationContext;

    private ForceTubeVRInterface(Activity activity, boolean preferPistolForChannelOrder){
        super();
        applicationContext = activity.getApplicationContext();
        // Cleared before loading so that only the names loaded now decide forced mode.
        forced = false;
        if(preferPistolForChannelOrder) {
            IOThreads = new List[]{pistol1,pistol2,rifleButt,rifleBolt,other,vest};
        }else{
            IOThreads = new List[]{rifleButt,rifleBolt,pistol1,pistol2,other,vest};
        }

        forcedChannels = CompanionApplicationLoader.loadForceTubeVROrder(activity);

        // Lets the connection loop start trying devices. The order has already loaded
        // synchronously above by the time this is set.
        loadedForced = true;

        Thread thread = new Thread() {
            @Override
            public void run() {
                bluetoothConnection();
            }
        };
        thread.start();
    }

    /**
     * Only the first call builds the instance. Later calls return it and ignore both arguments.
     */
    public static ForceTubeVRInterface getInstance(Activity activity, boolean preferPistolForChannelOrder) {
        if (instance == null) {
            Log.v("ForceTubeVR","Create ForceTubeVRInterface.");
            instance = new ForceTubeVRInterface(activity, preferPistolForChannelOrder);
        }
        return instance;
    }

    public void openBluetoothSettings(){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /*
        Catch the Bluetooth connections and pairing and connect to Bluetooth devices
     */
    private void bluetoothConnection(){

        // Repeats every five seconds until stop is called, fetching the default adapter again on
        // each pass.
        while(!stopped) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                // Device doesn't support Bluetooth
                Log.e("ForceTubeVR","BluetoothError : Device hasn't Bluetooth support.");
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    // Bluetooth is not enable :)
                    Log.e("","BluetoothError : Device's Bluetooth isn't enabled.");
                }else if(activeResearch && loadedForced && canCheck){
                    //Trying to connect to bluetooth devices
                    tryConnection();
                }
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
            }
        }

        Log.v("ForceTubeVR","ForceTubeVRInterface stopped.");

        // After stop, each connected device gets the kick and rumble reset frames before its
        // socket is closed.
        for(ConnectedThread ct : all){
            ct.write(reset);
            ct.cancel();
        }
    }

    private void tryConnection(){
        mBluetoothAdapter.cancelDiscovery();

        // Cycle through all bonded devices for check with them
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        LinkedList<ConnectedThread> ActiveDevices = new LinkedList<>();

        // CopyOnWriteArrayList iterators walk a snapshot, so removing from all inside this loop is
        // allowed. Surviving devices are copied into ActiveDevices for the name check below.
        Iterator<ConnectedThread> iterator = all.iterator();
        while (iterator.hasNext()) {
            ConnectedThread ct = iterator.next();
            if (ct.fail){
                Log.v("ForceTubeVR","Remove failed device : "+ct.deviceName);
                ct.cancel();
                all.remove(ct);
                removeFromChannels(ct);
            }else{
                ActiveDevices.add(ct);
            }
        }

        BluetoothSocket mmSocket;
        boolean alreadyHere = false;
        boolean forcedInPairedDevicesFound = false;

        // Check if already connected ForceTubeVR Device
        for (BluetoothDevice device : pairedDevices) {
            // Check paired device
            String deviceName = device.getName();

            //Anti-collision while multiple VRPlayers used
            if(!checkKey(deviceName)){
                continue;
            }

            Log.v("ForceTubeVR","Paired device : "+deviceName);

            // Check a connected device
            for (ConnectedThread ct : ActiveDevices) {
                // Name equality alone decides whether a device is already connected, so two bonded
                // devices with the same name count as one.
                if (deviceName.equals(ct.deviceName)){
                    Log.v("ForceTubeVR","Ever connected device : "+deviceName);
                    alreadyHere=true;
                    break;
                }

            }

            //If ForceOrder
            if(forced){
                //Search devices in forcedchannels
                for(List<String> channel : forcedChannels){
                    for (String forcedName : channel) {
                        if(forcedName.equals(deviceName)){
                            forcedInPairedDevicesFound=true;
                            break;
                        }
                    }
                    if(forcedInPairedDevicesFound) break;
                }
                if(!forcedInPairedDevicesFound){
                    Log.v("ForceTubeVR","Device "+deviceName+" isn't in the list of forced devices.");
                    continue;
                }else {
                    Log.v("ForceTubeVR","Device "+deviceName+" is in the list of forced devices.");
                    forcedInPairedDevicesFound=false;
                }
            }

            if (alreadyHere){
                alreadyHere =false;
                continue;
            } else {
                // Trying to connect this device
                try {
                    //Acquire socket
                    mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                    try {
                        mmSocket.connect();
                    } catch (IOException connectException) {
                        // A socket that could not connect is closed too.
                        mmSocket.close();
                        throw connectException;
                    }

                    if(mmSocket.isConnected()){
                        // The ConnectedThread constructor runs on this loop's thread, so each new
                        // device delays the next attempt by about one second.
                        ConnectedThread ct = new ConnectedThread(mmSocket,deviceName);
                        all.add(ct);
                        insertInChannels(ct);

                        Log.v("ForceTubeVR",deviceName+" connected.");
                    } else {
                        mmSocket.close();
                    }
                } catch (IOException connectException) {
                    Log.e("ForceTubeVR","BluetoothError : Socket's create() method failed ( "+connectException+" ).");
                }
            }
        }

    }

    /**
     * In forced mode, every forced channel i whose names include the device adds it to
     * IOThreads[i], unless that list already holds a device of the same name. A name listed in
     * several channels therefore joins several lists. Otherwise the device fills the first empty
     * list in IOThreads order, and with all six occupied it stays only in all.
     */
    private void insertInChannels(ConnectedThread ct){
        if(forced){
            int i = 0;
            for (List<String> channel  : forcedChannels) {
                if(i>=IOThreads.length) break;

                for (String forcedName : channel) {
                    if(ct.deviceName.equals(forcedName)){
                        Log.v("ForceTubeVR",ct.deviceName+" forced in channel "+i);
                        if(tryAddInChannel(ct,IOThreads[i])) Log.v("ForceTubeVR",ct.deviceName+" added in channel "+i);
                        break;
                    }
                }
                i++;
            }
        }else{
            for (List<ConnectedThread> channel  : IOThreads) {
                if(channel.isEmpty()){
                    channel.add(ct);
                    break;
                }
            }
        }
    }

    private boolean tryAddInChannel(ConnectedThread newct,List<ConnectedThread> channel){
        for (ConnectedThread ct : channel) {
            if(ct.deviceName.equals(newct.deviceName))return false;
        }
        channel.add(newct);
        return true;
    }

    /**
     * Removes the device from every channel list; a list that does not hold it is unchanged.
     */
    private void removeFromChannels(ConnectedThread ct){
        for (List<ConnectedThread> channel  : IOThreads) {
            channel.remove(ct);
        }
    }

    /**
     * Accepts only names of the form "ForceTubeVR " followed by an integer whose remainder mod
     * key1 is a multiple of key2. For "ForceTubeVR 1042", 1042 % 48991 = 1042 and 1042 % 521 = 0,
     * so it passes. "ForceTubeVR 1043" fails, and a non-numeric suffix fails through
     * NumberFormatException.
     */
    private boolean checkKey(String name){
        if(name!=null && name.startsWith("ForceTubeVR ")){
            int keyPart;
            try {
                keyPart = Integer.parseInt(name.substring(12));
            } catch (NumberFormatException nfe){
                return false;
            }
            int expectedDividant = keyPart % key1;
            return expectedDividant%key2 == 0;
        }
        return false;
    }

    /*
        Public methods for control ForceTubeVR devices
     */


    /*
        Send kick signal
        @kickPower -> power of the kick
     */
    public void sendKick(byte kickPower, int target) {
        // Each kick runs on its own new thread, so the call returns before any bytes are written.
        Thread kickThread = new Thread(new KickThread(kickPower,target));
        kickThread.start();
    }

    private class KickThread implements Runnable {
        byte power;
        int target;

        KickThread(byte p, int t){
            power=p;
            target=t;
        }

        @Override
        public void run() {
            // The frame with the given power is followed, in the same write, by the same bytes as
            // resetKick.
            byte[] kick = {42, -80, 0, power, 42, -80, 0,0};
            sendToIO(kick,target);
        }
    }

    /*
        Send Rumble signal
        @rumblePower -> power of the rumble
        @rumbleDuration -> How long is the rumble
     */
    public void sendRumble(byte rumblePower, int rumbleDuration, int target) {
        Thread rumble = new Thread(new RumbleThread(rumblePower,rumbleDuration,target));
        rumble.start();
    }

    class RumbleThread implements Runnable {
        byte power;
        int duration;
        int target;

        RumbleThread(byte p,int d, int t){
            power=p;
            duration=d;
            target=t;
        }

        @Override
        public void run() {
            byte[] rumble = {42,-80,1,power};
            sendToIO(rumble,target);
            // With duration 0, no reset frame is sent afterwards.
            if(duration!=0){
                int t_rumbleCount = rumbleCount.incrementAndGet();
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
                }

                // Only if it's the good rumble stop
                if(rumbleCount.get()==t_rumbleCount){
                    sendToIO(resetRumble,target);
                }
            }
        }
    }

    /*
        Send kick and Rumble signal
        @kickPower -> power of the kick
        @rumblePower -> power of the rumble
        @rumbleDuration -> How long is the rumble
     */
    public void sendShot(byte kickPower, byte rumblePower, int rumbleDuration, int target) {
        // A zero power skips that part. The kick and the rumble run on separate threads with no
        // order between them.
        if(kickPower!=0)sendKick(kickPower,target);
        if(rumblePower!=0)sendRumble(rumblePower,rumbleDuration,target);
    }

    public void setActiveResearch(boolean active) {
        activeResearch = active;
    }

    public byte getBatteryPercent() {
        // Returns -1 when nothing is connected; otherwise it returns the reading of the first
        // device in all, whichever channel holds it.
        if(all.size()==0) return -1;
        else return all.get(0).batteryPercent;
    }

    private int sendToIO(byte[] data, int target){
        // Returns 1 when no device is connected or the target is outside 0 to 7, and 0 otherwise.
        // A known target with an empty channel still returns 0.
        if(all.size()==0) return 1;
        else{
            canCheck = false;
            // Every send schedules its own re-enable, so an earlier send's timer can set canCheck
            // back before a later send's second has passed.
            minuter.schedule(new TimerTask() {
                @Override
                public void run() {
                    canCheck = true;
                }
            }, 1000);
        }

        // Targets are 0 for every connected device and 1 for both rifle channels. Targets 2 to 7
        // each select one channel, in the order rifleButt, rifleBolt, pistol1, pistol2, other,
        // vest.
        switch (target){
            case 0:
                for (ConnectedThread ct : all) {
                    ct.write(data);
                }
                break;
            case 1:
                for (ConnectedThread ct : rifleButt) {
                    ct.write(data);
                }
                for (ConnectedThread ct : rifleBolt) {
                    ct.write(data);
                }
                break;
            case 2:
                for (ConnectedThread ct : rifleButt) {
                    ct.write(data);
                }
                break;
            case 3:
                for (ConnectedThread ct : rifleBolt) {
                    ct.write(data);
                }
                break;
            case 4:
                for (ConnectedThread ct : pistol1) {
                    ct.write(data);
                }
                break;
            case 5:
                for (ConnectedThread ct : pistol2) {
                    ct.write(data);
                }
                break;
            case 6:
                for (ConnectedThread ct : other) {
                    ct.write(data);
                }
                break;
            case 7:
                for (ConnectedThread ct : vest) {
                    ct.write(data);
                }
                break;
            default:
                return 1;
        }
        return 0;
    }

    public void stop() {
        // The connection loop reads this flag and ends after its current pass, then resets and
        // closes every device.
        stopped=true;
    }

    /**
     * Scales the value by 1000 before comparing. A scaled value of 130 or more, or a negative
     * input, gives -1, and up to 30 gives 0. Between those, the result is (scaled - 30) * 2.56, so
     * 0.05 gives (50 - 30) * 2.56 = 51.2, truncated to 51.
     */
    public byte tempoToKickPower(float AGEmit){
        if ((AGEmit*1000)>=130 || (AGEmit<0))
            return -1;

        else if ((AGEmit*1000)<=30)
            return 0;

        else
            return (byte) ((AGEmit*1000-30)*2.56F);
    }


}
