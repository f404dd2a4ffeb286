/*
 * Builds the forced channel order for ForceTubeVRInterface from a companion content provider.
 * loadForceTubeVROrder creates a loader, and the loader's constructor resets the shared static
 * list to six empty channel lists. While enableChannelLoading is set, it then queries the provider
 * and fills those lists. Each cursor row fills the channel whose index equals the row position,
 * using the newline-separated names in column 1, and any non-blank name sets
 * ForceTubeVRInterface.forced.
 */
package com.SolmeLor.ForceTubeVRInterface;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CompanionApplicationLoader {
    /**
     * Shared by every caller. Each new loader assigns a new list here, so a list returned by an
     * earlier load is not refilled by a later one.
     */
    private static List<List<String>> forcedChannels;
    private static boolean enableChannelLoading = true;
    private final String separator = "\n";

    private CompanionApplicationLoader(Activity activity){
        InitChannels();
    }

    private void InitChannels(){
        forcedChannels = new LinkedList<>();
        for(int i=0; i<6 ; i++){
            forcedChannels.add(new LinkedList<>());
        }
    }


    private void LoadChannels(Activity activity){

        // Get the companion content provider using the Content URI
        Uri ChannelsUri = Uri.parse("content://com.SolmeLor.ForceTubeVRChannels");
        Uri target = ContentUris.withAppendedId(ChannelsUri,0);
        // This is null when no provider answers the URI. The six channels then stay empty, and
        // forced is left as it was.
        ContentProviderClient client = activity.getContentResolver().acquireContentProviderClient(target);

        if (client == null) {
            Log.e("ForceTubeVR","Companion application not found : no channel order loaded");
        }else {

            try {
                Cursor c = client.query(target, null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Add Channel as list
                    Log.v("ForceTubeVR","Channel order loaded column : "+c.getString(1));
                    // The row position selects the channel, so row 0 fills channel 0, row 1 fills
                    // channel 1, and so on.
                    forcedChannels.get(c.getPosition()).addAll(StringToChannel(c.getString(1)));
                    c.moveToNext();
                }
                c.close();

                Log.v("ForceTubeVR","Channel order successfully loaded from Companion application");

            } catch (RemoteException e) {
                Log.e("ForceTubeVR","Companion application not found : no channel order loaded");
            }

            client.release();

        }
    }

    public static List<List<String>> loadForceTubeVROrder(Activity activity){

        CompanionApplicationLoader loader = new CompanionApplicationLoader(activity);

        if (enableChannelLoading)loader.LoadChannels(activity);

        return forcedChannels;
    }



    private List<String> StringToChannel(String channel){
        // Limit 0 drops trailing empty strings, so "a\nb\n" gives [a, b]. Blank entries in the
        // middle stay in the list and are only skipped when setting the flag.
        List<String> names= Arrays.asList(channel.split(separator, 0));

        if (!names.isEmpty()){
            for (String name : names) {
                if (!name.trim().isEmpty()) ForceTubeVRInterface.forced = true;
            }
        }

        return names;
    }
}
