/*
 * Covers the Settings screen and the screens it opens: connection boxes and address, gateway id
 * and name, language, password change and alarm sound. Each test logs in, opens Settings from the
 * main grid and checks the effects in three places: the app's preferences, the lines the gateway
 * logs, and the screens that follow. Boxes are expected to be saved on click, while the address
 * and the language take effect when OK is pressed. Failing password checks keep the password
 * screen open.
 */
package com.garsatra;

import static com.garsatra.Screens.message;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SettingsTest extends AppTestBase {

	private static List<String> gridNames(Activity main) {
		GridView grid = (GridView) main.findViewById(R.id.gridServices);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(((RlanService) grid.getAdapter().getItem(i)).getName());
		return names;
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void boxesSavedAtOnceNameRefreshedAndHungarianMainScreen() throws Exception {
		RlanMainActivity main = loggedIn();
		Activity settings = next(clickGrid(main, "Settings"));
		// The box is saved as soon as it is clicked, before OK.
		settings.findViewById(R.id.chkLocalOnly).performClick();
		assertTrue(prefs().getBoolean("localconnectonly", false));
		// the service takes it: it leaves the relay and searches the local network
		assertNotNull(gateway.await("disconnect relay", 5000));
		assertTrue(((CheckBox) settings.findViewById(R.id.chkAutoConn)).isEnabled());
		settings.findViewById(R.id.chkAutoConn).performClick();
		assertFalse(prefs().getBoolean("autoconnect", true));
		assertTrue(settings.findViewById(R.id.edtAddress).isEnabled());

		// The id screen starts with the current gateway id, and the name saved there shows on
		// Settings once the result comes back.
		settings.findViewById(R.id.btnEditRlanid).performClick();
		Activity login = next(settings);
		assertEquals(gateway.id, text(login, R.id.edtId));
		((EditText) login.findViewById(R.id.edtName)).setText("Cottage");
		login.findViewById(R.id.save).performClick();
		returnResult(settings, login);
		assertEquals("Cottage", text(settings, R.id.edtName));

		((Spinner) settings.findViewById(R.id.spnLanguage)).setSelection(1);
		idle();
		settings.findViewById(R.id.ok).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("hu", prefs().getString("language", ""));
		RlanMainActivity home = next(settings);
		List<String> grid = gridNames(home);
		// The four fixed entries end the grid, so they are compared from its end.
		assertEquals(asList("Helyiségek", "Profilok", "Beállítások", "Kilépés"), grid.subList(grid.size() - 4, grid.size()));
		assertEquals("Cottage", ((android.widget.TextView) home.findViewById(R.id.lblServices)).getText().toString());
	}

	@Test
	public void newAddressTakenWhileConnectedLocally() throws Exception {
		prefs().edit().putBoolean("localconnectonly", true).putBoolean("autoconnect", false).putString("host", "127.0.0.1").commit();
		RlanMainActivity main = loggedIn();
		Activity settings = next(clickGrid(main, "Settings"));
		assertEquals("127.0.0.1", text(settings, R.id.edtAddress));
		((EditText) settings.findViewById(R.id.edtAddress)).setText("relay.example");
		// Clearing the log makes the wait below match only a login made after OK; reconnecting to
		// the new host is given up to 20 seconds.
		gateway.log.clear();
		settings.findViewById(R.id.ok).performClick();
		assertNotNull(gateway.await("login " + gateway.id + " ok", 20000));
		// The new address becomes the service's host and shows again in a fresh Settings screen.
		assertEquals("relay.example", service.getHost());
		Activity again = next(clickGrid(next(settings), "Settings"));
		assertEquals("relay.example", text(again, R.id.edtAddress));
	}

	@Test
	public void loginAnswerAfterAnIdEditShowsOnSettings() throws Exception {
		Activity settings = next(clickGrid(loggedIn(), "Settings"));
		settings.findViewById(R.id.btnEditRlanid).performClick();
		Activity login = next(settings);
		((EditText) login.findViewById(R.id.edtPassword)).setText("wrong");
		login.findViewById(R.id.save).performClick();
		returnResult(settings, login);
		// The failed login comes after the id screen has closed, yet its dialog must belong to
		// Settings; the loop unwraps ContextWrapper layers from the dialog's context down to the
		// activity.
		waitUntil("failed login", () -> app.getString(R.string.strErrCheckPassword).equals(message()));
		Context owner = Screens.dialog().getContext();
		while (!(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		assertSame(settings, owner);
	}

	/** Opens the password screen from Settings and enters the three fields. */
	private Activity changePassword(String current, String new1, String new2) throws Exception {
		Activity settings = next(clickGrid(loggedIn(), "Settings"));
		settings.findViewById(R.id.btnUpdPassword).performClick();
		Activity password = next(settings);
		((EditText) password.findViewById(R.id.edtCurrPassword)).setText(current);
		((EditText) password.findViewById(R.id.edtPassword1)).setText(new1);
		((EditText) password.findViewById(R.id.edtPassword2)).setText(new2);
		password.findViewById(R.id.ok).performClick();
		return password;
	}

	@Test
	public void passwordChangeReachesTheGatewayBeforeTheNextLogin() throws Exception {
		Activity password = changePassword("stub1234", "new5678", "new5678");
		assertTrue(password.isFinishing());
		assertEquals("new5678", prefs().getString("rlanpassword", ""));
		assertNotNull(gateway.await("password new5678", 5000));
		// The position of the change line lets the wait below require a successful login after it,
		// which shows that the next login used the new password.
		int changed = gateway.log.indexOf("password new5678");
		waitUntil("login with the new password", () -> gateway.log.lastIndexOf("login " + gateway.id + " ok") > changed);
		assertEquals("new5678", gateway.password);
		// No login may have failed along the way.
		assertFalse(gateway.log.contains("login " + gateway.id + " failed"));
	}

	@Test
	public void wrongCurrentPasswordShowsItsDialog() throws Exception {
		Activity password = changePassword("wrong", "new5678", "new5678");
		assertEquals(app.getString(R.string.strErrInvalidPassword), message());
		assertFalse(password.isFinishing());
		assertEquals("stub1234", prefs().getString("rlanpassword", ""));
	}

	@Test
	public void differentNewPasswordsShowTheirDialog() throws Exception {
		Activity password = changePassword("stub1234", "new5678", "new5679");
		assertEquals(app.getString(R.string.errPasswordNoMatch), message());
		assertFalse(password.isFinishing());
		// The pause gives a password request time to arrive before the log is checked for it.
		Thread.sleep(300);
		assertFalse(gateway.log.toString().contains("password "));
	}

	@Test
	public void pickedAlarmSoundIsStoredAndPlayed() throws Exception {
		RlanMainActivity main = loggedIn();
		// the host's default alarm sound, which the picker starts from, and a ringer that is not muted
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/1");
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Activity settings = next(clickGrid(main, "Settings"));
		settings.findViewById(R.id.btnSetAlarmSound).performClick();
		// The picker is started for a result, which is fed back below as if a tone had been
		// chosen; the chosen URI must then be stored under rlanalarm.
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs().getString("rlanalarm", ""));
		// without a default alarm sound, the stored one is offered and played
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, null);
		settings.findViewById(R.id.btnSetAlarmSound).performClick();
		// With no system default, the picker must open on the stored tone.
		assertEquals(tone, shadowOf(settings).getNextStartedActivityForResult().intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

		// Registers the tone with ShadowMediaPlayer as 1000 ms long and ready with no delay, so
		// the alarm's player can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Drains the activities started so far, so the next one peeked is the alarm screen.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		// The report is expected to raise an alarm, which opens the alarm screen playing the
		// stored tone.
		gateway.report("YC100001 12345678 70 chi1=50,chi2=200,chi3=200,chi4=50");
		waitUntil("alarm screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		AlarmNotificationActivity alarm = start(shadowOf(app).getNextStartedActivity());
		MediaPlayer player = alarm.mMediaPlayer;
		assertEquals(DataSource.toDataSource(app, tone), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}
}
