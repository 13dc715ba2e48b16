package com.garsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartOpensLoginAndShowsTheFixedEntries() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof RlanApplication);
		startService();
		Activity main = launch();
		assertTrue(main instanceof RlanMainActivity);

		assertEquals(RlanLoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ListAdapter grid = ((GridView) main.findViewById(R.id.gridServices)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++)
			names.add(((RlanService) grid.getItem(i)).getName());
		assertEquals(Arrays.asList("Rooms", "Profiles", "Settings", "Exit"), names);
	}
}
