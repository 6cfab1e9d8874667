package cz.bratevo.auditpro.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

public class AuditProMDMService extends Service {

	private static final String NAMESPACE = "http://auditpro.cz/";
	private static final String GETCOMMAND_METHOD_NAME = "GetCommand";
	private static final String GETCOMMAND_SOAP_ACTION = "http://auditpro.cz/IMDMService/GetCommand";

	private Handler handler = new Handler();
	private int iInterval;

	// Asks the server for a command, then again after the interval
	private Runnable poll = new Runnable() {
		public void run() {
			getCommand();
			handler.postDelayed(this, iInterval);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Allow network access
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);
		if (!settings.getBoolean(AuditProClientSettings.SETTINGS_ENABLE_MDM, true)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		iInterval = settings.getInt("MDM_INTERVAL_EX", 300000);
		handler.removeCallbacks(poll);
		poll.run();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void getCommand() {
		SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);
		String sURL = settings.getString(AuditProClientSettings.SETTINGS_MDM_SERVER, "");
		if (sURL.equals(""))
			return;
		int iLastID = settings.getInt(AuditProClientSettings.SETTINGS_LAST_ID, 0);
		try {
			SoapObject request = new SoapObject(NAMESPACE, GETCOMMAND_METHOD_NAME);
			request.addProperty("sID", AuditProClientScanService.getDeviceId(this));
			request.addProperty("iLastID", iLastID);
			Object response = call(sURL, GETCOMMAND_SOAP_ACTION, request, 1500).getResponse();

			// Empty answer: no command
			if (response instanceof SoapObject) {
				SoapObject command = (SoapObject) response;
				int iID = Integer.parseInt(command.getPropertyAsString("iID"));
				String sCommand = command.getPropertyAsString("sCommand");
				if (iID > iLastID) {
					if (sCommand.equals("SCAN")) {
						startService(new Intent(this, AuditProClientScanService.class).setAction("MDM"));
					} else if (sCommand.equals("BACKUP")) {
						startService(new Intent(this, AuditProClientBackupService.class));
					} else if (sCommand.equals("RESTORE")) {
						startService(new Intent(this, AuditProClientRestoreService.class));
					}
					settings.edit().putInt(AuditProClientSettings.SETTINGS_LAST_ID, iID).commit();
				}
			}
		} catch (Exception ex) {
		}
	}

	// Calls the MDM server at sURL, over http or https as the other callers do
	static SoapSerializationEnvelope call(String sURL, String sSoapAction, SoapObject request, int iTimeout) throws IOException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		if (!sURL.startsWith("https://")) {
			new HttpTransportSE(sURL).call(sSoapAction, envelope);
		} else {
			String[] saParse = sURL.substring(8).split("/", 2);
			String[] saHostPort = saParse[0].split(":", 2);
			int iPort = 443;
			try {
				//bad port will result in the default port
				iPort = Integer.parseInt(saHostPort[1]);
			} catch (Exception e) {}
			new HttpsTransportSE(saHostPort[0], iPort, "/" + (saParse.length > 1 ? saParse[1] : ""), iTimeout).call(sSoapAction, envelope);
		}
		return envelope;
	}
}
