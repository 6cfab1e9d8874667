package cz.bratevo.auditpro.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AuditProMDMStartReceiver extends BroadcastReceiver {
	
	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		//Ensure that the MDM Service be started only if it is enabled
		SharedPreferences settings = context.getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);
    	// Defaults to true, so the service starts when MDM_ENABLED was never written. Only an
    	// explicit false stops it.
    	if (settings.getBoolean("MDM_ENABLED", true)) {
			Intent svcMDM = new Intent(context, AuditProMDMService.class);
			context.startService(svcMDM);
    	}
	}
}
