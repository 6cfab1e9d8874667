package cz.bratevo.auditpro.client;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/*
 * Monitoring service: writes which app is in the foreground, and for how long, into today's .mon file
 */
public class AuditProClientService extends Service {

	private static final int CHECK_INTERVAL = 5000; // ms

	private Handler handler = new Handler();

	// The app in the foreground since it came forward
	private AuditProForegroundProcess fpCurrent;

	// Today's .mon file
	private String sMonFile;

	private Runnable check = new Runnable() {
		public void run() {
			checkForeground();
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Allow network access
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		SharedPreferences settings = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS);
		if (!settings.getBoolean("MONITORING", true)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		handler.removeCallbacks(check);
		check.run();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		writeForegroundProcess();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void checkForeground() {
		String sName = AuditProClientScanService.getDeviceId(this);
		if (sName.trim().equals("")) {
			sName = Build.HOST;
		}
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String sCurrentMon = Environment.getExternalStorageDirectory() + "/" + sName + "_" + sdfDate.format(new Date()) + ".mon";
		if (!sCurrentMon.equals(sMonFile)) {
			sMonFile = sCurrentMon;
			if (getSharedPreferences("MON", Context.MODE_MULTI_PROCESS).getBoolean("SEND_MONS", false)) {
				sendMonFiles();
			}
		}

		AuditProProcessInfo piForeground = getForegroundProcess();
		if (piForeground != null && (fpCurrent == null || !fpCurrent.getName().equals(piForeground.getName()))) {
			writeForegroundProcess();
			fpCurrent = new AuditProForegroundProcess(piForeground.getName());
		}
	}

	private AuditProProcessInfo getForegroundProcess() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return new AuditProProcessInfo(process.pid, process.processName);
				}
			}
		}
		return null;
	}

	// Appends "came forward;name;seconds" of the held app, unless it is unwanted
	private void writeForegroundProcess() {
		if (fpCurrent == null || getSharedPreferences("MON", Context.MODE_MULTI_PROCESS)
				.getStringSet("UNWANTED", new HashSet<String>()).contains(fpCurrent.getName())) {
			return;
		}
		long lSeconds = (new Date().getTime() - fpCurrent.getDate().getTime()) / 1000;
		SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		try {
			FileWriter fw = new FileWriter(sMonFile, true);
			try {
				fw.write(sdfTime.format(fpCurrent.getDate()) + ";" + fpCurrent.getName() + ";" + lSeconds + "\r\n");
			} finally {
				fw.close();
			}
		} catch (IOException ex) {
		}
	}

	// Mails every .mon file but today's and deletes them once sent
	private void sendMonFiles() {
		ArrayList<File> alFiles = new ArrayList<File>();
		File[] fileList = Environment.getExternalStorageDirectory().listFiles();
		if (fileList != null) {
			for (File fFile : fileList) {
				if (fFile.getName().endsWith(".mon") && !fFile.getAbsolutePath().equals(sMonFile)) {
					alFiles.add(fFile);
				}
			}
		}
		SharedPreferences settings = getSharedPreferences("SMTP", Context.MODE_MULTI_PROCESS);
		if (alFiles.isEmpty() || (settings.getBoolean("SMTP_WIFI", true) && !Connectivity.isConnectedWifi(this))) {
			return;
		}
		try {
			MailSender ms = new MailSender(settings.getString("SMTP_HOST", ""), settings.getString("SMTP_PORT", "25"),
					settings.getString("SMTP_USER", ""), settings.getString("SMTP_PASS", ""),
					settings.getBoolean("SMTP_AUTH", false), settings.getBoolean("SMTP_SSL", false));
			for (File fFile : alFiles) {
				ms.addAttachment(fFile.getAbsolutePath(), fFile.getName());
			}
			if (ms.sendMail(getString(R.string.emailSubjectMon), "Monitoring files",
					settings.getString("SMTP_FROM", ""), settings.getString("SMTP_TO", ""))) {
				for (File fFile : alFiles) {
					fFile.delete();
				}
			}
		} catch (Exception ex) {
		}
	}
}
