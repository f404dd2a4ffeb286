/*
 * Checks how CompanionApplicationLoader.loadForceTubeVROrder turns the companion provider's rows
 * into six channel lists and when it sets the static ForceTubeVRInterface.forced flag, with the
 * CompanionProvider stub standing in for the companion app.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.SolmeLor.stubs.CompanionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompanionApplicationLoaderTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // forced is static and outlives each test's Android environment, so it is cleared to keep
        // one test's true from leaking into the next.
        ForceTubeVRInterface.forced = false;
    }

    @Test
    public void loadFillsTheSixChannelsFromTheCompanionRows() {
        // Six rows split on newlines: a blank row gives one empty name, and a trailing newline
        // adds none; rows with names set forced.
        CompanionProvider.register("a\nb", "c", "", "d", "e\n", "f");
        assertEquals(List.of(List.of("a", "b"), List.of("c"), List.of(""), List.of("d"), List.of("e"), List.of("f")),
                CompanionApplicationLoader.loadForceTubeVROrder(activity));
        assertTrue(ForceTubeVRInterface.forced);
    }

    @Test
    public void blankRowLeavesForcedOff() {
        // Rows holding only an empty string or a space do not count as an order, so forced stays
        // false.
        CompanionProvider.register("", " ");
        CompanionApplicationLoader.loadForceTubeVROrder(activity);
        assertFalse(ForceTubeVRInterface.forced);
    }

    @Test
    public void companionAppMissingGivesSixEmptyChannels() {
        // Nothing is registered, so no provider answers for the authority and every channel is
        // empty.
        assertEquals(List.of(List.of(), List.of(), List.of(), List.of(), List.of(), List.of()),
                CompanionApplicationLoader.loadForceTubeVROrder(activity));
        assertFalse(ForceTubeVRInterface.forced);
        assertEquals("Companion application not found : no channel order loaded", ShadowLog.getLogsForTag("ForceTubeVR").get(0).msg);
    }
}
