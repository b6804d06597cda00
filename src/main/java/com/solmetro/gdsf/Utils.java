/*
 * Static helpers shared across the app: path and MIME handling, intent building, string and size
 * formatting, device and network checks, and WebView error names. The part with effects on disk
 * works on the directories listed in fileDir under the app's data directory. lockDataDirectory
 * deletes them and recreates them read-only. releaseAndRemoveDirectory deletes them again, and
 * both startActivity overloads call it before each launch. restartActivity schedules a relaunch
 * through AlarmManager and then ends the process.
 */
package com.solmetro.gdsf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QCodec;

public class Utils {
	public static final char SEPARATOR_UNIX = '/';

	public static final char SEPARATOR_WINDOWS = '\\';
	/**
	 * Unix slash is the canonical separator; normalizeSeparator rewrites backslashes to it.
	 */
	public static final char SEPARATOR = SEPARATOR_UNIX;

	public static final String SEPARATOR_S = String.valueOf(SEPARATOR);

	/**
	 * These native methods have no Java body; calling any of them before their native library is
	 * loaded throws UnsatisfiedLinkError.
	 */
	public static native String getProdRemoteAccessConsumerKey();

	public static native String getAlphaRemoteAccessConsumerKey();

	public static native String getBetaRemoteAccessConsumerKey();

	public static native String getProdNotificationClientID();

	public static native String getAlphaNotificationClientID();

	public static native String getBetaNotificationClientID();

	public static String exportScript() { return ""; }	

	/**
	 * Names are resolved against the parent of getFilesDir, the app's data directory, not against
	 * the files directory itself.
	 */
	private static String[] fileDir = {"databases","app_database","cache","files", "app_webview"};
	public static Intent getViewIntent(String path) {
		Intent viewer = new Intent(Intent.ACTION_VIEW);
		String mimeType = MimeMap.getMimeTypeFromPath(path);
		viewer.setType(mimeType);
		viewer.setType("*/*");
		return viewer;
	}

	public static String normalizeSeparator(String path) {
		return path.replace(SEPARATOR_WINDOWS, SEPARATOR);
	}

