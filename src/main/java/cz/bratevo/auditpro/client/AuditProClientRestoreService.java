package cz.bratevo.auditpro.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * Restores backed-up DCIM pictures from the MDM server. It asks the server for this device's
 * backup entries, drops any entry already present locally with the same name, path and hash, and
 * downloads the rest.
 */
public class AuditProClientRestoreService extends Service {

	private final IBinder mBinder = new MyBinder();
	// The network and file work runs here, off the main thread
	private HandlerThread thread;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onCreate();
		if (thread == null) {
			thread = new HandlerThread("restore");
			thread.start();
		}
		// Every start command queues one restore on the same thread, so overlapping starts run one
		// after another rather than in parallel.
		new Handler(thread.getLooper()).post(new Runnable() {
			public void run() {
				doRestore();
			}
		});
	
		// If the process is killed, the system does not restart the service to redeliver the
		// start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (thread != null) thread.quit();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	private void doRestore() {
		String sID = AuditProClientScanService.getDeviceId(this);
		ArrayList<BackupFile> remoteFiles = getRemoteFiles(this, sID);
		ArrayList<BackupFile> localFiles = getLocalFiles(this);
		
		// Matching relies on BackupFile.equals, so a local file counts as present only when name,
		// path and MD5 all match. A locally changed file is fetched again and overwritten.
		for (BackupFile bfLocal : localFiles) {
			if (remoteFiles.contains(bfLocal))
				remoteFiles.remove(bfLocal);	
		}
		
		for (BackupFile bfToGet : remoteFiles)  {
			getFileFromServer(bfToGet, sID);
		}
		
