/*
 * Runs the client's settings screen. onCreate loads stored values from the "SMTP", "MON",
 * "DEVADMIN" and "SCAN" preference files into the layout's views, and click handlers wired by name
 * from the layout write them back, start and stop the services, mail monitoring files and set a
 * scan alarm. Five collapsible sections share the b…Show flags, so opening one section first
 * closes the other four. MDM enrollment makes two SOAP calls in sequence, GetAuthType then Enroll,
 * on a HandlerThread that is created lazily and quit in onDestroy. When a settings password is
 * stored, a modal dialog is shown over the screen and only a matching password lets the user stay.
 */
package cz.bratevo.auditpro.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

@SuppressLint("InlinedApi")
public class AuditProClientSettings extends ActionBarActivity  implements OnItemSelectedListener {
	/**
	 * Operating-system code sent as the sOS property of the Enroll request.
	 */
	protected static final String  AUDITPRO_OS_ANDROID      = "1";

	/**
	 * Keys into the DEVADMIN preference file. chEnableMDM_clicked and SaveEnrollSettings write the
	 * literal strings "MDM_ENABLED" and "MDM_SERVER", which equal two of these constants, so
	 * renaming only one side would split the stored value.
	 */
	public static final String SETTINGS_ENABLE_MDM  	= "MDM_ENABLED";
	public static final String SETTINGS_MDM_SERVER  	= "MDM_SERVER";
	public static final String SETTINGS_DISABLE_WIFI	= "WIFI_DISABLED";
	public static final String SETTINGS_MDM_OWNER   	= "OWNER";
	public static final String SETTINGS_LAST_ID     	= "LAST_ID";
	public static final String SETTINGS_LOCAL_PORT  	= "LOCAL_PORT";

	/**
	 * Track which section is expanded. Each setVisibility_… method assigns its flag last, and the
	 * matching ib…_clicked handler reads it to decide between closing that section and opening it
	 * after closing the rest.
	 */
	private boolean bMonitoringShow = false;
	private boolean bSMTPShow = false;
	private boolean bMDMShow = false;
	private boolean bBackupShow = false;
	private boolean bScanShow = false;
	/**
	 * Spinner positions loaded from the SCAN file, -1 when nothing was saved. onItemSelected
	 * resets the day position to -1 whenever the chosen period position changes.
	 */
	private int iScanPeriodSet;
    private int iScanDaySet;
	private Dialog passwordDialog;
	private EditText etDialogPassword;
	private Button btDialogOK;
	private Button btDialogCancel;
	/**
	 * Request code passed with the device-admin activation intent that ibMDM_clicked starts.
	 */
	static final int ACTIVATION_REQUEST = 4588; // identifies our request id
	private DevicePolicyManager devicePolicyManager;
	/**
	 * Receiver component checked with isAdminActive and sent in the activation intent.
	 */
	private ComponentName APDeviceAdmin;
	// Enrollment talks to the MDM server here, off the main thread
	private HandlerThread enrollThread;

	/**
	 * The SOAP actions below repeat their method names after this namespace, so each method name
	 * and its action must be kept in step.
	 */
	private static final String NAMESPACE = "http://auditpro.cz/";
	private static final String GETAUTH_METHOD_NAME = "GetAuthType";
	private static final String GETAUTH_SOAP_ACTION = "http://auditpro.cz/IMDMService/GetAuthType";
	private static final String ENROLL_METHOD_NAME = "Enroll";
	private static final String ENROLL_SOAP_ACTION = "http://auditpro.cz/IMDMService/Enroll";

