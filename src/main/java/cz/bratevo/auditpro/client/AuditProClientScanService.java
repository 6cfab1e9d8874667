/*
 * Builds an inventory scan of the device as an XML document, writes it to a .scn file on external
 * storage and sends that file off the device. onStartCommand picks the delivery mode from the
 * intent action, sets the file path with setScnFile and then runs doScan, which needs that path to
 * be set first. doScan gathers identifiers, hardware facts and the apps whose install path does
 * not start with /system, writes a fixed header and a generated footer to the file, and passes the
 * file to sendEmail. sendEmail either uploads the file as a Base64 SOAP parameter to a server URL
 * read from preferences, or attaches it to a mail built from SMTP preferences. The bMDM flag is
 * set on each start and read by sendEmail, and it decides which of the two is used.
 */
package cz.bratevo.auditpro.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * Started service that runs one scan for each start command and then returns START_NOT_STICKY; it
 * also returns a local binder so in-process clients can reach the instance.
 */
public class AuditProClientScanService extends Service {

	// Binder given to clients
	private final IBinder mBinder = new MyBinder();

	// SCN file location (stored in external storage as NAME.scn)
	private String sSCNFilePath;

	// MDM service
	private boolean bMDM = false;

	// =============================================================================
	// Service init and destroy
	// =============================================================================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onCreate();

		// Allow network access
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// doScan and sendEmail run synchronously inside onStartCommand, which the platform calls
		// on the main thread, so the permissive policy keeps StrictMode from rejecting the file
		// and network work done there.
		StrictMode.setThreadPolicy(policy);
		
		// Start service from MDM?
		bMDM = false;
		// A null intent throws inside this try and leaves bMDM false, so the scan still runs and
		// is delivered over SMTP.
		try {
			String sAction = intent.getAction();
			if (sAction != null) {
				// Only the exact action string "MDM" switches delivery to the SOAP upload and
				// suppresses the toasts that are guarded by bMDM.
				if (sAction.equals("MDM"))
					bMDM = true;
			}
		} catch (Exception we) {
		}

		// Init
		setScnFile();

		// Scan
		doScan();

