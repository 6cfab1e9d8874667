package cz.bratevo.auditpro.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class AuditProClientBackupService extends Service {

	private static final String NAMESPACE = "http://auditpro.cz/";
	private static final String METHOD_NAME = "BackupFile";
	private static final String SOAP_ACTION = "http://auditpro.cz/IMDMService/BackupFile";
	// The uploads run here, off the main thread
	private HandlerThread thread;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (thread == null) {
			thread = new HandlerThread("backup");
			thread.start();
		}
		new Handler(thread.getLooper()).post(new Runnable() {
			public void run() {
				doBackup();
			}
		});

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (thread != null) thread.quit();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	// Sends each local picture the server lacks
	private void doBackup() {
		String sURL = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS).getString("MDM_SERVER", "");
		if (!sURL.equals("")) {
			String sID = AuditProClientScanService.getDeviceId(this);
			ArrayList<BackupFile> remoteFiles = AuditProClientRestoreService.getRemoteFiles(this, sID);

			for (BackupFile bfLocal : AuditProClientRestoreService.getLocalFiles(this)) {
				if (remoteFiles.contains(bfLocal))
					continue;
				try {
					byte[] baFile = AuditProClientScanService.readFile(new File(bfLocal.getPath() + bfLocal.getName()));
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					request.addProperty("sID", sID);
					request.addProperty("sFileName", bfLocal.getName());
					request.addProperty("sFilePath", bfLocal.getPath());
					request.addProperty("sFileHash", bfLocal.getHash());
					request.addProperty("sFileData", Base64.encodeToString(baFile, Base64.DEFAULT));
					AuditProMDMService.call(sURL, SOAP_ACTION, request, 10 * 1000);
				} catch (Exception ex) {
					Toast.makeText(this, "ERROR backup file: " + ex.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
		Toast.makeText(this, R.string.backupFinished, Toast.LENGTH_SHORT).show();
	}

	// MD5 of the bytes as 32 lowercase hex digits
	public static String md5Comp(byte[] array) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(array)));
		} catch (Exception e) {
			return "";
		}
	}
}
