/*
 * Exercises the device editor reached from Settings against a running gateway, checking what the
 * screens show and what reaches the gateway's log and stored XML. Each test opens the devices list
 * through devices(), which answers the password prompt, then works on its rows and on the
 * per-device settings screen with the Screens helpers. After an edit, save() and stored() do the
 * checking: the first waits for the adddevice line, the second cuts that device's channel entry
 * out of the gateway's devices XML. The settings field keeps the screen the prompt was shown on,
 * so a test can inspect it afterwards.
 */
package com.garsatra;

import static com.garsatra.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsatra.device.RlanClientDevice.DeviceType;

import org.junit.Test;

public class DevicesTest extends AppTestBase {
	/**
	 * Set by devices(), so a wrong-password test can check that Settings started no further
	 * screen.
	 */
	private Activity settings;

	/** Settings' "edit devices", answering the password prompt. */
	private Activity devices(String password) throws Exception {
		settings = next(clickGrid(loggedIn(), "Settings"));
		settings.findViewById(R.id.btnEditDevices).performClick();
		((EditText) dialog().findViewById(R.id.edtPassword)).setText(password);
		press(AlertDialog.BUTTON_POSITIVE);
		// A wrong password opens no devices screen, so this returns null instead of waiting for
		// one, and wrongPasswordShowsTheErrorDialog asserts that null.
		return gateway.password.equals(password) ? next(settings) : null;
	}

	private static ListView list(Activity devices) {
		return (ListView) devices.findViewById(R.id.lstDevices);
	}

