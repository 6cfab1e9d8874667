package cz.bratevo.auditpro.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jakarta.mail.internet.MimeMessage;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Robolectric tests of the settings screen, its password dialog, monitoring files, scans and the
 * scan alarm.
 */
public class SettingsTest extends AppTest {

	private static String text(AuditProClientSettings a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(AuditProClientSettings a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void opensWithHeaderAndSavedSettingsOrDefaults() {
		AuditProClientSettings a = settings();
		ViewGroup header = (ViewGroup) a.getActionBar().getCustomView();
		assertEquals("AuditPro Client", ((TextView) header.getChildAt(0)).getText().toString());
		// Defaults with nothing saved: port 25, MDM period 300, hour as two digits "00", Wi-Fi
		// only on, BYOD owner.
		assertEquals("25", text(a, R.id.etPort));
		assertEquals("300", text(a, R.id.etMDMPeriod));
		assertEquals("00", text(a, R.id.etHour));
		assertTrue(((CheckBox) a.findViewById(R.id.chOnly_WIFI)).isChecked());
		assertTrue(((CompoundButton) a.findViewById(R.id.rbOwnerBYOD)).isChecked());

		// Saved values win over the defaults: MDM_INTERVAL_EX is shown divided by 1000 (60000 as
		// "60"), OWNER 1 selects the corporate button, and SCAN_HOUR 7 shows as "07".
		prefs("SMTP").edit().putString("SMTP_HOST", "smtp.example").putBoolean("SMTP_WIFI", false).commit();
		prefs("MON").edit().putBoolean("MONITORING", false).commit();
		prefs("DEVADMIN").edit().putInt("MDM_INTERVAL_EX", 60000).putInt("OWNER", 1).commit();
		prefs("SCAN").edit().putInt("SCAN_HOUR", 7).commit();
		// Preferences are read when the screen opens, so it is opened again.
		a = settings();
		assertEquals("smtp.example", text(a, R.id.etHost));
		assertFalse(((CheckBox) a.findViewById(R.id.chOnly_WIFI)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.chEnableMonitoring)).isChecked());
		assertEquals("60", text(a, R.id.etMDMPeriod));
		assertTrue(((CompoundButton) a.findViewById(R.id.rbOwnerCorp)).isChecked());
		assertEquals("07", text(a, R.id.etHour));
	}

	/**
	 * The password dialog must be showing as soon as the screen opens; the password is typed, then
	 * the given dialog button is clicked.
	 */
	private AuditProClientSettings enterPassword(String password, int button) {
		AuditProClientSettings a = settings();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.etDialogPassword)).setText(password);
		dialog.findViewById(button).performClick();
		return a;
	}

	@Test
	public void passwordDialogLetsOnlyTheRightPasswordIn() {
		prefs("MON").edit().putString("SETTINGS_PASS", "secret").commit();
		// The right password closes the dialog and keeps the screen open; a wrong one, or Cancel,
		// finishes the screen.
		assertFalse(enterPassword("secret", R.id.btDialogOK).isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(enterPassword("wrong", R.id.btDialogOK).isFinishing());
		assertTrue(enterPassword("secret", R.id.btDialogCancel).isFinishing());

		AuditProClientSettings a = settings();
		// A touch outside leaves the dialog up, while Back finishes the screen.
		ShadowDialog.getLatestDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void sectionOpensClosingTheOthersAndClosesOnSecondClick() {
		// Only one section is open at a time. A second click shuts it, and its button shows
		// arrow_up and "Hide" while the section is open.
		AuditProClientSettings a = settings();
		View ibSMTP = a.findViewById(R.id.ibSMTP);
		a.findViewById(R.id.ibMonitoring).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.llMonitoring).getVisibility());
		ibSMTP.performClick();
		assertEquals(View.GONE, a.findViewById(R.id.llMonitoring).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llSMTP).getVisibility());
		assertEquals("Hide", ibSMTP.getContentDescription());
		assertEquals(R.drawable.arrow_up, shadowOf(((android.widget.ImageButton) ibSMTP).getDrawable()).getCreatedFromResId());
		a.findViewById(R.id.ibScan).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.llSMTP).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llSchedulerTime).getVisibility());
		a.findViewById(R.id.ibScan).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.llSchedulerTime).getVisibility());
		assertEquals("Show", a.findViewById(R.id.ibScan).getContentDescription());
	}

	@Test
	public void setSavesSmtpSettings() {
		AuditProClientSettings a = settings();
		// The host is saved trimmed. SSL starts off, so one click turns it on.
		type(a, R.id.etHost, " mail.example ");
		type(a, R.id.etTo, "audit@example.com");
		a.findViewById(R.id.chSSL).performClick();
		a.btSet_clicked(null);
		assertEquals("mail.example", prefs("SMTP").getString("SMTP_HOST", null));
		assertEquals("audit@example.com", prefs("SMTP").getString("SMTP_TO", null));
		assertTrue(prefs("SMTP").getBoolean("SMTP_SSL", false));
		assertEquals("SMTP settings saved", ShadowToast.getTextOfLatestToast());
	}

	private File monFile(Date day) throws Exception {
		// Locale.US keeps the yyyyMMdd part in ASCII digits whatever the default locale.
		File f = storage(id() + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day) + ".mon");
		f.createNewFile();
		return f;
	}

	@Test
	public void sendMailsEarlierMonFilesAndDeletesThemKeepingToday() throws Exception {
		startMail();
		File today = monFile(new Date());
		// The epoch and one day (86400000 ms) later give two distinct days long before today in
		// any zone.
		File old1 = monFile(new Date(0));
		File old2 = monFile(new Date(86400000L));
		AuditProClientSettings a = settings();
		a.btSendMons_clicked(null);
		MimeMessage[] sent = mail.getReceivedMessages();
		// Earlier files go in one mail and are then deleted; today's file is neither sent nor
		// deleted.
		assertEquals(1, sent.length);
		assertEquals("AuditPro monitoring files", sent[0].getSubject());
		String body = GreenMailUtil.getBody(sent[0]);
		assertTrue(body.contains(old1.getName()) && body.contains(old2.getName()) && !body.contains(today.getName()));
		assertFalse(old1.exists() || old2.exists());
		assertTrue(today.exists());

		a.btSendMons_clicked(null);
		assertEquals("No monitoring files to send", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendWithWifiOnlyAndNoWifiToastsAndKeepsFiles() throws Exception {
		// There is no startMail, and Wi-Fi only keeps its default of on, so sending stops at the
		// Wi-Fi check and deletes nothing.
		File old = monFile(new Date(0));
		settings().btSendMons_clicked(null);
		assertEquals("No Wi-Fi connection", ShadowToast.getTextOfLatestToast());
		assertTrue(old.exists());
	}

	@Test
	public void deleteRemovesEarlierMonFilesOnly() throws Exception {
		File today = monFile(new Date());
		File old = monFile(new Date(0));
		settings().btDeleteMons_clicked(null);
		assertFalse(old.exists());
		assertTrue(today.exists());
	}

	@Test
	public void scanNowWritesAndMailsTheInventory() throws Exception {
		startMail();
		settings().ibDoScan_clicked(null);
		TimeZone zone = TimeZone.getDefault(); // scan in a zone where it is now 15:xx
		// The offset (24 - UTC hour) % 24 - 9 makes local time 15:xx. At 10:xx UTC it gives GMT+5;
		// at 00:xx UTC it gives GMT-9, on the day before.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
				(24 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 - 9)));
		try {
			runStartedService(AuditProClientScanService.class);
		} finally {
			// The zone is restored even if the scan throws, so later tests keep the machine's
			// zone.
			TimeZone.setDefault(zone);
		}

		Document scan = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(storage(id() + ".scn"));
		// 16 is accepted too, as the hour may turn between choosing the zone and the scan.
		assertTrue(((Element) scan.getElementsByTagName("SystemInfo").item(0)).getAttribute("ScanDate").matches(".* 1[56]:.*"));
		NodeList apps = scan.getElementsByTagName("RegSWFile");
		// The app's own package must be among the listed apps, in their Custom attribute.
		boolean bSelf = false;
		for (int i = 0; i < apps.getLength(); i++)
			bSelf |= app.getPackageName().equals(((Element) apps.item(i)).getAttribute("Custom"));
		assertTrue(bSelf);
		assertEquals("AuditPro scan file", mail.getReceivedMessages()[0].getSubject());
	}

	@Test
	public void scanWithoutSmtpHostToastsAndMailsNothing() throws Exception {
		startMail();
		prefs("SMTP").edit().putString("SMTP_HOST", "").commit();
		settings().ibDoScan_clicked(null);
		runStartedService(AuditProClientScanService.class);
		assertTrue(ShadowToast.showedToast("SMTP server is not set"));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void schedulerFollowsPeriodClampsTimeAndItsAlarmScansAndRearms() throws Exception {
		AuditProClientSettings a = settings();
		Spinner spPeriod = (Spinner) a.findViewById(R.id.spPeriod);
		Spinner spDay = (Spinner) a.findViewById(R.id.spDay);
		a.findViewById(R.id.ibScan).performClick();
		// Position 2 offers 7 days and position 3 offers 31. The selection listener runs only once
		// the main looper is idled.
		spPeriod.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(7, spDay.getCount());
		spPeriod.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(31, spDay.getCount());

		spPeriod.setSelection(1);
		ShadowLooper.idleMainLooper();
		// Values are clamped on save: hour 25 becomes 23 and minute 70 becomes 59.
		type(a, R.id.etHour, "25");
		type(a, R.id.etMinute, "70");
		a.btSetScheduler_clicked(null);
		assertEquals(1, prefs("SCAN").getInt("SCAN_PERIOD", -1));
		assertEquals(23, prefs("SCAN").getInt("SCAN_HOUR", -1));
		assertEquals(59, prefs("SCAN").getInt("SCAN_MINUTE", -1));
		assertEquals("Scheduler set", ShadowToast.getTextOfLatestToast());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, at.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

		// Firing the alarm starts a scan. Once the scan has run, the next alarm is no earlier than
		// the one that fired.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		runStartedService(AuditProClientScanService.class);
		assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= alarm.triggerAtTime);
	}

	@Test
	public void rearmedAlarmKeepsTheChosenDay() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Calendar now = Calendar.getInstance();
		int dow = now.get(Calendar.DAY_OF_WEEK), dom = now.get(Calendar.DAY_OF_MONTH), doy = now.get(Calendar.DAY_OF_YEAR);
		// SCAN_PERIOD, SCAN_DAY (never today), the field that day sets and its value, the period added
		int[][] cases = { { 2, (dow + 6) % 7, Calendar.DAY_OF_WEEK, dow % 7 + 1, Calendar.WEEK_OF_YEAR, 1 },
				{ 3, dom % 28, Calendar.DAY_OF_MONTH, dom % 28 + 1, Calendar.MONTH, 1 },
				{ 4, (doy % 91 + 10) % 90, Calendar.DAY_OF_YEAR, doy / 91 * 91 + (doy % 91 + 10) % 90 + 1, Calendar.DAY_OF_YEAR, 91 },
				{ 5, doy % 365, Calendar.DAY_OF_YEAR, doy % 365 + 1, Calendar.YEAR, 1 } };
		// Worked example for day of year 100, the 5th, a Monday. Weekly stores 1 and expects
		// Tuesday, a week on. Monthly stores 5 and expects the 6th, a month on. The 91-day case
		// stores 19 and expects day 111, plus 91 is 202. Yearly stores 100 and expects day 101
		// next year.
		for (int[] c : cases) {
			prefs("SCAN").edit().putInt("SCAN_PERIOD", c[0]).putInt("SCAN_DAY", c[1]).commit();
			// The broadcast goes straight to the receiver the alarm fires, which re-arms from
			// SCAN_PERIOD and SCAN_DAY.
			app.sendBroadcast(new Intent(app, AuditProClientStartScanReceiver.class));
			ShadowLooper.idleMainLooper();
			Calendar expected = Calendar.getInstance(), at = Calendar.getInstance();
			expected.set(c[2], c[3]);
			expected.add(c[4], c[5]);
			at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
			// Only the date is compared, not the time.
			assertEquals(expected.get(Calendar.YEAR), at.get(Calendar.YEAR));
			assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		}
	}
}
