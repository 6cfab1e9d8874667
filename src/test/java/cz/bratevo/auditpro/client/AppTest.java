package cz.bratevo.auditpro.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import mdm.MdmServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// What the tests share: the app, its prefs, GreenMail and the MDM stand-in on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected GreenMail mail;
	protected MdmServer mdm;

	@After
	public void stopServers() {
		if (mail != null) mail.stop();
		if (mdm != null) mdm.stop();
	}

	protected SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	protected void startMail() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		prefs("SMTP").edit().putString("SMTP_HOST", "127.0.0.1").putString("SMTP_PORT", "" + port)
				.putString("SMTP_TO", "audit@example.com").putString("SMTP_FROM", "phone@example.com")
				.putBoolean("SMTP_WIFI", false).commit();
	}

	protected File startMdm(boolean https, String password) throws Exception {
		File scans = Files.createTempDirectory("scans").toFile();
		mdm = new MdmServer(0, https, password, scans);
		prefs("DEVADMIN").edit().putString("MDM_SERVER", (https ? "https" : "http") + "://127.0.0.1:" + mdm.port() + "/mdm").commit();
		return scans;
	}

	protected String id() {
		return AuditProClientScanService.getDeviceId(app);
	}

	protected File storage(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	protected AuditProClientSettings settings() {
		return Robolectric.setupActivity(AuditProClientSettings.class);
	}

	// Runs the service that was started last, as Android would, waits for its threads and returns its intent
	protected Intent runStartedService(Class<? extends Service> expected) {
		Intent intent = shadowOf(app).getNextStartedService();
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(expected, intent).create().startCommand(0, 1);
		idleAll();
		return intent;
	}

	protected void idleAll() {
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
	}
}