	/** Taps a device's name in the list, which opens its settings. */
	private DeviceSettingsActivity edit(Activity devices, String name) throws Exception {
		// The name must be in the list: the lookup takes the first row showing it, and the click
		// goes to the name view of a freshly built row.
		row(list(devices), R.id.edtChName, name).findViewById(R.id.edtChName).performClick();
		return next(devices);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	/** Presses OK and returns the line the stand-in logged for the saved device. */
	private String save(DeviceSettingsActivity screen, String id) throws InterruptedException {
		screen.findViewById(R.id.ok).performClick();
		assertTrue(screen.isFinishing());
		// Waits up to five seconds for a log line beginning with adddevice and the id; the full
		// line carries id, channel and name, e.g. adddevice WC100001 1 Hall lamp.
		String line = gateway.await("adddevice " + id, 5000);
		assertNotNull("no adddevice " + id, line);
		return line;
	}

	/** The stand-in's channel entry for a device, as XML. */
	private String stored(String id, int channel) throws Exception {
		String devices = gateway.xml("devices");
		// Cuts from the device's id tag, then from its channel entry, then up to the first closing
		// channel tag; for WC100001 and channel 1 the result starts at <channel><id>1</id> and
		// holds the attr block. An id or channel that isn't found makes indexOf return -1, and
		// substring then throws StringIndexOutOfBoundsException.
		String device = devices.substring(devices.indexOf("<id>" + id + "</id>"));
		device = device.substring(device.indexOf("<channel><id>" + channel + "</id>"));
		return device.substring(0, device.indexOf("</channel>"));
	}

	@Test
	public void devicesListDeleteEditAndAdd() throws Exception {
		Activity devices = devices("stub1234");
		ListView list = list(devices);
		assertEquals("Hall light", texts(list, R.id.edtChName).get(0));
		assertEquals("WC100001(1)", texts(list, R.id.edtChId).get(0));
		// Robolectric records the resource a drawable was created from, which is how the row's
		// signal icon is compared.
		assertEquals(R.drawable.signal4, shadowOf(((ImageView) row(list, 0).findViewById(R.id.imgFS)).getDrawable()).getCreatedFromResId());

		row(list, R.id.edtChName, "Kitchen outlet").findViewById(R.id.btnDel).performClick();
		assertEquals("Delete device: Kitchen outlet?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(gateway.await("deldevice PO100001 1", 5000));
		// The list starts with 23 rows, as deleteAnsweredNoKeepsTheDevice asserts, so 22 rows
		// without Kitchen outlet means the list was reloaded after the delete.
		waitUntil("list again", () -> list.getAdapter().getCount() == 22 && !texts(list, R.id.edtChName).contains("Kitchen outlet"));

		DeviceSettingsActivity screen = edit(devices, "Hall light");
		// Spinner positions line up with DeviceType values, so the device's type is checked by
		// position.
		assertEquals(DeviceType.eSwitch.getValue(), spinner(screen, R.id.spnType).getSelectedItemPosition());
		assertEquals("WC100001", text(screen, R.id.edtId));
		assertEquals("000130", text(screen, R.id.edtTimer));
		assertFalse(((CheckBox) screen.findViewById(R.id.chkLogic)).isChecked());
		type(screen, R.id.edtName, "Hall lamp");
		type(screen, R.id.edtTimer, "000200");
		// Ticking the unticked box is expected to store logic 0, the opposite of Kitchen outlet
		// below, whose untouched box stores 1.
		screen.findViewById(R.id.chkLogic).performClick();
		assertEquals("adddevice WC100001 1 Hall lamp", save(screen, "WC100001"));
		assertTrue(stored("WC100001", 1).contains("<attr><logic>0</logic><timer>000200</timer></attr>"));
		// Hands the editor's result back to the list, which then has to show the new name.
		returnResult(devices, screen);
		waitUntil("edited", () -> texts(list, R.id.edtChName).contains("Hall lamp"));

		devices.findViewById(R.id.btnAdd).performClick();
		screen = next(devices);
		// Choosing a type on a new device prefills the id field with RS1, which is then replaced
		// by a full id.
		spinner(screen, R.id.spnType).setSelection(DeviceType.eRainSensor.getValue());
		// idle() lets the spinner's selection listener run before the id field is read.
		idle();
		assertEquals("RS1", text(screen, R.id.edtId));
		type(screen, R.id.edtId, "RS100002");
		type(screen, R.id.edtName, "Roof rain");
		assertEquals("adddevice RS100002 1 Roof rain", save(screen, "RS100002"));
		returnResult(devices, screen);
		// The id column shows the id followed by the channel in parentheses.
		waitUntil("added", () -> texts(list, R.id.edtChId).contains("RS100002(1)"));
	}

	@Test
	public void wrongPasswordShowsTheErrorDialog() throws Exception {
		assertNull(devices("stub12345"));
		assertEquals(app.getString(R.string.strErrPasswordIncorrect), message());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void deleteAnsweredNoKeepsTheDevice() throws Exception {
		Activity devices = devices("stub1234");
		row(list(devices), 0).findViewById(R.id.btnDel).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		// The pause and idle() give a delete request time to reach the gateway, so the absence of
		// deldevice in the log carries weight.
		Thread.sleep(300);
		idle();
		assertFalse(gateway.log.toString().contains("deldevice"));
		assertEquals(23, list(devices).getAdapter().getCount());
	}

	@Test
	public void typeChangesKeepTheIdAfterThePrefixAndShowOnlyTheNewTypesSettings() throws Exception {
		Activity devices = devices("stub1234");
		DeviceSettingsActivity screen = edit(devices, "Hall light");
		// Each type change swaps the two-letter prefix and keeps the rest: WC100001 becomes
		// LC100001, then IT100001, while the name stays.
		spinner(screen, R.id.spnType).setSelection(DeviceType.eLightSwitch.getValue());
		idle();
		assertEquals("LC100001", text(screen, R.id.edtId));
		spinner(screen, R.id.spnType).setSelection(DeviceType.eInterComm.getValue());
		idle();
		assertEquals("IT100001", text(screen, R.id.edtId));
		assertEquals("Hall light", text(screen, R.id.edtName));
		// The intercom layout has no timer field, so the lookup returns null; it offers an address
		// field instead.
		assertNull(screen.findViewById(R.id.edtTimer));
		type(screen, R.id.edtAddress, "127.0.0.1");
		// Ticking this box is expected to store the device's id under the ownitdev preference on
		// save.
		screen.findViewById(R.id.chkOwn).performClick();
		assertEquals("adddevice IT100001 1 Hall light", save(screen, "IT100001"));
		assertEquals("IT100001", prefs().getString("ownitdev", ""));
		assertTrue(stored("IT100001", 1).contains("<attr><address>127.0.0.1</address></attr>"));
	}

	@Test
	public void channelSpinnerShowsAndSavesTheChannel() throws Exception {
		DeviceSettingsActivity screen = edit(devices("stub1234"), "Porch light");
		Spinner channel = spinner(screen, R.id.spnChannel);
		assertEquals("2", channel.getSelectedItem().toString());
		// Positions count from zero and channels from one: Porch light on channel 2 sits at
		// position 1, and position 2 saves channel 3.
		channel.setSelection(2);
		assertEquals("adddevice WC100001 3 Porch light", save(screen, "WC100001"));
	}

	@Test
	public void lightOutletAndCameraSaveTheirSettings() throws Exception {
		Activity devices = devices("stub1234");
		DeviceSettingsActivity screen = edit(devices, "Living room lamp");
		assertEquals("000000", text(screen, R.id.edtTimer));
		assertEquals("1", spinner(screen, R.id.spnChannel).getSelectedItem().toString());
		screen.findViewById(R.id.chkLogic).performClick();
		// Position 1 is channel 2, so the lamp moves from channel 1 to 2, and its stored entry is
		// looked up under channel 2.
		spinner(screen, R.id.spnChannel).setSelection(1);
		assertEquals("adddevice LC100001 2 Living room lamp", save(screen, "LC100001"));
		assertTrue(stored("LC100001", 2).contains("<attr><logic>0</logic><timer>000000</timer></attr>"));
		returnResult(devices, screen);

		screen = edit(devices, "Kitchen outlet");
		type(screen, R.id.edtTimer, "001500");
		assertEquals("adddevice PO100001 1 Kitchen outlet", save(screen, "PO100001"));
		assertTrue(stored("PO100001", 1).contains("<attr><logic>1</logic><timer>001500</timer></attr>"));
		returnResult(devices, screen);

		screen = edit(devices, "Yard camera");
		// Camera fields left untouched keep their stored values, which must reappear in the saved
		// attr block beside the new path.
		assertEquals("127.0.0.1:8554", text(screen, R.id.edtAddress));
		type(screen, R.id.edtPath, "/hd");
		assertEquals("adddevice CM100001 1 Yard camera", save(screen, "CM100001"));
		assertTrue(stored("CM100001", 1).contains("<attr><address>127.0.0.1:8554</address><password>cam123</password>"
				+ "<path>/hd</path><protocol>rtsp://</protocol><username>viewer</username></attr>"));
	}
}
