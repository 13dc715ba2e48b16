package com.garsatra;

import static com.garsatra.DeviceListTest.image;
import static com.garsatra.DeviceListTest.row;
import static com.garsatra.DeviceListTest.sends;
import static com.garsatra.DeviceListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatra.device.RlanClientDevCreator;
import com.garsatra.device.RlanClientDevice;
import com.garsatra.device.YCDevAlarm;
import com.garsatra.service.RlanRadioMessage;

import gateway.GatewayStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The radio-report rules of the device classes (each row drawn as the list draws it) and of the screens. */
public class DeviceRulesTest extends AppTestBase {

	private static RlanClientDevice dev(String id, int ch) {
		return RlanClientDevCreator.create(id, id, ch);
	}

	private static View view(RlanClientDevice d) {
		return d.getView(0, LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(d.getLayoutResource(), null), null);
	}

	/** Every text and image of the row. */
	private static String shown(View v) {
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += shown(((ViewGroup) v).getChildAt(i));
		else if (v instanceof TextView)
			s = ((TextView) v).getText() + "|";
		else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			s = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() + "|";
		return s;
	}

	// ---- all classes: a report changes a row only from its own sender, with its tag, on its channel

	@Test
	public void reportsChangeOnlyTheirSendersRowOnItsChannel() {
		String[] reports = { "WC100001 90 chs1=1,cht1=0130,chi1=5 ch", "PO100001 92 chs1=1,cht1=0130,chi1=5 ch",
				"LC100001 60 chs1=1,cht1=0130,chi1=5 ch", "PV100001 A3 chi1=3 ch", "WS100001 E0 chi1=10 ch",
				"ZC100001 80 chi1=10 ch", "ZC100001 80 open=0 -", "OC100001 50 state=0 -", "YC100001 70 chi1=10 -", "RS100001 13 rain=1 -" };
		for (String report : reports) {
			String[] r = report.split(" ");
			RlanClientDevice d = dev(r[0], 1);
			String before = shown(view(d));
			d.onRadioMsg(r[0].substring(0, 7) + "9", r[1], r[2]);
			d.onRadioMsg(r[0], "00", r[2]);
			if (r[3].equals("ch"))
				d.onRadioMsg(r[0], r[1], r[2].replace("1=", "2="));
			assertEquals(report, before, shown(view(d)));
			d.onRadioMsg(r[0], r[1], r[2]);
			assertNotEquals(report, before, shown(view(d)));
		}
	}

	@Test
	public void pairsWithKeysTooShortForAChannelAreSkipped() {
		String[] reports = { "WC100001 90 chs1=1", "PO100001 92 chs1=1", "LC100001 60 chs1=1", "PV100001 A3 chi1=3",
				"WS100001 E0 chi1=10", "ZC100001 80 chi1=10", "YC100001 70 chi1=10" };
		for (String bad : new String[] { "c=1,", "chs=1,cht=1,chi=1," })
			for (String report : reports) {
				String[] r = report.split(" ");
				RlanClientDevice d = dev(r[0], 1), e = dev(r[0], 1);
				d.onRadioMsg(r[0], r[1], r[2]);
				e.onRadioMsg(r[0], r[1], bad + r[2]);
				assertEquals(bad + report, shown(view(d)), shown(view(e)));
			}
		assertTrue(new YCDevAlarm("YC100001").isMatch(report("YC100001", "70", "c=1,chi=1,chi1=100,chi4=100")));
	}

	// ---- WCDev (switch)

	@Test
	public void switchShowsItsCurrentOnlyWhenOnAndFailureWithoutOne() {
		RlanClientDevice d = dev("WC100001", 1);
		d.onRadioMsg("WC100001", "90", "chs1=1");
		assertEquals("", text(view(d), R.id.switch_status)); // no current reported yet
		d.onRadioMsg("WC100001", "90", "chi1=0");
		assertEquals("failure", text(view(d), R.id.switch_status));
		assertEquals(0xFFFF0000, ((TextView) view(d).findViewById(R.id.switch_status)).getCurrentTextColor());
		d.onRadioMsg("WC100001", "90", "chs1=0,chi1=5");
		assertEquals("", text(view(d), R.id.switch_status));
	}

