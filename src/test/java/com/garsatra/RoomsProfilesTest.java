/*
 * Drives the Rooms and Profiles screens from the main grid and checks each change twice: as lines
 * the gateway logs and as the names the lists show afterwards. Room editing goes through a dialog
 * filled by fillRoom, profile editing through a details screen filled by addAction, and both end
 * with the list reloaded. An edit is expected to reach the gateway as a delete of the old entry
 * followed by an add under a new id. That is why ids are read back from the log and why edited
 * entries move to the end of their list. Answers of no are checked by pausing and then looking for
 * the absent request.
 */
package com.garsatra;

import static com.garsatra.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garsatra.device.RlanClientDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RoomsProfilesTest extends AppTestBase {

	/**
	 * Logs in afresh and opens the grid entry of that name.
	 */
	private Activity screen(String entry) throws Exception {
		return next(clickGrid(loggedIn(), entry));
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** Fills the open room dialog: the name, and ticks the devices of those names. */
	private static void fillRoom(String name, String... devices) {
		((EditText) dialog().findViewById(R.id.edtName)).setText(name);
		// Each device is ticked through the chkLogic box of its row, found by name in the dialog's
		// device list; the dialog is fetched again each time as the one shown last.
		for (String device : devices)
			row((ListView) dialog().findViewById(R.id.lstDevices), R.id.edtChName, device).findViewById(R.id.chkLogic).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Fails, naming the prefix, when no matching line arrives within five seconds.
	 */
	private String awaitLog(String prefix) throws InterruptedException {
		String line = gateway.await(prefix, 5000);
		assertNotNull("stand-in got no " + prefix, line);
		return line;
	}

	// --- Rooms ---

	@Test
	public void roomsOpenAddEditAndDelete() throws Exception {
		Activity rooms = screen("Rooms");
		ListView list = list(rooms, R.id.lstRooms);
		assertEquals(asList("Living room", "Garden"), texts(list, R.id.lblRoomName));

		// A tap on a room opens its device list, titled with the room name.
		shadowOf(list).performItemClick(0);
		RlanCommonListActivity room = next(rooms);
		assertEquals("Living room", room.getTitle().toString());
		List<String> devices = new ArrayList<String>();
		for (int i = 0; i < room.mList.getAdapter().getCount(); i++)
			devices.add(((RlanClientDevice) room.mList.getAdapter().getItem(i)).getName());
		assertEquals(asList("Hall light", "Living room lamp", "Bedroom shade"), devices);
		returnResult(rooms, room);

		shadowOf(rooms).clickMenuItem(R.id.addRoom);
		fillRoom("Kitchen", "Kitchen outlet", "Porch light");
		// The second word of the addroom line is the new room's id, needed to match its roomdevice
		// lines, each of which names the room id, the device id and the channel.
		String id = awaitLog("addroom ").split(" ")[1];
		awaitLog("roomdevice " + id + " WC100001 2");
		awaitLog("roomdevice " + id + " PO100001 1");
		// New rooms are appended after those already listed.
		waitUntil("new room", () -> texts(list, R.id.lblRoomName).equals(asList("Living room", "Garden", "Kitchen")));

		// Position 1 is Garden; renaming it deletes room-garden, and the room comes back as Yard
		// at the end of the list.
		contextItem(rooms, R.id.edtRoom, 1);
		fillRoom("Yard");
		awaitLog("delroom room-garden");
		waitUntil("edited room", () -> texts(list, R.id.lblRoomName).equals(asList("Living room", "Kitchen", "Yard")));
		List<String> yard = new ArrayList<String>();
		// Iterates a copy of the log, so lines the gateway adds meanwhile don't disturb the loop;
		// lines without the Kitchen id belong to Yard, whose devices stay ticked although none
		// were ticked in the dialog.
		for (String line : new ArrayList<String>(gateway.log))
			if (line.startsWith("roomdevice ") && !line.contains(id))
				yard.add(line.substring(48));
		assertEquals(asList("ZC100001 1", "RS100001 1", "IC100001 1"), yard);

		// After the rename, position 1 is Kitchen.
		contextItem(rooms, R.id.delRoom, 1);
		assertEquals("Delete room: Kitchen?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		awaitLog("delroom " + id);
		waitUntil("room deleted", () -> texts(list, R.id.lblRoomName).equals(asList("Living room", "Yard")));
	}

	@Test
	public void roomDeleteAnsweredNoKeepsTheRoom() throws Exception {
		Activity rooms = screen("Rooms");
		contextItem(rooms, R.id.delRoom, 0);
		press(AlertDialog.BUTTON_NEGATIVE);
		Thread.sleep(300);
		idle();
		assertFalse(gateway.log.toString().contains("delroom"));
		assertEquals(asList("Living room", "Garden"), texts(list(rooms, R.id.lstRooms), R.id.lblRoomName));
	}

	@Test
	public void roomWithoutNameShowsTheErrorDialog() throws Exception {
		Activity rooms = screen("Rooms");
		shadowOf(rooms).clickMenuItem(R.id.addRoom);
		// A ticked device doesn't make up for an empty name: the dialog reports the error and no
		// addroom is sent.
		fillRoom("", "Hall light");
		assertEquals(app.getString(R.string.errMsgRoomListEmpty), message());
		assertFalse(gateway.log.toString().contains("addroom"));
	}

	// --- Profiles ---

	/** Adds the named action of the named device, as the device row's spinner and add button do. */
	private static void addAction(Activity details, String device, String action) {
		android.view.View row = row(list(details, R.id.lstDevices), R.id.edtDevName, device);
		Spinner actions = (Spinner) row.findViewById(R.id.spnActions);
		// Selects the last spinner entry with that text; if none matches, the add button still
		// runs with whatever is selected.
		for (int i = 0; i < actions.getCount(); i++)
			if (actions.getItemAtPosition(i).toString().equals(action))
				actions.setSelection(i);
		row.findViewById(R.id.btnAdd).performClick();
	}

	@Test
	public void profilesRunEditAddAndDelete() throws Exception {
		Activity profiles = screen("Profiles");
		ListView list = list(profiles, R.id.lstProfiles);
		assertEquals(asList("Evening", "Away"), texts(list, R.id.lblProfileName));
		// A tap on a profile runs it; position 1 is Away.
		shadowOf(list).performItemClick(1);
		awaitLog("runprofile profile-away");

		contextItem(profiles, R.id.edtProfile, 0);
		Activity details = next(profiles);
		assertEquals("Evening", ((EditText) details.findViewById(R.id.edtName)).getText().toString());
		ListView actions = list(details, R.id.lstActions);
		assertEquals(asList("Hall light on", "Shade down"), texts(actions, R.id.edtActionName));
		// only devices with actions are offered
		assertEquals(asList("Hall light", "Porch light", "Kitchen outlet", "Living room lamp", "Bedroom shade", "Front gate",
				"Garage door", "Drive barrier", "Alarm panel", "Water stop", "Ceiling fan"), texts(list(details, R.id.lstDevices), R.id.edtDevName));
		// Removing Hall light on leaves Shade down, and Open gate is added after it, so the saved
		// order is 0 for the shade and 1 for the gate.
		row(actions, 0).findViewById(R.id.btnDel).performClick();
		assertEquals("Delete action: Hall light:Hall light on?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		addAction(details, "Front gate", "Open gate");
		assertEquals(asList("Bedroom shade", "Front gate"), texts(actions, R.id.edtActionDest));
		// OK saves the edited profile by deleting the old id and adding it again under a new one,
		// then sends one addaction per action with its position, action id and device id.
		details.findViewById(R.id.btnOk).performClick();
		awaitLog("delprofile profile-evening");
		String id = awaitLog("addprofile ").split(" ")[1];
		awaitLog("addprofile " + id + " Evening");
		awaitLog("addaction " + id + " 0 down OC100001");
		awaitLog("addaction " + id + " 1 open ZC100001");
		returnResult(profiles, details);
		// The re-added profile moves to the end of the list.
		waitUntil("edited profile", () -> texts(list, R.id.lblProfileName).equals(asList("Away", "Evening")));

		shadowOf(profiles).clickMenuItem(R.id.addProfile);
		details = next(profiles);
		// A new profile starts with no actions.
		assertEquals(0, list(details, R.id.lstActions).getAdapter().getCount());
		((EditText) details.findViewById(R.id.edtName)).setText("Night");
		addAction(details, "Alarm panel", "Arm alarm");
		details.findViewById(R.id.btnOk).performClick();
		returnResult(profiles, details);
		waitUntil("new profile", () -> texts(list, R.id.lblProfileName).equals(asList("Away", "Evening", "Night")));
		// The stored profiles XML must hold the new profile with its single action, order 0, sent
		// to the alarm panel's id.
		assertTrue(gateway.xml("profiles").matches(".*name=\"Night\"><action actionid=\"arm\" order=\"0\" to=\"YC100001\"/></profile>.*"));

		// With Evening re-added last, position 0 is now Away.
		contextItem(profiles, R.id.delProfile, 0);
		assertEquals("Delete profile: Away?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		awaitLog("delprofile profile-away");
		waitUntil("profile deleted", () -> texts(list, R.id.lblProfileName).equals(asList("Evening", "Night")));
	}

	@Test
	public void profileDeleteAnsweredNoKeepsTheProfile() throws Exception {
		Activity profiles = screen("Profiles");
		contextItem(profiles, R.id.delProfile, 0);
		press(AlertDialog.BUTTON_NEGATIVE);
		Thread.sleep(300);
		idle();
		assertFalse(gateway.log.toString().contains("delprofile"));
		assertEquals(asList("Evening", "Away"), texts(list(profiles, R.id.lstProfiles), R.id.lblProfileName));
	}

	@Test
	public void actionRemovalAnsweredNoKeepsTheAction() throws Exception {
		Activity profiles = screen("Profiles");
		// Position 1 is Away, whose first action is Close gate.
		contextItem(profiles, R.id.edtProfile, 1);
		Activity details = next(profiles);
		ListView actions = list(details, R.id.lstActions);
		row(actions, 0).findViewById(R.id.btnDel).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(asList("Close gate", "Arm alarm"), texts(actions, R.id.edtActionName));
	}

	@Test
	public void profileWithoutNameShowsTheErrorDialogAndStays() throws Exception {
		Activity profiles = screen("Profiles");
		shadowOf(profiles).clickMenuItem(R.id.addProfile);
		Activity details = next(profiles);
		addAction(details, "Hall light", "Hall light on");
		details.findViewById(R.id.btnOk).performClick();
		// This message is compared with literal English text, not with a string resource.
		assertEquals("The profile name cannot be empty.", message());
		// The details screen stays open, so the name can still be entered.
		assertFalse(details.isFinishing());
		Thread.sleep(300);
		assertFalse(gateway.log.toString().contains("addprofile"));
	}
}
