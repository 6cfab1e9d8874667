package cz.bratevo.auditpro.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Starts the scan service on each broadcast, then sets a one-shot alarm that sends the next
 * broadcast back here. The schedule continues only while each alarm keeps firing.
 */
public class AuditProClientStartScanReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			Intent svcScan = new Intent(context, AuditProClientScanService.class);
			context.startService(svcScan);
		}
		catch (Exception ex) {
			Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
		}
		
		setSchedule(context);
		
	}
	
	private void setSchedule(Context context) {
		Calendar calScheduleDate = Calendar.getInstance();
		
		SharedPreferences settings = context.getSharedPreferences("SCAN", Context.MODE_PRIVATE);
		// SCAN_PERIOD values: -1 (unset) leaves alarms untouched, 0 cancels, 1 daily, 2 weekly, 3
		// monthly, 4 quarterly, 5 yearly.
		int iScnPeriod = settings.getInt("SCAN_PERIOD", -1);
		int iScnDay = settings.getInt("SCAN_DAY", -1);
		if (iScnDay < 0) iScnDay = 0;
		int iScnHour = settings.getInt("SCAN_HOUR", 0);
		int iScnMinute = settings.getInt("SCAN_MINUTE", 0);
	
		if (iScnPeriod > -1) {
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, AuditProClientStartScanReceiver.class);
			// The same request code and intent always yield one PendingIntent, so at most one scan
			// alarm is pending at a time.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			if (iScnPeriod == 0) {
				alarmMgr.cancel(pending); 
			}
			
			// Daily
			if (iScnPeriod == 1) {
				alarmMgr.cancel(pending);
				calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour); 
				calScheduleDate.set(Calendar.MINUTE, iScnMinute);
			    // The next run is always the following day at the set time, even if today's time
			    // is still ahead. At 08:00 with 22:30 set, it fires tomorrow at 22:30. Seconds and
			    // milliseconds keep their current values.
			    calScheduleDate.add(Calendar.DAY_OF_YEAR, 1);
				alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending);
			}
			
			// Weekly
			if (iScnPeriod == 2) {
				alarmMgr.cancel(pending);
				// Stored 0 becomes 2 (MONDAY) and 5 becomes 7 (SATURDAY). Stored 6 becomes 8 and
				// wraps to 1 (SUNDAY).
				iScnDay = iScnDay + 2; // With Calendar.DAY_OF_WEEEK we have values starting from 1 (SUNDAY) to 7 (SATURDAY), while with our item we have 0 - 6
				if (iScnDay > 7) iScnDay = 1;
				calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour); 
				calScheduleDate.set(Calendar.MINUTE, iScnMinute);
				calScheduleDate.set(Calendar.DAY_OF_WEEK, iScnDay);
			    calScheduleDate.add(Calendar.WEEK_OF_YEAR, 1);
				alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending);
			}
			
			// Monthly
			if (iScnPeriod == 3) {
				alarmMgr.cancel(pending);	
				iScnDay++; // With Calendar.DAY_OF_MONTH we have values here 1 - 31, our item has 0 - 30 range
				calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour); 
				calScheduleDate.set(Calendar.MINUTE, iScnMinute);
				calScheduleDate.set(Calendar.DAY_OF_MONTH, iScnDay);
				calScheduleDate.add(Calendar.MONTH, 1);
				alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending);		

			}
			
			// Quarterly
			if (iScnPeriod == 4) {
				alarmMgr.cancel(pending);
				iScnDay++; // With Calendar.DAY_OF_YEAR we have values here 1 - 365/366 with leap years considered, our item has 0 - 364/365 range
				calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour); 
				calScheduleDate.set(Calendar.MINUTE, iScnMinute);
				// Today's day of year is rounded down to a multiple of 91, then the offset is
				// added. On day 100 with stored 4, that gives 91 + 5 = 96, and adding 91 gives day
				// 187.
				calScheduleDate.set(Calendar.DAY_OF_YEAR, ((calScheduleDate.get(Calendar.DAY_OF_YEAR) / 91) * 91) + iScnDay);
			    calScheduleDate.add(Calendar.DAY_OF_YEAR, 91);
				alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending);		
			}
			
			// Yearly
			if (iScnPeriod == 5) {
				alarmMgr.cancel(pending);
				iScnDay++; // With Calendar.DAY_OF_YEAR we have values here 1 - 365/366 with leap years considered, our item has 0 - 364/365 range
				calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour); 
				calScheduleDate.set(Calendar.MINUTE, iScnMinute);
				calScheduleDate.set(Calendar.DAY_OF_YEAR, iScnDay);
				calScheduleDate.add(Calendar.YEAR, 1);
				alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending);		
			}
		}
	}

}
