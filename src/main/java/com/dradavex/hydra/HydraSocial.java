package com.dradavex.hydra;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java side of the social layer. It forwards lifecycle calls to the Google Play and Game Circle
 * proxies, runs Facebook login, sharing and analytics, and reports results through the native
 * methods below.
 */
public class HydraSocial {
	
	// App Tag
	public static final String APP_TAG = "HydraSocial";
	
	// Reference to instance
	private static HydraSocial mSocial = null;
	
	// Hidden Members
	protected final HydraSocialConfig mConfig;
	protected final Context mContext;
	protected String mFbAppId;
	protected Activity mActivity = null;
	protected HydraSocialGooglePlayProxy mGooglePlayProxy;
	protected HydraSocialGameCircleProxy mGameCircleProxy;
	
	// Facebook members
	protected GameRequestDialog mRequestDialog = null;
	protected ShareDialog mShareDialog = null;
	protected CallbackManager mCallbackManager = null;
	protected String mUid = "";
	protected String mFirstName = "";
	protected String mFullName = "";
	
	/**
	 * Constructor
	 */
	public HydraSocial(HydraSocialConfig config) {
		mConfig = config;
		mContext = config.context;
		// Each construction replaces the instance that getInstance() returns.
		mSocial = this;
		mGooglePlayProxy = new HydraSocialGooglePlayProxy();
		mGameCircleProxy = new HydraSocialGameCircleProxy();
	}

	/**
	 * Get HydraSocial
	 */
	public static HydraSocial getInstance() {
		// Throws until a HydraSocial has been constructed.
		if (mSocial == null) {
			throw new java.lang.NullPointerException("Invalid HydraSocial");
		}
		return mSocial;
	}
	
	/**
	 * Set latest activity
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}
	
	/**
	 * On start
	 */
	public void onStart() {
		mGooglePlayProxy.onStart();
	}

	/**
	 * On resume
	 */
	public void onResume() {
		mGameCircleProxy.onResume();
	}

	/**
	 * On Pause
	 */
	public void onPause() {
		mGameCircleProxy.onPause();
	}

	/**
	 * On Destroy
	 */
	public void onDestroy() {
		mGameCircleProxy.onDestroy();
	}

	/**
	 * Set Local Notifications Active
	 */
	public void setLocalNotificationsActive(boolean active) {
		HydraSocialLocalNotifications.setActive(active);
	}
	
	/**
	 * Create Local Notifications Intent
	 */
	public PendingIntent createLocalNotificationIntent(Context context, int id, String type, String icon, String message) {
		return HydraSocialLocalNotifications.createIntent(context, id, type, icon, message);
	}

	/**
	 * Will enable or disable push notifications to the device
	 */
	public void enablePushNotifications(boolean enable) {
		mGooglePlayProxy.enablePushNotifications(enable);
	}
	
