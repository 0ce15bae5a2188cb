/*
 * Drives the Tapjoy SDK from the app's lifecycle and consent events. onCreate connects once, using
 * the sdkKey from the mediator's network JSON, and applies the mediator's user id after a
 * successful connect. onStart and onStop forward the activity to Tapjoy, and consent and user id
 * changes are passed straight through.
 */
package com.dradavex.ads;

import com.dradavex.newsflash.NewsFlash;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class BBBTapjoyEventListener extends BBBEventListener
{
	public BBBTapjoyEventListener()
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBTapjoyEventListener", "()");
		// Tapjoy debug output is turned on only when the logger level is at least LOGLEVEL_ALL.
		// onCreate repeats this check.
		if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_ALL) {
			Tapjoy.setDebugEnabled(true);
		}
	}

	@Override
	public String getClassName()
	{
		return BBBTapjoyEventListener.class.getSimpleName();
	}

	@Override
	public void onCreate()
	{
		String LOG_TAG = "BBBTapjoyEventListener";
		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "onCreate");

		// When the SDK is already connected, no second connect is started.
		if (!Tapjoy.isConnected())
		{
			try
			{
				//connect with Tapjoy
				String jsonStr = BBBMediator.getNetworkString();
				// Reads the sdkKey from the "Tapjoy" entry of the network JSON. A missing entry or
				// key throws, the catch below logs it, and no connect is attempted.
				String mSdkKey = BBBNetwork.getJSONNetwork("Tapjoy", jsonStr)
						.getString("sdkKey");

				Hashtable<String, Object> connectFlags = new Hashtable<>();

				if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_ALL) {
					connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
					Tapjoy.setDebugEnabled(true);
				}

				// On the amazon platform, the advertising id check is disabled through a connect
				// flag.
				if (BBBMediator.platformName.equals("amazon"))
				{
					BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "DISABLE_ADVERTISING_ID_CHECK");
					connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
				}

				Tapjoy.connect(BBBAds.getContext(), mSdkKey, connectFlags, new TJConnectListener() {
					@Override
					public void onConnectSuccess() {
						String LOG_TAG = "BBBTapjoyEventListener";
						BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onConnectSuccess ");
						// The user id is applied only after a successful connect, and only when
						// the mediator has one. Later changes arrive through setUserId.
						String userId = BBBMediator.getUserId();
						if (userId != null) {
							BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Setting userId: " + userId);
							Tapjoy.setUserID(userId);
						}
					}

					@Override
					public void onConnectFailure() {
						BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBTapjoyEventListener", "onConnectFailure ");
					}
				});


			} catch (Exception e)
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "onCreate failed:" + e);
			}
		}
		else
		{
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEventListener", "isConnected");
		}
	}

	@Override
	public void onStart() 
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBTapjoyEventListener", "onStart");
		Tapjoy.onActivityStart(BBBAds.getActivity());
	}

	@Override
	public void onStop() 
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBTapjoyEventListener", "onStop");
		Tapjoy.onActivityStop(BBBAds.getActivity());
	}
	
	@Override
	public void grantDataConsent()
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBTapjoyEventListener", "grantDataConsent");
		// Tapjoy takes consent as a string: "1" grants it and revokeDataConsent sends "0".
		Tapjoy.setUserConsent("1");
	}
	
	@Override
	public void revokeDataConsent()
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBTapjoyEventListener", "revokeDataConsent");
		Tapjoy.setUserConsent("0");
	}
	
	@Override
	public void setUserId(String userId)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBTapjoyEventListener", "setUserId");
		Tapjoy.setUserID(userId);
	}
	
}
