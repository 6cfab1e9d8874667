package cz.bratevo.auditpro.client;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

/*
 * Broadcast receiver class for device administrator responses
 */
public class AuditProDeviceAdminReceiver extends DeviceAdminReceiver {

	static final String TAG = "APDeviceAdminReceiver";
	
	@Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Toast.makeText(context, R.string.device_admin_enabled, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onDisabled(final Context context, Intent intent) {
        super.onDisabled(context, intent);
        
        // goAsync keeps the broadcast alive after onDisabled returns, so the network call can run
        // on its own thread. finish must be reached on every path, which is why all exceptions are
        // caught inside.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
			public void run() {
		        // Send info to MDM server that user renounced Device Administrator permission, off the main thread
		        SharedPreferences settings = context.getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);
		        String sURL = settings.getString("MDM_SERVER", "");
		        if (!sURL.equals("")) {
		        	final String NAMESPACE = "http://auditpro.cz/";
				    final String METHOD_NAME = "DisEnroll";
				    final String SOAP_ACTION = "http://auditpro.cz/IMDMService/DisEnroll";

				    try {
				        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

				        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				        envelope.dotNet = true;
		        
				        envelope.setOutputSoapObject(Request);
				        // The property is added to the same Request object the envelope already
				        // holds, before the call serializes it.
				        String sID = AuditProClientScanService.getDeviceId(context);
				        Request.addProperty("sID",sID);
		        
						// Make actual call
				        if (!sURL.startsWith("https://")) {		         
					        HttpTransportSE androidHttpTransport = new HttpTransportSE(sURL);
			         
					        androidHttpTransport.call(SOAP_ACTION, envelope);
						}
						else {
							int iPort = 443;
							sURL = sURL.substring(8);
							String[]saParse = sURL.split("/", 2);
							String sHost = "";
							if (saParse[0].contains(":")) {
								String[] saHostPort = saParse[0].split(":", 2);
								sHost = saHostPort[0];
								try {
									iPort = Integer.parseInt(saHostPort[1]);
								}
								catch (NumberFormatException e) { }
							}
							else sHost = saParse[0];
							String sFile = "/" + (saParse.length > 1 ? saParse[1] : "");
						
							// 1.5 s, much shorter than the restore calls. The whole call has to
							// end before result.finish() releases the broadcast.
							int iTimeout = (int)(1.5 * 1000); // 1.5 second connection timeout
			         
					        try {
								// Create new Https connection
						        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(sHost, iPort, sFile, iTimeout);
					        	androidHttpTransport.call(SOAP_ACTION, envelope);
					        } catch (IOException ioex) {
					        } catch (Exception ex){
					        }
						}
				
				    } catch (Exception e) {

				    }
		        }
				// Failures are silent, so the server may never learn that the admin was disabled.
				result.finish();
			}
		}).start();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
    }
}
