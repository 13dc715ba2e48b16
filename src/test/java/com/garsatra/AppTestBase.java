/*
 * Tests call startService or loggedIn first, then launch, start or next to open screens, and idle
 * or waitUntil after each action so work posted to the main looper runs. Each test gets a fresh
 * GatewayStub from stubs/gateway.xml, and the service, when started, is torn down after the test.
 */
package com.garsatra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import android.graphics.Color;
import android.widget.TextView;

import com.garsatra.service.RlanNetworkService;

import gateway.GatewayStub;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the tests: it runs the gateway stand-in on loopback, creates the app's service and hands its binder to every
 * bind, starts activities the app asks for, returns their results, and idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * app and service stay null until startService runs.
	 */
	protected Application app;
	protected RlanNetworkService service;
	protected GatewayStub gateway;

	@Before
	public void startGateway() throws Exception {
		// A new stub per test, so its log and state never carry over between tests.
		gateway = new GatewayStub(Paths.get("stubs/gateway.xml"));
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	protected SharedPreferences prefs() {
		// The same private preference file ITDev uses; tests put credentials and connection
		// options here before the service starts.
		return RuntimeEnvironment.getApplication().getSharedPreferences("rlan_preferences", Context.MODE_PRIVATE);
	}

	/** Creates the service as the host would, before the first activity binds to it. */
	protected void startService() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(RlanNetworkService.class).create().get();
		// Registers this service's binder for its component, so every bind request from the app
		// gets this same instance instead of a second service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RlanNetworkService.class), service.onBind(null));
	}

	@After
	public void stopService() {
		// Null when the test never called startService.
		if (service != null)
			service.onDestroy();
	}

	/** Stores the stand-in's id and password as an earlier login would have, and starts the app. */
	protected RlanMainActivity loggedIn() throws Exception {
		// commit() writes synchronously, so the values exist before the service and launcher
		// activity start.
		prefs().edit().putString("rlanid", gateway.id).putString("rlanpassword", gateway.password).commit();
		startService();
		RlanMainActivity main = (RlanMainActivity) launch();
		// Login counts as done once the services label is green and at least one profile has
		// arrived.
		waitUntil("login", () -> labelColor(main) == Color.GREEN && service.getProfileList().size() > 0);
		return main;
	}

	/** Taps the main grid's entry of that name. */
	protected static Activity clickGrid(Activity main, String name) {
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.gridServices);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((RlanService) grid.getAdapter().getItem(i)).getName().equals(name)) {
				// Clicks with the view the adapter draws for that position, then idles so the
				// click's work runs before returning.
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				idle();
				return main;
			}
		fail("no grid entry " + name);
		return null;
	}

	protected static int labelColor(Activity main) {
		return ((TextView) main.findViewById(R.id.lblServices)).getCurrentTextColor();
	}

	/** The launcher activity named by the manifest, started as the launcher does. */
	protected Activity launch() throws Exception {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) throws Exception {
		// The class comes from the intent's explicit component; an intent without one throws here.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume to a visible state.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the activity that {@code from} asked for last. */
	protected <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity consumes the intent, so each call follows a different start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			fail("no activity started from " + from);
		return start(intent);
	}

	/** Hands a finished child's result back to its parent. */
	protected void returnResult(Activity parent, Activity child) {
		Intent started = new Intent(child.getIntent());
		// Passes the intent the child was started with, together with the result code and data the
		// child set.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before the deadline, so one that holds on the last pass still
		// succeeds. The 20 ms sleep lets work on other threads make progress between passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
