/*
 * Robolectric checks of the app's start. A fresh main activity must send the user on to login and
 * fill its grid with four fixed entries. A main activity rebuilt from saved state, with its
 * service not yet connected, must still start login again after it receives a login result.
 */
package com.garsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartOpensLoginAndShowsTheFixedEntries() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof RlanApplication);
		startService();
		Activity main = launch();
		assertTrue(main instanceof RlanMainActivity);

		// Robolectric's getNextStartedActivity gives null when nothing was started, so a missing
		// login start fails here with a NullPointerException rather than an assertion error.
		assertEquals(RlanLoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ListAdapter grid = ((GridView) main.findViewById(R.id.gridServices)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++)
			names.add(((RlanService) grid.getItem(i)).getName());
		// List equality also checks order, so the grid's entries must come in exactly this
		// sequence.
		assertEquals(Arrays.asList("Rooms", "Profiles", "Settings", "Exit"), names);
	}

	@Test
	public void loginReturnsToARecreatedMainBeforeItsServiceConnects() throws Exception {
		startService();
		Bundle saved = new Bundle(); // as saved while its service was connected and login open
		saved.putBoolean("isRegistered", true);
		// create(saved) hands the bundle to onCreate as saved instance state. Only start()
		// follows, so the activity is never resumed before the result arrives.
		RlanMainActivity main = Robolectric.buildActivity(RlanMainActivity.class).create(saved).start().get();
		// The result is delivered by calling onActivityResult directly, with request code 1 and an
		// empty intent.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(RlanLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
