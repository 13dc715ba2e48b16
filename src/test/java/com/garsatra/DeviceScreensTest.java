package com.garsatra;

import static com.garsatra.DeviceListTest.image;
import static com.garsatra.DeviceListTest.row;
import static com.garsatra.DeviceListTest.sends;
import static com.garsatra.DeviceListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garsatra.service.Schedule;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = DeviceScreensTest.StopRecorded.class)
public class DeviceScreensTest extends AppTestBase {

	/** Robolectric's SoundPool shadow, which also notes the stream stopped last. */
	@Implements(SoundPool.class)
	public static class StopRecorded extends ShadowSoundPool {
		int stopped;

		@Implementation
		protected void stop(int streamId) {
			stopped = streamId;
		}
	}

	private static String field(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void poolSendsItsCommandsAndShowsReadings() throws Exception {
		Activity pool = next(clickGrid(loggedIn(), "Pool"));
		int[] buttons = { R.id.btnMassage, R.id.btnNoMassage, R.id.btnCirc, R.id.btnNoCirc, R.id.btnLights, R.id.btnNoLights, R.id.btnIRGuard, R.id.btnNoIRGuard };
		String[] bodies = { "mass=1", "mass=0", "circ=1", "circ=0", "light=1", "light=0", "infra=1", "infra=0" };
		for (int i = 0; i < buttons.length; i++)
			sends(gateway, pool.getWindow().getDecorView(), buttons[i], "PC100001 37 " + bodies[i]);

		waitUntil("stored reports", () -> field(pool, R.id.edtStatus).equals("circ=on"));
		gateway.report("PS100001 12345678 33 wtemp=262,atemp=195");
		gateway.report("PC100001 12345678 30 circ=off");
		waitUntil("reports", () -> field(pool, R.id.edtStatus).equals("circ=off"));
		assertEquals("26.2", field(pool, R.id.edtWTemp));
		assertEquals("19.5", field(pool, R.id.edtAirTemp));
		gateway.report("PS100001 12345678 33 wtemp=26.5,atemp=201"); // a reading it can't read is skipped
		waitUntil("the rest of the report", () -> field(pool, R.id.edtAirTemp).equals("20.1"));
		assertEquals("26.2", field(pool, R.id.edtWTemp));
		StopRecorded sound = (StopRecorded) shadowOf((SoundPool) ReflectionHelpers.getField(pool, "_soundPool"));
		gateway.report("PS100001 12345678 33 infra=1");
		waitUntil("alarm sound", () -> sound.wasResourcePlayed(R.raw.alarm));
		gateway.report("PS100001 12345678 33 infra=0");
		waitUntil("alarm stopped", () -> sound.stopped == 1); // the stream play() gave
		assertEquals(1, sound.getResourcePlaybacks(R.raw.alarm).size());
	}

	@Test
	public void solarShowsItsControllersReport() throws Exception {
		Activity solar = next(clickGrid(loggedIn(), "Solar"));
		assertNotNull(gateway.await("history SC100001", 5000));
		gateway.report("SC100001 12345678 20 t3=51,t0=33,t1=29,t8=14,mjoul=17");
		waitUntil("report", () -> field(solar, R.id.edtWTemp).equals("51 \u2103"));
		assertEquals("33 \u2103:29 \u2103", field(solar, R.id.edtCTemp));
		assertEquals("14 \u2103", field(solar, R.id.edtOTemp));
		assertEquals("17 MJ", field(solar, R.id.edtPowerYield));
	}

	@Test
	public void irrigationSendsModesAndValvesAndShowsReports() throws Exception {
		Activity irrigation = next(clickGrid(loggedIn(), "Irrigation"));
		View screen = irrigation.getWindow().getDecorView();
		int[] modes = { R.id.btnDemo, R.id.btnDemoOff, R.id.btnParty, R.id.btnPartyOff, R.id.btnManualOn, R.id.btnManualOff, R.id.btnSystem, R.id.btnSystemOff };
		String[] names = { "vt", "py", "pm", "wk" };
		for (int i = 0; i < modes.length; i++)
			sends(gateway, screen, modes[i], "IC100001 17 mode" + (i % 2 == 0 ? "on=" : "off=") + names[i / 2]);
		for (int v = 1; v <= 10; v++) {
			int on = app.getResources().getIdentifier("btn" + v, "id", app.getPackageName());
			int off = app.getResources().getIdentifier("btn" + v + "Off", "id", app.getPackageName());
			sends(gateway, screen, on, String.format("IC100001 17 valvon=%02d", v));
			sends(gateway, screen, off, String.format("IC100001 17 valvoff=%02d", v));
		}

		gateway.report("IC100001 12345678 10 status=ma,mode=03,error=rs");
		gateway.report("RS100001 12345678 13 rain=1,mtemp=15,atemp=17,ill=60");
		waitUntil("reports", () -> field(irrigation, R.id.edtSun).equals("60 %"));
		assertEquals("MANUAL", field(irrigation, R.id.edtStatus));
		assertEquals("03 VALVE ON", field(irrigation, R.id.edtMode));
		assertEquals("RAIN SENSOR", field(irrigation, R.id.edtError));
		assertEquals(app.getString(android.R.string.yes), field(irrigation, R.id.edtRain));
		assertEquals("15 \u2103", field(irrigation, R.id.edtMtemp));
		assertEquals("17 \u2103", field(irrigation, R.id.edtAtemp));
	}

	@Test
	public void infraSendsToItsControllerAndShowsItsReport() throws Exception {
		Activity infra = next(clickGrid(loggedIn(), "Infra"));
		View screen = infra.getWindow().getDecorView();
		ListView beams = (ListView) infra.findViewById(R.id.lstIRSensors);
		sends(gateway, screen, R.id.btnAlarm, "IP100001 37 alert=1");
		sends(gateway, screen, R.id.btnChime, "IP100001 37 alert=2");
		sends(gateway, screen, R.id.btnReset, "IP100001 37 alert=0");

		// the stored report: armed
		waitUntil("stored report", () -> field(infra, R.id.lblInfraStatus).equals(app.getString(R.string.lblIRArmed)));
		assertEquals(R.drawable.irbeamon, image(row(beams, "IB100001", 1), R.id.imgIB));
		gateway.report("IP100001 12345678 3B state=0,lastev=3,lastdev=IB100001");
		waitUntil("report", () -> field(infra, R.id.lblInfraStatus).equals(app.getString(R.string.lblIRIdle)));
		assertEquals(R.drawable.irbeamoff, image(row(beams, "IB100001", 1), R.id.imgIB));
		assertEquals("3", text(row(beams, "IB100001", 1), R.id.edtLastEv));
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		gateway.report("IP100001 12345678 30 mode=1"); // not a state report: the beams stay
		gateway.report("YC100001 12345678 70 chi1=50,chi2=200,chi3=200,chi4=50"); // an alarm, to know it was read
		waitUntil("alarm screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(R.drawable.irbeamoff, image(row(beams, "IB100001", 1), R.id.imgIB));
		assertEquals("3", text(row(beams, "IB100001", 1), R.id.edtLastEv));
	}

	@Test
	public void cameraGoesToTheStoreThenToTheInstalledPlayer() throws Exception {
		Activity list = next(clickGrid(loggedIn(), "Cameras"));
		row(list, "CM100001").findViewById(R.id.imgCM).performClick();
		Intent store = shadowOf((Activity) next(list)).getNextStartedActivity();
		assertEquals("market://details?id=org.videolan.vlc.betav7neon", store.getDataString());

		ComponentName vlc = new ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(vlc);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(vlc, launcher);
		row(list, "CM100001").findViewById(R.id.imgCM).performClick();
		Intent play = shadowOf((Activity) next(list)).getNextStartedActivity();
		assertEquals(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"), play.getComponent());
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("rtsp://viewer:cam123@127.0.0.1:8554/live", play.getDataString());
	}

	private static void touch(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	private static boolean portTaken() {
		try (DatagramSocket probe = new DatagramSocket(50005)) {
			return false;
		} catch (Exception e) {
			return e instanceof BindException;
		}
	}

	/** Waits until the app's own intercom has sent the other one that message ("TAG BODY"). */
	private void answered(String message) throws InterruptedException {
		waitUntil(message, () -> new ArrayList<String>(gateway.log).stream().anyMatch(l -> l.startsWith("client IT100001 IT100002 " + message)));
	}

	@Test
	public void intercomCallsTheOtherEndStreamsAndAnswers() throws Exception {
		prefs().edit().putString("ownitdev", "IT100001").commit();
		Activity list = next(clickGrid(loggedIn(), "Intercom"));
		assertEquals(1, ((ListView) list.findViewById(R.id.lstDevices)).getCount()); // not its own
		row(list, "IT100002").findViewById(R.id.imgIT).performClick();
		Activity intercom = next(list);
		assertNotNull(gateway.await("client IT100001 IT100002 01", 5000));
		View talk = intercom.findViewById(R.id.btnIntercomSpeak);
		assertFalse(talk.isEnabled());
		gateway.report("IT100002 IT100001 02 127.0.0.1");
		waitUntil("address", talk::isEnabled);

		AtomicBoolean heard = new AtomicBoolean();
		ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> heard.compareAndSet(false, track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		ShadowAudioTrack.addAudioDataListener(played);
		try (DatagramSocket other = new DatagramSocket(null)) {
			other.setReuseAddress(true);
			other.bind(new InetSocketAddress("127.0.0.1", 50005));
			other.setSoTimeout(5000);
			touch(talk, MotionEvent.ACTION_DOWN);
			DatagramPacket audio = new DatagramPacket(new byte[65536], 65536);
			other.receive(audio);
			assertTrue(audio.getLength() > 0);
			touch(talk, MotionEvent.ACTION_UP);
			other.setSoTimeout(500);
			try {
				while (true)
					other.receive(audio); // what was sent before the button came up
			} catch (SocketTimeoutException sendingStopped) {
			}

			gateway.report("IT100003 IT100001 02 127.0.0.2"); // another device's answer changes nothing
			gateway.report("IT100002 IT100001 03");
			answered("04");
			other.receive(audio); // the call streams to the other end
		}
		waitUntil("receiving", DeviceScreensTest::portTaken);
		waitUntil("heard", heard::get); // its own stream, now that nothing else holds the address
		ShadowAudioTrack.removeAudioDataListener(played);
		gateway.report("IT100002 IT100001 03");
		answered("05 BUSY");
		gateway.report("IT100002 IT100001 06");
		waitUntil("receiving ended", () -> !portTaken());
		gateway.log.clear();
		gateway.report("IT100002 IT100001 03"); // the next call after a hang-up
		answered("04");
		gateway.report("IT100002 IT100001 06");
		waitUntil("receiving ended", () -> !portTaken());

		ShadowAlertDialog.reset(); // the login's notice
		gateway.report("IT100002 IT100001 05 BUSY");
		waitUntil("call failed", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.lblCallFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void schedulesAndAckMessageReachTheGateway() throws Exception {
		loggedIn();
		service.sendScheduleQry("WC100001");
		waitUntil("schedules", () -> service.getDevSchedules("WC100001") != null);
		List<Schedule> schedules = service.getDevSchedules("WC100001");
		assertEquals(2, schedules.size());
		Schedule evening = schedules.get(1);
		assertEquals(1, evening.getWday());
		assertEquals(23, evening.getHour());
		assertEquals("WC100001", evening.getMsg()._sTarget);
		assertEquals("97", evening.getMsg()._sTag);
		assertEquals("ch1=0", evening.getMsg()._sMsgBody);
		service.sendCmdSetAckMsg("WC100001", "seen");
		assertNotNull(gateway.await("ack WC100001 seen", 5000));
	}
}