	/**
	 * Get Push Token for device
	 */
	public String getPushToken() {
		return mGooglePlayProxy.getPushToken();
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Native Methods
	//////////////////////////////////////////////////////////////////////////////////////
	
	// Init
	public native void init();
	// Kill
	public native void kill();
	// Called when facebook is ready for authentication
	public native void onFacebookReadyToAuth(String uid, String token, String appId);
	// Called when facebook did login
	public native void onFacebookDidLogin(String token);
	// Called if facebook did not login
	public native void onFacebookDidNotLogin();	
	// Called when facebook did logout
	public native void onFacebookDidLogout();
	// Called with facebook friend ids when they are ready to sync
	public native void onFacebookFriendsReadyToSync(String uid, String friendIds);
	// Called when post is complete
	public native void onFacebookPostComplete(String postId);
	// Called on a facebook error
	public native void onFacebookError(String error);

	//////////////////////////////////////////////////////////////////////////////////////
	// Google Play Methods
	//////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Initialize the Google Play connection.
	 */
	public void initGooglePlay() {
		// Uses the activity from the last setActivity() call, so set it first.
		mGooglePlayProxy.init(mContext, mActivity);
	}
	
	/**
	 * Set the Google Play leaderboard name
	 */
	public void setGoogleLeaderboardName(String name) {
		mGooglePlayProxy.setLeaderboardName(name);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Game Circle Methods
	//////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Initialize the Game Circle connection.
	 */
	public void initGameCircle() {
		mGameCircleProxy.init(mContext, mActivity);
	}
	
	/**
	 * Set the Game Circle leaderboard name
	 */
	@SuppressWarnings("unused")
	public void setGameCircleLeaderboardName(String name) {
		mGameCircleProxy.setLeaderboardName(name);
	}


	//////////////////////////////////////////////////////////////////////////////////////
	// Facebook Methods
	//////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Initialize the Facebook part of HydraSocial
	 */
	@SuppressWarnings("unused")
	public void initFacebook() {
		try {
			mCallbackManager = CallbackManager.Factory.create();
			// The dialogs bind to mActivity as set by setActivity(), which must be called first.
			// They keep that activity afterwards.
			mRequestDialog = new GameRequestDialog(mActivity);
			mRequestDialog.registerCallback(
					mCallbackManager,
					new FacebookCallback<GameRequestDialog.Result>() {
				
				// TODO: Bridge all of this
				@Override
				public void onSuccess(GameRequestDialog.Result result) {
				}

		        @Override
		        public void onCancel() {
		        	// TODO: Pass cancel request back?
		        }

		        @Override
		        public void onError(FacebookException error) {
		        	// TODO: Pass error back
		        }
			});
			
	    	mShareDialog = new ShareDialog(mActivity);
	    	mShareDialog.registerCallback(
	    			mCallbackManager, 
	    			new FacebookCallback<Sharer.Result>() {
	
				@Override
				public void onSuccess(Sharer.Result result) {
					final String id = result.getPostId();
					
					// If completes
					if (id != null) {
						HydraSocial.this.onFacebookPostComplete(id);
						
					// Complete needs to return something
					} else {
						// 1337: Looks like a legacy post was made
						HydraSocial.this.onFacebookPostComplete("1337");
					}
				}
	
		        @Override
		        public void onCancel() {
		        	// cancel = do nothing
		        }
	
		        @Override
		        public void onError(FacebookException error) {
		        	// TODO: If there was an error pass it back
		        }
	    	});
	    	
		} catch (ExceptionInInitializerError e) {
			// On a static-init failure both dialogs are nulled, so the request and share methods
			// skip showing. mCallbackManager may remain set.
			Log.e(APP_TAG, "Error initializing Facebook", e);
			mShareDialog = null;
			mRequestDialog = null;
		}
	}


	public AccessToken getFacebookToken() {
		return AccessToken.getCurrentAccessToken();
	}
	
	public String facebookAccessToken() {
		return getFacebookToken().getToken();
	}
	
	public void facebookInitWithAppID(String appId) {
		mFbAppId = appId;
	}
	
	public void facebookAuthorize() {
		// logs us in without extra permissions and then sends a me request
		facebookAuthorize("");
	}
	
	private void doMeRequest() {
	    Log.d(APP_TAG, "Requesting facebook data.");
	    
	    if (!facebookIsSessionValid()) {
	    	Log.e(APP_TAG, "Invalid token for doMeRequest()");
	    	onFacebookDidNotLogin();
	    	return;
	    }
	    
		/* make the API call */
		GraphRequest request = GraphRequest.newMeRequest(
				getFacebookToken(),
		        new GraphRequest.GraphJSONObjectCallback() {
		            @Override
		            public void onCompleted(JSONObject object, GraphResponse response) {
			            try {
			            	// The members are set before the native calls, so facebookUid() and
			            	// the name getters already return the new values inside those calls.
			            	HydraSocial.this.mUid = object.getString("id");
			            	HydraSocial.this.mFirstName = object.getString("first_name");
			            	HydraSocial.this.mFullName = object.getString("name");
			            	HydraSocial.this.onFacebookReadyToAuth(mUid, getFacebookToken().getToken(), 
			        				 getFacebookToken().getApplicationId());

			            	HydraSocial.this.onFacebookDidLogin(getFacebookToken().getToken());
			            } catch (Exception e) {
			            	// A missing field, or a null object from a failed request, ends up
			            	// here. In that case onFacebookDidNotLogin is called instead of
			            	// onFacebookReadyToAuth and onFacebookDidLogin.
			            	Log.e(APP_TAG, "Could not get facebook info. Error occured in parsing.\nEx: " + e.toString());
			            	HydraSocial.this.onFacebookDidNotLogin();
			            }
		            }
		        }
		);

		Bundle parameters = new Bundle();
		// Asks only for the three fields read in the callback. getString throws if any of them is
		// absent.
		parameters.putString("fields", "id, first_name, name");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	public void facebookAuthorize(String perms) {
	    Log.d(APP_TAG, String.format("facebookAuthorize(%s)", perms));
	    
	    // There are three paths. With no token a fresh login starts. With expired data access the
	    // user is re-authorized. Otherwise the profile is requested directly.
	    if (getFacebookToken() != null) {
		    if (getFacebookToken().isDataAccessExpired()) {
		    	metricSendEvent("facebook_data_expired");
		    	Log.d(APP_TAG, "Facebook data access expired, re-authorizing ...");
		    	
		    	/* request data authorization time */
		    	LoginManager.getInstance().registerCallback(
		    			mCallbackManager, 
		    			new FacebookCallback<LoginResult>() {
		            @Override
		            public void onSuccess(LoginResult loginResults) {
		            	Log.d(APP_TAG, "Successfully re-authorized");
		                doMeRequest();
		            }

		            @Override
		            public void onCancel() {
		            	Log.d(APP_TAG, "canceled re-authorization");
		            	
		            	// Cancelling re-authorization still goes on to the profile request if the
		            	// existing token passes facebookIsSessionValid().
		            	if (facebookIsSessionValid()) {
		            		doMeRequest();
		            	} else {
		            		HydraSocial.this.onFacebookDidNotLogin();
		            	}
		            }

		            @Override
		            public void onError(FacebookException e) {
		            	Log.e(APP_TAG, "Error re-authorizing");
		            	HydraSocial.this.onFacebookDidNotLogin();
		            }
		    	});
		    	LoginManager.getInstance().reauthorizeDataAccess(mActivity);
		    	
		    } else {
		    	// A token that is expired while its data access is not also reaches here.
		    	// doMeRequest() then reports onFacebookDidNotLogin().
		    	doMeRequest();
		    }
	    } else {
	    	LoginManager.getInstance().logInWithReadPermissions(
	    			mActivity, 
	    			splitPermissions(perms));

		    LoginManager.getInstance().registerCallback(
		    		mCallbackManager, 
		    		new FacebookCallback<LoginResult>() {
		        @Override
		        public void onSuccess(LoginResult loginResults) {
	                doMeRequest();
		        }
		
		        @Override
		        public void onCancel() {
		            // Cancel proceeds whenever any token exists, and doMeRequest() then checks
		            // whether it is valid.
		            if (getFacebookToken() != null) {
		                doMeRequest();
		            } else {
		                HydraSocial.this.onFacebookDidNotLogin();
		            }
		        }
		
		        @Override
		        public void onError(FacebookException e) {
		        	Log.e(APP_TAG, "Error logging in to to Facebook.");
		        	HydraSocial.this.onFacebookDidNotLogin();
		        }
		    });
	    }
	}
	
	public void facebookLogout() {
		Log.d(APP_TAG, "facebookLogout");

		LoginManager.getInstance().logOut();
		// The cached profile is cleared before onFacebookDidLogout(), so the native side sees
		// empty values during that call.
		mUid = mFirstName = mFullName = "";
		onFacebookDidLogout();
	}
	
	/**
	 * Shows a game request dialog with only a title and message
	 */
	public void facebookSendAppRequest(String requestTitle, String requestBody) {
	    Log.d(APP_TAG, "facebookSendAppRequest");

		if (!facebookIsSessionValid()) {
	    	Log.e(APP_TAG, "Invalid token for facebookSendAppRequest()");
			return;
		}
		if (mRequestDialog != null) {
			final GameRequestContent content = new GameRequestContent.Builder().setTitle(requestTitle).setMessage(requestBody).build();
			mRequestDialog.show(content);
		}
	}

	/**
	 * Shows a game request dialog; empty or null arguments are left out.
	 * Returns true if the dialog was shown.
	 */
	public boolean facebookSendRequest(String title, String data, String message, boolean toasts) {
	    Log.d(APP_TAG, "facebookSendRequest");

		if (!facebookIsSessionValid()) {
	    	Log.e(APP_TAG, "Invalid token for facebookSendRequest()");
			return false;
		}
				
		// Returns false when the session is invalid or initFacebook() left no dialog.
		if (mRequestDialog != null) {
			GameRequestContent.Builder content = new GameRequestContent.Builder();
			if (title != null && !title.isEmpty()) {
				content.setTitle(title);
			}
			if (data != null && !data.isEmpty()) {
				content.setData(data);
			}
			if (message != null && !message.isEmpty()) {
				content.setMessage(message);
			}
			mRequestDialog.show(content.build());
			return true;
		}
		return false;
	}


	/**
	 * Shorthand to post simply a link
	 */
	public void facebookPostToFeedScraped(String deepLink) {
	    Log.d(APP_TAG, "facebookPostToFeed");
	    
		if (!facebookIsSessionValid()) {
	    	Log.e(APP_TAG, "Invalid token for facebookPostToFeed()");
			return;
		}

		// Attempt to auto assign
		assignPublishPermissions("publish_actions");

		// Nothing is shown if initFacebook() failed or the dialog cannot show link content.
		if (mShareDialog != null && ShareDialog.canShow(ShareLinkContent.class)) {
		    ShareLinkContent linkContent = new ShareLinkContent.Builder()
		            .setContentUrl(Uri.parse(deepLink))
		            .build();
		    mShareDialog.show(linkContent);
		}
	}
	
	/**
	 * Posts an Open Graph "games.celebrate" story through the share dialog
	 */
	public void facebookPostToFeed(
			String link,
		    String pictureUrl,
		    String name,
		    String caption,
		    String description,
		    String actions,
		    boolean isAmazon) {
	    Log.d(APP_TAG, "facebookPostToFeed");
	    
		if (!facebookIsSessionValid()) {
	    	Log.e(APP_TAG, "Invalid token for facebookPostToFeed()");
			return;
		}

		// Attempt to auto assign
		assignPublishPermissions("publish_actions");
		
		// Nothing is shown if initFacebook() failed.
		if (mShareDialog == null) {
			return;
		}
		
		/** create the ShareOpenGraphObject */
		final ShareOpenGraphObject object;
		if (!isAmazon) {
			object = new ShareOpenGraphObject.Builder()
					.putString("og:type", "games.victory")
					.putString("og:url", link)
					.putString("og:title", caption)
					.putString("og:image", pictureUrl)
					.putString("og:description",description)
					.build();
		} else {
			// Amazon builds leave out og:type, and every other property is the same.
			object = new ShareOpenGraphObject.Builder()
					.putString("og:url", link)
					.putString("og:title", caption)
					.putString("og:image",pictureUrl)
					.putString("og:description",description)
					.build();
		}
		
		final ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
				.setActionType("games.celebrate")
				.putObject("victory", object)
				.build();
		
		ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
	    	.setPreviewPropertyName("victory")
	    	.setAction(action)
	    	.build();

		mShareDialog.show(content);
	}

	public void facebookRequestFriendIds() {
	    Log.d(APP_TAG, "facebookRequestFriendIds");
	    
		if (!facebookIsSessionValid()) {
	    	Log.e(APP_TAG, "Invalid token for facebookRequestFriendIds()");
			return;
		}
		
		/* make the API call */
		GraphRequest request = GraphRequest.newMyFriendsRequest(
				getFacebookToken(),
				new GraphRequest.GraphJSONArrayCallback() {
		    		@Override
		    		public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
			            String friendIds = "";

			            try {
				            for (int i = 0; i < jsonArray.length(); i++) {
				                String id = jsonArray.getJSONObject(i).getString("id");
				                // Ids are joined with commas and no trailing comma: ids 11, 22 and
				                // 33 give "11,22,33". An empty list gives "" and still calls back.
				                if (i == jsonArray.length()-1) {friendIds += id;}
				                else {friendIds += (id + ",");}
				            }
				            
				            HydraSocial.this.onFacebookFriendsReadyToSync(facebookUid(), friendIds);
			            } catch (Exception e) {
			            	// Any parse failure, including a null array from a failed request, is
			            	// only logged and skips the native callback.
			            	Log.e(APP_TAG, "Couldn't get friends list. Error occured in parsing.\nEx: " + e.toString());
			            }
		    		}
		});
		
		/* send off the API call */
		request.executeAsync();
	}
	
	
	/**
	 * Activity Result
	 */
	public boolean onActivityResult(int requestCode, final int resultCode, final Intent intent) {
		// Only Google Play receives this result. Facebook results go through authorizeCallback().
		return mGooglePlayProxy.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Set authorization request code
	 */
	public void authorizeCallback(int requestCode, final int resultCode, final Intent intent) {
		Log.d(APP_TAG, String.format("HydraSocial::authorizeCallback(%d, %d)", requestCode, resultCode));
		if(mCallbackManager == null) {
			return;
		}
        // Login, share and request callbacks registered on mCallbackManager fire only once results
        // are forwarded here. Before initFacebook() this does nothing.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Hidden Methods
	//////////////////////////////////////////////////////////////////////////////////////
	
	protected List<String> splitPermissions(String perms) {
		String[] token = perms.isEmpty() ? new String[0] : perms.split(",");
		for (int x = 0; x < token.length; ++x) {
			token[x] = token[x].trim();
		}
		// "a, b" yields ["a", "b"], and an empty string yields an empty list. The returned list
		// is fixed-size.
		return java.util.Arrays.asList(token);
	}
	
	// look to see if user has the appropriate publish permission
	// we'll assume they're logged in
	protected void assignPublishPermissions(String perms) {
		String[] publishPermission = perms.split(",");
		for(int x = 0; x < publishPermission.length; ++x) {
			publishPermission[x] = publishPermission[x].trim();
			Log.d(APP_TAG, "publish permission to add: " + publishPermission[x]);
		}
		
		// Permissions are requested only when at least one is missing. Both callers check
		// facebookIsSessionValid() first, so a current token exists here.
		if (!getFacebookToken().getPermissions().containsAll(Arrays.asList(publishPermission))) {
			Log.d(APP_TAG, "permissions did not exist, adding them");
			LoginManager.getInstance().logInWithPublishPermissions(
					mActivity, 
					Arrays.asList(publishPermission));
		} else {
			Log.d(APP_TAG, "permissions already granted");
		}
	}

	/**
	 * True if session is valid
	 */
	public boolean facebookIsSessionValid() {
		AccessToken token = getFacebookToken();
		// Valid only when a token exists and neither the token nor its data access has expired.
		return (token != null) && !token.isExpired() && !token.isDataAccessExpired();
	}
	
	/**
	 * Return the Facebook UID
	 */
	public String facebookUid() {
		return mUid;
	}

	/**
	 * Return the Facebook first name
	 */
	public String facebookFirstName() {
		return mFirstName;
	}

	/**
	 * Return the Facebook full name
	 */
	public String facebookFullName() {
		return mFullName;
	}
	
	/**
	 * Log simple app events with Facebook Analytics
	 */
	public void logFacebookEvent(String eventName) {
	    // A new logger is created on every call with whatever token is current at that moment.
	    AppEventsLogger logger = AppEventsLogger.newLogger(mContext, mFbAppId, getFacebookToken());
	    logger.logEvent(eventName);
	}
	
	/**
	 * Log app events with Facebook Analytics with a value that can be summed
	 */
	public void logFacebookEvent(String eventName, double valueToSum) {
	    AppEventsLogger logger = AppEventsLogger.newLogger(mContext, mFbAppId, getFacebookToken());
	    logger.logEvent(eventName, valueToSum);
	}
	
	/**
	 * Log app events with Facebook Analytics with string parameters
	 */
	public void logFacebookEvent(String eventName, Map<String, String> params) {
	    Bundle bundle = new Bundle();
	    // Each map entry becomes a string parameter of the event.
	    for (String key : params.keySet()) {
	    	bundle.putString(key, params.get(key));
	    }

	    AppEventsLogger logger = AppEventsLogger.newLogger(mContext, mFbAppId, getFacebookToken());
	    logger.logEvent(eventName, bundle);
	}
	
	/**
	 * Log purchase events with Facebook Analytics
	 */
	public void logFacebookPurchase(double purchaseAmount, String currency) {
		try {
			// BigDecimal.valueOf takes the double's shortest decimal form, so 0.99 stays 0.99.
			final BigDecimal purchaseAmountBigDecimal = BigDecimal.valueOf(purchaseAmount);
	        final Currency transactionCurrency = Currency.getInstance(currency);
	        final AppEventsLogger logger = AppEventsLogger.newLogger(mContext, mFbAppId, getFacebookToken());
	        logger.logPurchase(purchaseAmountBigDecimal, transactionCurrency);
		} catch (NumberFormatException e) {
			Log.e(APP_TAG, "purchaseAmount is invalid (infinite or NaN).");
			Log.d(APP_TAG, "NumberFormatException: " + e.toString());
		} catch (NullPointerException e) {
			Log.e(APP_TAG, "currency is null.");
			Log.d(APP_TAG, "NullPointerException: " + e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(APP_TAG, "currency is not a supported ISO 4217 code.");
			Log.d(APP_TAG, "IllegalArgumentException: " + e.toString());
		}
	}
	
	/**
	 * Send Metrics Event through BBBMetrics, if present
	 */
	protected static void metricSendEvent(String key) {
		try {
			// Loaded by name so that the metrics library stays optional.
			final Class<?> clz = Class.forName("com.dradavex.metrics.BBBMetrics");
			if (clz != null) {
				final Method method = clz.getMethod("logEvent", String.class);
				// logEvent is static, so the receiver argument is ignored. Any failure, including
				// the class being absent, is only logged.
				method.invoke(clz, key);
			}
		} catch (Exception e) {
			Log.e(APP_TAG, "Error calling metrics logEvent()", e);
		}
	}
	
	/**
	 * Send Metrics Event through BBBMetrics, if present
	 */
	protected static void metricSendEvent(String key, String context, String value) {
		try {
			final Class<?> clz = Class.forName("com.dradavex.metrics.BBBMetrics");
			if (clz != null) {
				final Method method = clz.getMethod("logEvent", String.class, String.class, String.class);
				method.invoke(clz, key, context, value);
			}
		} catch (Exception e) {
			Log.e(APP_TAG, "Error calling metrics logEvent()", e);
		}
	}
}