	/**
	 * Any extras at all make this read EXTRA_STREAM, so an intent with extras but no stream
	 * returns null even if it has data; a non-Uri stream extra throws ClassCastException.
	 */
	public static Uri getUri(Intent intent) {
		if (intent.getExtras() != null) {			
			return (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		} else {
			return intent.getData();
		}
	}

	/**
	 * Two nulls count as equal; exactly one null counts as unequal.
	 */
	public static boolean nullSafeEquals(Object o1, Object o2) {
		return (o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equals(o2));
	}

	/**
	 * Strips a trailing ".IccReceivingActivity" segment, compared case-insensitively:
	 * "com.x.app.IccReceivingActivity" becomes "com.x.app"; other names pass through unchanged.
	 */
	public static String getNativePackageName(String appDetail) {
		if (appDetail.substring((appDetail.lastIndexOf(".") + 1)).equalsIgnoreCase("IccReceivingActivity")) {
			appDetail = appDetail.substring(0, appDetail.lastIndexOf("."));
		}
		return appDetail;
	}

	/**
	 * The argument is a string resource id, shown with the application context so no activity is
	 * needed.
	 */
	public static void showToastMessageLong(final int errorMessage) {
		final Context c = SalesforceSDKManager.getInstance().getAppContext();
		Toast.makeText(c, errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Expects filename="..." with the closing quote as the last character: for attachment;
	 * filename="a.pdf", the offset 10 skips filename=" and the end index drops the final quote,
	 * giving a.pdf.
	 */
	public static String getFileNameByContentDisposition(String contentDisposition) {
		int startInd = contentDisposition.indexOf("filename=");

		String fileName = contentDisposition.substring(startInd + 10, contentDisposition.length() - 1);
		// Q-encoded names are split on spaces and each word is decoded and concatenated, so spaces
		// between encoded words are dropped.
		if (fileName.startsWith("=?UTF-8?Q?")) {
			String[] tokens = fileName.split(" ");
			QCodec q = new QCodec();
			StringBuilder sb = new StringBuilder();
			try {
				for (String token : tokens){
					sb.append(q.decode(token));
				}
				fileName = sb.toString();
			} catch (DecoderException e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}

	/**
	 * Hashes the URL's bytes in the platform default charset and appends each digest byte through
	 * Integer.toHexString.
	 */
	public static String md5Url(String url) {
		String result;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(url.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable the result falls back to an empty string instead of throwing.
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	private static String getMd5FilePath(String sfdcID, String fileName) {
		return sfdcID + "/" + fileName;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.size() == 0;
	}

	public static String pathOfUrl(String url) {
		String result = null;
		if (url == null) {
			result = url;
		} else {
			Uri uri = Uri.parse(url);
			result = uri.getPath();
		}
		return result;
	}

	/**
	 * Example: 1536 bytes with si false uses unit 1024, exp = floor(log 1536 / log 1024) = 1,
	 * prefix "K" plus "i", giving "1.5 KiB"; values below the unit print as plain bytes.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		String result;
		if (bytes < unit) {
			result = bytes + " B";
		} else {
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1)
					+ (si ? "" : "i");
			result = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}
		return result;

	}

	/**
	 * MailTo.parse throws a ParseException for a URL that is not a mailto: URL. CC is added only
	 * when the URL has one. FLAG_ACTIVITY_NEW_TASK allows starting the intent from a non-activity
	 * context.
	 */
	public static Intent getEmailIntent(String url) {
		MailTo mailTo = MailTo.parse(url);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
		intent.putExtra(Intent.EXTRA_CC, mailTo.getCc() == null ? null : new String[] { mailTo.getCc() });
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}	

	/**
	 * smallestScreenWidthDp exists only from API 13 on, so older devices keep their orientation;
	 * screens narrower than 600dp are locked to portrait and wider ones are left alone.
	 */
	public static void setScreenMode(Activity act) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Configuration con = act.getResources().getConfiguration();
			int smallestScreenDpi = con.smallestScreenWidthDp;
			if (smallestScreenDpi < 600) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Joins OS version, API level, device and model into one "||"-separated line logged at info
	 * level.
	 */
	public static void logDeviceInfo() {
		String s = "";
		s += "OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		s += "|| OS API Level: " + android.os.Build.VERSION.SDK;
		s += "|| Device: " + android.os.Build.DEVICE;
		s += "|| Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		Log.i("Device info:", s);
	}

	public static boolean isSamsungKernelGreaterThan3dot4dot0() {

		// The kernel check compares version strings lexicographically, and the model check runs
		// only when that passes.
		boolean ret = System.getProperty("os.version").compareTo("3.4.0") > 0;
		if (ret) {
			ret = android.os.Build.MODEL.startsWith("SM-G900");
		}

		return ret;
	}

	static void deleteRecursive(File fileOrDirectory)    {  
		if(null != fileOrDirectory)   {  
			if (fileOrDirectory.isDirectory())  {  
				File[] files = fileOrDirectory.listFiles();  
				if(null != files && files.length > 0)    {  
					for (File child : files)    {  
						deleteRecursive(child);  
					}  
				}  
			}  
			boolean flag = fileOrDirectory.delete();  
			if(!flag)  {  
				Log.w("delete File", "delete file failed:" +Log.obfuscatePath(fileOrDirectory.getPath()));
			}  
		}  
	}     

	public static void deleteFileAccess(Context appContext,String dir) {
		String filesDir = appContext.getFilesDir().getParent();
		final File appDir = new File(filesDir+"/"+dir);
		if (appDir.exists()) {
			Log.d("delete file", "file is already exist:"+filesDir+"/"+dir);
			// Making the directory writable for everyone first undoes the read-only mode set by
			// preventFileAccess, so its contents can be deleted.
			appDir.setWritable(true, false);
			deleteRecursive(appDir);
		}
		else{
			Log.d("deleteFileAccess","file: "+ filesDir+"/"+dir + " not exist");
		}
	}
	/**
	 * Makes the named directory read-only, creating it first if missing, then probes it by trying
	 * to write a small file; the outcome is only logged.
	 */
	public static void preventFileAccess(Context ctx,String dir) {
		final String FILENAME = "1.txt";
		String filesDir = ctx.getFilesDir().getParent();
		File appDir = new File(filesDir+"/"+dir);
		if (appDir.exists()) {
			Log.w("preventFileAccess", "file is already exist");
			appDir.setReadOnly();
		}
		else{		
			appDir.mkdir();
			appDir.setReadOnly();
		}
		if(appDir.exists()&&appDir.isDirectory()){
			File newFile = new File(appDir.getAbsolutePath()+"/"+FILENAME);

			try {
				// A successful write means the directory is still writable
				String str="123";
				FileOutputStream fout=new FileOutputStream(newFile); 
				fout.write(str.getBytes());
				Log.w("preventFileAccess","Failed");
				fout.close();
			} catch (FileNotFoundException e) {
				Log.i("preventFileAccess","OK not found");
			} catch (IOException e) {
				Log.i("preventFileAccess","OK");
			}

		}	
	}

	/**
	 * All directories are deleted before any is recreated, so each listed directory loses its old
	 * contents and comes back as an empty read-only directory.
	 */
	public static void lockDataDirectory() {
		for(String dir:fileDir) {
			deleteFileAccess(SalesforceSDKManager.getInstance().getAppContext(), dir);
		}
		for(String dir:fileDir) {
			preventFileAccess(SalesforceSDKManager.getInstance().getAppContext(), dir);
		}
	}


	/**
	 * Deletes the same directories without recreating them, reversing lockDataDirectory.
	 */
	public static void releaseAndRemoveDirectory() {
		for(String dir:fileDir) {
			deleteFileAccess(SalesforceSDKManager.getInstance().getAppContext(), dir);
		}
	}
	
	/**
	 * Each launch through this helper first removes the read-only directories, so the next
	 * activity starts without them.
	 */
	public static void startActivity(android.content.Context ctx,
			android.content.Intent intent) {
		Utils.releaseAndRemoveDirectory();
		ctx.startActivity(intent);
	}
	
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
	
	/**
	 * The alarm lives in the system, so it survives System.exit and relaunches the app about 200
	 * ms later. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same id. Nothing
	 * happens when the application context is null.
	 */
	public static void restartActivity(){
		Context ctx = SalesforceSDKManager.getInstance().getAppContext();
		
		Log.d("Utils", "restartActivity");
		if (ctx != null) {
			Log.d("Utils", "Schedule to restart the app...");
		    Intent startIntent = new Intent("com.solmetro.salesforce1.launch").setPackage(ctx.getPackageName());
		    int pendingIntentId = 123456;
		    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, pendingIntentId,    startIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		    AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		    // RTC does not wake a sleeping device; the alarm then fires at the next wake.
		    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
		    System.exit(2);
		}
	}

	/**
	 * Same removal-then-launch order as the Context overload, for callers holding an Activity.
	 */
	public static void startActivity(android.app.Activity act,
			android.content.Intent i) {
		Utils.releaseAndRemoveDirectory();
		act.startActivity(i);
	}
	
	/**
	 * True only for a network that is fully connected; isNetworkOnLine also accepts one still
	 * connecting.
	 */
	public static boolean isNetworkConnected(Context appContext) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Maps WebViewClient error codes to lowercase names. For example, ERROR_TIMEOUT gives
	 * "error_timeout". Proxy and plain authentication errors share "error_connect", and any
	 * unlisted code gives "error_unknown".
	 */
	public static String getErrorCodeString(int error){
		String result = "ERROR_UNKNOWN";
		switch (error) {
			case WebViewClient.ERROR_TOO_MANY_REQUESTS:
				result = "ERROR_TOO_MANY_REQUESTS";
				break;
			case WebViewClient.ERROR_TIMEOUT:
				result = "ERROR_TIMEOUT";
				break;
			case WebViewClient.ERROR_FILE:
				result = "ERROR_FILE";
				break;	
			case WebViewClient.ERROR_FILE_NOT_FOUND:
				result = "ERROR_FILE_NOT_FOUND";
				break;	
			case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				result = "ERROR_FAILED_SSL_HANDSHAKE";
				break;	
			case WebViewClient.ERROR_BAD_URL:
				result = "ERROR_BAD_URL";
				break;	
			case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
				result = "ERROR_UNSUPPORTED_SCHEME";
				break;
			case WebViewClient.ERROR_REDIRECT_LOOP:
				result = "ERROR_REDIRECT_LOOP";
				break;
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_PROXY_AUTHENTICATION:
			case WebViewClient.ERROR_AUTHENTICATION:
				result = "ERROR_CONNECT";
				break;	
			case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
				result = "ERROR_UNSUPPORTED_AUTH_SCHEME";
				break;
			case WebViewClient.ERROR_HOST_LOOKUP:
				result = "ERROR_HOST_LOOKUP";
				break;	
			case WebViewClient.ERROR_UNKNOWN:
				result = "ERROR_UNKNOWN";
				break;	
				
		}
		
		return result.toLowerCase();
	}

	/**
	 * Unlike isNetworkConnected, this also returns true while the active network is still
	 * connecting.
	 */
	public static boolean isNetworkOnLine(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
}
