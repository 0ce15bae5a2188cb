/*
 * Connects the game's native library to Android: it declares the native entry points and loads the
 * library in a static initializer. It also provides Java methods for store purchase validation,
 * dialogs and permissions through the hosting MyActivity, audio and screen recording, and
 * alarm-based local notifications. The constructor stores the instance in a static field. On
 * non-Amazon, non-Samsung builds it then writes three preference strings, and in every case it
 * creates a HydraStore whose nested StoreVerifier posts purchase data to a server URL chosen by
 * store flavor. Pause and resume run native, audio and store steps before delegating to HydraGame,
 * and the request variants queue those calls on the GL thread.
 */
package com.dradavex.singingmonsters.full;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraGame;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.hydrastore.IStoreVerifier;
import com.dradavex.store.StoreManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyLib extends HydraGame
{
	/**
	 * The renderer passes the two audio limits below into HydraConfig.
	 */
	public static final String APP_NAME = "com.dradavex.singingmonsters.full";
	public static final String APP_TAG = "libmonsters";
	public static final String LIB_NAME = "monsters";
	public static final int MAX_SOUNDS = 0;
	public static final int MAX_CACHED_SOUNDS = 1;

	/**
	 * Set by the constructor, so getInstance returns null until one MyLib has been built, and
	 * returns the latest one if several are.
	 */
	private static MyLib mLib;	// TODO: not needed, try to refactor out

	native public void    init(final String apkPath, final int width, final int height, final float targetWidth, final float targetHeight);
	native public void    initGL();
    native public boolean isJniInititalized();
	native public void    kill();
    native public void    pause(final boolean paused);
    native public void    tick();
    native public void    touchState(final float x[], final float y[]);
    native public void    touchDown(final float x, final float y);
    native public void    touchMove(final float x, final float y);
    native public void    touchUp(final float x, final float y);
    native public void    accel(final float x, final float y, final float z);
	static public native void setAndroidAdLoaded(final boolean pIsAdLoaded);
	static public native String getAuthURL();
	static public native void purchaseResponse(final boolean result, final String requestId, final int responseCode);

    native public void facebookRequestReceived(
            final long myUserId,
            final long islandId,
            final long itemId,
            final String sku,
	        final String requestId);

	native static public boolean itemAlreadyPurchased(final String token, final int appID);

	private HydraStore mStore = null;
	private MyAudioRecorder mRecorder = null;
	private MyScreenRecorder mScreenRecorder = null;

	/**
	 * The superclass must be built and init() run before the store is created, because the store
	 * wiring reads config.context and config.activity and the flavor checks read MyConsts.
	 */
	public MyLib(final HydraConfig config) 
	{
		super(config);
		init(); // HydraGame

		mLib = this;

		// Only the Google flavor gets the "store.google" preferences. commit() writes them
		// synchronously, so they are on disk before HydraStore is constructed on the next line.
		if (!isAmazon() && !isSamsung())
		{
			SharedPreferences settings = config.context.getSharedPreferences("store.google", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("v","MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl1ZLZ1N2rlbye8WNMTZUzfi46tr+3wlh8tK2XX1pRgm3Lr1bmo3H7lKfzVgbKTACyKYAQdeuxX0Xk58vO4IG/");
			editor.putString("3","T9+TQ3ueK90z77oaUQtHr0J3gbp25964wyDJnLGREUbXrErGs7qmReVjKP/ulPgEif7A3oDxeR2OBNQRb/r3pVB4Mw4S5Lo7n0HVFOLXqdg7rH561LWZDlWv4bBx7Wh9rx");
			editor.putString("b","XTScI0JL3lXqtnWMaSwiDEOAxcK1AgAj1Pr+AAUOfToDvAJ7wq5C5deGaoiT+uf+f+4k9xRaeTVytD4HxPlkuGQtrlbn6KujiV7V8VMp1ZunormzJA2f/3XUOKXzCLQIDAQAB");
			editor.commit();
		}

		/* This is used also in Amazon mode, where there will be no google specific "store.google" from config.context.getSharedPreferences*/
		mStore = new HydraStore(new StoreVerifier(this), new StoreManager(config.context, config.activity));
	}

	public static MyLib getInstance()	// TODO: hackish, don't use it
	{
		return mLib;
	}

	@Override
	public void pauseGame()	// HydraGame override
	{
		Log.d(APP_TAG, "MyLib::pauseGame()");
		pause(true);
		pauseAllSounds();
		pauseMusic();
		
		super.pauseGame();
	}

	@Override
	public void resumeGame()	// HydraGame override
	{
		Log.d(APP_TAG, "MyLib::resumeGame()");
		// Mirrors pauseGame in the same order, with an extra store call between the audio resume
		// and the superclass resume.
		pause(false);
		resumeAllSounds();
		resumeMusic();
		
		if (mStore != null)
		{
			mStore.getUser();	// resume possible purchase validation
		}

		super.resumeGame();
	}

	public void destroy()
	{
		if (mStore != null)
		{
			mStore.destroy();
		}
	}

	/** Queues pauseGame() to run on the GL thread **/
	public void requestPauseGame()
	{
		Log.d(APP_TAG, "MyLib::requestPauseGame()");
		queueEvent(new Runnable() {
	        @Override public void run() {
	            pauseGame();
	        }
	    });
	}

	/** Queues resumeGame() to run on the GL thread **/
	public void requestResumeGame()
	{
		Log.d(APP_TAG, "MyLib::requestResumeGame()");
		queueEvent(new Runnable() {
	        @Override public void run() {
	            resumeGame();
	        }
	    });
	}
	
	@Override
	public boolean isAmazon()
	{
		return getStaticBooleanField(MyConsts.class, "AMAZON_STORE");
	}

	@Override
	public boolean isSamsung()
	{
		return getStaticBooleanField(MyConsts.class, "SAMSUNG_STORE");
	}

	@Override
	public boolean isAmazonStreamBox()
	{
		return getStaticBooleanField(MyConsts.class, "FIRE_TV");
	}

	/**
	 * Marshals onto the UI thread, since the activity's shutdown and dialogs touch views.
	 * getActivity() must be a MyActivity or the cast throws.
	 */
	public void requestShutdown()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
				((MyActivity)getActivity()).shutdown();
			}
		});
	}

	public void showExitDialog()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
				((MyActivity)getActivity()).showExitDialog();
			}
		});
	}

	/**
	 * Any requestType other than "breeding" maps to 0, and a null requestType throws. Torch
	 * requests use 1. Numbers are written as JSON strings, and only the user name is escaped. For
	 * example, ids 5, 3, 9 with "breeding" and user Ann produce
	 * {"RequestType":"2","BBBId":"5","IslandId":"3", "StructureId":"9","Username":"Ann"}. Unlike
	 * handleFacebookRequests, this method calls the activity on the caller's thread.
	 */
	public void sendRequestDialog(long bbbid, long islandid, long structureid, String userName, String requestType)
	{
		int reqType = 0;
		if (requestType.equals("breeding"))
		{
			reqType = 2;
		}
		String data = "{\"RequestType\":\"" + reqType +"\",\"BBBId\":\"" + bbbid +"\",\"IslandId\":\"" + islandid +"\", \"StructureId\":\"" + structureid + "\",\"Username\":" + JSONObject.quote(userName) + "}"; // TODO: use JSON.org wrapper istead of this hand made json
		((MyActivity) getActivity()).sendRequestDialog(data);
	}

	public void sendTorchRequestDialog(long bbbid, long islandid, String userName)
	{
		int reqType = 1;
		String data = "{\"RequestType\":\"" + reqType +"\",\"BBBId\":\"" + bbbid +"\",\"IslandId\":\"" + islandid + "\",\"Username\":" + JSONObject.quote(userName) + "}"; // TODO: use JSON.org wrapper istead of this hand made json
		((MyActivity) getActivity()).sendTorchRequestDialog(data);
	}

	public void handleFacebookRequests()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
				((MyActivity)getActivity()).handleFacebookRequests();
			}
		});
	}

	public void requestPermission(String permission, int requestCode)
	{
		((MyActivity)getActivity()).requestUngrantedPermission(permission, requestCode);
	}
	
	public void requestManifestPermissions(String onEvent, int requestCode)
	{
		((MyActivity)getActivity()).requestManifestPermissions(onEvent, requestCode);
	}
	
	public boolean hasPermission(String permission)
	{
		return ((MyActivity)getActivity()).hasPermission(permission);
	}

	/**
	 * Replaces any earlier recorder without stopping it. startAudioRecording does nothing until
	 * this has been called.
	 */
	public void prepareAudioRecording(String outputFile, int sampleRate, boolean stereo)
	{
		mRecorder = new MyAudioRecorder(outputFile, sampleRate, stereo);
	}

	public void startAudioRecording(float length)
	{
		if (mRecorder != null)
		{
			mRecorder.startRecording(length);
		}
	}
	
	public void endAudioRecording(boolean abort)
	{
		if (mRecorder != null)
		{
			mRecorder.stopRecording(abort);
			// Cleared after stopping, so every recording needs a fresh prepareAudioRecording.
			mRecorder = null;
		}
	}

	/**
	 * The screen recorder is created lazily and then kept. endScreenRecording stops it but keeps
	 * the instance for reuse.
	 */
	public void startScreenRecording()
	{
		if (mScreenRecorder == null)
		{
			mScreenRecorder = new MyScreenRecorder();
		}

		mScreenRecorder.startRecording();
	}

	public void endScreenRecording()
	{
		if (mScreenRecorder != null)
		{
			mScreenRecorder.stopRecording();
		}
	}

	public boolean screenIsRecording()
	{
		if (mScreenRecorder != null)
		{
			return mScreenRecorder.isRecording();
		}

		return false;
	}

	public boolean screenRecordingEnabled()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	/**
	 * Activity results are forwarded only if a screen recorder exists. Otherwise they are dropped
	 * silently.
	 */
	public void onRecordResult(int requestCode, int resultCode, Intent data)
	{
		if (mScreenRecorder != null)
		{
			mScreenRecorder.onRecordResult(requestCode, resultCode, data);
		}
	}

	public void onPreviewResult(int requestCode, int resultCode, Intent data)
	{
		if (mScreenRecorder != null)
		{
			mScreenRecorder.onPreviewResult(requestCode, resultCode, data);
		}
	}

	public void onShareResult(int requestCode, int resultCode, Intent data)
	{
		if (mScreenRecorder != null)
		{
			mScreenRecorder.onShareResult(requestCode, resultCode, data);
		}
	}
	
	//
	// Notification Code
	//
	// The message arrives as UTF-8 encoded bytes.
	public void scheduleAndroidPushNotification(final int seconds, final long id, String notification_id, final int island_id, final String icon, final byte[] a_message) {
		// Any exception, including a notification_id shorter than six characters in getUniqueId,
		// lands in the catch and is only logged.
		try {
			String message = new String(a_message, "UTF-8");
			Log.d("libmonsters", "Message recieved: notificationId = " + notification_id + " & message = " + message + " & LONG ID = " + id);
			
	        Context context = getContext();    
	
	        // The request code comes from getUniqueId, so cancelAndroidPushNotification can
	        // rebuild the same ID from the same three inputs.
	        PendingIntent pcIntent = HydraSocial.getInstance().createLocalNotificationIntent(context, getUniqueId(notification_id, id, island_id), notification_id, icon, message);
	
	        if(pcIntent != null)
	        {
		        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		        Calendar cal = Calendar.getInstance();
		
		        // API 24 and up use setExactAndAllowWhileIdle, API 20–23 use setExact, and older
		        // versions use set. The 1000L literal makes the product a long, so large delays do
		        // not overflow int. For example, 3600 seconds fires at now plus 3,600,000 ms.
		        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
		            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()+(seconds*1000L), pcIntent);
		        } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
		        { 
		            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (seconds*1000L), pcIntent);
		        }
		        else
		        {
		            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (seconds*1000L), pcIntent);
		        }

		        Log.d("libmonsters", "Notification Scheduled " + notification_id + " : " + message);
		        Log.d("libmonsters", "Notification will deploy in " + seconds + " seconds.( " + (seconds*1000L) + " milliseconds)");
	        }
	        else
	        {
	        	Log.d("libmonsters", String.format("Notification %s not scheduled", notification_id));
	        }
		}
		catch (Exception e)
		{
			Log.d("libmonsters", String.format("Notification %s not scheduled", notification_id));
		}
	}
	
	public void cancelAndroidPushNotification(final long id, final String notification_id, final int island_id) {
		Context context = getContext();
        // Uses the same ID derivation as scheduling. Icon and message are filled with "cancel"
        // here. Unlike scheduling, nothing catches a substring exception from getUniqueId.
        PendingIntent pcIntent = HydraSocial.getInstance().createLocalNotificationIntent(context, getUniqueId(notification_id, id, island_id), notification_id, "cancel", "cancel");
		if (pcIntent != null) {
        	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	am.cancel(pcIntent);
        	Log.d("libmonsters", "Notification Cancelled : " + notification_id + " with ID = " + id ); 
        }
	}
	
	
	// Uppercases using the root locale
	public byte[] getLocalizedUpper(final String string)
	{
	    // Using the root locale keeps results independent of the device language. With a Turkish
	    // locale, "title" would become "TİTLE" instead of "TITLE". getBytes() uses the platform
	    // default charset.
	    return string.toUpperCase(Locale.ROOT).getBytes();
	}
	
	
	/** 
	 * Creates a full unique notification ID, based off the notification name, invite ID, and island ID, so it can be recreated to cancel it later.
	 * @param notification_id The notification name
	 * @param id Invite or island id to differentiate notifications of the same type
	 * @param island_id The island id
	 * @return the hash code of the combined ID string
	 */
	private int getUniqueId(String notification_id, final long id, final int island_id){
		// notification_id must have at least six characters. For example, "breedingDone", id 42
		// and island 7 give "breedi42.7", whose String.hashCode() becomes the request code.
		String utility_code = notification_id.substring(0,6); 
		String UNIQUE_INTEGER_ID = utility_code + Long.toString(id) + "." + island_id;
		Log.d("libmonsters", "Notification ID : " + UNIQUE_INTEGER_ID);
		int uniqueID = UNIQUE_INTEGER_ID.hashCode();
		Log.d("libmonsters", "Unique integer ID created : " + uniqueID);
		return uniqueID;
	}
	
	public String getInstantAppCookie()
	{
		return CookieProxy.getInstantAppCookie(getContext());
	}
	
	public void clearInstantAppCookie()
	{
		CookieProxy.clearInstantAppCookie(getContext());
	}

	/**
	 * Runs on first use of the class, so libmonsters is loaded before any native method here can
	 * be called.
	 */
	static
	{
		System.loadLibrary(LIB_NAME);
	}
	
	private native String getUserID();

	/**
	 * The base virtual resolution. MyRenderer stretches one side of it to match the surface aspect
	 * ratio.
	 */
	public static final float TARGET_WIDTH  = 480;
	public static final float TARGET_HEIGHT = 320;

	// Static Store support
	private static class StoreVerifier implements IStoreVerifier 
	{
		private MyLib lib_;
		
		/**
		 * Builds a form-encoded body, key=value joined by "&", in HashMap iteration order, which
		 * is unspecified. If encoding a value fails, the key is still sent with an empty value.
		 * The response lines are concatenated with no separators. Any exception, including the
		 * IOException getInputStream raises on HTTP error codes, returns null.
		 */
		protected static Object postToURL(String url, HashMap<String, String> parameters)
		{
			StringBuffer content = new StringBuffer();
			
			String urlParameters = new String();      
	        boolean firstParam = true;
	        for (Map.Entry<String,String> pair : parameters.entrySet()) 
	        {
	            Log.v(APP_TAG, "Key = " + pair.getKey());
	            if (!firstParam)
	            {
	                urlParameters += "&";
	            }

	            firstParam = false;
	            urlParameters += pair.getKey() + "=";
	            try 
	            {
	                urlParameters += URLEncoder.encode(pair.getValue(), "UTF-8");
	            } 
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	            }
	        }
			try 
	        {
				URL location = new URL(url);
				Log.v(APP_TAG, "Purchase URL: " + url);
				HttpURLConnection connection = (HttpURLConnection) location.openConnection();                  
				connection.setDoOutput( true );
				connection.setDoInput( true );
				connection.setInstanceFollowRedirects( false );
				connection.setRequestMethod( "POST" );
				connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) " );
				connection.setRequestProperty("Accept", "[star]/[star]" );
				// URLEncoder output is ASCII, so the default-charset byte count matches the bytes
				// writeBytes sends.
				connection.setRequestProperty( "Content-Length", "" + Integer.toString( urlParameters.getBytes().length ));
				connection.setUseCaches( false );
				
				
				DataOutputStream wr = new DataOutputStream( connection.getOutputStream());

				Log.v(APP_TAG, "Purchase Parameters length: " + urlParameters.length());
				wr.writeBytes( urlParameters );
				wr.flush();
				wr.close();
				
				BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while ((line=rd.readLine()) != null)
				{
					content.append(line);
				}
				rd.close();
				
				connection.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				return null;
			}
			
			return content.toString();
		}

		StoreVerifier(MyLib lib)
		{
			lib_ = lib;
		}
		
		/**
		 * The caller's map is modified in place with userid, country and lang. A user ID of "0"
		 * skips the network call and reports RESULT_INVALID_USER. Otherwise a null response gives
		 * RESULT_NULL_CONTENT. Only a body equal to "true", ignoring case, gives RESULT_SUCCESS,
		 * and anything else stays RESULT_FAILED.
		 */
		@Override
		public HydraStore.ResponseCode validate(HashMap<String, String> parameters)
		{
			HydraStore.ResponseCode responseCode = HydraStore.ResponseCode.RESULT_FAILED;

			if (lib_.getUserID().equals("0"))
			{
				Log.d(APP_TAG, "Warning: user ID is 0. Delaying purchase validation ...");
				
				responseCode = HydraStore.ResponseCode.RESULT_INVALID_USER;
			}
			else
			{
				parameters.put("userid", lib_.getUserID());
				parameters.put("country", lib_.GetCurrentLocaleCountry());
				parameters.put("lang", lib_.GetCurrentLocaleLanguage());
	
				Object result = postToURL(getUrl(), parameters);
				
				if (result == null)
				{
					responseCode = HydraStore.ResponseCode.RESULT_NULL_CONTENT;
				}
				else
				{
					if (Boolean.parseBoolean(result.toString()))
					{
						responseCode = HydraStore.ResponseCode.RESULT_SUCCESS;
					}
				}
			}

			return responseCode;
		}

		@Override
		public String getPayload()
		{
			// Google purchases get a JSON object with the numeric user ID unquoted, for example
			// {"userid":123}. Amazon and Samsung get the bare ID.
			String hex = "{\"userid\":" + lib_.getUserID() + "}";
			
			if (lib_.isAmazon() || lib_.isSamsung())
			{
				hex = lib_.getUserID();
			}			
			
			return hex;
		}
		
		private String getUrl()
		{
			// The flavor path is appended directly to the native base URL, so that base must
			// supply any trailing slash.
			if (lib_.isAmazon())
			{
				return new String(getAuthURL() + "purchases/amazon/my_singing_monsters/verify.php");
			}
			else if (lib_.isSamsung())
			{
				return new String(getAuthURL() + "purchases/samsung/my_singing_monsters/verify.php");
			}
			else
			{
				return new String(getAuthURL() + "purchases/android/my_singing_monsters/verify.php");
			}
		}
	}
	
    protected static final String KEY_FACTORY_ALGORITHM = "RSA";
    protected static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
}