	@Test
	public void switchTimerShowsTheDelayAndItsTime() {
		RlanClientDevice d = dev("WC100001", 1);
		d.onRadioMsg("WC100001", "90", "cht1=0130");
		assertEquals(R.drawable.switchstatusdly, image(view(d), R.id.btnSwitch));
		assertEquals("01:30", text(view(d), R.id.lblTimer));
		d.onRadioMsg("WC100001", "90", "cht1=0");
		assertEquals(R.drawable.switchstatusoff, image(view(d), R.id.btnSwitch));
		assertEquals("", text(view(d), R.id.lblTimer));
	}

	@Test
	public void switchSkipsMalformedPairs() {
		RlanClientDevice d = dev("WC100001", 1);
		d.onRadioMsg("WC100001", "90", "chs1,chsx=1,chs1=on,chi1=,chs1=1");
		assertEquals(R.drawable.switchstatuson, image(view(d), R.id.btnSwitch));
		assertEquals("", text(view(d), R.id.switch_status));
	}

	// ---- PODev (outlet)

	@Test
	public void outletWithInvertedLogicSwapsItsCommandsAndState() throws Exception {
		gateway.stop();
		Path data = Files.createTempFile("gateway", ".xml");
		Files.writeString(data, Files.readString(Paths.get("stubs/gateway.xml")).replace(
				"Kitchen outlet</name><attr><timer>000000</timer><logic>1", "Kitchen outlet</name><attr><timer>000000</timer><logic>0"));
		gateway = new GatewayStub(data);
		Files.delete(data);
		Activity list = next(clickGrid(loggedIn(), "Outlets"));
		sends(gateway, row(list, "PO100001"), R.id.btnPlus, "PO100001 97 ch1=0");
		sends(gateway, row(list, "PO100001"), R.id.btnMinus, "PO100001 97 ch1=1");
		gateway.report("PO100001 12345678 92 chs1=0");
		waitUntil("on", () -> image(row(list, "PO100001"), R.id.btnSwitch) == R.drawable.outleteuon);
		gateway.report("PO100001 12345678 92 chs1=1");
		waitUntil("off", () -> image(row(list, "PO100001"), R.id.btnSwitch) == R.drawable.outleteuoff);
	}

	@Test
	public void outletKeepsItsTimerTextAfterAStatusAndShowsTenthsOfAmperes() {
		RlanClientDevice d = dev("PO100001", 1);
		d.onRadioMsg("PO100001", "92", "cht1=013000");
		assertEquals(R.drawable.outleteutimerstat, image(view(d), R.id.btnSwitch));
		d.onRadioMsg("PO100001", "92", "chs1=1,chi1=123");
		assertEquals(R.drawable.outleteuon, image(view(d), R.id.btnSwitch));
		assertEquals("01:30", text(view(d), R.id.lblTimer));
		assertEquals("ON 12.3 A", text(view(d), R.id.switch_status));
	}

	// ---- LCDev (light)

	@Test
	public void lightStatusEndsTheTimerAndShowsHundredthsOfAmperes() {
		RlanClientDevice d = dev("LC100001", 1);
		d.onRadioMsg("LC100001", "60", "cht1=013000");
		assertEquals(R.drawable.lightdelayed, image(view(d), R.id.btnLight));
		assertEquals("01:30", text(view(d), R.id.lblTimer));
		d.onRadioMsg("LC100001", "60", "chs1=1,chi1=1234");
		assertEquals(R.drawable.light, image(view(d), R.id.btnLight));
		assertEquals("", text(view(d), R.id.lblTimer));
		assertEquals("ON 12.3 A", text(view(d), R.id.lblLightStatus));
	}

	@Test
	public void lightWithInvertedLogicShowsOnForOffAndForItsTimer() {
		RlanClientDevice d = dev("LC100001", 1);
		d.addAttr("logic", "0");
		d.onRadioMsg("LC100001", "60", "chs1=1");
		assertEquals(R.drawable.lightoff, image(view(d), R.id.btnLight));
		d.onRadioMsg("LC100001", "60", "cht1=0100");
		assertEquals(R.drawable.light, image(view(d), R.id.btnLight));
		assertEquals("01:00", text(view(d), R.id.lblTimer));
	}

	// ---- OCDev (shade)

	@Test
	public void shadeTakesTheFirstNumericStateAndShowsOthersHalfOpen() {
		RlanClientDevice d = dev("OC100001", 1);
		d.onRadioMsg("OC100001", "50", "state=x,state=0,state=1");
		assertEquals(R.drawable.blinddown, image(view(d), R.id.shader_icon));
		d.onRadioMsg("OC100001", "50", "state=7");
		assertEquals(R.drawable.blindhalf, image(view(d), R.id.shader_icon));
	}

