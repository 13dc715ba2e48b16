/*
 * Covers how the app reaches and keeps its gateway: first login through the login screen over the
 * relay, a local connection chosen in Settings, the dialogs that login answers bring, logging in
 * again after the gateway restarts, paced retries when the relay is unreachable, and Exit. Each
 * test drives real activities and waits on the services label colour and the service's lists. The
 * GatewayStub log lines show which path was taken.
 */
package com.garsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.garsatra.service.RlanNetworkService;
import com.garsatra.service.RlanNetworkServiceEvents;

import gateway.GatewayStub;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectionTest extends AppTestBase {

	private static List<String> gridNames(Activity main) {
		// Reads entries in adapter order, so comparing lists also checks their order.
		ListAdapter grid = ((GridView) main.findViewById(R.id.gridServices)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++)
			names.add(((RlanService) grid.getItem(i)).getName());
		return names;
	}

	/** One grid entry per service of the stand-in's devices, in their order, then the fixed four. */
	private List<String> expectedGrid() throws Exception {
		Set<RlanService.ServiceType> types = new LinkedHashSet<RlanService.ServiceType>();
		// Matches every 8-character id following <device><id> in the stub's devices XML. The
		// LinkedHashSet keeps first-seen order and gives two devices of one type a single entry.
		Matcher m = Pattern.compile("<device><id>(\\w{8})</id>").matcher(gateway.xml("devices"));
		while (m.find())
			types.add(RlanService.getServiceType(m.group(1)));
		// A type's getValue() indexes this resource array to get the entry's name.
		String[] names = app.getResources().getStringArray(R.array.service_name_array);
		List<String> expected = new ArrayList<String>();
		for (RlanService.ServiceType type : types)
			expected.add(names[type.getValue()]);
		for (String fixed : new String[] { "Rooms", "Profiles", "Settings", "Exit" })
			expected.add(fixed);
		return expected;
	}

	@Test
	public void firstStartLogsInThroughTheRelay() throws Exception {
		startService();
		RlanMainActivity main = (RlanMainActivity) launch();
		// With no stored id, the main activity starts the login screen, which next() then
		// launches.
		Activity login = next(main);
		((EditText) login.findViewById(R.id.edtId)).setText(gateway.id);
		((EditText) login.findViewById(R.id.edtPassword)).setText(gateway.password);
		login.findViewById(R.id.save).performClick();
		// Saving must finish the login screen; its result is then handed back to main.
		assertTrue(login.isFinishing());
		returnResult(main, login);

		// Expects two device groups and two profiles from the stub's data.
		waitUntil("rooms and profiles", () -> labelColor(main) == Color.GREEN
				&& service.getDevGroupList().size() == 2 && service.getProfileList().size() == 2);
		// With timeout 0 the lines must already be logged; the first shows the connection went
		// through the relay.
		assertNotNull(gateway.await("connect relay " + gateway.id, 0));
		assertNotNull(gateway.await("login " + gateway.id + " ok", 0));
		assertEquals(expectedGrid(), gridNames(main));
	}

	@Test
	public void localConnectionSetInSettings() throws Exception {
		RlanMainActivity main = loggedIn();
		// Local only, auto-connect off and the loopback address are set on the Settings screen.
		Activity settings = next(clickGrid(main, "Settings"));
		((CheckBox) settings.findViewById(R.id.chkLocalOnly)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.chkAutoConn)).setChecked(false);
		((EditText) settings.findViewById(R.id.edtAddress)).setText("127.0.0.1");
		// Cleared so the checks below see only the login made with the new settings.
		gateway.log.clear();
		settings.findViewById(R.id.ok).performClick();
		// OK starts a new home screen, taken over with next().
		Activity home = next(settings);

		waitUntil("device list", () -> gateway.log.contains("login " + gateway.id + " ok")
				&& gridNames(home).size() > 4 && labelColor(home) == Color.GREEN);
		assertTrue(gateway.log.contains("connect local"));
	}

	@Test
	public void loginAnswersShowTheirDialogs() throws Exception {
		// A wrong stored password makes the automatic login end in the check-password dialog.
		prefs().edit().putString("rlanid", gateway.id).putString("rlanpassword", "wrong").commit();
		startService();
		Activity main = launch();
		waitUntil("failed login", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.strErrCheckPassword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowAlertDialog.reset();
		prefs().edit().putString("rlanpassword", gateway.password).commit();
		// Reset makes the service log in again, now with the right password. The stub's answer is
		// expected to bring the service-expired notice while the label turns green.
		service.Reset();
		waitUntil("successful login", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.strErrServiceExpired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(Color.GREEN, labelColor(main));
	}

	@Test
	public void loginAgainWhenTheGatewayReturns() throws Exception {
		prefs().edit().putBoolean("localconnectonly", true).putBoolean("autoconnect", false)
				.putString("host", "127.0.0.1").commit();
		RlanMainActivity main = loggedIn();
		gateway.stop();
		// Yellow shows the app trying again after the stub went away.
		waitUntil("connecting", () -> labelColor(main) == Color.YELLOW);
		// A fresh stub starts with an empty log, so the login line must come from a new login;
		// assigning the field also lets stopGateway stop it.
		gateway = new GatewayStub(Paths.get("stubs/gateway.xml"));
		waitUntil("login again", () -> gateway.log.contains("login " + gateway.id + " ok") && labelColor(main) == Color.GREEN);
	}

	@Test
	public void unreachableRelayIsTriedAgainAfterAPause() throws Exception {
		// Stopped before the service starts, so every connection attempt fails.
		gateway.stop();
		prefs().edit().putString("rlanid", gateway.id).commit();
		startService();
		AtomicInteger attempts = new AtomicInteger();
		((RlanNetworkService.LocalBinder) service.onBind(null)).RegisterEventHandler("attempts", (RlanNetworkServiceEvents) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { RlanNetworkServiceEvents.class }, (proxy, method, args) -> {
					if (method.getName().equals("onConnecting"))
						attempts.incrementAndGet();
					return null;
				}));
		// Two seconds of idling; more than two attempts would mean the service retried without a
		// pause.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20))
			idle();
		assertTrue(attempts.get() + " attempts", attempts.get() <= 2);
	}

	@Test
	public void exitUnbindsAndFinishes() throws Exception {
		RlanMainActivity main = loggedIn();
		clickGrid(main, "Exit");
		assertTrue(main.isFinishing());
		// Exit must finish the screen and unbind the application's connection to the service.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(app));

		// once destroyed, the screen hears nothing more from the service (a new login's notice)
		main.onDestroy();
		ShadowAlertDialog.reset();
		gateway.log.clear();
		service.Reset();
		// Reset starts a fresh login, seen once the stub logs a devices request.
		waitUntil("login again", () -> gateway.log.contains("devices"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