	/**
	 * The custom action bar and the content view are set up first, because every findViewById
	 * below depends on the inflated layout. The password dialog is created before the fields are
	 * filled, but it shows over the finished screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Change ActionBar from default (appTheme) layout to custom layout
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.header, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);

		setContentView(R.layout.activity_audit_pro_client_settings);
		// An empty stored password means no gate, and the dialog is not created at all.
		SharedPreferences settingsPass = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS);
		String sStoredPass = settingsPass.getString("SETTINGS_PASS", "");
		if (!sStoredPass.equals("")) {
			createPasswordDialog();
		}

		bMonitoringShow = false;
		bSMTPShow = false;
		bMDMShow = false;
		bBackupShow = false;
		bScanShow = false;

		// Allow use network in main thread
		String defaultEmail=	"";
		// This replaces the policy of the calling thread only, which here is the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		APDeviceAdmin = new ComponentName(AuditProClientSettings.this, AuditProDeviceAdminReceiver.class);
		
		//SMTP
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
	    // The first account whose name matches the email pattern becomes the fallback SMTP user
	    // and sender when none is stored. defaultEmail stays "" if no account matches.
	    Account[] accounts = AccountManager.get(this).getAccounts();

	    for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	        	defaultEmail = account.name;
	        	break;
	        }
	    }
	    SharedPreferences settings = getSharedPreferences("SMTP", Context.MODE_MULTI_PROCESS);
	    String sHost = settings.getString("SMTP_HOST",""); 
	    // The port is kept as text, with "25" as the default when the key is absent.
	    String sPort = settings.getString("SMTP_PORT","25"); 
	    String sUser = settings.getString("SMTP_USER",defaultEmail); 
	    String sPass = settings.getString("SMTP_PASS",""); 
	    String sTo = settings.getString("SMTP_TO",""); 
	    String sFrom = settings.getString("SMTP_FROM",defaultEmail); 	    
	    Boolean bAuth = settings.getBoolean("SMTP_AUTH", false);
	    Boolean bSSL = settings.getBoolean("SMTP_SSL", false);
	    Boolean bWiFi = settings.getBoolean("SMTP_WIFI", true); 
	    EditText etHost = (EditText)findViewById(R.id.etHost);
	    etHost.setText(sHost, TextView.BufferType.EDITABLE);
	    EditText etPort = (EditText)findViewById(R.id.etPort);
	    etPort.setText(sPort, TextView.BufferType.EDITABLE);
	    EditText etUser = (EditText)findViewById(R.id.etUser);
	    etUser.setText(sUser, TextView.BufferType.EDITABLE);
	    EditText etPass = (EditText)findViewById(R.id.etPass);
	    etPass.setText(sPass, TextView.BufferType.EDITABLE);
	    EditText etTo = (EditText)findViewById(R.id.etTo);
	    etTo.setText(sTo, TextView.BufferType.EDITABLE);
	    EditText etFrom = (EditText)findViewById(R.id.etFrom);
	    etFrom.setText(sFrom, TextView.BufferType.EDITABLE);
	    CheckBox chAuth = (CheckBox)findViewById(R.id.chAuth);
	    chAuth.setChecked(bAuth);
	    CheckBox chSSL = (CheckBox)findViewById(R.id.chSSL);
	    chSSL.setChecked(bSSL);
	    CheckBox chWiFi = (CheckBox)findViewById(R.id.chOnly_WIFI);
	    chWiFi.setChecked(bWiFi);
	    
		//Monitoring	    
	    settings = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS);
	    
	    CheckBox chEnableMon = (CheckBox)findViewById(R.id.chEnableMonitoring);
	    chEnableMon.setChecked(settings.getBoolean("MONITORING", true));

	    CheckBox chSendMonitoring = (CheckBox)findViewById(R.id.chSendMonitoring);
		chSendMonitoring.setChecked(settings.getBoolean("SEND_MONS", false));

		// END Monitoring
	    
	    //MDM
	    settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);
	    
	    CheckBox chEnableMDM = (CheckBox)findViewById(R.id.chEnableMDM);
	    // A missing key counts as enabled, the same default that btStartMDM_clicked and sendEnroll
	    // use.
	    chEnableMDM.setChecked(settings.getBoolean(SETTINGS_ENABLE_MDM, true));

	    EditText etMDMServer = (EditText)findViewById(R.id.etMDMServer);
	    etMDMServer.setText(settings.getString(SETTINGS_MDM_SERVER, "https://mdm-server.example/mdm/MDMService.svc"), TextView.BufferType.EDITABLE);	

	    EditText etMDMPeriod = (EditText)findViewById(R.id.etMDMPeriod);
	    // The interval is stored in milliseconds and shown in seconds: the default 300000 is shown
	    // as 300. A stored value of 1000 or less is shown unchanged, but SaveEnrollSettings always
	    // stores at least 15000.
	    int iPeriod = settings.getInt("MDM_INTERVAL_EX", 300000);
	    if (iPeriod > 1000) {
	    	iPeriod /= 1000;
	    }
	    etMDMPeriod.setText(""+iPeriod, TextView.BufferType.EDITABLE);	

	    RadioButton rbOwnerBYOD = (RadioButton)findViewById(R.id.rbOwnerBYOD);	    
	    RadioButton rbOwnerCorp = (RadioButton)findViewById(R.id.rbOwnerCorp);
		// END MDM
	    
	    //Scanner	    
	    SharedPreferences settingsScan = getSharedPreferences("SCAN", Context.MODE_MULTI_PROCESS);
	    iScanPeriodSet = settingsScan.getInt("SCAN_PERIOD", -1);
	    iScanDaySet = settingsScan.getInt("SCAN_DAY", -1);
	    Spinner spPeriod = (Spinner) findViewById(R.id.spPeriod);	
        // The period spinner lists getPeriod's six labels, and this activity is its selection
        // listener, so onItemSelected rebuilds the day spinner's adapter each time a period is
        // chosen.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getPeriod());
        spPeriod.setAdapter(aa);
        spPeriod.setOnItemSelectedListener(this);
        spPeriod.setSelection(iScanPeriodSet);
        
        Spinner spDay = (Spinner) findViewById(R.id.spDay);	
        // onItemSelected later replaces this spinner's adapter and reapplies iScanDaySet, so the
        // restored day position is the stored SCAN_DAY value.
        spDay.setSelection(iScanDaySet);
        
	    EditText etHour = (EditText)findViewById(R.id.etHour);
	    // Two-digit display: a stored hour of 7 is shown as "07". The minute field below is
	    // formatted the same way.
	    etHour.setText(String.format("%02d", settingsScan.getInt("SCAN_HOUR", 0)), TextView.BufferType.EDITABLE);	

	    EditText etMinute = (EditText)findViewById(R.id.etMinute);
	    etMinute.setText(String.format("%02d",settingsScan.getInt("SCAN_MINUTE", 0)), TextView.BufferType.EDITABLE);
	    
		//END Scanner
	    
	    ImageButton btStartMon = (ImageButton) findViewById(R.id.ibStartMon);
	    TextView lStartMon = (TextView) findViewById(R.id.tvStartMon);
        // The button shows the action it will take: the "on" image and start label while the
        // service is stopped, the "off" image and stop label while it runs. The MDM block below
        // follows the same rule.
        if (!isMonServiceRunning()) {	
        	btStartMon.setImageResource(R.drawable.bt_on);
	        lStartMon.setText(R.string.monitoring_start);
        } else {
        	btStartMon.setImageResource(R.drawable.bt_off);
    	    lStartMon.setText(R.string.monitoring_stop);
        }
        
        ImageButton btStartMDM = (ImageButton) findViewById(R.id.ibStartMDM);
	    TextView lStartMDM = (TextView) findViewById(R.id.tvStartMDM);
        if (!isMDMServiceRunning()) {	
        	btStartMDM.setImageResource(R.drawable.bt_on);
	        lStartMDM.setText(R.string.mdmStart);
        } else {
        	btStartMDM.setImageResource(R.drawable.bt_off);
        	lStartMDM.setText(R.string.mdmStop);
        }
	    
		// settings still refers to the DEVADMIN file here. 0 or a missing key selects BYOD, and
		// any other value selects corporate.
		int iOwner = settings.getInt(SETTINGS_MDM_OWNER, 0);
		if (iOwner == 0) {
			rbOwnerBYOD.setChecked(true);
			rbOwnerCorp.setChecked(false);
		} else {
			rbOwnerBYOD.setChecked(false);
			rbOwnerCorp.setChecked(true);
		}
	    
	    // Leaving the period field saves both the server address and the period, so an edit takes
	    // effect without pressing Enroll.
	    etMDMPeriod.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    	   @Override
	    	   public void onFocusChange(View v, boolean hasFocus) {
	    	        if(!hasFocus) {
	    	        	SaveEnrollSettings();
	    	        } 
	    	    }
	    	});
		
		// On API level 17 and above, the left padding of these checkboxes and radio buttons is set
		// to 3dp in pixels, rounded: at density 2.0 this is (int)(6 + 0.5) = 6 px.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			float scale = getResources().getDisplayMetrics().density;
			
			chEnableMon.setPadding((int) (3*scale + 0.5f), chEnableMon.getPaddingTop(), chEnableMon.getPaddingRight(), chEnableMon.getPaddingBottom());
			chSendMonitoring.setPadding((int) (3*scale + 0.5f), chSendMonitoring.getPaddingTop(), chSendMonitoring.getPaddingRight(), chSendMonitoring.getPaddingBottom());
			
			chEnableMDM.setPadding((int) (3*scale + 0.5f), chEnableMDM.getPaddingTop(), chEnableMDM.getPaddingRight(), chEnableMDM.getPaddingBottom());
			
			rbOwnerBYOD.setPadding((int) (3*scale + 0.5f), rbOwnerBYOD.getPaddingTop(), rbOwnerBYOD.getPaddingRight(), rbOwnerBYOD.getPaddingBottom());
			rbOwnerCorp.setPadding((int) (3*scale + 0.5f), rbOwnerCorp.getPaddingTop(), rbOwnerCorp.getPaddingRight(), rbOwnerCorp.getPaddingBottom());
		}
		
	    // Owner
	    RadioGroup rgOwnership = (RadioGroup) findViewById(R.id.rgOwnership);		
	    // Every change of ownership is written immediately: 1 when the corporate button is
	    // checked, 0 for anything else.
	    rgOwnership.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
				int iOwner = 0;
				 if (R.id.rbOwnerCorp == checkedId)
					 iOwner = 1;
				 SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);	      
				 Editor editor = settings.edit();
				 editor.putInt(SETTINGS_MDM_OWNER, iOwner); 
				 editor.commit();				 
				 editor.apply();
			}
	    });
	}

	/**
	 * Both password-dialog buttons and its back key leave the screen through this method.
	 */
	@Override
	public void onBackPressed() {
	    finish();
	    super.onBackPressed();    
	}

	@Override
	protected void onDestroy() {
		// quit stops the enrollment looper and drops any sendEnroll posts that have not started
		// yet.
		if (enrollThread != null) enrollThread.quit();
		super.onDestroy();
	}
	
