package cz.bratevo.auditpro.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MonitorTest extends AppTest {

	private void foreground(String name) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(name, 1, null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private File monFile(Date day) {
		return storage(id() + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day) + ".mon");
	}

	@Test
	public void monitorWritesEachForegroundAppButTheUnwanted() throws Exception {
		prefs("MON").edit().putStringSet("UNWANTED", Collections.singleton("com.unwanted")).commit();
		foreground("com.first");
		ServiceController<AuditProClientService> service = Robolectric.buildService(AuditProClientService.class).create().startCommand(0, 1);
		foreground("com.unwanted");
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		foreground("com.second");
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		service.destroy();

		List<String> lines = Files.readAllLines(monFile(new Date()).toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d;com\\.first;\\d+"));
		assertTrue(lines.get(1), lines.get(1).matches(".*;com\\.second;\\d+"));
		assertTrue(new String(Files.readAllBytes(monFile(new Date()).toPath())).endsWith("\r\n"));
	}

	@Test
	public void disabledMonitoringStopsTheService() {
		prefs("MON").edit().putBoolean("MONITORING", false).commit();
		AuditProClientService service = Robolectric.buildService(AuditProClientService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void newDayFileMailsTheEarlierFilesWhenSendIsSet() throws Exception {
		startMail();
		prefs("MON").edit().putBoolean("SEND_MONS", true).commit();
		File old = monFile(new Date(0));
		Files.write(old.toPath(), "01.01.1970 00:00:00;com.first;5\r\n".getBytes());
		foreground("com.first");
		Robolectric.buildService(AuditProClientService.class).create().startCommand(0, 1);
		assertEquals("AuditPro monitoring files", mail.getReceivedMessages()[0].getSubject());
		assertFalse(old.exists());
	}

	@Test
	public void monitoringSwitchesAndStartButton() {
		AuditProClientSettings a = settings();
		a.findViewById(R.id.ibStartMon).performClick();
		assertEquals(AuditProClientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Stop monitoring", ((TextView) a.findViewById(R.id.tvStartMon)).getText().toString());

		a.btStopMon_clicked(null);
		assertEquals(AuditProClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Service stopped", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.chSendMonitoring).performClick();
		assertTrue(prefs("MON").getBoolean("SEND_MONS", false));
		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, AuditProClientService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		a.findViewById(R.id.chEnableMonitoring).performClick();
		assertFalse(prefs("MON").getBoolean("MONITORING", true));
		assertEquals(AuditProClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		a.findViewById(R.id.ibStartMon).performClick();
		assertEquals("Monitoring is disabled", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private UnwantedTasksList add(UnwantedTasksList list, String name) {
		((EditText) list.findViewById(R.id.etUnwanted)).setText(name);
		list.btAddUnwanted_clicked(null);
		return list;
	}

	@Test
	public void unwantedListAddsRefusesEmptyRemovesAndKeepsNames() {
		settings().btUnwanted_clicked(null);
		assertEquals(UnwantedTasksList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		UnwantedTasksList list = Robolectric.setupActivity(UnwantedTasksList.class);
		add(add(add(list, "com.b"), " "), "com.a");
		list = Robolectric.setupActivity(UnwantedTasksList.class);
		ListView lvUnwanted = (ListView) list.findViewById(R.id.lvUnwanted);
		assertEquals(2, lvUnwanted.getCount());
		assertEquals("com.a", lvUnwanted.getItemAtPosition(0));
		shadowOf(lvUnwanted).performItemClick(0);
		assertEquals(Collections.singleton("com.b"), prefs("MON").getStringSet("UNWANTED", null));
	}
}