	// ---- ZCDev (gate, garage, barrier)

	@Test
	public void gateIsClosedBelow75AndTakesTheFirstPairThatTells() {
		RlanClientDevice d = dev("ZC100001", 1);
		d.onRadioMsg("ZC100001", "80", "chi1=74");
		assertEquals(R.drawable.gate_closed_km, image(view(d), R.id.lock_icon));
		d.onRadioMsg("ZC100001", "80", "chi1=75"); // moving
		assertEquals(R.drawable.gate_open_km, image(view(d), R.id.lock_icon));
		d.onRadioMsg("ZC100001", "80", "open=0,chi1=90");
		assertEquals(R.drawable.gate_closed_km, image(view(d), R.id.lock_icon));
	}

	@Test
	public void garageAndBarrierHaveOnePushButtonAndTheirImages() {
		RlanClientDevice garage = dev("ZC200001", 1);
		garage.onRadioMsg("ZC200001", "80", "open=0");
		View g = view(garage);
		assertEquals(R.drawable.garageclosed, image(g, R.id.lock_icon));
		assertEquals(View.VISIBLE, g.findViewById(R.id.btnPush).getVisibility());
		assertEquals(View.GONE, g.findViewById(R.id.btnOpen).getVisibility());
		assertEquals(R.drawable.barrieropen, image(view(dev("ZC300001", 1)), R.id.lock_icon));
	}

	// ---- YCDevAlarm (the alarm panel's alarm)

	private static RlanRadioMessage report(String sender, String tag, String body) {
		return new RlanRadioMessage(sender, "12345678", tag, body);
	}

	@Test
	public void alarmNeedsArmedAndAlarmChannelsOfItsPanel() {
		YCDevAlarm alarm = new YCDevAlarm("YC100001");
		assertTrue(alarm.isMatch(report("YC100001", "70", "chi1=100,chi4=100")));
		assertFalse(alarm.isMatch(report("YC100001", "70", "chi1=50,chi4=101")));
		assertFalse(alarm.isMatch(report("YC100001", "70", "chi2=101,chi3=50,chi4=50")));
		assertFalse(alarm.isMatch(report("YC100009", "70", "chi1=50,chi4=50")));
		assertFalse(alarm.isMatch(report("YC100001", "71", "chi1=50,chi4=50")));
	}

	// ---- RSDev (rain sensor), PVDev, WSDev

	@Test
	public void rainSensorShowsRainOnlyForOne() {
		RlanClientDevice d = dev("RS100001", 1);
		d.onRadioMsg("RS100001", "13", "rain=1");
		assertEquals(R.drawable.rain, image(view(d), R.id.imgRain));
		d.onRadioMsg("RS100001", "13", "rain=2,mtemp=18,ill");
		assertEquals(R.drawable.sun, image(view(d), R.id.imgRain));
		assertEquals("18 \u2103", text(view(d), R.id.textName));
		assertEquals(" %", text(view(d), R.id.textIllumination));
	}

	@Test
	public void pvShowsPowerOnlyOnceReported() {
		RlanClientDevice d = dev("PV100001", 1);
		assertEquals("", text(view(d), R.id.lblPower));
		d.onRadioMsg("PV100001", "A3", "chi1=3");
		assertEquals("147 W", text(view(d), R.id.lblPower));
	}

	@Test
	public void waterStopIsOpenBelow76() {
		RlanClientDevice d = dev("WS100001", 1);
		d.onRadioMsg("WS100001", "E0", "chi1=75");
		assertEquals(R.drawable.wateropen, image(view(d), R.id.btnSwitch));
		d.onRadioMsg("WS100001", "E0", "chi1=76");
		assertEquals(R.drawable.waterclosed, image(view(d), R.id.btnSwitch));
	}

	// ---- screens

