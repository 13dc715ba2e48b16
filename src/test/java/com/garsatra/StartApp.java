/*
 * Runs a single session of the app from a test runner and reports what the main screen ends up
 * showing. It starts the service and launches the main screen, fills the login screen only if the
 * launch opened it, and optionally switches Settings to local-only. It then polls until the
 * services label turns green or time runs out. The name, label colour, grid entries and any open
 * dialog are printed, and the decor view is drawn into a bitmap and written as a PNG.
 */
package com.garsatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): runs the app under Robolectric against a gateway (the stand-in,
 * started on its own), types the login on first start, prints the main screen and saves a
 * screenshot to target/main.png. It does the host's part and the user's typing, nothing more.
 * Options: -Drlan.id, -Drlan.password (default the stand-in's), -Drlan.wait seconds (default 15),
 * -Drlan.localOnly=true (ticks "local only" in Settings: with auto-connect the app finds the gateway by SSDP).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	/**
	 * These empty overrides keep this class from starting or stopping a gateway itself.
	 */
	@Override
	public void startGateway() {
		// the gateway runs in its own process
	}

	@Override
	public void stopGateway() {
	}

	@Test
	public void start() throws Exception {
		startService();
		Activity main = launch();
		Intent login = shadowOf(main).peekNextStartedActivity();
		// A stored login skips the login screen, so nothing is typed then; defaults are used when
		// rlan.id or rlan.password is unset.
		if (login != null && login.getComponent().getClassName().equals(RlanLoginActivity.class.getName())) {
			Activity screen = next(main);
			((EditText) screen.findViewById(R.id.edtId)).setText(System.getProperty("rlan.id", "GW12345678AB"));
			((EditText) screen.findViewById(R.id.edtPassword)).setText(System.getProperty("rlan.password", "stub1234"));
			screen.findViewById(R.id.save).performClick();
			returnResult(main, screen);
		}
		// Boolean.getBoolean is true only when the property holds the text true, ignoring case.
		if (Boolean.getBoolean("rlan.localOnly")) {
			// ticks "local only" in Settings (auto-connect stays as stored) and presses OK
			Activity settings = next(clickGrid(main, "Settings"));
			((CheckBox) settings.findViewById(R.id.chkLocalOnly)).setChecked(true);
			settings.findViewById(R.id.ok).performClick();
			main = next(settings);
		}
		// With the default of 15 the loop polls every 50 ms for up to 15000 ms, stopping early
		// once the label is green.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("rlan.wait", 15);
		while (System.currentTimeMillis() < end && labelColor(main) != Color.GREEN) {
			idle();
			Thread.sleep(50);
		}
		// A last second and idle() let the screen settle before it is read.
		Thread.sleep(1000);
		idle();

		TextView label = (TextView) main.findViewById(R.id.lblServices);
		System.out.println("name: " + label.getText());
		int color = label.getCurrentTextColor();
		// Known colours are named; any other prints as eight hex digits with alpha first, e.g.
		// #FF808080.
		System.out.println("label colour: " + (color == Color.GREEN ? "green (logged in)" : color == Color.YELLOW
				? "yellow (connecting)" : color == Color.BLUE ? "blue (discovering)" : color == Color.RED
				? "red (disconnected)" : String.format("#%08X", color)));
		GridView grid = (GridView) main.findViewById(R.id.gridServices);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			entries.append(i == 0 ? "" : ", ").append(((RlanService) grid.getAdapter().getItem(i)).getName());
		System.out.println("grid: " + entries);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());

		View root = main.getWindow().getDecorView();
		// Real drawing relies on the native graphics mode set on the class; a decor view of zero
		// width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main.png");
		// try-with-resources closes the stream when the block ends, whether normally or by an
		// exception.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