	/**
	 * Builds a dialog that fully dims the screen and ignores touches outside it. Returning false
	 * from onKey lets the default back handling run after the activity has been asked to close.
	 */
	private void createPasswordDialog() {
		passwordDialog = new Dialog(this);
		passwordDialog.setContentView(R.layout.password_dialog);
		passwordDialog.setTitle(getString(R.string.passwordRequired));
		
		WindowManager.LayoutParams lp = passwordDialog.getWindow().getAttributes();
		lp.dimAmount = 1.0f;
		passwordDialog.getWindow().setAttributes(lp);
		passwordDialog.setCanceledOnTouchOutside(false);
		passwordDialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					onBackPressed();
					passwordDialog.dismiss();
		        }		     
				return false;
			}
		});
		
		etDialogPassword = (EditText)passwordDialog.findViewById(R.id.etDialogPassword);
		btDialogOK = (Button) passwordDialog.findViewById(R.id.btDialogOK);
		btDialogCancel = (Button) passwordDialog.findViewById(R.id.btDialogCancel);
						
		btDialogOK.setOnClickListener(btDialogOKOnClickListener);
		btDialogCancel.setOnClickListener(btDialogCancelOnClickListener);
		
		passwordDialog.show();
	}
	
	/**
	 * Compares the typed text with the stored password. On a mismatch the activity closes, and on
	 * a match only the dialog closes. If the stored password is now empty, the click does nothing.
	 */
	private View.OnClickListener btDialogOKOnClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			String sPassword = etDialogPassword.getText().toString();
			SharedPreferences settings = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS);
			String sStoredPass = settings.getString("SETTINGS_PASS", "");
			if (!sStoredPass.equals("")) {
				if (!sStoredPass.equals(sPassword)) {
					onBackPressed();
				} else {
					passwordDialog.dismiss();
				}
			}	
		}
	};
	
	private View.OnClickListener btDialogCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			onBackPressed();
		}
	};
	
	/**
	 * Closes this section if it is open. Otherwise it closes the other four and opens this one; in
	 * that branch the flag is false, so the ternary always passes true. The other ib…_clicked
	 * handlers follow the same pattern.
	 */
	public void ibMonitoring_clicked(View view) {
		if (bMonitoringShow) {
			setVisibility_Monitoring((bMonitoringShow) ? false : true);
			
		} else { 
			setVisibility_SMTP(false);
			setVisibility_MDM(false);
			setVisibility_Backup(false);
			setVisibility_Scan(false);
			
			setVisibility_Monitoring((bMonitoringShow) ? false : true); //show options screen
		}
	}
	
	private void setVisibility_Monitoring(boolean bVisible) {
		LinearLayout llMonitoring = (LinearLayout) findViewById(R.id.llMonitoring);
		ImageButton ibMonitoring = (ImageButton) findViewById(R.id.ibMonitoring);
		
		if (bVisible) {
			ibMonitoring.setImageResource(R.drawable.arrow_up);
			ibMonitoring.setContentDescription(getString(R.string.arrow_hide));
			llMonitoring.setVisibility(View.VISIBLE);
			// Posting the scroll defers it until the newly visible section has been laid out.
			final ScrollView sv = (ScrollView)findViewById(R.id.scrollSettings);
			sv.post(new Runnable() { 
	    	    public void run() { 
	    	    	sv.fullScroll(View.FOCUS_UP);
	    	    } 
	    	});
		} else {
			ibMonitoring.setImageResource(R.drawable.arrow_down);
			ibMonitoring.setContentDescription(getString(R.string.arrow_show));
			llMonitoring.setVisibility(View.GONE);
		}
		bMonitoringShow = bVisible;
	}
	
	/**
	 * Returns the SIM serial with spaces removed. Any exception, including the one replace throws
	 * when the serial is null, yields "".
	 */
	private String getSimSerialNumber() {
		String sReturn = "";
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String sID = mTelephonyMgr.getSimSerialNumber();
			sReturn = sID.replace(" ", "");
		} catch(Exception ex) {}
		return sReturn;
	}
	
	/**
	 * Refuses with a toast when monitoring is disabled in the MON file. Otherwise it starts or
	 * stops the monitoring service based on its current state, updates the button to match, and
	 * toasts the status.
	 */
	public void btStartMon_clicked(final View view) {
		SharedPreferences settings = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS);
		if (!settings.getBoolean("MONITORING", true)) {
			Toast.makeText(this, getString(R.string.MonitoringDisabled), Toast.LENGTH_SHORT).show();
		} else {
			ImageButton btStartMon = (ImageButton) findViewById(R.id.ibStartMon);
		    TextView lStartMon = (TextView) findViewById(R.id.tvStartMon);
	        if (isMonServiceRunning()) {
	        	stopService(new Intent(this, AuditProClientService.class));
	        	btStartMon.setImageResource(R.drawable.bt_on);
		        lStartMon.setText(R.string.monitoring_start);
	        } else {
	        	startService(new Intent(this, AuditProClientService.class));
	        	btStartMon.setImageResource(R.drawable.bt_off);
	    	    lStartMon.setText(R.string.monitoring_stop);
	        }
	        btServiceStatus_clicked(view);
		}
	}
	
	public void btStopMon_clicked(final View view) {
		stopService(new Intent(this, AuditProClientService.class));
		btServiceStatus_clicked(view);
	}

	/**
	 * Searches every running service for one whose class name equals the monitoring service class.
	 * isMDMServiceRunning does the same for the MDM service.
	 */
	private boolean isMonServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (AuditProClientService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Checks run in this order: the Wi-Fi requirement, then host, recipient and sender. The first
	 * check that fails shows its toast and returns false. A false result from sendMail returns
	 * false with no message, while an exception is shown in a dialog.
	 */
	private boolean sendEmail(String sSubject, String sBody, ArrayList<File> attachFiles) {
		SharedPreferences settings = getSharedPreferences("SMTP", Context.MODE_PRIVATE);
	    String sHost = settings.getString("SMTP_HOST", ""); 
	    String sPort = settings.getString("SMTP_PORT", "25"); 
	    String sUser = settings.getString("SMTP_USER", ""); 
	    String sPass = settings.getString("SMTP_PASS", ""); 
	    String sTo = settings.getString("SMTP_TO", ""); 
	    String sFrom = settings.getString("SMTP_FROM", ""); 	    
	    Boolean bAuth = settings.getBoolean("SMTP_AUTH", false);
	    Boolean bSSL = settings.getBoolean("SMTP_SSL", false);
	    Boolean bWiFi = settings.getBoolean("SMTP_WIFI", true);
	    
	    if (bWiFi && !Connectivity.isConnectedWifi(getBaseContext())) {
	    	Toast.makeText(this, getString(R.string.send_wifi_error), Toast.LENGTH_SHORT).show();
			return false;
	    } else if (sHost.equals("")) {
			Toast.makeText(this, getString(R.string.send_host_error), Toast.LENGTH_SHORT).show();
			return false;	    	
	    } else if (sTo.equals("")) {
	    	Toast.makeText(this, getString(R.string.send_to_error), Toast.LENGTH_SHORT).show();
			return false;
	    } else if (sFrom.equals("")) {
	    	Toast.makeText(this, getString(R.string.send_from_error), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			try {
				MailSender ms = new MailSender(sHost, sPort, sUser, sPass, bAuth, bSSL);
			
				for(File fFile : attachFiles) {
					ms.addAttachment(fFile.getAbsolutePath(), fFile.getName());
				}
				if (!ms.sendMail(sSubject, sBody, sFrom, sTo)) {
					return false;
				}
			} catch(Exception ex) {
				showMessage(getString(R.string.send_error), ex.toString());
				return false;
	        }
		}
		return true;
	}
	
	public void btSendMons_clicked(View view) {
    	 try {
    		 // Files are named "<device id>_yyyyMMdd.mon" under external storage. Build.HOST
    		 // replaces a device id that is blank after trimming.
    		 String sName = AuditProClientScanService.getDeviceId(this);
    		if(sName.trim().equals("")) {
    			 sName = Build.HOST;
    		}
    		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        	String sCurrentMon = Environment.getExternalStorageDirectory()
        			 + "/" + sName + "_" + sdfDate.format(new Date()) + ".mon";

        	boolean bSend = false;
        	ArrayList<File> alFiles = new ArrayList<File>();
        	alFiles.clear();
     
        	// Only the top level of external storage is listed, and a null listing means no files.
        	// Today's file is excluded from the attachments.
        	File f = new File(Environment.getExternalStorageDirectory(), "");
        	File[] fileList = f.listFiles();
        	if (fileList != null) {
        		for (int i = 0; i < fileList.length; i++) {
        			if (fileList[i].getName().endsWith(".mon")) {
        				if (!fileList[i].getAbsolutePath().equals(sCurrentMon)) {
        					alFiles.add(fileList[i]);
        					bSend = true;
        				}
        			}
        		}
        	}
        	// After a successful send, deleteMonFiles recomputes the same filter and deletes every
        	// older .mon file it finds, not only the ones attached here.
        	if (bSend) {
        		if (sendEmail(getString(R.string.emailSubjectMon), "Monitoring files", alFiles)) {
           		 	deleteMonFiles();
           		 	Toast.makeText(this, getString(R.string.send_mon_ok), Toast.LENGTH_SHORT).show();
        		}
        	} else {
        		Toast.makeText(this, getString(R.string.send_mon_nofiles), Toast.LENGTH_SHORT).show();
        	}
 	 	} catch(Exception ex) {
 	 		showMessage(getString(R.string.send_error), ex.toString());
 	 	}
	}

	public void btServiceStatus_clicked(final View view) {
		
        if (isMonServiceRunning()) {
        	Toast.makeText(this, "Service running", Toast.LENGTH_SHORT).show();
       } else {
    	   Toast.makeText(this, "Service stopped", Toast.LENGTH_SHORT).show();
       }
	}
	
	public void btDeleteMons_clicked(final View view) {
		deleteMonFiles();
	}
	
	/**
	 * Uses the same name rule and filter as btSendMons_clicked, so today's file is always kept.
	 * Each file that cannot be deleted gets its own toast.
	 */
	private void deleteMonFiles() {
		String sName = AuditProClientScanService.getDeviceId(this);
		if(sName.trim().equals("")) {
			 sName = Build.HOST;
		}
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
		String sCurrentMon = Environment.getExternalStorageDirectory()
				 + "/" + sName + "_" + sdfDate.format(new Date()) + ".mon";
		File f = new File(Environment.getExternalStorageDirectory(), "");
    	File[] fileList = f.listFiles();
    	if (fileList != null) {
    		for (int i = 0; i < fileList.length; i++) {
    			if (fileList[i].getName().endsWith(".mon")) {
    				if (!fileList[i].getAbsolutePath().equals(sCurrentMon)) {
    				    if (!fileList[i].delete()) {
    				    	Toast.makeText(this, "Unable to delete file "+ fileList[i].getName(), Toast.LENGTH_SHORT).show();
    				    }
    				}
    			}
    		}
    	}
	}
	
	/**
	 * The OK handler is empty, because pressing a dialog button already dismisses the dialog.
	 */
	private AlertDialog showMessage(String title, String body) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(title);
         builder.setMessage(body);
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog, int which) {
             }
         });
         AlertDialog alertDialog = builder.create();
         alertDialog.show();
         return alertDialog;
	}
	
	public void btUnwanted_clicked(final View view) {
		Intent intent = new Intent(AuditProClientSettings.this, UnwantedTasksList.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Saves the checkbox to MON. Unchecking it also stops a running monitoring service, but
	 * checking it does not start one.
	 */
	public void chEnableMonitoring_clicked(final View view) {

	    CheckBox chEnableMon = (CheckBox)findViewById(R.id.chEnableMonitoring);

		SharedPreferences settings = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS);
		Editor editor = settings.edit();

		editor.putBoolean("MONITORING", chEnableMon.isChecked());
		editor.commit();
		editor.apply();

		if (isMonServiceRunning() && !chEnableMon.isChecked()) {
			stopService(new Intent(this, AuditProClientService.class));
		}
	}
	public void chSendMonitoring_clicked(final View view) {

	    CheckBox chSendMonitoring = (CheckBox)findViewById(R.id.chSendMonitoring);

		SharedPreferences settings = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS);
		Editor editor = settings.edit();

		editor.putBoolean("SEND_MONS", chSendMonitoring.isChecked());
		editor.commit();
		editor.apply();
	}

	public void ibSMTP_clicked(final View view) {
		if (bSMTPShow) {
			setVisibility_SMTP((bSMTPShow) ? false : true);
		} else { 
			setVisibility_Monitoring(false);
			setVisibility_MDM(false);
			setVisibility_Backup(false);
			setVisibility_Scan(false);
			
			setVisibility_SMTP((bSMTPShow) ? false : true); //show options screen
		}
	}
	
	private void setVisibility_SMTP(boolean bVisible) {
		LinearLayout llSMTP = (LinearLayout) findViewById(R.id.llSMTP);
		ImageButton ibSMTP = (ImageButton) findViewById(R.id.ibSMTP);

		if (bVisible) {
			ibSMTP.setImageResource(R.drawable.arrow_up);
			ibSMTP.setContentDescription(getString(R.string.arrow_hide));
			llSMTP.setVisibility(View.VISIBLE);
			final ScrollView sv = (ScrollView)findViewById(R.id.scrollSettings);
			sv.post(new Runnable() { 
	    	    public void run() { 
	    	    	sv.fullScroll(View.FOCUS_UP);
	    	    } 
	    	});
		} else {
			ibSMTP.setImageResource(R.drawable.arrow_down);
			ibSMTP.setContentDescription(getString(R.string.arrow_show));
			llSMTP.setVisibility(View.GONE);
		}
		bSMTPShow = bVisible;
	}
	
	/**
	 * clear() runs before the puts, so after saving the SMTP file holds exactly these nine keys. A
	 * field left empty is stored as "", not left absent: an empty port stays "" when read back,
	 * instead of falling back to "25".
	 */
	public void btSet_clicked(final View view) {
		EditText etHost = (EditText)findViewById(R.id.etHost);
	    EditText etPort = (EditText)findViewById(R.id.etPort);
	    EditText etUser = (EditText)findViewById(R.id.etUser);
	    EditText etPass = (EditText)findViewById(R.id.etPass);
	    EditText etTo = (EditText)findViewById(R.id.etTo);
	    EditText etFrom = (EditText)findViewById(R.id.etFrom);
	    CheckBox chAuth = (CheckBox)findViewById(R.id.chAuth);    
	    CheckBox chSSL = (CheckBox)findViewById(R.id.chSSL);  
	    CheckBox chWiFi = (CheckBox)findViewById(R.id.chOnly_WIFI); 
	    
		SharedPreferences settings = getSharedPreferences("SMTP", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.clear();
		
		editor.putString("SMTP_HOST", etHost.getText().toString().trim());
		editor.putString("SMTP_PORT", etPort.getText().toString().trim());
		editor.putString("SMTP_USER", etUser.getText().toString().trim());
		editor.putString("SMTP_PASS", etPass.getText().toString().trim());
		editor.putString("SMTP_TO", etTo.getText().toString().trim());
		editor.putString("SMTP_FROM", etFrom.getText().toString().trim());
		editor.putBoolean("SMTP_AUTH", chAuth.isChecked());
		editor.putBoolean("SMTP_SSL", chSSL.isChecked());
		editor.putBoolean("SMTP_WIFI", chWiFi.isChecked());
		
		editor.commit();
		editor.apply();
		  
		Toast.makeText(this, getString(R.string.smtp_set), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each time this section is opened while the admin receiver is inactive, the system activation
	 * prompt is launched with the explanation string.
	 */
	public void ibMDM_clicked(final View view) {
		if (bMDMShow) {
			setVisibility_MDM((bMDMShow) ? false : true);
		} else { 
			setVisibility_Monitoring(false);
			setVisibility_SMTP(false);
			setVisibility_Backup(false);
			setVisibility_Scan(false);
			
			setVisibility_MDM((bMDMShow) ? false : true); //show options screen
			
			if (!devicePolicyManager.isAdminActive(APDeviceAdmin)) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, APDeviceAdmin);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.mdmExplanation));
				startActivityForResult(intent, ACTIVATION_REQUEST);
			}
		}
	}
	
	private void setVisibility_MDM(boolean bVisible) {
		LinearLayout llMDM = (LinearLayout) findViewById(R.id.llMDM);
		ImageButton ibMDM = (ImageButton) findViewById(R.id.ibMDM);
		
		if (bVisible) {
			ibMDM.setImageResource(R.drawable.arrow_up);
			ibMDM.setContentDescription(getString(R.string.arrow_hide));
			llMDM.setVisibility(View.VISIBLE);
			final ScrollView sv = (ScrollView)findViewById(R.id.scrollSettings);
			sv.post(new Runnable() { 
	    	    public void run() { 
	    	    	// The MDM section scrolls down by 100 px, and the backup section by 150 px,
	    	    	// instead of jumping to the top.
	    	    	sv.scrollBy(0, 100);
	    	    } 
	    	});
		} else {
			ibMDM.setImageResource(R.drawable.arrow_down);
			ibMDM.setContentDescription(getString(R.string.arrow_show));
			llMDM.setVisibility(View.GONE);
		}
		bMDMShow = bVisible;
	}

	/**
	 * Stores the address exactly as typed. The period is converted from seconds to milliseconds,
	 * with unparsable text falling back to 15000, and then clamped to the range 15000 to 3600000.
	 * For example "5" becomes 15000, "120" stays 120000 and "7200" becomes 3600000. A product too
	 * large for an int wraps: "3000000" becomes a negative number and is then clamped to 15000.
	 */
	public void SaveEnrollSettings() {
		EditText etServerAddr = (EditText)findViewById(R.id.etMDMServer);
		String sAddress = etServerAddr.getText().toString();
		EditText etMDMPeriod = (EditText)findViewById(R.id.etMDMPeriod);
		int iPeriod = 15000;
		try {
			iPeriod = Integer.parseInt(etMDMPeriod.getText().toString()) * 1000;
		} catch (Exception ex) {}
		
		SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);	      
		Editor editor = settings.edit();
		editor.putString("MDM_SERVER", sAddress);
		if ( iPeriod < 15000) {
			iPeriod = 15000;
		}
		if ( iPeriod > 60*60000) {
			iPeriod = 60*60000;
		}
		editor.putInt("MDM_INTERVAL_EX", iPeriod);
		editor.commit();
		editor.apply();
	}
	/**
	 * Saves first, so that sendEnroll reads the server shown on screen. A single HandlerThread is
	 * created on the first click and reused, and each click queues another sendEnroll, which run
	 * one after another on that thread.
	 */
	public void btEnroll_clicked(final View view) {
		SaveEnrollSettings();
		if (enrollThread == null) {
			enrollThread = new HandlerThread("enroll");
			enrollThread.start();
		}
		new Handler(enrollThread.getLooper()).post(new Runnable() {
			public void run() {
				sendEnroll();
			}
		});
	}
	
	/**
	 * Mirrors btStartMon_clicked for the MDM service, gated by MDM_ENABLED in the DEVADMIN file.
	 */
	public void btStartMDM_clicked(final View view) {
		SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);		
		if (!settings.getBoolean(SETTINGS_ENABLE_MDM, true)) {
			Toast.makeText(this, getString(R.string.mdmDisabled), Toast.LENGTH_SHORT).show();
		} else {
			ImageButton btStartMDM = (ImageButton) findViewById(R.id.ibStartMDM);
			TextView lStartMDM = (TextView) findViewById(R.id.tvStartMDM);
		    if (isMDMServiceRunning()) {
		    	stopService(new Intent(this, AuditProMDMService.class));	    	
		    	btStartMDM.setImageResource(R.drawable.bt_on);
		        lStartMDM.setText(R.string.mdmStart);
		    } else {
		    	startService(new Intent(this, AuditProMDMService.class));
		    	btStartMDM.setImageResource(R.drawable.bt_off);
		    	lStartMDM.setText(R.string.mdmStop);
		    }
		    btMDMServiceStatus_clicked(view);
		}
	}
	
	public void btStopMDM_clicked(final View view) {
		stopService(new Intent(this, AuditProMDMService.class));
		btMDMServiceStatus_clicked(view);
	}
	
	public void btMDMServiceStatus_clicked(final View view) {
        if (isMDMServiceRunning()) {
        	Toast.makeText(this, R.string.mdmRunning, Toast.LENGTH_SHORT).show();
       } else {
    	   Toast.makeText(this, R.string.mdmStopped, Toast.LENGTH_SHORT).show();
       }
	}	

	/**
	 * Unchecking the box stops a running MDM service; checking it does not start one.
	 */
	public void chEnableMDM_clicked(final View view) {
	    CheckBox chEnableMDM = (CheckBox)findViewById(R.id.chEnableMDM);		
		SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);	      
		Editor editor = settings.edit();
		editor.putBoolean("MDM_ENABLED", chEnableMDM.isChecked());
		editor.commit();
		editor.apply();
		
		if (isMDMServiceRunning() && !chEnableMDM.isChecked()) {
			stopService(new Intent(this, AuditProMDMService.class));
		}
	}
	
	/**
	 * Runs on the enroll thread. If MDM is disabled it toasts, and an empty server URL makes it do
	 * nothing. The call to GetAuthType picks how the password is sent; if that call fails the type
	 * stays 0 and enrollment still goes ahead.
	 */
	private void sendEnroll() {		
		SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);		
		if (!settings.getBoolean(SETTINGS_ENABLE_MDM, true)) {
			Toast.makeText(this, getString(R.string.mdmDisabled), Toast.LENGTH_SHORT).show();
		} else {
			String sURL = settings.getString(SETTINGS_MDM_SERVER, "");
		
			if (!sURL.equals("")) {
				try {					
					int iAuthType = 0;
					try {
						SoapObject request = new SoapObject(NAMESPACE, GETAUTH_METHOD_NAME);					
						String sID = AuditProClientScanService.getDeviceId(this);
						request.addProperty("sID", sID);					

						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						envelope.dotNet = true;

						envelope.setOutputSoapObject(request);

						if (sURL.startsWith("https://")) {
		                    String sTemp = sURL.substring(8);

		                    String[] saParse = sTemp.split("/", 2);

		                    String sHost = "";
		                    int iPort = 443;
		                    String sFile = "";

		                    if (saParse[0].contains(":")) {
		                        String[] saHostPort = saParse[0].split(":", 2);
		                        sHost = saHostPort[0];
		                        try {
		                            //bad port will result in the default port
		                            iPort = Integer.parseInt(saHostPort[1]);
		                        } catch (NumberFormatException nfe) {}
		                    } else {
		                        sHost = saParse[0];
		                    }
		                    sFile = "/" + (saParse.length > 1 ? saParse[1] : "");
		                    // The 1500 ms timeout applies only on the HTTPS path. A plain URL is
		                    // passed whole to HttpTransportSE with that transport's default
		                    // timeout.
		                    int iTimeout = 1500;

		                    try {
		                        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(sHost, iPort, sFile, iTimeout);
		                        // Errors from the HTTPS call are caught and dropped here, so a
		                        // missing response only shows up when getResponse is read below,
		                        // inside the same try block.
		                        androidHttpTransport.call(GETAUTH_SOAP_ACTION, envelope); //calling the method
		                    } catch (IOException e) {
		                    } catch (Exception e) {
		                    }
		                } else {
		                	HttpTransportSE androidHttpTransport = new HttpTransportSE(sURL);
		                    androidHttpTransport.call(GETAUTH_SOAP_ACTION, envelope); //calling the method		                    
		                }
						
						// A trimmed reply that is not a number leaves the auth type at 0.
						SoapPrimitive result = (SoapPrimitive)envelope.getResponse();
			            String sResult = (result.toString().trim());
			            try {
			            	iAuthType = Integer.parseInt(sResult);
			            } catch (NumberFormatException ex) {}
					} catch (Exception ex) {
						Toast.makeText(this, "Unable to determine authentication type: "+ex.toString(), Toast.LENGTH_LONG).show();
					}
					
			        String sEmail="noemail";
					try {
						// Uses the first Google account's name, or "noemail" when there is none or
						// the lookup throws.
						Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
						if (accounts.length >0) sEmail=accounts[0].name;
					} catch(Exception ex) {}
					
					//calling web service
					SoapObject request = new SoapObject(NAMESPACE, ENROLL_METHOD_NAME);					
					String sID = AuditProClientScanService.getDeviceId(this);
					String sSIM = getSimSerialNumber();
					request.addProperty("sID", sID);
					request.addProperty("sModel", Build.MODEL.trim());
					request.addProperty("sBrand", Build.BRAND.trim());							 	
					request.addProperty("sOS", AUDITPRO_OS_ANDROID);
					request.addProperty("sOSVersion", Build.VERSION.RELEASE);
					request.addProperty("sEmail", sEmail);
					request.addProperty("sSIM", sSIM);							

					// Only type 1 sends a password. It hashes the password field with SHA-1,
					// appends the device id to the hex text and hashes again. Type 2 and every
					// other value send an empty username and password.
					if (iAuthType == 1) {
						EditText etMDMPassword = (EditText)findViewById(R.id.etMDMPassword);
						String sPassword = etMDMPassword.getText().toString();
						sPassword = sha1Comp(sPassword.getBytes("UTF-8"));
						sPassword += sID;
						sPassword = sha1Comp(sPassword.getBytes("UTF-8"));

						request.addProperty("sUsername", "");
						request.addProperty("sPwd", sPassword);
					} else if(iAuthType == 2) {
						request.addProperty("sUsername", "");
						request.addProperty("sPwd", "");
					} else {
						request.addProperty("sUsername", "");
						request.addProperty("sPwd", "");
					}

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;

					envelope.setOutputSoapObject(request);

					// Same URL parsing and 1500 ms HTTPS timeout as the GetAuthType call above.
					if (sURL.startsWith("https://")) {
                        String sTemp = sURL.substring(8);

                        String[] saParse = sTemp.split("/", 2);

                        String sHost = "";
                        int iPort = 443;
                        String sFile = "";

                        if (saParse[0].contains(":")) {
                            String[] saHostPort = saParse[0].split(":", 2);
                            sHost = saHostPort[0];
                            try {
                            	//bad port will result in the default port
                                iPort = Integer.parseInt(saHostPort[1]);
                            } catch (NumberFormatException nfe) {}
                        } else {
                            sHost = saParse[0];
                        }
                        sFile = "/" + (saParse.length > 1 ? saParse[1] : "");                       
                        int iTimeout = 1500;//ms

                        try {
                            HttpsTransportSE androidHttpTransport = new HttpsTransportSE(sHost, iPort, sFile, iTimeout);
                            androidHttpTransport.call(ENROLL_SOAP_ACTION, envelope); //calling the method
                        } catch (IOException e) {
                        } catch (Exception e) {
                        }
                    } else {
                    	HttpTransportSE androidHttpTransport = new HttpTransportSE(sURL);
                        androidHttpTransport.call(ENROLL_SOAP_ACTION, envelope); //calling the method
                    }

					SoapPrimitive result = (SoapPrimitive)envelope.getResponse();
		            String sResult = (result.toString().trim());

					// Only the exact reply "OK", after trimming, counts as enrolled. It then
					// resets LAST_ID to 0 and saves the SIM serial sent, under SIM_SN.
					if (!sResult.equals("OK")) {
						Toast.makeText(this,  "Error ENROLL: " + sResult , Toast.LENGTH_LONG).show();
					} else {						
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(SETTINGS_LAST_ID, 0);		
						editor.putString("SIM_SN", sSIM);
						editor.commit();
						editor.apply();
						Toast.makeText(this, "Enroll OK", Toast.LENGTH_LONG).show();
					}					
				} catch(Exception ex) {
					Toast.makeText(this, "Error ENROLL ex: " + ex.toString(), Toast.LENGTH_LONG).show();
				}
			}	
		}
	}
	
	private boolean isMDMServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (AuditProMDMService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	 /**
	  * Returns the lowercase hex of the SHA-1 digest: 20 bytes give 40 characters. The & 0xff
	  * stops sign extension, so byte -1 formats as "ff". If the digest cannot be created, the
	  * result is "".
	  */
	 public static String sha1Comp(byte[] array) {
		  MessageDigest md;
		  String sha1 = "";
		  try {
			   md = MessageDigest.getInstance("SHA-1");
			   byte[] sha1hash;
			   md.update(array);
			   sha1hash = md.digest();
			   StringBuilder sb = new StringBuilder(sha1hash.length * 2);
			   for (byte b : sha1hash)  {
				   sb.append(String.format("%02x", b & 0xff));
			   }
			   sha1 = sb.toString();
		  } catch (Exception e) {
		   
		  } 
		  
		  return sha1;
	 }

	public void ibBackup_clicked(final View view) {
		if (bBackupShow) {
			setVisibility_Backup((bBackupShow) ? false : true);
		} else { 
			setVisibility_Monitoring(false);
			setVisibility_SMTP(false);
			setVisibility_MDM(false);
			setVisibility_Scan(false);
			
			setVisibility_Backup((bBackupShow) ? false : true); //show options screen
		}
	}

	private void setVisibility_Backup(boolean bVisible) {
		LinearLayout llBackup = (LinearLayout) findViewById(R.id.llBackup);
		ImageButton ibBackup = (ImageButton) findViewById(R.id.ibBackup);
		
		if (bVisible) {
			ibBackup.setImageResource(R.drawable.arrow_up);
			ibBackup.setContentDescription(getString(R.string.arrow_hide));
			llBackup.setVisibility(View.VISIBLE);
			final ScrollView sv = (ScrollView)findViewById(R.id.scrollSettings);
			sv.post(new Runnable() { 
	    	    public void run() { 
	    	    	sv.scrollBy(0, 150);
	    	    } 
	    	});
		} else {
			ibBackup.setImageResource(R.drawable.arrow_down);
			ibBackup.setContentDescription(getString(R.string.arrow_show));
			llBackup.setVisibility(View.GONE);
		}
		bBackupShow = bVisible;
	}
	
	/**
	 * The toast is shown before the backup service starts, and any exception from startService is
	 * ignored. btRestore_clicked does the same for the restore service.
	 */
	public void btBackup_clicked(final View view) {
		try { 	
			Toast.makeText(this, R.string.backupStart, Toast.LENGTH_SHORT).show();
			Intent service = new Intent(this, AuditProClientBackupService.class);            
            startService(service);
		} catch(Exception ex) {}
	}

	public void btRestore_clicked(final View view) {	
		try { 	
			Toast.makeText(this, R.string.restoreStart, Toast.LENGTH_SHORT).show();
			Intent service = new Intent(this, AuditProClientRestoreService.class);            
            startService(service);
		} catch(Exception ex) {}
	}

	public void ibScan_clicked(final View view) {
		if (bScanShow) {
			setVisibility_Scan((bScanShow) ? false : true);
		} else { 
			setVisibility_Monitoring(false);
			setVisibility_SMTP(false);
			setVisibility_MDM(false);
			setVisibility_Backup(false);
			
			setVisibility_Scan((bScanShow) ? false : true); //show options screen
		}
	}
	
	/**
	 * The scan section has no single container, so each of its seven views is shown or hidden on
	 * its own, and opening it scrolls to the bottom.
	 */
	private void setVisibility_Scan(boolean bVisible) {
		ImageButton ibScan = (ImageButton) findViewById(R.id.ibScan);
		Button bDoScan = (Button) findViewById(R.id.bDoScan);
		ImageView iScheduler = (ImageView) findViewById(R.id.iScheduler);
		LinearLayout llScheduler = (LinearLayout) findViewById(R.id.llScheduler);
		Button btSetScheduler = (Button) findViewById(R.id.btSetScheduler);
		LinearLayout llSchedulerPeriod = (LinearLayout) findViewById(R.id.llSchedulerPeriod);
		LinearLayout llSchedulerDay = (LinearLayout) findViewById(R.id.llSchedulerDay);
		LinearLayout llSchedulerTime = (LinearLayout) findViewById(R.id.llSchedulerTime);
		
		if (bVisible) {
			ibScan.setImageResource(R.drawable.arrow_up);
			ibScan.setContentDescription(getString(R.string.arrow_hide));
			bDoScan.setVisibility(View.VISIBLE);
			iScheduler.setVisibility(View.VISIBLE);
			llScheduler.setVisibility(View.VISIBLE);
			btSetScheduler.setVisibility(View.VISIBLE);
			llSchedulerPeriod.setVisibility(View.VISIBLE);
			llSchedulerDay.setVisibility(View.VISIBLE);
			llSchedulerTime.setVisibility(View.VISIBLE);
			final ScrollView sv = (ScrollView)findViewById(R.id.scrollSettings);
			sv.post(new Runnable() { 
	    	    public void run() { 
	    	    	sv.fullScroll(View.FOCUS_DOWN);
	    	    } 
	    	});
		} else {
			ibScan.setImageResource(R.drawable.arrow_down);
			ibScan.setContentDescription(getString(R.string.arrow_show));
			bDoScan.setVisibility(View.GONE);
			iScheduler.setVisibility(View.GONE);
			llScheduler.setVisibility(View.GONE);
			btSetScheduler.setVisibility(View.GONE);
			llSchedulerPeriod.setVisibility(View.GONE);
			llSchedulerDay.setVisibility(View.GONE);
			llSchedulerTime.setVisibility(View.GONE);
		}
		bScanShow = bVisible;
	}
	
	/**
	 * startService returns before the scan runs, so the "finished" toast follows the "started"
	 * toast right away.
	 */
	public void ibDoScan_clicked(final View view) {
		try { 	
			Toast.makeText(this, R.string.scan_started, Toast.LENGTH_SHORT).show();
			Intent service = new Intent(this, AuditProClientScanService.class);            
            startService(service);
		} catch(Exception ex) {}
		Toast.makeText(this, R.string.scan_finished, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Stores spinner positions, not labels. Hour and minute fall back to 0 when unparsable and are
	 * clamped: hour "25" becomes 23, "-3" becomes 0, and minute "75" becomes 59. clear() runs
	 * first, and setSchedule then reads the values back from the same file.
	 */
	public void btSetScheduler_clicked(final View view) {
		Spinner spPeriod = (Spinner) findViewById(R.id.spPeriod);
		int iPeriod = spPeriod.getSelectedItemPosition();
		Spinner spDay = (Spinner) findViewById(R.id.spDay);
		int iDay = spDay.getSelectedItemPosition();
		EditText etHour = (EditText)findViewById(R.id.etHour);
		int iHour = 0;
		try {
			iHour = Integer.parseInt(etHour.getText().toString());
		} catch (NumberFormatException ex) {}
		if (iHour > 23) {
			iHour = 23;
		}
		if (iHour < 0) {
			iHour = 0;
		}
		
		EditText etMinute = (EditText)findViewById(R.id.etMinute);
		int iMinute = 0;
		try {
			iMinute = Integer.parseInt(etMinute.getText().toString());
		} catch (NumberFormatException ex) {}
		if (iMinute > 59) {
			iMinute = 59;
		}
		if (iMinute < 0) {
			iMinute = 0;
		}
		
		SharedPreferences settings = getSharedPreferences("SCAN", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.clear();
		editor.putInt("SCAN_PERIOD", iPeriod);
		editor.putInt("SCAN_DAY", iDay);
		editor.putInt("SCAN_HOUR", iHour);
		editor.putInt("SCAN_MINUTE", iMinute);
		editor.commit();
		editor.apply();
		setSchedule();
	}
	
    /**
     * The positions 0 to 5 of this list are the period codes that setSchedule tests: off, daily,
     * weekly, monthly, quarterly and yearly.
     */
    private ArrayList<String> getPeriod() {
    	ArrayList<String> objects = new ArrayList<String>();
        objects.add(getString(R.string.scheduler_period_none));
        objects.add(getString(R.string.scheduler_period_daily));
        objects.add(getString(R.string.scheduler_period_weekly));
        objects.add(getString(R.string.scheduler_period_mothly));
        objects.add(getString(R.string.scheduler_period_quarterly));
        objects.add(getString(R.string.scheduler_period_yearly));
        return objects;
    }
    
    /**
     * Matches the chosen period by comparing label text. Weekly lists "1" to "7", monthly "1" to
     * "31", quarterly "1" to "90" and yearly "1" to "365". Off, daily and any unknown label give
     * one empty entry. The stored day is a 0-based position, so label "1" is stored as 0.
     */
    private ArrayList<String> getDay(String sPeriod) {
    	ArrayList<String> objects = new ArrayList<String>();
    	if (sPeriod.equals(getString(R.string.scheduler_period_none))) {
    		objects.add("");
    	} else if (sPeriod.equals(getString(R.string.scheduler_period_daily))) {
    		objects.add("");
    	} else if (sPeriod.equals(getString(R.string.scheduler_period_weekly))) {
    		for(int i = 1; i <= 7; i++) {
    			objects.add("" + i);
    		}
    	} else if (sPeriod.equals(getString(R.string.scheduler_period_mothly))) {
    		for(int i = 1; i <= 31; i++) {
    			objects.add("" + i);
    		}
    	} else if (sPeriod.equals(getString(R.string.scheduler_period_quarterly))) {
    		for(int i = 1; i <= 90; i++) {
    			objects.add("" + i);
    		}
    	} else if (sPeriod.equals(getString(R.string.scheduler_period_yearly))) {
    		for(int i = 1; i <= 365; i++) {
    			objects.add("" + i);
    		}
    	} else {
    		objects.add("");
    	}
    	return objects;
    }

	/**
	 * Registered only on the period spinner. Rebuilding the day adapter makes its choices match
	 * the period, and a changed period clears the remembered day to -1.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Spinner spPeriod = (Spinner)findViewById(R.id.spPeriod);
		Spinner spDay = (Spinner)findViewById(R.id.spDay);
		String sPeriod = spPeriod.getSelectedItem().toString();
		
		int iCurrentPeriodSet = spPeriod.getSelectedItemPosition();
		if( iScanPeriodSet != iCurrentPeriodSet) {
			iScanDaySet = -1;
			iScanPeriodSet = iCurrentPeriodSet;
		}	
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getDay(sPeriod));
        spDay.setAdapter(aa);
        spDay.setSelection(iScanDaySet);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
    /**
     * A period of -1 (never saved) leaves the alarms untouched but still shows the toast. Every
     * other branch first cancels the one PendingIntent, identified by request code 0, and then
     * sets a single non-repeating RTC_WAKEUP alarm.
     */
    private void setSchedule() {
        Calendar calScheduleDate = Calendar.getInstance();
        SharedPreferences settings = getSharedPreferences("SCAN", Context.MODE_PRIVATE);
        
        int iScnPeriod = settings.getInt("SCAN_PERIOD", -1); 
        int iScnDay = settings.getInt("SCAN_DAY", -1);
        // An unset day is treated as position 0.
        if (iScnDay < 0) {
        	iScnDay = 0;
        }	
        int iScnHour = settings.getInt("SCAN_HOUR", 0); 
        int iScnMinute = settings.getInt("SCAN_MINUTE", 0); 
		
        if (iScnPeriod > -1) {
        	AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(this, AuditProClientStartScanReceiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            //Turn off
            if (iScnPeriod == 0) {
            	alarmMgr.cancel(pending);
            }
            
            //Daily
            if (iScnPeriod == 1) {
            	alarmMgr.cancel(pending);
            	// Only the hour and minute are replaced, so the seconds stay those of the current
            	// time. Example: at 14:30:20 with 09:00 set, today's 09:00:20 has passed, so the
            	// alarm is moved to tomorrow.
            	calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour);
            	calScheduleDate.set(Calendar.MINUTE, iScnMinute);
            	if (calScheduleDate.before(Calendar.getInstance())) {
            		calScheduleDate.add(Calendar.DAY_OF_YEAR, 1);
            	}          	
            	alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending); 
            }
            
            //Weekly Mon(2)/Sun
            if (iScnPeriod == 2) {
            	alarmMgr.cancel(pending);
            	// Maps day positions 0 to 6 onto 2 to 8, and 8 wraps to 1. With Calendar's
            	// numbering, where Sunday is 1 and Monday is 2, position 0 gives Monday and
            	// position 6 gives Sunday.
            	iScnDay = iScnDay + 2; //Hack for 1 = Monday, Calendar 1=Sunday
            	if (iScnDay > 7) {
            		iScnDay = 1;
            	}
            	calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour);
            	calScheduleDate.set(Calendar.MINUTE, iScnMinute);
            	calScheduleDate.set(Calendar.DAY_OF_WEEK, iScnDay); 
            	if (calScheduleDate.before(Calendar.getInstance())) {
            		calScheduleDate.add(Calendar.WEEK_OF_YEAR, 1);
            	}             	
            	alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending); 
            }
            
            //Montly
            if (iScnPeriod == 3) {
            	alarmMgr.cancel(pending);
            	// Position 0 to 30 becomes day of month 1 to 31. Calendar is lenient by default,
            	// so day 31 in a 30-day month rolls over into the next month.
            	iScnDay = iScnDay + 1; //Hack for 0 = 1st day, Calendar 1=1st day
            	calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour);
            	calScheduleDate.set(Calendar.MINUTE, iScnMinute);
            	calScheduleDate.set(Calendar.DAY_OF_MONTH, iScnDay); 
            	if (calScheduleDate.before(Calendar.getInstance())) {
            		calScheduleDate.add(Calendar.MONTH, 1);
            	}           	
            	alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending); 
            }
            
            //Quarterly
            if (iScnPeriod == 4) {
            	alarmMgr.cancel(pending);
            	iScnDay = iScnDay + 1; //Hack for 0 = 1st day, Calendar 1=1st day
            	calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour);
            	calScheduleDate.set(Calendar.MINUTE, iScnMinute);
            	// Rounds today's day of year down to a multiple of 91 and adds the day. Example:
            	// on day 100 with position 9, 100/91 = 1, and 91 + 10 = 101. If that moment has
            	// already passed, 91 days are added.
            	calScheduleDate.set(Calendar.DAY_OF_YEAR, ((calScheduleDate.get(Calendar.DAY_OF_YEAR) / 91) * 91) + iScnDay); 
            	if (calScheduleDate.before(Calendar.getInstance())) {
            		calScheduleDate.add(Calendar.DAY_OF_YEAR, 91);
            	}           	
            	alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending); 
            }
            
            //Yearly
            if (iScnPeriod == 5) {
            	alarmMgr.cancel(pending);
            	iScnDay = iScnDay + 1; //Hack for 0 = 1st day, Calendar 1=1st day
            	calScheduleDate.set(Calendar.HOUR_OF_DAY, iScnHour);
            	calScheduleDate.set(Calendar.MINUTE, iScnMinute);
            	// Position 0 to 364 becomes day of year 1 to 365, and a moment that has already
            	// passed moves to the next year.
            	calScheduleDate.set(Calendar.DAY_OF_YEAR, iScnDay); 
            	if (calScheduleDate.before(Calendar.getInstance())) {
            		calScheduleDate.add(Calendar.YEAR, 1);
            	}           	
            	alarmMgr.set(AlarmManager.RTC_WAKEUP, calScheduleDate.getTimeInMillis(), pending); 
            }
            
        }
		// Shown on every call, including when the period is -1 and nothing was scheduled.
		Toast.makeText(this, getString(R.string.scheduller_set), Toast.LENGTH_SHORT).show();
    }
}