		Toast.makeText(this, R.string.restoreFinished, Toast.LENGTH_SHORT).show();
		
	}
	
	// The readable pictures in each DCIM folder
	static ArrayList<BackupFile> getLocalFiles(Context context) {
		ArrayList<BackupFile> localFiles = new ArrayList<BackupFile>();
		localFiles.clear();
		
		try {
			// Directory of the camera pictures
			File CameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString());
			// All picture folders are of interest
			File[] pictureDirs = CameraDir.listFiles();
			// If any folders exist
			if (pictureDirs.length > 0) {
				// Foreach picture folder
				for (File CurDir : pictureDirs) {
					if (CurDir.isDirectory()) {
						// Folders whose names start with ".thumb" are skipped.
						if (!CurDir.getName().startsWith(".thumb")) { 
							// Fetch pictures of folder
							File[] files = CurDir.listFiles();
							// If any pictures exist
							if (files.length > 0) {
								// Foreach item
								for (File CurFile : files) {
									// If readable file
									if (CurFile.isFile() && CurFile.canRead()) {
										// The path keeps its trailing separator, so path + name
										// rebuilds the full file path. For example,
										// ".../DCIM/Camera/a.jpg" gives ".../DCIM/Camera/" and
										// "a.jpg".
										String sPath = CurFile.getAbsolutePath().substring(0, CurFile.getAbsolutePath().length()-CurFile.getName().length()); 
										localFiles.add(new BackupFile(CurFile.getName(), sPath, AuditProClientBackupService.md5Comp(AuditProClientScanService.readFile(CurFile)))); 
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure ends the scan and returns the files collected so far. This includes
			// listFiles returning null for a missing or unreadable folder.
			Toast.makeText(context, "ERROR local files: " + ex.toString(), Toast.LENGTH_SHORT).show();
		}
		return localFiles;
	}
	
	@SuppressLint("InlinedApi")
	static ArrayList<BackupFile> getRemoteFiles(Context context, String sID) {
		ArrayList<BackupFile> files = new ArrayList<BackupFile>();
		files.clear();
		
		SharedPreferences settings = context.getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);
		String sURL = settings.getString("MDM_SERVER", "");
		if (!sURL.equals("")) {
			final String NAMESPACE = "http://auditpro.cz/";
		    final String METHOD_NAME = "BackupFilesList";
		    final String SOAP_ACTION = "http://auditpro.cz/IMDMService/BackupFilesList";
		    try {
		        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
		        
		        Request.addProperty("sID", sID);
		        
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		        envelope.dotNet = true;
		        
		        envelope.setOutputSoapObject(Request);
		        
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
						
					int iTimeout = 5 * 1000; // 5 seconds connection timeout [ms]
			         
			        try {
						// Create new Https connection
				        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(sHost, iPort, sFile, iTimeout);
			        	androidHttpTransport.call(SOAP_ACTION, envelope);
			        } catch (IOException ioex) {
			        } catch (Exception ex){
			        }
				}
				// bodyIn stays null when the HTTPS call above failed, so the response is read only
				// after a completed call.
				if (envelope.bodyIn != null) {
					SoapObject response = (SoapObject) envelope.getResponse();
					
					SoapObject soapObject;
				    for (int i = 0; i < response.getPropertyCount(); i++) {
				        Object property = response.getProperty(i);
				        if (property instanceof SoapObject) {
				        	soapObject = (SoapObject) property;
				        	
				        	String sName = soapObject.getPropertyAsString("sFileName");
							String sPath = soapObject.getPropertyAsString("sFilePath");
							String sHash = soapObject.getPropertyAsString("sFileHash");
							
							// ksoap2 renders an empty or nil element as "anyType{}". Mapping it to
							// "" lets these entries compare equal to local ones.
							if (sName.equals("anyType{}")) sName = "";
							if (sPath.equals("anyType{}")) sPath = "";
							if (sHash.equals("anyType{}")) sHash = "";

							files.add(new BackupFile(sName, sPath, sHash));
				        }
				     }
				}
		    } catch (Exception e) {
		     }
		}
		
		return files;
	}
	
	/**
	 * Downloads one file. It is written to path + name only when the MD5 of the decoded bytes
	 * equals the hash the server sent. A missing file is created; an existing one is overwritten.
	 */
	private void getFileFromServer(BackupFile bf, String sID) {
		SharedPreferences settings = getSharedPreferences("DEVADMIN", Context.MODE_MULTI_PROCESS);
		String sURL = settings.getString("MDM_SERVER", "");
		
		if (!sURL.equals("")) {
		
			final String NAMESPACE = "http://auditpro.cz/";
			final String METHOD_NAME = "RestoreFile";
			final String SOAP_ACTION = "http://auditpro.cz/IMDMService/RestoreFile";
				
			try {
				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
						
				Request.addProperty("sID", sID);
				Request.addProperty("sFileName", bf.getName());
				Request.addProperty("sFilePath", bf.getPath());
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				    
			    envelope.setOutputSoapObject(Request);
			    
				// Make actual call
				if (sURL.startsWith("https://")) {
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
						
					// The download allows 10 s, against 5 s for the listing call.
					int iTimeout = 10 * 1000; // 10 seconds connection timeout [ms]
				        
					try {
						// Create new Https connection
						HttpsTransportSE androidHttpTransport = new HttpsTransportSE(sHost, iPort, sFile, iTimeout);
						androidHttpTransport.call(SOAP_ACTION, envelope);
					} 
					catch (IOException ioex) {
						Toast.makeText(this, "ERROR ioex get file: " + ioex.toString(), Toast.LENGTH_LONG).show();
					} 
					catch (Exception ex){
						Toast.makeText(this, "ERROR ex get file: " + ex.toString(), Toast.LENGTH_LONG).show();
					}
				}
				else {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(sURL);
				         
					androidHttpTransport.call(SOAP_ACTION, envelope);
				}
				try {
					if (envelope.bodyIn != null) {
						SoapObject response = (SoapObject) envelope.getResponse();
						
						String sName = response.getPropertyAsString("sFileName");
						String sPath = response.getPropertyAsString("sFilePath");
						String sHash = response.getPropertyAsString("sFileHash");
						byte[] baFile = Base64.decode(response.getPropertyAsString("sFileData"), Base64.DEFAULT);
						
						if (sName.equals("anyType{}")) sName = "";
						if (sPath.equals("anyType{}")) sPath = "";
						if (sHash.equals("anyType{}")) sHash = "";
						
						// On a hash mismatch nothing is written to disk.
						if (sHash.equals(AuditProClientBackupService.md5Comp(baFile))) {
							// Write data to file
							File fFile = new File(sPath + sName);
							if (!fFile.exists())
								fFile.createNewFile();
							if (fFile.isFile() && fFile.canWrite()) {
								BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fFile));
								try {
									bos.write(baFile);
									bos.flush();
								} finally {
									bos.close();
								}
							}
						}
						else {
							Toast.makeText(this, "ERROR file: " + sPath + sName + "orgi hash: " + sHash + "computed hash: " + AuditProClientBackupService.md5Comp(baFile), Toast.LENGTH_LONG).show();
						}
					}
				}
				catch (Exception ex) {
					Toast.makeText(this, "ERROR ex file: " + ex.toString(), Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e) {
				Toast.makeText(this, "ERROR e get file: " + e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * Binder for local binding; getService hands out this service instance.
	 */
	public class MyBinder extends Binder {
		AuditProClientRestoreService getService() {
            return AuditProClientRestoreService.this;
        }
    }
}
