package com.dradavex.ads;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class BBBTapjoyEventListener extends BBBEventListener
{
	public BBBTapjoyEventListener()
	{
		BBBLogger.log(4, "BBBTapjoyEventListener", "()");
		// Tapjoy debug output follows the logger level; level 5 and above turns it on.
		if (BBBLogger.getLevel() >= 5) {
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
		BBBLogger.log(4, LOG_TAG, "onCreate");

		// Connects only when not already connected; later onCreate calls just log.
		if (!Tapjoy.isConnected())
		{
			try
			{
				//connect with Tapjoy
				String jsonStr = BBBMediator.getNetworkString();
				// The key comes from the "Tapjoy" entry of the network JSON. Any exception here is
				// logged and no connect is made, so load and show then fail as not ready.
				String mSdkKey = BBBNetwork.getJSONNetwork("Tapjoy", jsonStr)
						.getString("sdkKey");

				Hashtable<String, Object> connectFlags = new Hashtable<>();

				if (BBBLogger.getLevel() >= 5) {
					connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
					Tapjoy.setDebugEnabled(true);
				}

				if (BBBMediator.platformName.equals("amazon"))
				{
					BBBLogger.log(3, LOG_TAG, "DISABLE_ADVERTISING_ID_CHECK");
					// Amazon builds skip the advertising id check.
					connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
				}

				Tapjoy.connect(BBBAds.getContext(), mSdkKey, connectFlags, new TJConnectListener() {
					@Override
					public void onConnectSuccess() {
						String LOG_TAG = "BBBTapjoyEventListener";
						BBBLogger.log(3, LOG_TAG, "onConnectSuccess ");
						String userId = BBBMediator.getUserId();
						// A null user id is skipped; setUserId can set it later.
						if (userId != null) {
							BBBLogger.log(3, LOG_TAG, "Setting userId: " + userId);
							Tapjoy.setUserID(userId);
						}
					}

					@Override
					public void onConnectFailure() {
						BBBLogger.log(2, "BBBTapjoyEventListener", "onConnectFailure ");
					}
				});


			} catch (Exception e)
			{
				BBBLogger.log(1, LOG_TAG, "onCreate failed:" + e);
			}
		}
		else
		{
			BBBLogger.log(3, "BBBTapjoyEventListener", "isConnected");
		}
	}

	@Override
	public void onStart() 
	{
		BBBLogger.log(4, "BBBTapjoyEventListener", "onStart");
		Tapjoy.onActivityStart(BBBAds.getActivity());
	}

	@Override
	public void onStop() 
	{
		BBBLogger.log(4, "BBBTapjoyEventListener", "onStop");
		Tapjoy.onActivityStop(BBBAds.getActivity());
	}
	
	@Override
	public void grantDataConsent()
	{
		BBBLogger.log(4, "BBBTapjoyEventListener", "grantDataConsent");
		// "1" grants consent; revokeDataConsent sends "0".
		Tapjoy.setUserConsent("1");
	}
	
	@Override
	public void revokeDataConsent()
	{
		BBBLogger.log(4, "BBBTapjoyEventListener", "revokeDataConsent");
		Tapjoy.setUserConsent("0");
	}
	
	@Override
	public void setUserId(String userId)
	{
		BBBLogger.log(4, "BBBTapjoyEventListener", "setUserId");
		Tapjoy.setUserID(userId);
	}
	
}