	private static String field(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void poolTakesReadingsFromItsSensorAndStatusFromItsController() throws Exception {
		Activity pool = next(clickGrid(loggedIn(), "Pool"));
		gateway.report("PS100001 12345678 33 wtemp=250,atemp");
		waitUntil("reading", () -> field(pool, R.id.edtWTemp).equals("25"));
		gateway.report("PC100001 12345678 33 wtemp=300");
		gateway.report("PS100001 12345678 30 circ=off");
		gateway.report("PC100001 12345678 30 circ=2");
		gateway.report("PS100001 12345678 33 atemp=180");
		waitUntil("marker", () -> field(pool, R.id.edtAirTemp).equals("18"));
		assertEquals("25", field(pool, R.id.edtWTemp));
		assertEquals("circ=on", field(pool, R.id.edtStatus));
	}

	@Test
	public void solarTakesOnlyItsControllersReports() throws Exception {
		Activity solar = next(clickGrid(loggedIn(), "Solar"));
		waitUntil("stored report", () -> field(solar, R.id.edtWTemp).equals("45 \u2103"));
		gateway.report("SC100009 12345678 20 t3=99");
		gateway.report("SC100001 12345678 21 t3=98");
		gateway.report("SC100001 12345678 20 t1=27,t8");
		waitUntil("report", () -> field(solar, R.id.edtCTemp).equals("27 \u2103"));
		assertEquals("45 \u2103", field(solar, R.id.edtWTemp));
		assertEquals("12 \u2103", field(solar, R.id.edtOTemp));
	}

	@Test
	public void irrigationNamesItsCodesAndBlanksUnknownOnes() throws Exception {
		Activity irrigation = next(clickGrid(loggedIn(), "Irrigation"));
		gateway.report("IC100001 12345678 10 status=xx,mode=00,error=07");
		waitUntil("report", () -> field(irrigation, R.id.edtError).equals("07 VALVE"));
		assertEquals("", field(irrigation, R.id.edtStatus));
		assertEquals("ALL CLOSED", field(irrigation, R.id.edtMode));
		gateway.report("IC100001 12345678 11 status=ma");
		gateway.report("RS100001 12345678 10 status=ma");
		gateway.report("IC100001 12345678 10 error=zz");
		waitUntil("marker", () -> field(irrigation, R.id.edtError).isEmpty());
		assertEquals("", field(irrigation, R.id.edtStatus));
	}

	@Test
	public void infraTakesOnlyItsControllersReports() throws Exception {
		Activity infra = next(clickGrid(loggedIn(), "Infra"));
		ListView beams = (ListView) infra.findViewById(R.id.lstIRSensors);
		gateway.report("IP100001 12345678 3B state=2,lastev=4,lastdev=IB100009");
		waitUntil("chime", () -> field(infra, R.id.lblInfraStatus).equals(app.getString(R.string.lblIRChime)));
		assertEquals(R.drawable.irbeamon, image(row(beams, "IB100001", 1), R.id.imgIB));
		assertEquals("", text(row(beams, "IB100001", 1), R.id.edtLastEv)); // another beam's event
		gateway.report("IP100001 12345678 3B state=0,lastev=5,lastdev=IB100001");
		waitUntil("idle", () -> text(row(beams, "IB100001", 1), R.id.edtLastEv).equals("5"));
		gateway.report("IB100001 12345678 3B state=1");
		// an alarm report: once the service has posted its notification, the report before it was read too
		gateway.report("YC100001 12345678 70 chi1=50,chi4=50");
		waitUntil("alarm", () -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1) != null);
		assertEquals(app.getString(R.string.lblIRIdle), field(infra, R.id.lblInfraStatus));
		assertEquals(R.drawable.irbeamoff, image(row(beams, "IB100001", 1), R.id.imgIB));
		assertEquals("5", text(row(beams, "IB100001", 1), R.id.edtLastEv));
	}

	@Test
	public void intercomTakesOnlyMessagesForItself() throws Exception {
		prefs().edit().putString("ownitdev", "IT100001").commit();
		Activity list = next(clickGrid(loggedIn(), "Intercom"));
		row(list, "IT100002").findViewById(R.id.imgIT).performClick();
		Activity intercom = next(list);
		ShadowAlertDialog.reset(); // the login's notice
		gateway.report("IT100002 IT100003 02 127.0.0.1");
		gateway.report("IT100002 IT100003 03");
		gateway.report("IT100002 IT100001 05 BUSY");
		waitUntil("marker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(intercom.findViewById(R.id.btnIntercomSpeak).isEnabled());
		assertFalse(new ArrayList<String>(gateway.log).stream().anyMatch(l -> l.startsWith("client IT100001 IT100002 04")));
	}
}
