/*
 * Checks that, with local-only and auto-connect on, the app keeps searching while nothing answers,
 * then logs in over the local connection once a gateway does, and records the found address both
 * as the service's host and in Settings.
 */
package com.garsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;

import gateway.GatewayStub;

import java.nio.file.Paths;

import org.junit.Test;

public class DiscoveryTest extends AppTestBase {

	@Test
	public void findsTheGatewayOnTheLocalNetwork() throws Exception {
		RlanMainActivity main = loggedIn();
		Activity settings = next(clickGrid(main, "Settings"));
		((CheckBox) settings.findViewById(R.id.chkLocalOnly)).setChecked(true);
		assertTrue(((CheckBox) settings.findViewById(R.id.chkAutoConn)).isChecked());
		settings.findViewById(R.id.ok).performClick();
		Activity home = next(settings);

		// no answer yet: the search goes on
		waitUntil("search", () -> labelColor(home) == Color.BLUE);
		// The first gateway is stopped and a new one is started on other ports, so the app hears
		// no answer until now; the field is replaced so the checks below read the new gateway's
		// log.
		gateway.stop();
		// now the gateway answers on the port that ssdp.address names in the pom
		gateway = new GatewayStub(Paths.get("stubs/gateway.xml"), 1122, 1123, 19001);
		waitUntil("login", () -> gateway.log.contains("login " + gateway.id + " ok") && labelColor(home) == Color.GREEN);
		assertTrue(gateway.log.contains("connect local"));
		assertEquals("127.0.0.1", service.getHost());
		Activity again = next(clickGrid(home, "Settings"));
		assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.edtAddress)).getText().toString());
	}
}
