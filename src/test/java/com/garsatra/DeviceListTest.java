/*
 * Drives the device lists after loggedIn. Every grid entry must list exactly its devices, each row
 * button must send its radio command to the GatewayStub, and reports from the stub must change
 * what rows show. The alarm panel has its own tests, one for arming, disarming with the password
 * and panic, and one for the alarm notification and screen. Rows are always redrawn from the
 * adapter, so assertions see the device state at that moment.
 */
package com.garsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatra.device.RlanClientDevice;

import gateway.GatewayStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceListTest extends AppTestBase {

	/** The row the list's adapter draws for that device channel: what the screen shows. */
	static View row(ListView list, String id, int ch) {
		// Matches on both id and channel, since one id can fill several rows, e.g. WC100001 on
		// channels 1 and 2.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			RlanClientDevice d = (RlanClientDevice) list.getAdapter().getItem(i);
			if (d.getIdString().equals(id) && d.getChannel() == ch)
				return list.getAdapter().getView(i, null, list);
		}
		fail("no row " + id + "(" + ch + ")");
		return null;
	}

	static View row(Activity list, String id) {
		// Channel 1 of the screen's lstDevices list.
		return row((ListView) list.findViewById(R.id.lstDevices), id, 1);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int image(View v, int id) {
		// The resource id the drawable was created from, read through its Robolectric shadow, so
		// it compares directly with R.drawable values.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the button and waits for the stand-in to log the radio command "TARGET TAG BODY". */
	static void sends(GatewayStub gateway, View v, int button, String command) throws InterruptedException {
		v.findViewById(button).performClick();
		idle();
		// The fixed radio prefix is added here, and the stub must log the full line within 5000
		// ms.
		assertNotNull(command, gateway.await("radio 12345678 " + command, 5000));
	}

	static int count(GatewayStub gateway, String line) {
		// Counts exact matches in a copy of the log taken at call time.
		return Collections.frequency(new ArrayList<String>(gateway.log), line);
	}

	// grid entry, device id, then each button of its row and the command "TAG BODY" it sends
	private static final Object[][] ROWS = {
			{ "Switches", "WC100001", R.id.btnTimer, "97 cht1=000130", R.id.btnPlus, "97 ch1=1", R.id.btnMinus, "97 ch1=0", R.id.btnSwitch, "97 ch1=2" },
			{ "Lights", "LC100001", R.id.btnTimer, "67 cht1=000000", R.id.btnPlus, "67 ch1=1", R.id.btnMinus, "67 ch1=0", R.id.btnLight, "67 ch1=2" },
			{ "Outlets", "PO100001", R.id.btnTimer, "97 cht1=000000", R.id.btnPlus, "97 ch1=1", R.id.btnMinus, "97 ch1=0", R.id.btnSwitch, "97 ch1=2" },
			{ "Shades", "OC100001", R.id.btnShaderUp, "57 1shdir=1", R.id.btnShaderDown, "57 1shdir=0", R.id.btnShaderStop, "57 allshdir=stop", R.id.shader_icon, "57 1shdir=2" },
			{ "Gates", "ZC100001", R.id.btnOpen, "87 ch1=1", R.id.btnClose, "87 ch1=0" },
			{ "Gates", "ZC200001", R.id.btnPush, "87 cht1=000001" },
			{ "Gates", "ZC300001", R.id.btnPush, "87 cht1=000001" },
			{ "Climate", "AS100001" }, { "Climate", "RS100001" }, { "PV", "PV100001" },
			{ "Water stop", "WS100001", R.id.btnPlus, "E7 ch1=1", R.id.btnMinus, "E7 ch1=0" },
			{ "Fans", "CF100001" }, { "Cameras", "CM100001" }, { "Intercom", "IT100001" }, { "Intercom", "IT100002" } };

	@Test
	public void eachClassShowsItsRowSendsItsCommandsAndTakesReports() throws Exception {
		RlanMainActivity main = loggedIn();
		Map<String, Set<String>> ids = new LinkedHashMap<String, Set<String>>();
		// Groups ids by grid entry in ROWS order. putIfAbsent lets Gates, Climate and Intercom
		// collect several ids, and rows with only two elements add an id but no buttons.
		for (Object[] r : ROWS) {
			ids.putIfAbsent((String) r[0], new TreeSet<String>());
			ids.get(r[0]).add((String) r[1]);
		}
		for (String entry : ids.keySet()) {
			Activity list = next(clickGrid(main, entry));
			ListView lv = (ListView) list.findViewById(R.id.lstDevices);
			Set<String> shown = new TreeSet<String>();
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				shown.add(((RlanClientDevice) lv.getAdapter().getItem(i)).getIdString());
			// Compared as sets, so row order and rows per id don't matter here.
			assertEquals(entry, ids.get(entry), shown);
			// Opening a list must make the app ask the stub for each shown device's history.
			for (String id : shown)
				assertNotNull(gateway.await("history " + id, 5000));
			for (Object[] r : ROWS)
				for (int i = 2; r[0].equals(entry) && i < r.length; i += 2)
					sends(gateway, row(list, (String) r[1]), (Integer) r[i], r[1] + " " + r[i + 1]);
			if (entry.equals("Climate")) // the rain sensor's stored report
				waitUntil("stored report", () -> text(row(list, "RS100001"), R.id.textName).equals("18 \u2103"));
			if (entry.equals("Switches")) {
				// The single switch id fills two rows, one per channel.
				assertEquals(2, lv.getCount());
				gateway.report("WC100001 12345678 90 chs1=1,chi1=12");
				// Per the assertions, this report makes channel 1 read ON 1.2 A with the on image,
				// while channel 2 keeps the off image.
				waitUntil("switch report", () -> text(row(list, "WC100001"), R.id.switch_status).equals("ON 1.2 A"));
				assertEquals(R.drawable.switchstatuson, image(row(list, "WC100001"), R.id.btnSwitch));
				assertEquals(R.drawable.switchstatusoff, image(row(lv, "WC100001", 2), R.id.btnSwitch));
			}
		}
	}

	@Test
	public void alarmPanelArmsWhenReadyDisarmsWithThePasswordAndPanics() throws Exception {
		Activity list = next(clickGrid(loggedIn(), "Alarm"));
		// the stored report: ready (chi3 at or below 100), not armed
		waitUntil("stored report", () -> ((TextView) row(list, "YC100001").findViewById(R.id.switch_status)).getCurrentTextColor() == Color.GREEN);
		assertEquals(R.drawable.disarmed, image(row(list, "YC100001"), R.id.btnSwitch));
		// The arm line is counted to prove when arming was or wasn't sent.
		String arm = "radio 12345678 YC100001 77 cht1=000001";

		// chi3=200 is above 100, so the panel must show not ready.
		gateway.report("YC100001 12345678 70 chi3=200");
		waitUntil("not ready", () -> image(row(list, "YC100001"), R.id.btnSwitch) == R.drawable.notready);
		// Arm away while not ready sends nothing, yet panic still goes out; the count of 0 checks
		// the first part.
		row(list, "YC100001").findViewById(R.id.btnArmAway).performClick();
		sends(gateway, row(list, "YC100001"), R.id.btnPanic, "YC100001 77 cht4=000001");
		assertEquals(0, count(gateway, arm));

		gateway.report("YC100001 12345678 70 chi3=50");
		// chi3=50 makes the panel ready again, so arm away now sends its command.
		waitUntil("ready", () -> image(row(list, "YC100001"), R.id.btnSwitch) == R.drawable.disarmed);
		sends(gateway, row(list, "YC100001"), R.id.btnArmAway, "YC100001 77 cht1=000001");

		gateway.report("YC100001 12345678 70 chi1=50");
		waitUntil("armed", () -> text(row(list, "YC100001"), R.id.switch_status).equals("ARMED"));
		// Once armed, the status reads ARMED and the arm away button is hidden.
		assertEquals(View.GONE, row(list, "YC100001").findViewById(R.id.btnArmAway).getVisibility());
		// A wrong password only shows the incorrect-password dialog and sends nothing.
		disarm(list, "wrong");
		assertEquals(app.getString(R.string.strErrPasswordIncorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		disarm(list, gateway.password);
		// The right password sends the same cht1=000001 line once more, giving two in all.
		waitUntil("disarm", () -> count(gateway, arm) == 2);
	}

	private static void disarm(Activity list, String password) {
		// Taps disarm, types into the password prompt it opens and confirms, then idles so the
		// check and any command run.
		row(list, "YC100001").findViewById(R.id.btnDisarme).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.edtPassword)).setText(password);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void alarmReportOpensTheAlarmScreenAndNotifies() throws Exception {
		loggedIn();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Notification 0 is the ongoing one present after login, showing the app name.
		Notification own = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.app_name), own.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((own.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// This report must add notification 1, which is not ongoing, and start
		// AlarmNotificationActivity from the application context.
		gateway.report("YC100001 12345678 70 chi2=50,chi4=100");
		waitUntil("alarm notification", () -> shadowOf(nm).getNotification(1) != null);
		Notification alarm = shadowOf(nm).getNotification(1);
		assertEquals(app.getString(R.string.alarmEvent), alarm.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.app_name), alarm.extras.getString(Notification.EXTRA_TITLE));
		assertFalse((alarm.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmNotificationActivity.class.getName(), started.getComponent().getClassName());
		Activity screen = start(started);
		// OK must close the alarm screen.
		screen.findViewById(R.id.btnOk).performClick();
		assertTrue(screen.isFinishing());
	}
}
