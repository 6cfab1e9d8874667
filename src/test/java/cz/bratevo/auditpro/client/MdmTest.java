package cz.bratevo.auditpro.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MdmTest extends AppTest {

	private String enroll(String password) {
		AuditProClientSettings a = settings();
		((EditText) a.findViewById(R.id.etMDMPassword)).setText(password);
		a.btEnroll_clicked(null);
		idleAll();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void enrollWithoutPasswordResetsLastIdAndTheServerKeepsTheDevice() throws Exception {
		startMdm(false, null);
		prefs("DEVADMIN").edit().putInt("LAST_ID", 7).commit();
		assertEquals("Enroll OK", enroll(""));
		assertEquals(0, prefs("DEVADMIN").getInt("LAST_ID", -1));
		assertTrue(prefs("DEVADMIN").contains("SIM_SN"));
		assertTrue(mdm.devices.contains(id()));
	}

	@Test
	public void enrollWithPasswordSendsItsHashAndToastsTheServersAnswer() throws Exception {
		startMdm(false, "pw");
		assertEquals("Error ENROLL: Wrong password", enroll("bad"));
		assertFalse(mdm.devices.contains(id()));
		assertEquals("Enroll OK", enroll("pw"));
	}

	@Test
	public void enrollOverHttpsNeedsTheServerCertificateTrusted() throws Exception {
		File dir = startMdm(true, null);
		assertTrue(enroll("").startsWith("Error ENROLL"));
		assertFalse(mdm.devices.contains(id()));
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		try (InputStream in = new FileInputStream(new File(dir, "mdm.cer"))) {
			trusted.setCertificateEntry("mdm", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		try {
			assertEquals("Enroll OK", enroll(""));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
		}
	}

	@Test
	public void mdmDisabledOnlyToasts() {
		prefs("DEVADMIN").edit().putBoolean("MDM_ENABLED", false).commit();
		AuditProClientSettings a = settings();
		a.btEnroll_clicked(null);
		idleAll();
		assertEquals("MDM is disabled", ShadowToast.getTextOfLatestToast());
		a.btStartMDM_clicked(null);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void mdmSettingsAreSavedAndTheIntervalClamped() {
		AuditProClientSettings a = settings();
		EditText etMDMPeriod = (EditText) a.findViewById(R.id.etMDMPeriod);
		a.findViewById(R.id.chEnableMDM).performClick();
		a.findViewById(R.id.rbOwnerCorp).performClick();
		((EditText) a.findViewById(R.id.etMDMServer)).setText("http://127.0.0.1:1/mdm");
		etMDMPeriod.setText("5");
		etMDMPeriod.getOnFocusChangeListener().onFocusChange(etMDMPeriod, false);
		assertFalse(prefs("DEVADMIN").getBoolean("MDM_ENABLED", true));
		assertEquals(1, prefs("DEVADMIN").getInt("OWNER", 0));
		assertEquals("http://127.0.0.1:1/mdm", prefs("DEVADMIN").getString("MDM_SERVER", ""));
		assertEquals(15000, prefs("DEVADMIN").getInt("MDM_INTERVAL_EX", 0));
		etMDMPeriod.setText("7200");
		a.SaveEnrollSettings();
		assertEquals(3600000, prefs("DEVADMIN").getInt("MDM_INTERVAL_EX", 0));
	}

	@Test
	public void mdmSectionAsksForDeviceAdminAndTheReceiverAnswers() throws Exception {
		AuditProClientSettings a = settings();
		a.findViewById(R.id.ibMDM).performClick();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(a).getNextStartedActivity().getAction());

		ComponentName admin = new ComponentName(app, AuditProDeviceAdminReceiver.class);
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
		ShadowLooper.idleMainLooper();
		assertEquals("Device administration enabled", ShadowToast.getTextOfLatestToast());

		startMdm(false, null);
		mdm.devices.add(id());
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
		ShadowLooper.idleMainLooper();
		for (long end = System.currentTimeMillis() + 5000; mdm.devices.contains(id()) && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertFalse(mdm.devices.contains(id()));
	}

	@Test
	public void mdmCallsLeaveTheMainThreadFreeWhileTheServerIsSilent() throws Exception {
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		prefs("DEVADMIN").edit().putString("MDM_SERVER", "http://127.0.0.1:" + silent.getLocalPort() + "/mdm").commit();
		long start = System.currentTimeMillis();
		settings().btEnroll_clicked(null);
		Robolectric.buildService(AuditProClientBackupService.class).create().startCommand(0, 1);
		Robolectric.buildService(AuditProClientRestoreService.class).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(new ComponentName(app, AuditProDeviceAdminReceiver.class)));
		ShadowLooper.idleMainLooper();
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(0, ShadowToast.shownToastCount());
		silent.close();
		idleAll();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.restoreFinished)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.backupFinished)));
	}

	@Test
	public void mdmServicePollsAndCarriesOutCommands() throws Exception {
		File scans = startMdm(false, null);
		prefs("DEVADMIN").edit().putInt("MDM_INTERVAL_EX", 15000).commit();
		mdm.queue("SCAN");
		settings().btStartMDM_clicked(null);
		runStartedService(AuditProMDMService.class);
		assertEquals(1, prefs("DEVADMIN").getInt("LAST_ID", 0));
		assertEquals("MDM", runStartedService(AuditProClientScanService.class).getAction());
		assertTrue(new File(scans, id() + ".scn").exists());

		mdm.queue("BACKUP");
		ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(AuditProClientBackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(2, prefs("DEVADMIN").getInt("LAST_ID", 0));
		ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(2, prefs("DEVADMIN").getInt("LAST_ID", 0));

		AuditProClientSettings a = settings();
		a.btStopMDM_clicked(null);
		assertEquals(AuditProMDMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("MDM service stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mdmServiceStopsItselfWhenDisabled() {
		prefs("DEVADMIN").edit().putBoolean("MDM_ENABLED", false).commit();
		AuditProMDMService service = Robolectric.buildService(AuditProMDMService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void bootStartsTheMdmServiceOnlyWhenEnabled() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(AuditProMDMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		prefs("DEVADMIN").edit().putBoolean("MDM_ENABLED", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