		// Bye
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind returns the same MyBinder instance, created with the service.
		return mBinder;
	}

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class MyBinder extends Binder {
		/**
		 * Gives in-process callers the running service instance, so they can call doScan or the
		 * static helpers directly.
		 */
		AuditProClientScanService getService() {
			return AuditProClientScanService.this;
		}
	}


	// =============================================================================
	// SCAN service
	// =============================================================================

	// SCN file
	protected void setScnFile() {
		
		// The device id serves as the file name; when both the telephony id and the Wi-Fi MAC come
		// back empty, the build host name is used instead.
		String sName = getDeviceId(this);
		if (sName.trim().equals("")) {
			sName = Build.HOST;
		}
		
		// The file sits at the root of external storage, for example an id of aabbccddeeff gives
		// <storage root>/aabbccddeeff.scn, and each scan overwrites it.
		sSCNFilePath = Environment.getExternalStorageDirectory() + "/"
		+ sName + ".scn";		

	}

	/**
	 * Returns the telephony device id with spaces removed, or the Wi-Fi MAC without colons and
	 * spaces when that id is empty or cannot be read; the result may still be an empty string.
	 */
	protected static String getDeviceId(Context c) {

		String sReturn = "";
		
		try {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			String sID = mTelephonyMgr.getDeviceId();
			// A null id from the telephony manager throws on replace, which is caught and leaves
			// sReturn empty so the MAC fallback below is used.
			sReturn = sID.replace(" ", "");
		} catch (Exception we) {
			
		}
		
		// For example a MAC of aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
		if (sReturn.equals("")) sReturn = getWiFiMac(c).replace(":", "").replace(" ", "").trim();		
		
		return sReturn;

	}
	
	protected static String getWiFiMac(Context c) {
		String macAddress = "";
		  try {
	            WifiManager wifiMan = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	            WifiInfo wifiInf = wifiMan.getConnectionInfo();
	            // A null MAC and any exception both yield an empty string, so callers never get
	            // null.
	            macAddress = (wifiInf.getMacAddress() == null) ? "" : wifiInf.getMacAddress();             
	        }
	        catch (Exception ignored) {             
	        }     
	        return macAddress;
	}

	// Tablet lub phone
	private boolean bIsTablet() {
		// Decides tablet or phone from the physical screen diagonal computed from pixel counts and
		// pixel densities.
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();

		// Width and height in inches are pixels divided by dpi, for example 1200 px at 240 dpi is
		// 5 inches and 1920 px at 240 dpi is 8 inches.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

		double dScreenInches = Math.sqrt(x + y);

		// With those numbers the diagonal is sqrt(25 + 64), about 9.4 inches, so the device counts
		// as a tablet; a diagonal below 7.0 counts as a phone.
		if (dScreenInches >= 7.0)
			return true; // tablet
		else
			return false; // phone
	}

	/**
	 * Writes the whole scan file in one pass and then sends it; every outcome, success or failure,
	 * is reported by toast or swallowed, and nothing is returned to the caller.
	 */
	@SuppressLint({ "DefaultLocale", "NewApi" })
	public void doScan() {

		// XML body
		StringBuilder stringBuilder = new StringBuilder();
		// The declared encoding must match the cp1250 writer opened below, or characters outside
		// ASCII would be read wrongly.
		stringBuilder.append("<?xml version=\"1.0\" encoding=\"windows-1250\"?>\r\n");
		stringBuilder.append("<InventoryClasses>\r\n");
		stringBuilder.append("<InventoryClass name='Audit Pro' manufacturer='ExampleVendor' description='AuditPro' version='8.5.00' Build='30' platform='Win32'>\r\n");
		stringBuilder.append("<xml xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\" xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">\r\n");
		stringBuilder.append("	<s:Schema id=\"RowsetSchema\">\r\n");
		stringBuilder.append("		<s:ElementType name=\"row\" content=\"eltOnly\" rs:updatable=\"true\">\r\n");
		// The eighteen columns c0 to c17 only describe the row layout; no row elements are
		// written, since the footer closes the data element right after this header.
		stringBuilder.append("			<s:AttributeType name=\"c0\" rs:number=\"1\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Manufacturer\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"255\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c1\" rs:name=\"Product Name\" rs:number=\"2\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Product Name\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"255\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c2\" rs:name=\"Product Version\" rs:number=\"3\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Product Version\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"128\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c3\" rs:number=\"4\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Language\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"128\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c4\" rs:name=\"File Name\" rs:number=\"5\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"File Name\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"255\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c5\" rs:name=\"File Size\" rs:number=\"6\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"File Size\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"int\" dt:maxLength=\"4\" rs:precision=\"10\" rs:fixedlength=\"true\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c6\" rs:name=\"Directory File Time\" rs:number=\"7\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Directory File Time\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"dateTime\" rs:dbtype=\"timestamp\" dt:maxLength=\"16\" rs:scale=\"3\" rs:precision=\"23\" rs:fixedlength=\"true\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c7\" rs:name=\"Executable Type\" rs:number=\"8\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Executable Type\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"16\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c8\" rs:name=\"Internal Name\" rs:number=\"9\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Internal Name\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"128\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c9\" rs:name=\"Known As\" rs:number=\"10\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Known As\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"128\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c10\" rs:name=\"File Description\" rs:number=\"11\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"File Description\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"255\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c11\" rs:name=\"File Path\" rs:number=\"12\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"File Path\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"255\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c12\" rs:name=\"File Modified Time\" rs:number=\"13\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"File Modified Time\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"dateTime\" rs:dbtype=\"timestamp\" dt:maxLength=\"16\" rs:scale=\"3\" rs:precision=\"23\" rs:fixedlength=\"true\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c13\" rs:name=\"File Extension\" rs:number=\"14\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"File Extension\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"string\" dt:maxLength=\"20\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c14\" rs:name=\"Created\" rs:number=\"15\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Created\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"dateTime\" dt:maxLength=\"20\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c15\" rs:name=\"Last Accessed\" rs:number=\"16\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Last Accessed\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"dateTime\" dt:maxLength=\"20\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c16\" rs:name=\"Drive Type\" rs:number=\"17\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Drive Type\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"int\" dt:maxLength=\"4\" rs:precision=\"10\" rs:fixedlength=\"true\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:AttributeType name=\"c17\" rs:name=\"Crc\" rs:number=\"18\" rs:nullable=\"true\" rs:basetable=\"Win32_AuditSW\" rs:basecolumn=\"Crc\">\r\n");
		stringBuilder.append("				<s:datatype dt:type=\"int\" dt:maxLength=\"4\" rs:precision=\"10\" rs:fixedlength=\"true\"/>\r\n");
		stringBuilder.append("			</s:AttributeType>\r\n");
		stringBuilder.append("			<s:extends type=\"rs:rowbase\"/>\r\n");
		stringBuilder.append("		</s:ElementType>\r\n");
		stringBuilder.append("	 </s:Schema>\r\n");
		stringBuilder.append("	 <rs:data>\r\n");

		// The header is a constant string, built before the file is opened, so it is written first
		// with a single call.
		String sXMLStart = stringBuilder.toString();

		// Scan start time
		java.util.Date dtStart = new java.util.Date();

		// Installed packages
		PackageManager pm = this.getPackageManager();
		// The package list is read before the file is opened; it is used later when the RegSWFiles
		// section of the footer is built.
		List<PackageInfo> packages = pm
				.getInstalledPackages(PackageManager.GET_META_DATA);

		try {

			File fSCN = new File(sSCNFilePath);

			// createNewFile only runs when the file is missing, and the FileOutputStream below
			// truncates any existing file, so each scan replaces the previous one.
			if (!fSCN.exists())
				fSCN.createNewFile();
			if (fSCN.canWrite()) {

				BufferedWriter out = null;

				// The windows-1250 code page here matches the encoding named in the XML
				// declaration.
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(fSCN), "cp1250"));

				out.write(sXMLStart);

				// Scan duration in seconds
				java.util.Date dtEnd = new java.util.Date();
				// The duration is split into hours, minutes and seconds, for example 3725 seconds
				// gives seconds 3725 % 60 = 5, then 62 minutes gives 62 % 60 = 2, then 1 hour,
				// formatted as 01:02:05.
				long diffInSeconds = (dtEnd.getTime() - dtStart.getTime()) / 1000;
				long[] diff = { 0, 0, 0 };
				diff[2] = (diffInSeconds >= 60 ? diffInSeconds % 60
						: diffInSeconds);
				diffInSeconds = diffInSeconds / 60;
				diff[1] = (diffInSeconds >= 60 ? diffInSeconds % 60
						: diffInSeconds);
				diffInSeconds = diffInSeconds / 60;
				// Hours are not wrapped, so a value of 100 or more simply prints with three
				// digits.
				diff[0] = diffInSeconds;

				// Computer name = telefoni cislo
				String sComputerName = stripXMLUnsafeChars(getDeviceId(this));

				// Computer UID = telefoni cislo + build ID
				String sComputerUID = stripXMLUnsafeChars(getDeviceId(this))
						+ "@" + stripXMLUnsafeChars(android.os.Build.ID);

				// Scan duration
				String sScanDuration = String.format(Locale.US,
						"%02d:%02d:%02d", diff[0], diff[1], diff[2]);

				// User prihlaseny 
				String sUserName = stripXMLUnsafeChars(getDeviceEmail());

				// Domena usera
				String sDomainName = stripXMLUnsafeChars("");

				// Domena
				String sComputerDomain = stripXMLUnsafeChars("");

				// Description 
				String sComputerDescription = stripXMLUnsafeChars(
						android.os.Build.BRAND + " " + android.os.Build.MODEL)
						.trim();

				// Major version (whole release string when it has no dot)
				String sRelease = android.os.Build.VERSION.RELEASE;
				// Takes the text before the first dot, so 4.4.2 gives 4 and 10 gives 10.
				int iDot = sRelease.indexOf(".");
				String sMajorVersion = stripXMLUnsafeChars(  iDot >= 0 ? sRelease.substring(0,
						iDot) : sRelease );
				
				// System 
				int iSystem = android.os.Build.VERSION.SDK_INT;

				// CSD version 
				String sCSDVersion = stripXMLUnsafeChars(android.os.Build.VERSION.RELEASE);
				
				// MAC adresa 
				String sMacAddress = stripXMLUnsafeChars(getWiFiMac(this));
				
				// Jailbreak 
				String sRooted = "0";
				// Rooted is written as the string 1 when any of the three checks succeeds,
				// otherwise 0.
				if (isDeviceRooted()) sRooted = "1"; 
				
				// HW battributes
				String sBaseBoardManufacturer = stripXMLUnsafeChars(android.os.Build.MANUFACTURER);	
				String sBaseBoardProduct = stripXMLUnsafeChars(android.os.Build.PRODUCT);	
				String sBaseBoardSerial =stripXMLUnsafeChars(android.os.Build.SERIAL);	
				
				String sProcessor = "";
				// SUPPORTED_ABIS exists only from Lollipop on; older releases fall back to the two
				// legacy ABI fields joined by a space.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		
					sProcessor = stripXMLUnsafeChars(ArrayToString(android.os.Build.SUPPORTED_ABIS));
				} else {
					sProcessor = stripXMLUnsafeChars(android.os.Build.CPU_ABI + " " + android.os.Build.CPU_ABI2); 	
				} 
				
				String sTablet = "";
				// MobileDeviceType is written as 2 for a tablet and 1 for a phone, following
				// bIsTablet's 7-inch threshold.
				if (bIsTablet()) {
					sTablet = "2";
				} else { 
					sTablet = "1";
				}
				// Used only for availableProcessors, which is written as PhysicalCpuCount.
				Runtime runtime = Runtime.getRuntime();
				
				// XML footer
				StringBuilder footerBuilder = new StringBuilder();
				footerBuilder.append("</rs:data>\r\n");
				footerBuilder.append("</xml>\r\n");
				footerBuilder.append("</InventoryClass>\r\n");
				// ScanDate uses the start time taken before the package list was read, not the
				// time the file is written.
				footerBuilder
						.append("<SystemInfo ComputerName=\""
								+ sComputerName
								+ "\" ComputerUid=\""
								+ sComputerUID
								+ "\" ScanDate=\""
								+ (DateFormat.format("dd.MM.yyyy HH:mm:ss",
										dtStart)) + "\" ScanDuration=\""
								+ sScanDuration + "\"");
				footerBuilder.append(" UserName=\"" + sUserName + "\"" +
									 " DomainName=\"" + sDomainName + "\"" +
									 " ComputerDomain=\"" + sComputerDomain + "\"" +
									 " RegisteredUser=\"\" SourcePath=\"\" ComputerDescription=\"" + sComputerDescription + "\"");
				// PlatformID and the minor and build numbers are fixed values; only MajorVersion
				// comes from the device.
				footerBuilder
						.append(" PlatformID=\"5\" "
								+ "MajorVersion=\""
								+ sMajorVersion
								+ "\" MinorVersion=\"0\" "
								+ "BuildNumberHigh=\"0\" BuildNumberLow=\"0\" "
								+ "ProductType=\"\" ProductID=\"\"");
				
				footerBuilder.append(" DigitalProductID=\"\" System=\"" + iSystem + "\" "
						+ "CSDVersion=\"" + sCSDVersion + "\" LanguageID=\"0\" MACAddress=\"" + sMacAddress + "\" "
						+ "InstallDate=\"\" Virtual=\"\" PhysicalCpuCount=\"" + runtime.availableProcessors()  +"\" TerminalServices=\"\" Rooted=\"" + sRooted + "\" "
						+ "MobileDeviceType=\""  + sTablet + "\">\r\n");

				footerBuilder.append("	<LogicalDrives>\r\n");
				footerBuilder.append("	</LogicalDrives>\r\n");
				footerBuilder.append("	<RegSWFiles>\r\n");
				// Each installed package becomes one RegSWFile element with its label, version,
				// install path and package name.
				for (PackageInfo packageInfo : packages) {

					ApplicationInfo appInfo = packageInfo.applicationInfo;
					String sProductName = stripXMLUnsafeChars(appInfo
							.loadLabel(getPackageManager()).toString());
					// An empty label, including one that was all control characters, falls back to
					// the package name.
					if (sProductName.equals(""))
						sProductName = stripXMLUnsafeChars(packageInfo.packageName);
					String sProductVersion = stripXMLUnsafeChars(packageInfo.versionName);
					String sFileName = stripXMLUnsafeChars(packageInfo.packageName);
					// Packages whose sourceDir starts with /system are skipped by the condition
					// below; all values are escaped before they go into attributes.
					String sFilePath = stripXMLUnsafeChars(appInfo.sourceDir);

					// System apps are not listed
					if (!sFilePath.startsWith("/system"))
					footerBuilder.append("		<RegSWFile SWName=\""
							+ sProductName + "\" Version=\""
							+ sProductVersion + "\" Publisher=\""
							+ "\""
							+ "  Url=\"\" InstallLocation=\""
							+ sFilePath + "\" " + "ProductID=\"\" "
							+ "DigitalProductID=\"\" Custom=\""
							+ sFileName + "\"/>\r\n");
				}
				
				// The raw result ends with a newline and with the zero bytes of the unused read
				// buffer; trim removes both, since it strips all characters up to the space
				// character.
				String sCPUSpeed = ReadCPUinfo();
				sCPUSpeed = sCPUSpeed.trim();
				// Dropping the last three digits divides the reading by 1000, for example 1512000
				// becomes 1512; values of four characters or fewer are kept unchanged.
				if (sCPUSpeed.length() > 4) sCPUSpeed = sCPUSpeed.substring(0, sCPUSpeed.length() - 3); 
				
				footerBuilder.append("	</RegSWFiles>\r\n");
				footerBuilder.append("	<Msi>\r\n");
				footerBuilder.append("	</Msi>\r\n");
				footerBuilder.append("	<Cals>\r\n");
				footerBuilder.append("	</Cals>\r\n");
				footerBuilder.append("	<Shortcuts>\r\n");
				footerBuilder.append("	</Shortcuts>\r\n");
				footerBuilder.append("</SystemInfo>\r\n");
				// The hardware section follows the closed SystemInfo element as a sibling inside
				// InventoryClasses.
				footerBuilder.append("	<HardwareWmi>\r\n");
				footerBuilder.append("		<Win32_BaseBoard Manufacturer=\"" + sBaseBoardManufacturer + "\" "
						   + "Product=\"" +sBaseBoardProduct + "\" "
						   + "Win32_BIOS.SerialNumber=\"\" "
						   + "Win32_BaseBoard.SerialNumber=\"" + sBaseBoardSerial +  "\" "
						   + "/>\r\n");
				footerBuilder.append("		<Win32_Processor Manufacturer=\"" + sProcessor + "\" "
						   + "MaxClockSpeed=\"" + sCPUSpeed.trim() + "\" "
						   + "ProcessorID=\"\" "
						   + "/>\r\n");
				// ReadMemoryinfo returns the total memory divided by 1024, or an empty string when
				// the first line of /proc/meminfo does not parse.
				footerBuilder.append("		<Win32_ComputerSystem TotalPhysicalMemory=\"" + ReadMemoryinfo() + "\" "
						   + "Model=\"" + sComputerDescription +  "\"/>\r\n");
				footerBuilder.append("	</HardwareWmi>\r\n");
				footerBuilder.append("</InventoryClasses>");
				String sXMLEnd = footerBuilder.toString();

				// The footer is built completely in memory and written after the header, then the
				// stream is closed before the file is reopened for sending.
				out.write(sXMLEnd);
				out.close();

				// Nastav filename
				File file = new File(sSCNFilePath);

				// The file is checked again after writing, since sending needs to read it back.
				if (file.exists() && file.canRead()) {

					ArrayList<File> alFiles = new ArrayList<File>();
					alFiles.add(file);

					// Only this one file is sent; sendEmail takes a list so several files could
					// share one message or upload loop.
					if (sendEmail(getString(R.string.emailSubjectScn), 
							"AuditPro Scan file", alFiles)){
						// In MDM mode the result of sending is not shown; the return value only
						// chooses which message a user sees.
						if (!bMDM) 
							Toast.makeText(this,
									getString(R.string.send_scn_ok),
									Toast.LENGTH_SHORT).show();
						
					} else {
						if (!bMDM) 
						Toast.makeText(this,
								getString(R.string.send_scn_error),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (!bMDM) 
					Toast.makeText(this,
							getString(R.string.send_scn_error),
							Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				if (!bMDM) 
				Toast.makeText(this, "Can't write to file: " + sSCNFilePath, Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			// Any exception from creating, writing or sending ends the scan here with a toast
			// showing the exception text.
			Toast.makeText(this, "Error while writing data: " + e.toString(),
					Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Joins the elements with single spaces, for example arm64-v8a and armeabi-v7a give arm64-v8a
	 * armeabi-v7a; an empty array gives an empty string.
	 */
	private String ArrayToString(String[] sArray) {
		
		String sReturn = "";
		String sSpacer = "";
		for (String sElement : sArray) {
			sReturn = sReturn + sSpacer + sElement;
			sSpacer = " ";
		}
		
		return sReturn;
	}
	
	/**
	 * Returns an empty string for null, otherwise the input with all characters below 32 removed
	 * and the five XML special characters replaced by entities, so values can be placed inside
	 * quoted attributes.
	 */
	private String stripXMLUnsafeChars(String sIn) {

		if (sIn == null)
			return "";

		// Drop control characters, then escape XML special characters
		String sNewIn = "";
		for (char cPismeno : sIn.toCharArray()) {
			if (cPismeno >= 32)
				sNewIn = sNewIn + cPismeno;
		}
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped again; for example A&B<x> becomes A&amp;B&lt;x&gt;.
		String sReturn = sNewIn.replace("&", "&amp;")
				.replace("\"", "&quot;").replace("'", "&apos;")
				.replace("<", "&lt;").replace(">", "&gt;");

		return sReturn;

	}
	
	/**
	 * Reads the current CPU information.
	 *
	 * @return the current CPU information as a string.
	 */
	private String ReadCPUinfo() {
	    // Runs cat on the first core's maximum-frequency file and returns its output as text; an
	    // IOException leaves the result empty.
	    ProcessBuilder cmd;
	    String result = "";  

	    try {
	        String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
	        cmd = new ProcessBuilder(args);

	        Process process = cmd.start();
	        InputStream in = process.getInputStream();
	        byte[] re = new byte[1024];
	        // Each read appends the whole 1024-byte buffer, not only the bytes read, so the caller
	        // has to trim the result.
	        while(in.read(re) != -1){
	            result = result + new String(re);
	        }
	        in.close();
	    } catch(IOException ex) {
	    }
	    return result;
	}
	
	// Get the devices jailbreak status
  	public boolean isDeviceRooted()
    {
        // The checks are evaluated in order and stop at the first that succeeds, so the shell
        // check runs only when the first two fail.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    public boolean checkRootMethod1()
    {
        String buildTags = android.os.Build.TAGS;
        // True when the build tags contain test-keys; null tags count as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }

    public boolean checkRootMethod2()
    {
    	boolean bResult = false;
    	try {
	        // True when a Superuser.apk file exists in /system/app; any exception counts as not
	        // rooted.
	        File file = new File("/system/app/Superuser.apk");
	        bResult =  file.exists();
    	} catch (Exception we) {}
    	return bResult;
    }

    public boolean checkRootMethod3()
    {
    	boolean bResult = false;
	    try {
		    // Any non-null result from the shell command counts as rooted, and any exception
		    // counts as not rooted.
		    if ((new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary) != null))
                bResult =  true;
	    } catch (Exception we) {}
	    return bResult;
    }
	
	/**
	 * Reads the current Memory information.
	 *
	 * @return the current Memory information as a string.
	 */
	private String ReadMemoryinfo() {
	    // Reads the first line of /proc/meminfo and turns it into a number divided by 1024 as
	    // text.
	    ProcessBuilder cmd;
	    String result = "";  

	    try {
	        String[] args = {"/system/bin/cat", "/proc/meminfo"};
	        cmd = new ProcessBuilder(args);

	        Process process = cmd.start();
	        InputStream in = process.getInputStream();
	        BufferedReader input = new BufferedReader(new InputStreamReader(in));

	        result = input.readLine();
	        // For example MemTotal:        3882384 kB loses its first ten characters, then kB and
	        // the spaces, leaving 3882384.
	        if (result.length() > 10) result = result.substring(10); 
	        result = result.replace("kB", "");
	        result = result.trim();

	        try {
	            int iResult = Integer.parseInt(result);
	            // 3882384 / 1024 gives 3791 with integer division; a value that does not parse
	            // becomes an empty string.
	            result = String.valueOf(iResult / 1024);
	        } catch (NumberFormatException e) {
	            result = "";
	        }

	        input.close();
	        in.close();
	    } catch(IOException ex) {
	    }
	    return result;
	}
	
	// Get the devices email id
	private String getDeviceEmail() {

		// Returns the name of the first account of type com.google, or noemail when there is none
		// or the lookup throws.
		String sEmail = "noemail";

		try {

			Account[] accounts = AccountManager.get(this).getAccountsByType(
					"com.google");

			if (accounts.length > 0)
				sEmail = accounts[0].name;

		} catch (Exception we) {
		}

		return sEmail;
	}

	/**
	 * Sends the given files and reports success as a boolean; bMDM picks SOAP upload to the
	 * configured server or one SMTP mail with all files attached.
	 */
	@SuppressLint("InlinedApi")
	private boolean sendEmail(String sSubject, String sBody,
			ArrayList<File> attachFiles) {

		// MDM vesrze 
		if (bMDM) {
			
			// An empty or missing MDM_SERVER value fails at once, before any file is read.
			String sURL = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS).getString("MDM_SERVER", "");
			if (sURL.equals("")) return false;
			
			// Poslu vsechny SCANy
			for (File fFile : attachFiles) {

				// Each file is sent in its own SOAP call whose action is the namespace followed by
				// IMDMService/ and the method name.
				final String NAMESPACE = "http://mdm.example/";
				final String METHOD_NAME = "MDMSCAN";

				SoapSerializationEnvelope envelope;
				String sHost = "";
				int iPort = 443;
				String sFile;
				int iTimeout = 1500;

				try {
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					String sID = getDeviceId(this);
					request.addProperty("sID", sID);
					request.addProperty("sSCANName", fFile.getName());
					// The whole file is read into memory and Base64-encoded into one request
					// property, so memory use grows with the file size.
					request.addProperty("sSCANFile", Base64.encodeToString(
					    readFile(fFile), Base64.DEFAULT));

					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					// dotNet is set on the envelope before the request object is attached, and the
					// same envelope is used by whichever transport is chosen below.
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);

					if (!sURL.startsWith("https://")) {

						HttpTransportSE androidHttpTransport = new HttpTransportSE(
								sURL);
						androidHttpTransport.call(NAMESPACE +
							"IMDMService/" + METHOD_NAME, envelope);
						// The plain HTTP path moves straight to the next file, so the HTTPS
						// parsing and call below run only for https URLs.
						continue;
					}

					// Parse the URL
					String sTemp = sURL.substring(8);
					String[] saParse = sTemp.split("/", 2);
					if (saParse[0].contains(":")) {
						String[] saHostPort = saParse[0].split(":", 2);
						sHost = saHostPort[0];
						// Get port number
						try {
							// With that example the port becomes 8443; a port that does not parse
							// keeps the default 443.
							iPort = Integer.parseInt(saHostPort[1]);
						} catch (NumberFormatException e) {
						}
					} else {
						sHost = saParse[0];
					}
					// The path gets a leading slash, giving /a/b for the example, or just / when
					// the URL has no path.
					sFile = "/" + (saParse.length > 1 ? saParse[1] : "");

				} catch (Exception e) {
					// Failures while building the request or reading the file end sending at once,
					// so later files are not tried.
					return false;
				}

				try {
					// The fourth argument is the timeout value of 1500 given to the ksoap2 HTTPS
					// transport.
					HttpsTransportSE androidHttpTransport = new HttpsTransportSE(
							sHost, iPort, sFile, iTimeout);
					androidHttpTransport.call(NAMESPACE
						+ "IMDMService/" + METHOD_NAME, envelope);

				} catch (IOException e) {
					// Any failure of the HTTPS call returns false right away, and the remaining
					// files are not sent.
					return false;
				} catch (Exception e) {
					return false;
				}

			}
			
			// Reached only when every file was sent without an exception, or when the list was
			// empty.
			return true;

		} else {

			// Poslu vsechny SCANy
			SharedPreferences settings = getSharedPreferences("SMTP",
					Context.MODE_MULTI_PROCESS);
			String sHost = settings.getString("SMTP_HOST", "");
			String sPort = settings.getString("SMTP_PORT", "25");
			String sUser = settings.getString("SMTP_USER", "");
			String sPass = settings.getString("SMTP_PASS", "");
			String sTo = settings.getString("SMTP_TO", "");
			String sFrom = settings.getString("SMTP_FROM", "");
			Boolean bAuth = settings.getBoolean("SMTP_AUTH", false);
			Boolean bSSL = settings.getBoolean("SMTP_SSL", false);
			// Wi-Fi-only sending is on unless the preference turns it off, so a missing SMTP_WIFI
			// value requires a Wi-Fi connection.
			Boolean bWifi = settings.getBoolean("SMTP_WIFI", true);

			// Check if wifi only radios is set
			if (bWifi && !Connectivity.isConnectedWifi(getBaseContext())){
				// The checks run in a fixed order, Wi-Fi then host then recipient then sender, and
				// the first that fails shows its message and returns false.
				Toast.makeText(this, getString(R.string.send_wifi_error), Toast.LENGTH_SHORT)
				.show();
				return false;
			
			} else {
			
				if (sHost.equals("")) {
					Toast.makeText(this, getString(R.string.send_host_error), Toast.LENGTH_SHORT)
							.show();
					return false;
				} else {
					if (sTo.equals("")) {
						Toast.makeText(this, getString(R.string.send_to_error), Toast.LENGTH_SHORT)
								.show();
						return false;
					} else {
						if (sFrom.equals("")) {
							Toast.makeText(this, getString(R.string.send_from_error),
									Toast.LENGTH_SHORT).show();
							return false;
						} else {
	
							try {
								// Vytvor e-mail
								MailSender ms = new MailSender(sHost, sPort,
										sUser, sPass, bAuth, bSSL);
	
								// Each file is attached under its own name, taken from the full
								// path.
								for (File fFile : attachFiles) {
									ms.addAttachment(fFile.getAbsolutePath(),
											fFile.getName());
								}
	
								// The result of sendMail is returned as is; exceptions from
								// building or sending are shown by toast and turn into false.
								return ms.sendMail(sSubject, sBody, sFrom, sTo);
	
							} catch (Exception e) {
								Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
								return false;
							}
	
						}
	
					}
	
				}
			}
		}

	}

	// Read file to byte array 
	public static byte[] readFile(File file) throws IOException {
		// Open file
		RandomAccessFile f = new RandomAccessFile(file, "r");
		// Reads the whole file into one array; the file is closed in the finally block even when
		// the length check or the read throws.
		try {
			// Get and check length
			long longlength = f.length();
			// A length that does not fit in an int changes when cast, so files of 2 GB or more
			// throw instead of being truncated.
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			// Read file and return data
			byte[] data = new byte[length];
			// readFully blocks until the array is filled and throws if the file ends before that.
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

		  
}
