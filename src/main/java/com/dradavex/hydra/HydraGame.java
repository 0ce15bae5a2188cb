/*
 * Connects a native game engine to Android services. The constructor takes the context, activity
 * and GL surface from a config, starts a SoundMan that reports back through this listener, loads
 * an optional app.properties, and publishes itself as the static instance. Popup answers, key
 * events and music or sound completion are wrapped in Runnables and posted through queueEvent to
 * the GL surface's thread before they reach the native sendMsg methods. Blocking popups share
 * cancel_alert_isdone and current_alert with onPause, onResume and onClosePopUps. Most other
 * methods are thin queries over device, locale, storage, network and audio services, or launchers
 * for browser, mail, text-entry and dialog UI.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dradavex.hydra.sound.SoundMan;
import com.dradavex.util.DeviceUuidFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class HydraGame implements SoundMan.EventListener
{
	public HydraGame(HydraConfig config)
	{
		mContext = config.context;
		mActivity = config.activity;
		mSurface = config.surface;
		APP_TAG = config.APP_TAG;
		
		// Registering this object as the listener is what makes SoundMan call musicFinished and
		// soundFinished further down.
		mSoundMan = new SoundMan(config.context, config.audioMaxSounds, config.audioCachedSounds, config.audioSampleRate, config.audioStereo);
		mSoundMan.setEventListener(this);
		mSoundMan.setExternalAssetFile(config.audioAssetLocation);
		

		try {
	        // appProperties is created before the asset is opened, so a missing or unreadable file
	        // still leaves a usable Properties object, and getApplicationProperty then falls back
	        // to system properties or "".
	        appProperties = new Properties();
	        InputStream inputStream = mContext.getAssets().open("app.properties");
	        try { appProperties.load(inputStream); } finally { inputStream.close(); }
	    } catch(FileNotFoundException e) {
	    	Log.d(APP_TAG, "No app.properties file");
	    } catch(IOException e) {
	    	Log.e("app.properties", e.toString());
	    }
	    
		// This is assigned last, so GetInstance only sees a fully built object. Constructing
		// another HydraGame replaces the shared instance.
		mInstance = this;
	}
	
	public static HydraGame GetInstance()
	{
		return mInstance;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	public Activity getActivity()
	{
		// With no activity configured, this casts the context, which throws ClassCastException if
		// the context is not an Activity.
		return (mActivity != null) ? mActivity : (Activity)mContext;
	}
	
	public void queueEvent(Runnable r)
	{
		// Every native callback in this class goes through here. Without a surface the Runnable is
		// logged and discarded, so native code never hears about that event.
		if (mSurface != null)
			mSurface.queueEvent(r);
		else
			Log.w(APP_TAG, "No surface set, Runnable will be dropped");
	}
	
	/**
	 * Scans public fields only, including inherited ones. Returns false if no name matches, if the
	 * field is not static (getBoolean(null) then throws and the exception is caught), or if it
	 * cannot be read as a boolean.
	 */
	protected boolean getStaticBooleanField(Class<?> clz, String name)
	{
		boolean result = false;
		try
		{
			Field[]	fields = clz.getFields();
			for (Field f : fields) {
				if (f.getName().equals(name)) {
					result = f.getBoolean(null);
					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.d(APP_TAG, "Exception encountered while looking up value of field '"+name+"' : "+e);
		}
		return result;
	}
	
	public static boolean hasMethod(Class<?> clz, String name, Class<?>... params)
	{
		boolean result = false;
		try
		{
			// getMethod throws rather than returning null, so the result is true only when a
			// public method with exactly these parameter types exists.
			Method method = clz.getMethod(name, params);
			if (method != null)
				result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public String getCachedGoogleAdvertisingId()
	{
		// The lookup runs on the caller's thread the first time only. Calling
		// fetchGoogleAdvertisingId at startup fills the same static field in the background ahead
		// of time.
		if (mGoogleAdId == null)
			mGoogleAdId = getGoogleAdvertisingId(getContext());
		return mGoogleAdId;
	}
	
	public static void fetchGoogleAdvertisingId(Context ctx)
	{
		// Call this at startup in order for the AdvertisingId to be populated when needed
		new AsyncTask<Context, Void, Void>(){
			// Runs on an AsyncTask worker thread and writes the result into the static mGoogleAdId
			// shared with getCachedGoogleAdvertisingId.
			protected Void doInBackground(Context... params) {
				setGoogleAdvertisingId(getGoogleAdvertisingId(params[0]));
				return null;
			}
		}.execute(ctx);
	}
	
	protected static void setGoogleAdvertisingId(String s)
	{
		mGoogleAdId = s;
	}
	
	protected static String getGoogleAdvertisingId(Context ctx)
	{
		String id = "00000000-0000-0000-0000-000000000000"; 
		try
		{
			// Reflection avoids a compile-time dependency on Play Services. If the class or a
			// method is missing, a result is null, or the call throws, the initial id string is
			// returned unchanged.
			Class<?> clz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method method = clz.getMethod("getAdvertisingIdInfo", Context.class);
			if (method == null)
				throw new Exception();
			// getAdvertisingIdInfo is static, so the receiver passed to invoke is ignored.
			Object info = method.invoke(clz, ctx);
			if (info == null)
				throw new Exception();
			method = info.getClass().getMethod("getId");
			if (method == null)
				throw new Exception();
			id = (String)method.invoke(info);
		}
		catch (Exception e)
		{
		}
		return id;
	}
	
	public String GetFilePath()
	{
		return getContext().getFilesDir().getAbsolutePath();
	}

	public String GetCachePath()
	{
		return getContext().getCacheDir().getAbsolutePath();
	}

	public String getApkPath()
	{
		return getContext().getApplicationInfo().sourceDir;
	}

	public int getScreenOrientation()
	{
		// Returns a Surface rotation constant (0 to 3) for the default display, not a portrait or
		// landscape flag.
		return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
	
	public float getScreenDPI()
	{
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Takes the larger of the two axis densities, e.g. xdpi 320.1 and ydpi 318.7 gives 320.1.
		return (dm.xdpi > dm.ydpi) ? dm.xdpi : dm.ydpi;
	}
	
	public float getDeviceSize()
	{
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Physical diagonal in inches. Example: 1080 px / 480 dpi = 2.25 wide and 1920 px / 480
		// dpi = 4.0 high, so sqrt(5.0625 + 16) ≈ 4.59.
		double w = metrics.widthPixels / metrics.xdpi;
		double h = metrics.heightPixels / metrics.ydpi;
		return (float)Math.sqrt(w*w + h*h);
	}
	
	public String GetCurrentLocaleLang() // ISO 639-2 language codes
	{
		// Reads the locale from the resources configuration and returns a three-letter code. The
		// two static methods below read the JVM default locale instead.
		return getContext().getResources().getConfiguration().locale.getISO3Language();
	}

	public static String GetCurrentLocaleCountry() // ISO 3166-1 country codes
	{
		return Locale.getDefault().getCountry();
	}
	
	public static String GetCurrentLocaleLanguage() // ISO 639 language codes
	{
		return Locale.getDefault().getLanguage();
	}

	public int getYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public String getAndroidID()
	{
		String result = DeviceUuidFactory.getAndroidId(getContext());
		// A null from DeviceUuidFactory becomes "", so callers never get null.
		return (result == null) ? "" : result;
	}
	
	public String getIMEI()
	{
		String result = DeviceUuidFactory.getIMEI(getContext());
		return (result == null) ? "" : result;
	}
	
	public String getUUID()
	{
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(getContext());
		return uuidFactory.getDeviceUuid().toString();
	}

	public String getPackage()
	{
		return getContext().getPackageName();
	}

	public String getVersion()
	{
		String result = "unknown";
		try {
			// Asks for this app's own package. "unknown" is returned only if that lookup fails.
			PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public String getMACAddress()
	{
		String result = DeviceUuidFactory.getMacAddress(getContext());
		// A null from DeviceUuidFactory is replaced by a fixed default string.
		return (result == null) ? "00:00:00:00:00:00" : result;
	}

	// Checks for any sort of microphone
	public boolean hasMicrophone()
	{
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	public void printHeapInfo()
	{		
		// Reports the native allocator's heap figures from Debug, not the Java heap.
		Log.d(APP_TAG, "*** Total Heap: " + Debug.getNativeHeapSize()
		+ " bytes\n*** Allocated: " + Debug.getNativeHeapAllocatedSize()
		+ " bytes\n*** Free: " + Debug.getNativeHeapFreeSize() + " bytes\n");
	}

	public boolean createParentDirs(String filename)
	{
		boolean result = true;
		try
		{
			File f = new File(filename);
			// The filename must have a directory part, since getParentFile is used without a null
			// check. Returns true when the parent already exists, otherwise the result of mkdirs.
			result = f.getParentFile().exists() ? true : f.getParentFile().mkdirs();
		}
		catch (SecurityException e)
		{
			Log.e(APP_TAG, "ERROR: Unable to create parent directories for '"+filename+"'", e);
			result = false;
		}
		return result;
	}
	
	public boolean isValidSimPhone()
	{
		boolean result = false;
		TelephonyManager telMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null)
		{
			int phoneType = telMgr.getPhoneType();
			Log.d(APP_TAG, "Device determined to be phone type :"+phoneType);
			// Only GSM and CDMA radios are examined. Other phone types, including none, return
			// false.
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM || phoneType == TelephonyManager.PHONE_TYPE_CDMA)
			{
				int simState = telMgr.getSimState();
				// Every state other than SIM_STATE_READY ends at the shared break through default,
				// leaving result false.
				switch (simState)
				{
				case TelephonyManager.SIM_STATE_UNKNOWN: // problem
				case TelephonyManager.SIM_STATE_ABSENT: // no sim card
				case TelephonyManager.SIM_STATE_PIN_REQUIRED: // sim card locked by PIN
				case TelephonyManager.SIM_STATE_PUK_REQUIRED: // happens after failing to unlock a card too many times
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED: // locked to a carrier network
				default:
					break;
				case TelephonyManager.SIM_STATE_READY: // valid sim available
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public static boolean isXperiaPlay()
	{
		String search = "R800";
		// A substring match against both the model and device build strings, so variant names
		// containing the search text also match.
		return Build.MODEL.contains(search) || Build.DEVICE.contains(search);
	}

	public static boolean isKindleFire()
	{
		String search = "Kindle Fire";
		return Build.MODEL.contains(search) || Build.DEVICE.contains(search);
	}

	public boolean isAmazonStreamBox()
	{
		// && binds tighter than ||, so this is true when AFT appears in model or device and the
		// manufacturer contains Amazon, or, independently, when the feature flag is present.
		return (Build.MODEL.contains("AFT") || Build.DEVICE.contains("AFT")) && Build.MANUFACTURER.contains("Amazon") || getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
	}

	public boolean isAmazon()
	{
		return false;
	}

	public boolean isSamsung()
	{
		return false;
	}

	public boolean checkInternetConnection()
	{
		ConnectivityManager connectionManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
		// getActiveNetworkInfo returns null when there is no default network, which is checked
		// before the other two conditions.
		NetworkInfo info = connectionManager.getActiveNetworkInfo();  
		return info != null && info.isAvailable() && info.isConnected();  
	}


	private String getProxyICS ()
	{
		try {  
			String proxyAddress = System.getProperty("http.proxyHost");
			String portStr = System.getProperty("http.proxyPort");
			// Reads JVM system properties and returns "host:port", or "" when the host is unset or
			// empty. The port is appended as read.
			return (((proxyAddress != null) && !proxyAddress.isEmpty()) ? (proxyAddress + ":" + portStr) : "");
		} catch (Exception e) {
			Log.e(APP_TAG, "Error getting proxy", e);
		}
		return "";
	}

	public String getProxyAddress()
	{
		String result = getProxyICS();
		
		Log.d(APP_TAG, "Proxy Address: " + result);
		return result;
	}

	public void launchWebPage(final String webpage)
	{
		try {
			Log.d(APP_TAG, "Launching web page '"+webpage+"'");
			if (webpage.startsWith("mailto:")) {
				String contact = "";
				String subject = "";
				String body = "";

				// Splits on ? and &. For example, "mailto:x?subject=Hi&body=a+b" yields
				// "mailto:x", "subject=Hi" and "body=a+b", and after URL decoding the body becomes
				// "a b".
				String[] args = webpage.split("[?&]");

				// A key that repeats overwrites the earlier value, and unrecognised parameters are
				// ignored.
				for (String arg : args) {
					if (arg.startsWith("mailto:")) {
						contact = arg.substring("mailto:".length());
					}
					if (arg.startsWith("subject=")) {
						subject = arg.substring("subject=".length());
					}				
					if (arg.startsWith("body=")) {
						body = arg.substring("body=".length());
					}				
				}
				// UTF-8 is always supported, so this catch is not expected to run. If it did, the
				// fields not yet decoded would stay encoded.
				try {
					contact = URLDecoder.decode(contact, "UTF-8");
					subject = URLDecoder.decode(subject, "UTF-8");
					body = URLDecoder.decode(body, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(APP_TAG, "Error decoding: " + e);
				}
				sendEmail(contact, subject, body);
			} else {
				// Non-mailto URLs go to whatever activity handles ACTION_VIEW. If none does, the
				// ActivityNotFoundException is logged.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
				getActivity().startActivity(browserIntent);
			}
		} catch (ActivityNotFoundException e) {
			Log.e(APP_TAG, "ERROR: Unable to launch web page '"+webpage+"'", e);
		}
	}

	public void launchWebNotView(final String webpage)
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A WebView must be created on the UI thread, hence runOnUiThread. The view is
					// not added to any layout here, so the page loads without being displayed.
					WebView webView = new WebView(getContext());
					webView.getSettings().setJavaScriptEnabled(true);

					webView.loadUrl(webpage);
				} catch (Exception e) {
					Log.e(APP_TAG, String.format("ERROR: Unable to open web view '%s'",webpage), e);
				}
			}
		});
	}
	
	public void initGoogleCheckout(String itemName, int itemId)
	{
		// Only logs the request and starts nothing.
		Log.d(APP_TAG, "HydraGame launch Google Checkout for <"+itemName+":"+itemId+">(ignored)");
	}

	public void sendEmail(String contact, String subject, String text)
	{
		Log.d(APP_TAG, "Sending email ...");
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// EXTRA_EMAIL expects an array of recipients, so the single contact is wrapped in one.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { contact });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			// The chooser lets the user pick a mail app. With no handler installed, the exception
			// is caught and logged.
			getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		} catch (ActivityNotFoundException e) {
			Log.e(APP_TAG, "ERROR: There are no email clients installed", e);
		}
	}

	public boolean showKeyboard(boolean show)
	{
		boolean result = false;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getActivity().findViewById(android.R.id.content).getRootView();
		if (v != null && imm != null)
		{
			if (show) {
				imm.showSoftInput(v, 0);
			} else {
				// Hiding needs the window token, while showing takes the view itself.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			result = true;
		} else {
			Log.e(APP_TAG, "ERROR: Unable to get root view or input manager");
		}
		return result;
	}

	public void showKeyboardEntry(String title, String defaultText, boolean hasCancel, int limitMin, int limitMax, boolean limitChars)
	{
		// Both entry methods launch HydraTextEntryActivity. The extra key names must match what
		// that activity reads.
		Intent intent = new Intent(getContext(), HydraTextEntryActivity.class);
		intent.putExtra("titleText", title);
		intent.putExtra("defaultText", defaultText);
		intent.putExtra("minLimit", limitMin);
		intent.putExtra("maxLimit", limitMax);
		intent.putExtra("limitChars", limitChars);
		intent.putExtra("allowCancel", hasCancel);
		// The plain-text variant sends no invalidText extra and marks the entry as not a password.
		intent.putExtra("isPassword", false);
		getActivity().startActivity(intent);
	}

	public void showPasswordEntry(String title, String defaultText, String invalidText, boolean hasCancel, int limitMin, int limitMax, boolean limitChars)
	{
		Intent intent = new Intent(getContext(), HydraTextEntryActivity.class);
		intent.putExtra("titleText", title);
		intent.putExtra("defaultText", defaultText);
		intent.putExtra("invalidText", invalidText);
		intent.putExtra("minLimit", limitMin);
		intent.putExtra("maxLimit", limitMax);
		intent.putExtra("limitChars", limitChars);
		intent.putExtra("allowCancel", hasCancel);
		intent.putExtra("isPassword", true);
		getActivity().startActivity(intent);
	}

	public void onPause()
	{
		Log.d(APP_TAG, "HydraGame::onPause()");
		// Setting the flag releases any thread waiting in showPopupBlocking. onClosePopUps also
		// dismisses the visible blocking dialog.
		cancel_alert_isdone[0] = true;
		onClosePopUps();
	}

	public void onResume()
	{
		Log.d(APP_TAG, "HydraGame::onResume()");
		// Also releases a blocked popup wait when the game resumes.
		cancel_alert_isdone[0] = true;
	}

	public void pauseGame() {}
	public void resumeGame() { cancel_alert_isdone[0] = true; }

	public void showPopup(String text, boolean yesno)
	{
		// The non-blocking form: returns at once, and the answer arrives later through
		// popupResponse.
		showPopupBlocking(text, yesno, false);
	}
	
	public void showPopupBlocking(final String text, final boolean yesno, final boolean blocking)
	{
		if (!blocking)
		{
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(text);
					// Only yes/no dialogs can be cancelled, so a plain message closes only through
					// OK.
					builder.setCancelable(yesno);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {   
						public void onClick(DialogInterface dialog, int id) {                      
							popupResponse(true);		                            
						}
					});
					if (yesno)
					{
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {                   
							public void onClick(DialogInterface dialog, int id) {
								popupResponse(false);
							}
						});
						// The back key or an outside touch counts as a "false" answer.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								popupResponse(false);
							}
						});
					}
					AlertDialog alert = builder.create();
					alert.show();
			    }
			});
		}
		else
		{
			// A one-element array lets the UI-thread Runnable store the dialog through a final
			// local.
			final AlertDialog[] alert = new AlertDialog[1];
			// Cleared before posting so the loop below waits until a button, cancel, onPause,
			// onResume, resumeGame or onClosePopUps sets it. The caller must not be the UI thread,
			// because the posted Runnable could not run while that thread loops here.
			cancel_alert_isdone[0] = false;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(text);
					builder.setCancelable(yesno);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {   
						public void onClick(DialogInterface dialog, int id) {                      
							popupResponse(true);
							cancel_alert_isdone[0] = true;
						}
					});
					if (yesno)
					{
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {                   
							public void onClick(DialogInterface dialog, int id) {
								popupResponse(false);
								cancel_alert_isdone[0] = true;
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								popupResponse(false);
								cancel_alert_isdone[0] = true;
							}
						});
					}
					alert[0] = builder.create();
					alert[0].show();
					// Recorded so onClosePopUps can dismiss this dialog from outside.
					current_alert = alert[0];
			    }
			});
			// wait until the dialog is answered or closed
			do {
				try {
					// Polls the shared flag every 10 ms.
					Thread.sleep(10);
				} catch (Exception e) {
					// do nothing
				}
			} while (!cancel_alert_isdone[0]);
			// Cleared after the wait so a later onClosePopUps does not dismiss a dialog that is
			// already finished.
			current_alert = null;
		}
	}
	
	public void onClosePopUps()
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run()
			{
				// dismiss does not fire the OnCancelListener, so a popup closed this way sends no
				// answer to native code.
				if (current_alert != null)
				{
					current_alert.dismiss();
					current_alert = null;
				}	
			}
		});
		// Set immediately, not inside the Runnable, so a blocked caller can return before the
		// dialog has actually been dismissed.
		cancel_alert_isdone[0] = true;
	}

	public void popupResponse(final boolean b)
	{
		// The answer reaches native code on the GL thread. Without a surface it is dropped.
		queueEvent(new Runnable() {
			public void run() {
				sendMsgPopupTextResult(b);
			}});
	}

	
	public static String md5(String s)
	{
		// getBytes uses the platform default charset, so the digest of non-ASCII text depends on
		// that charset.
		return md5(s.getBytes());
	}
	
	public static String md5(byte[] bytes)
	{
		String result = null;
		try {
			//Process the MD5 string to generate message digest
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);

			byte[] messageDigest = digest.digest();
			
			//Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
			{
				// Masking maps the signed byte to 0–255: -1 becomes 255 ("ff"), and 10 becomes
				// "a", padded to "0a". The result is always 32 lowercase hex digits.
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				while (hex.length() < 2) // pad with leading 0s
					hex = "0" + hex;
				hexString.append(hex);
			}
			
			result = hexString.toString();
		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// An empty string signals that MD5 was unavailable.
			result = "";
		}
		return result;
	}

	
	

	public void writeSecureStorage(String name, Hashtable<String,String> table)
	{
        SharedPreferences settings = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();

		// Clearing first makes the stored preferences mirror the table exactly, so keys removed
		// from the table are deleted too.
		edit.clear();

		// add new values
		Enumeration<String> e = table.keys();
		while (e.hasMoreElements())
		{
			String k = e.nextElement();
			String v = table.get(k);

			edit.putString(k,v);
		}

        // commit writes synchronously. Its boolean result is not checked here.
        edit.commit();
	}
	
	protected final String	APP_TAG;
	protected final Context mContext;
	protected final Activity mActivity;
	protected final GLSurfaceView mSurface;
	protected final SoundMan mSoundMan;
	/**
	 * Never null once the constructor has run, even when app.properties is absent.
	 */
	protected Properties appProperties;
	
	/**
	 * Null until the first HydraGame is constructed.
	 */
	protected static HydraGame mInstance;
	/**
	 * Static cache shared by the background fetch and the cached getter. Null until one of them
	 * stores a result.
	 */
	protected static String mGoogleAdId;
	
	// Alert member variables
	AlertDialog current_alert;
	/**
	 * An array so anonymous listeners and Runnables can write to it. True means no blocking popup
	 * is waiting.
	 */
	final boolean[] cancel_alert_isdone = new boolean[1];

	public void readSecureStorage(String name, Hashtable<String,String> table)
	{
        SharedPreferences settings = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        // Only String values are copied back. Ints, booleans and sets stored under the same name
        // are skipped, and the table is emptied first.
        Map<String,?> map = settings.getAll();
        table.clear();
        for (Map.Entry<String,?> entry : map.entrySet())
        {
        	String key = entry.getKey();
        	Object val = entry.getValue();
        	if (val instanceof String)
        		table.put(key, (String)val);
        }
	}

	public long getAvailableDiskSpace()
	{
		// Measures primary external storage, not the app's internal files directory.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

		long result;
		// Before API 18 only the int getters exist. Casting before multiplying avoids int
		// overflow, e.g. 4096 × 1,000,000 blocks = 4,096,000,000.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			result = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		} else {
			result = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}
		return result;
	}

	public String getApplicationProperty(String key)
	{
		// A JVM system property takes precedence over app.properties. A key missing from both
		// yields "".
		String result = System.getProperty(key);
		if (result == null)
			result = appProperties.getProperty(key);
		return (result != null) ? result : "";
	}
	
    // Sound control, forwarded to SoundMan
 
    // Phone Sounds
    public void playMusic(String fileName, int loop) { mSoundMan.playMusic(fileName, loop); }
    public void playMusic(String fileName) { mSoundMan.playMusic(fileName, -1); }
    public void stopMusic() { mSoundMan.stopMusic(); }
    public void pauseMusic() { mSoundMan.pauseMusic(); }
    public void resumeMusic() { mSoundMan.resumeMusic(); }
    public boolean isMusicPlaying() { return mSoundMan.isMusicPlaying(); }
    public void setMusicVolume(float volume) { mSoundMan.setMusicVolume(volume); }
    
    public void playSound(String fileName, float volume) { mSoundMan.playSound(fileName, volume); }
    public void playSound(String fileName, float volume, float pitch, float pan) { mSoundMan.playSound(fileName, volume, pitch, pan); }
    
    public int loadSound(String fileName) { return mSoundMan.loadSound(fileName); }
    public void unloadSound(int soundID, boolean stop) { mSoundMan.unloadSound(soundID, stop); }
    public int playSound(int soundID, float volume, boolean loop, float pitch) { return mSoundMan.playSound(soundID, volume, loop, pitch); }
    public void stopSound(int streamID) { mSoundMan.stopSound(streamID); }
    public void pauseSound(int streamID, boolean pause) { mSoundMan.pauseSound(streamID, pause); }
    /**
     * Pause and resume share one SoundMan call and differ only by the flag.
     */
    public void pauseAllSounds() { mSoundMan.pauseAllSounds(true); }
    public void resumeAllSounds() { mSoundMan.pauseAllSounds(false); }
    public void cacheSoundData(String fileName) { mSoundMan.cacheSoundData(fileName); }
    
    public void setSoundPitch(int streamID, float pitch) { mSoundMan.setSoundPitch(streamID, pitch); }
    public void setSoundVolume(int streamID, float volume) { mSoundMan.setSoundVolume(streamID, volume); }
    public void setSoundLoop(int streamID, boolean loop) { mSoundMan.setSoundLoop(streamID, loop); }
    public void setSoundPan(int streamID, float pan) { mSoundMan.setSoundPan(streamID, pan); }
 
    // Quit
    public void quitSound() { mSoundMan.release(); }
    
	// SoundMan.EventListener listener
	public void musicFinished()
	{
		// SoundMan calls this from its own thread; the native notification is moved onto the GL
		// thread.
		queueEvent(new Runnable() {
			public void run() {
				sendMsgMusicFinished();
			}});
	}
	
	// SoundMan.EventListener listener
	public void soundFinished(final int streamID)
	{
		queueEvent(new Runnable() {
			public void run() {
				sendMsgSoundFinished(streamID);
			}});
	}
	
	public float getDeviceVolume()
	{
		AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A 0–1 fraction of the music stream's maximum, e.g. 7 of 15 gives about 0.467.
		return (float)currentVolume / (float)maxVolume;
	}

	public void setDeviceVolume(float percent)
	{
		AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Truncates toward zero: 0.5 × 15 = 7.5 becomes 7. Flags 0 show no volume UI and play no
		// sound.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(((float)maxVolume)*percent), 0);
	}
	
	public void keyUp(final int keyCode)
	{
		// Key events are posted to the GL thread in call order, so native code sees up and down
		// events in the order they arrived.
		queueEvent(new Runnable() {
			public void run() {
				sendMsgKeyUp(keyCode);
			}});
	}

	public void keyDown(final int keyCode)
	{
		queueEvent(new Runnable() {
			public void run() {
				sendMsgKeyDown(keyCode);
			}});
	}
	
	
	//// NATIVE
	public native void init();
	
	/**
	 * These native senders are reached here only through queueEvent wrappers, so they run on the
	 * GL thread.
	 */
	public native void sendMsgMusicFinished(); // invoked from musicFinished
	public native void sendMsgSoundFinished(int soundID); // invoked from soundFinished
	private native void sendMsgKeyUp(int keyCode);
	private native void sendMsgKeyDown(int keyCode);
	public native void sendMsgPopupTextResult(boolean result);
	public native void sendMsgKeyboardEntryResult(String text, boolean result);
}
