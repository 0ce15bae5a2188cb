/*
 * Connects game code to Google Sign-In and Play Games services on Android through static methods
 * and static shared state: the host activity, the sign-in client, the signed-in account and an
 * atomic sign-in state. init stores the activity. signIn launches the sign-in screen, and the host
 * must pass its activity results to onActivityResult, which stores the account, moves the state
 * and fires callbacks that are forwarded to HydraSocialGooglePlayServices. The public achievement,
 * leaderboard and video capture methods first check that the account holds the default games
 * scopes. If it does not, they log a warning and return. Each call builds a fresh service client
 * from the stored activity and account, and the methods that change state or reach services are
 * synchronized on the class.
 */
package com.dradavex.hydra;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.VideosClient;
import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

public class HydraGoogle {
	
	/**
	 * Sign-in lifecycle. signIn moves SIGNED_OUT to SIGNING_IN, and the sign-in result in
	 * onActivityResult then sets SIGNED_IN or SIGNED_OUT. signOut moves SIGNED_IN to SIGNING_OUT,
	 * and its completion sets SIGNED_OUT on success or SIGNED_IN again on failure. Only SIGNED_IN
	 * passes checkSignedIn.
	 */
	enum STATE {
		SIGNED_OUT,
		SIGNED_IN,
		SIGNING_OUT,
		SIGNING_IN,
	};

	public final static String APP_TAG = "HydraGoogle";
	
	/**
	 * These codes tag the intents launched here so onActivityResult can tell their results apart.
	 * They must differ from each other and from the host activity's own codes, because any
	 * matching code is reported as handled.
	 */
	public final static int RC_SIGN_IN = 20020;
	public final static int RC_REQ_PERM = 20021;
	public final static int RC_VIDEO_CAPTURE = 20023;
	public final static int RC_SHOW_ACHIEVEMENTS = 20024;
	public final static int RC_SHOW_LEADERBOARD = 20025;

	/**
	 * Replaced by each signIn and used by signOut, so signOut acts on the client from the sign-in
	 * that reached SIGNED_IN.
	 */
	protected static GoogleSignInClient _client;
	/**
	 * Set from a successful sign-in or permission result, and null after sign-out or a failed or
	 * cancelled sign-in. Every per-call service client and hasPermissions check reads it.
	 */
	protected static GoogleSignInAccount _account;
	/**
	 * Atomic so that compareAndSet in signIn and signOut lets only one transition start. It also
	 * lets the sign-out completion listener, which runs after signOut has returned and so outside
	 * the class lock, set the state.
	 */
	protected static AtomicReference<STATE> _state = new AtomicReference<STATE>(STATE.SIGNED_OUT);

	/**
	 * Assigned only by init, which rejects null, so once set it never returns to null. It is the
	 * context for every client and the launcher of every intent.
	 */
	protected static Activity _activity;
	
  //###########################################################################
  // Tests
  //###########################################################################

	public static void test1() {
		Log.d(APP_TAG, ">>>> TEST 1");
		// Asks for the games sign-in options plus the drive app-folder scope. This only takes
		// effect from SIGNED_OUT.
		signIn(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, driveAppFolderScopes());
	}

	public static void test2() {
		Log.d(APP_TAG, ">>>> TEST 2");
		showLeaderboard("YOUR_LEADERBOARD_ID");
	}

	public static void test3() {
		Log.d(APP_TAG, ">>>> TEST 3");
		signOut();
	}
	
  //###########################################################################
  // Checks
  //###########################################################################
	
	public static void checkAccount() {
		Log.d(APP_TAG, "Checking Google Play Sign-in status ...");
		// Each check logs its own warning, so accounts are printed only when an activity is set
		// and the state is SIGNED_IN. The library's cached last account is printed next to the one
		// held here so the two can be compared.
		if ( checkInitialized() && checkSignedIn() ) {
		    Log.d(APP_TAG, "Last Account:");
		    printAccount(GoogleSignIn.getLastSignedInAccount(_activity));
		    Log.d(APP_TAG, "Current Account:");
		    printAccount(_account);
		}
	}

  //###########################################################################
  // Profile
  //###########################################################################

	public static synchronized boolean isProfileAvailable() {
		// True only when initialized, SIGNED_IN, and the account grants all the basic sign-in
		// scopes. While signing in or out it returns false.
		return hasPermissions(defaultScopes());
	}

  //###########################################################################
  // Game Services
  //###########################################################################

	public static synchronized boolean isPlayGamesAvailable() {
		return hasPermissions(defaultGamesScopes());
	}

	/**
	 * The drive scope is not part of the games options, so it is granted only when asked for, as
	 * test1 or requestPermissions do.
	 */
	public static synchronized boolean isDriveAvailable() {
		return hasPermissions(driveAppFolderScopes());
	}

	public static synchronized  void showAchievements() {
		Log.d(APP_TAG, "Starting show Achievemets ...");

		// This gate also fails when the class is uninitialized or not signed in, because
		// hasPermissions checks those first. The caller gets no error, only a log line.
		if (!hasPermissions(defaultGamesScopes())) {
			Log.w(APP_TAG, "User does not have permissions to show Achievements");
			return;
		}
		
		// The achievements screen opens once the intent task succeeds. Its result comes back
		// through onActivityResult under RC_SHOW_ACHIEVEMENTS, so the host must forward results.
		getAchievementsClient().getAchievementsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						try {
							_activity.startActivityForResult(intent, RC_SHOW_ACHIEVEMENTS);
							Log.d(APP_TAG, "Started achievement activity");
						} catch ( ActivityNotFoundException e) {
							Log.e(APP_TAG, "Unable to start achievement activty: ", e);
						}
					}
				});
	}

	/**
	 * steps is passed through unchecked. An empty or null id is rejected before the permission
	 * check.
	 */
	public static synchronized  void incrementAchievement(String customId, int steps) {
		if ( customId == null || customId.isEmpty() ) {
			Log.e(APP_TAG, "Invalid Achievement id");
			return;
		}
		final String id = customId;
		Log.d(APP_TAG, String.format("Incrementing Achievement '%s' by %d ...", id, steps));
		
		if (!hasPermissions(defaultGamesScopes())) {
			Log.w(APP_TAG, "User does not have permissions to unlock Achievements");
			return;
		}
		
		// The task's Boolean reports whether this increment unlocked the achievement. Only then
		// does onGooglePlayAchievement fire, so the callback marks unlocks, not every increment.
		getAchievementsClient().incrementImmediate(id, steps)
				.addOnSuccessListener(new OnSuccessListener<Boolean>() {
					@Override
					public void onSuccess(Boolean unlocked) {
						if ( unlocked ) {
							Log.d(APP_TAG, String.format("Achievement '%s' incremented and unlocked", id));
							onGooglePlayAchievement(id);
						} else {
							Log.d(APP_TAG, String.format("Achievement '%s' incremented", id));
						}
					}
				});
	}

	public static synchronized  void unlockAchievement(String customId) {
		if ( customId == null || customId.isEmpty() ) {
			Log.e(APP_TAG, "Invalid Achievement id");
			return;
		}
		final String id = customId;
		Log.d(APP_TAG, String.format("Unlocking Achievement '%s' ...", id));

		if (!hasPermissions(defaultGamesScopes())) {
			Log.w(APP_TAG, "User does not have permissions to unlock Achievements");
			return;
		}

		// Unlike incrementAchievement, the callback fires on each successful unlock call.
		getAchievementsClient().unlockImmediate(id)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void v) {
						Log.d(APP_TAG, String.format("Achievement '%s' unlocked", id));
						onGooglePlayAchievement(id);
					}
				});
	}
	
	/**
	 * A new client is built per call from the current activity and account. Callers pass the
	 * permission gate first, which needs SIGNED_IN.
	 */
	protected static AchievementsClient getAchievementsClient() {
		return Games.getAchievementsClient(_activity, _account);
	}

	public static synchronized  void showLeaderboard(String leaderboardId) {
		if ( leaderboardId == null || leaderboardId.isEmpty() ) {
			Log.e(APP_TAG, "Invalid Leaderboard id");
			return;
		}
		Log.d(APP_TAG, "Starting show Leaderboard ...");

		if (!hasPermissions(defaultGamesScopes())) {
			Log.w(APP_TAG, "User does not have permissions to show Leaderboard");
			return;
		}
		
		// The leaderboard screen's result returns under RC_SHOW_LEADERBOARD and is only logged
		// there.
		getLeaderboardsClient().getLeaderboardIntent(leaderboardId)
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						try {
							_activity.startActivityForResult(intent, RC_SHOW_LEADERBOARD);
							Log.d(APP_TAG, "Started leaderboard activity");
						} catch ( ActivityNotFoundException e) {
							Log.e(APP_TAG, "Unable to start leaderboard activty: ", e);
						}
					}
				});
	}

	public static synchronized  void submitLeaderboardScore(String leaderboardId, long score) {
		if ( leaderboardId == null || leaderboardId.isEmpty() ) {
			Log.e(APP_TAG, "Invalid Leaderboard id");
			return;
		}
		Log.d(APP_TAG, "Submitting Leaderboard score ...");

		if (!hasPermissions(defaultGamesScopes())) {
			Log.w(APP_TAG, "User does not have permissions to submit score to Leaderboard");
			return;
		}
		
		// Nothing observes completion here, so the caller does not learn whether the score was
		// stored.
		getLeaderboardsClient().submitScore(leaderboardId, score);
	}
	
	protected static LeaderboardsClient getLeaderboardsClient() {
		return Games.getLeaderboardsClient(_activity, _account);
	}
	
  //###########################################################################
  // Video Capture
  //###########################################################################

	public static synchronized  void startVideoCapture() {
		Log.d(APP_TAG, "Starting video capture ...");

		if (!hasPermissions(defaultGamesScopes())) {
			Log.w(APP_TAG, "User does not have permissions to start Video Capture");
			return;
		}
		
		// This is a two-step chain: read the capture state, and only if the overlay is hidden
		// fetch and launch the overlay intent. Its result arrives under RC_VIDEO_CAPTURE, where
		// RESULT_OK registers the state listener.
		getVideosClient().getCaptureState()
			.addOnSuccessListener(new OnSuccessListener<CaptureState>() {
				@Override
				public void onSuccess(CaptureState state) {
					if (state.isOverlayVisible()) {
						Log.d(APP_TAG, "Capture overlay already visible");
					} else {
						getVideosClient().getCaptureOverlayIntent()
							.addOnSuccessListener(new OnSuccessListener<Intent>() {
								@Override
								public void onSuccess(Intent intent) {
									try {
										_activity.startActivityForResult(intent, RC_VIDEO_CAPTURE);
										Log.d(APP_TAG, "Started video capture activity");
									} catch ( ActivityNotFoundException e) {
										Log.e(APP_TAG, "Unable to start video capture activty: ", e);
									}
								}
							});
					}
				}
			});
	}

	protected static boolean isCaptureOverlayVisible() {
		// Blocks on the task with Tasks.await, which the library rejects on the main thread, so
		// this must run on a background thread. It returns false when permission is missing, the
		// task fails or the wait is interrupted.
		boolean visible = false;
		
		if (!hasPermissions(defaultGamesScopes())) {
			Log.w(APP_TAG, "User does not have permissions to check Video Capture");
			return visible;
		}
		
		try {
			CaptureState captureState = Tasks.await(getVideosClient().getCaptureState());
			visible = captureState.isOverlayVisible();
		} catch ( ExecutionException e ) {
			Log.e(APP_TAG, "Error getting capture state", e);
		} catch ( InterruptedException e ) {
			Log.e(APP_TAG, "Error getting capture state", e);
		}
		return visible;
	}
	
	protected static VideosClient getVideosClient() {
		return Games.getVideosClient(_activity, _account);
	}

	protected static void listenVideoCapture() {
		// Called from onActivityResult after a successful capture start. The listener only logs
		// the four known overlay states and ignores any other value.
		Log.d(APP_TAG, "Listening to video capture ...");
		if (checkInitialized() && checkSignedIn())
			getVideosClient().registerOnCaptureOverlayStateChangedListener(new VideosClient.OnCaptureOverlayStateListener() {
				@Override
				public void onCaptureOverlayStateChanged(int state) {
					switch (state) {
					case VideosClient.CAPTURE_OVERLAY_STATE_CAPTURE_STARTED:
						Log.d(APP_TAG, "Video capture state set to CAPTURE_OVERLAY_STATE_CAPTURE_STARTED");
						break;
					case VideosClient.CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED:
						Log.d(APP_TAG, "Video capture state set to CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED");
						break;
					case VideosClient.CAPTURE_OVERLAY_STATE_SHOWN:
						Log.d(APP_TAG, "Video capture state set to CAPTURE_OVERLAY_STATE_SHOWN");
						break;
					case VideosClient.CAPTURE_OVERLAY_STATE_DISMISSED:
						Log.d(APP_TAG, "Video capture state set to CAPTURE_OVERLAY_STATE_DISMISSED");
						break;
					default:
						break;
					}
				}
			});
	}
		
  //###########################################################################
  // Helpers
  //###########################################################################
	
	protected static String getPlayerId() {
		// Blocks until the player id arrives, so like isCaptureOverlayVisible it must run off the
		// main thread. Any failure, including an interrupted wait, yields the empty string.
		try {
			return Tasks.await(Games.getPlayersClient(_activity, _account).getCurrentPlayerId());
		} catch (ExecutionException e) {
			Log.e(APP_TAG, "Error getting player id", e);
		} catch (InterruptedException e) {
			Log.e(APP_TAG, "Error getting player id", e);
		} catch (Exception e) {
			Log.e(APP_TAG, "Error getting player id", e);
		}
		return "";
	}

  //###########################################################################
  // Initialization and Sign-in
  //###########################################################################

	public static synchronized  void init(Activity activity) {
		// Methods that call checkInitialized do nothing until this has run once with a host
		// activity.
		Log.d(APP_TAG, "Initializing ...");
		
		if ( activity == null ) {
			throw new NullPointerException("Null activity");
		}
		
		// The latest activity wins: a recreated host activity replaces the destroyed one, so every
		// client and intent launch uses the activity that receives the results.
		if ( activity != _activity ) {
			_activity = activity;
		}
	}
	
	public static synchronized void signIn(GoogleSignInOptions mainScope, Scope[] extraScopes) {
		// mainScope and extraScopes may each be null: createClient then starts from empty options
		// or adds nothing. Sign-in only finishes when the host forwards the RC_SIGN_IN result;
		// until then the state stays SIGNING_IN.
		Log.d(APP_TAG, "Signing in with options ...");

		if (!checkInitialized())
			return;
		
		// A call in SIGNING_IN, SIGNED_IN or SIGNING_OUT is logged and ignored, so a repeated call
		// cannot launch a second sign-in screen.
		if ( !_state.compareAndSet(STATE.SIGNED_OUT, STATE.SIGNING_IN) ) {
			Log.w(APP_TAG, "Not Signed-out");
			return;
		}

		try {
			_client = createClient(mainScope, extraScopes);
			_activity.startActivityForResult(_client.getSignInIntent(), RC_SIGN_IN);			
		} catch ( ActivityNotFoundException e) {
			Log.e(APP_TAG, "Unable to start sign-in activty: ", e);
			_state.set(STATE.SIGNED_OUT);
			onGooglePlayDidFail();
		}
	}

	public static synchronized void signOut() {
		Log.d(APP_TAG, "Signing out ...");

		if (!checkInitialized())
			return;
		
		// Only a signed-in user can start a sign-out. Calls in any other state are logged and
		// dropped.
		if ( !_state.compareAndSet(STATE.SIGNED_IN, STATE.SIGNING_OUT) ) {
			Log.w(APP_TAG, "Not Signed-in");
			return;
		}
		
		_client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if ( task.isSuccessful() ) {
					_account = null;
					_state.set(STATE.SIGNED_OUT);
					Log.d(APP_TAG, "Sign-out successful");
					onGooglePlayDidLogout();
				} else {
					// On failure both the state and _account are kept, so game calls keep working
					// and signOut can be retried.
					_state.set(STATE.SIGNED_IN);
					Log.d(APP_TAG, "Sign-out unsuccessful");					
				}
			}
		});
	}
	
	protected static GoogleSignInClient createClient(GoogleSignInOptions mainScope, Scope[] extraScopes) {

	    // Copy builder and add additional scopes
		GoogleSignInOptions.Builder builder = null;
		if ( mainScope != null ) {
			builder = new GoogleSignInOptions.Builder(mainScope);
		} else {
			builder = new GoogleSignInOptions.Builder();
		}
		
		if ( extraScopes != null ) {
			for ( Scope scope : extraScopes ) {
				builder.requestScopes(scope);
			}
		}
		
		// Create Google Sign In client
		GoogleSignInOptions gso = builder.build();
		
		// Check scopes
		Scope[] scopes = gso.getScopeArray();
		// This check only logs. A client is built even when no scope was requested.
		if ( scopes != null && scopes.length > 0 ) {
			Log.d(APP_TAG, "Requesting Scopes:");
			printScopes(scopes);		
		} else {
			Log.w(APP_TAG, "No Scopes requested ...");
		}
		
		return GoogleSignIn.getClient(_activity, gso);
	}
	
  //###########################################################################
  // Permissions
  //###########################################################################
	
	public static synchronized boolean hasPermissions(String firstScopeName, String... otherScopeNames) {
		// The first name is a separate parameter so at least one scope is given. For example,
		// hasPermissions(a, b) builds [Scope(a), Scope(b)] and hands it to the array overload.
		ArrayList<Scope> scopeList = new ArrayList<>();

		scopeList.add(new Scope(firstScopeName));
		for (String scopeName : otherScopeNames) {
			scopeList.add(new Scope(scopeName));
		}

		return hasPermissions(scopeList.toArray(new Scope[0]));
	}

	public static synchronized boolean hasPermissions(Scope[] scopes) {
		// The account is not consulted unless initialized and SIGNED_IN, so during SIGNING_OUT
		// every gated call is refused even though _account is still set.
		return checkInitialized() && checkSignedIn() ? GoogleSignIn.hasPermissions(_account, scopes) : false;
	}
	
	public static synchronized void requestPermissions(Scope[] scopes) {
		// Behaviour depends on the state. When SIGNED_IN with missing scopes, it launches the
		// grant flow under RC_REQ_PERM. When SIGNED_OUT, it starts a sign-in asking for just these
		// scopes. In SIGNING_IN or SIGNING_OUT it only logs.
		Log.d(APP_TAG, "Requesting permissions ... ");

		// scopes must not be null, since printScopes wraps it with Arrays.asList, which throws on
		// a null array.
		printScopes(scopes);
		
		if ( checkInitialized() ) {
			if ( _state.get() == STATE.SIGNED_IN ) {
				if (hasPermissions(scopes)) {
					Log.d(APP_TAG, "Requested permissions already available");
				} else {
					// Request permissions
		    		GoogleSignIn.requestPermissions(
							_activity, // your activity
							RC_REQ_PERM,
							_account,
							scopes);
				}
			} else if ( _state.get() == STATE.SIGNED_OUT ) {
				Log.d(APP_TAG, "Attempting to sign-in user with requested permissions");
				// The outcome arrives as an RC_SIGN_IN result, like any other sign-in.
				signIn(null, scopes);
			} 
		}
	}
	
	public static synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// The host should forward each result here. The return value is true for the five codes
		// above whatever the result code, and false otherwise so the host can handle its own
		// codes.
		boolean handled = false;
		
		// The state is set directly from the outcome, not by compareAndSet, so a sign-in result
		// settles the state whatever it was.
		if (requestCode == RC_SIGN_IN) {
		    Log.d(APP_TAG, String.format("Sign-in Result: Got request code %d, result code %d with data %s", requestCode, resultCode, data == null ? "null" : data.toString()));
		    if (resultCode == Activity.RESULT_OK) {
		    	try {
				    // The Task returned from this call is always completed, no need to attach a listener.
				    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				    // getResult throws ApiException when the intent carries a failed sign-in,
				    // which sends control to the failure branch below.
				    _account = task.getResult(ApiException.class);
					_state.set(STATE.SIGNED_IN);
					Log.d(APP_TAG, "Sign-in successful");
					onGooglePlayDidLogin();
				} catch (ApiException e) {
					_account = null;
					_state.set(STATE.SIGNED_OUT);
				    Log.e(APP_TAG, "Sign-in Failed: " + e.getStatusCode());
					onGooglePlayDidFail();
				}
		    } else {
				_account = null;
				_state.set(STATE.SIGNED_OUT);
		    	Log.d(APP_TAG, "Sign-in canceled");
				onGooglePlayDidFail();
		    }
			handled = true;
		} else if (requestCode == RC_REQ_PERM) {
		    Log.d(APP_TAG, String.format("Request Permisison Result: Got request code %d, result code %d with data %s", requestCode, resultCode, data == null ? "null" : data.toString()));
		    // On success the account comes back holding the granted scopes; the state does not change.
		    if (resultCode == Activity.RESULT_OK) {
		    	Log.d(APP_TAG, "Request permissions successful");
		    	try {
		    		// If this throws, _account keeps its earlier value, so hasPermissions keeps
		    		// reporting the scopes held before the request.
		    		_account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
		    	} catch (ApiException e) {
		    		Log.e(APP_TAG, "Request permissions failed: " + e.getStatusCode());
		    	}
		    } else {
		    	Log.d(APP_TAG, "Request permissions canceled");
		    }
			handled = true;
		} else if (requestCode == RC_VIDEO_CAPTURE) {
			Log.d(APP_TAG, String.format("Video Capture Result: Got request code %d, result code %d with data %s", requestCode, resultCode, data == null ? "null" : data.toString()));
		    if (resultCode == Activity.RESULT_OK) {
		    	Log.d(APP_TAG, "Video capture start successful");
		    	// The state listener is registered only after the overlay was started
		    	// successfully.
		    	listenVideoCapture();
		    } else {
		    	Log.d(APP_TAG, "Video capture start canceled");
		    }
		    handled = true;
		} else if (requestCode == RC_SHOW_ACHIEVEMENTS) {
			// The achievements and leaderboard screens need nothing back. Their results are marked
			// handled without reading resultCode.
			Log.d(APP_TAG, String.format("Show Achievements Result: Got request code %d, result code %d with data %s", requestCode, resultCode, data == null ? "null" : data.toString()));
			handled = true;
		} else if (requestCode == RC_SHOW_LEADERBOARD) {
			Log.d(APP_TAG, String.format("Show Leaderboard Result: Got request code %d, result code %d with data %s", requestCode, resultCode, data == null ? "null" : data.toString()));
			handled = true;
		}
		return handled;
	}
	
	//###########################################################################
	// Callbacks
	//###########################################################################
	
	protected static void onGooglePlayDidLogin() {
    	// Each callback logs and forwards to the HydraSocialGooglePlayServices method of the same
    	// name. onGooglePlayDidLogin runs after the state is SIGNED_IN, so its handlers can
    	// already use the gated game calls.
    	Log.d(APP_TAG, "Calling onGooglePlayDidLogin()");
    	HydraSocialGooglePlayServices.onGooglePlayDidLogin();
	}

	protected static void onGooglePlayDidLogout() {
    	Log.d(APP_TAG, "Calling onGooglePlayDidLogout()");
    	HydraSocialGooglePlayServices.onGooglePlayDidLogout();
	}

	protected static void onGooglePlayDidFail() {
    	Log.d(APP_TAG, "Calling onGooglePlayDidFail()");
    	HydraSocialGooglePlayServices.onGooglePlayDidFail();
	}

	protected static void onGooglePlayRefresh() {
    	Log.d(APP_TAG, "Calling onGooglePlayRefresh()");
    	HydraSocialGooglePlayServices.onGooglePlayRefresh();
	}
	
	protected static void onGooglePlayAchievement(String achievementId) {
    	Log.d(APP_TAG, String.format("Calling onGooglePlayAchievement(%s)", achievementId));
    	HydraSocialGooglePlayServices.onGooglePlayAchievement(achievementId);
	}
	
	protected static void onGoogleDriveData(String data, int error) {
    	Log.d(APP_TAG, String.format("Calling onGoogleDriveData(%s, %d)", data, error));
    	HydraSocialGooglePlayServices.onGoogleDriveData(data, error);
	}

	//###########################################################################
	// Option Getters
	//###########################################################################

	protected static Scope[] defaultScopes() {
		// These scope sets feed hasPermissions. The games set taken from the games sign-in options
		// gates the public achievement, leaderboard and video capture methods.
		return GoogleSignInOptions.DEFAULT_SIGN_IN.getScopeArray();
	}

	protected static Scope[] defaultGamesScopes() {
		return GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray();
	}

	protected static Scope[] driveAppFolderScopes() {
		// A new one-element array holding only the app-data folder scope is built on each call.
		return new Scope[]{ new Scope("https://www.googleapis.com/auth/drive.appdata") };
	}
	
	//###########################################################################
	// Getters
	//###########################################################################

	public static boolean isAvailable() {
		// Needs only init, not sign-in. Any availability code other than SUCCESS, including ones
		// that ask for a services update, gives false.
		boolean available = false;
    	Log.d(APP_TAG, "Checking Google Play availability ...");

    	if (checkInitialized()) {
			int googlePlayServicesAvailabilityCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_activity.getApplicationContext());
	    	switch(googlePlayServicesAvailabilityCode) {
	    	case ConnectionResult.SUCCESS:
		    	Log.d(APP_TAG, "Google Play available");
		    	available = true;
	    		break;
	    	default:
		    	Log.w(APP_TAG, "Google Play not available");
	    		break;
	    	}
    	}
    	
    	return available;
	}
	
	public static boolean initialized() {
		// Becomes true at the first init and stays true, since _activity is never cleared.
		return _activity != null;
	}

	public static boolean signedIn() {
		// Reads the state alone, so SIGNING_IN and SIGNING_OUT both count as not signed in.
		return _state.get() == STATE.SIGNED_IN;
	}
	
	public static void printLastAccount() {
		if ( checkInitialized() ) {
			// This reads the library's cached account, independent of _state, so it can print an
			// account while this class is signed out.
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_activity);
			if ( account == null ) {
				Log.w(APP_TAG, "Unable to get last signed in account");
			} else {
				Log.d(APP_TAG, "Got Last signed in account");
				printAccount(account);
			}
		}
	}

	public static void checkPermissions() {
		if ( checkInitialized() && checkSignedIn() ) {			
			// Each check also requires SIGNED_IN, which the guard above already ensured. The
			// results are logged next to the scopes that were tested.
			boolean defaultPermissionsGranted = hasPermissions(defaultScopes());
			boolean defaultGamesPermissionsGranted = hasPermissions(defaultGamesScopes());
			boolean driveAppFolderPermissionsGranted = hasPermissions(driveAppFolderScopes());

			Log.d(APP_TAG, String.format("User %s default scope permissions", defaultPermissionsGranted ? "HAS" : "does NOT have"));
		 	printScopes(defaultScopes());
			Log.d(APP_TAG, String.format("User %s default games scope permissions", defaultGamesPermissionsGranted ? "HAS" : "does NOT have"));			
			printScopes(defaultGamesScopes());
			Log.d(APP_TAG, String.format("User %s drive appfolder scope permissions", driveAppFolderPermissionsGranted ? "HAS" : "does NOT have"));			
			printScopes(driveAppFolderScopes());
		}
	}
	
	//###########################################################################
	// Checks
	//###########################################################################
	
	protected static boolean checkInitialized() {
		// Same test as initialized(), but logs a warning on failure, for use as a guard.
		boolean result = false;
		
		if ( !initialized() ) {
			Log.w(APP_TAG, "Not initialized");
		} else {
			result = true;
		}
		
		return result;
	}

	protected static boolean checkSignedIn() {
		// Same test as signedIn(), but logs a warning on failure.
		boolean result = false;

		if ( !signedIn() ) {
			Log.w(APP_TAG, "Not signed-in");
		} else {
			result = true;
		}
		
		return result;
	}

	//###########################################################################
	// Printers
	//###########################################################################

	protected static void printAccount(GoogleSignInAccount account) {
		// A null account is logged instead of dereferenced, since getLastSignedInAccount can
		// return null.
		if ( account == null ) {
			Log.d(APP_TAG, "Account is null");
		} else {
			Log.d(APP_TAG, "Account info:");
			Account acc = account.getAccount();
			Log.d(APP_TAG, "\tAccount: " + acc);
			Log.d(APP_TAG, "\tDisplay Name: " + account.getDisplayName());
			Log.d(APP_TAG, "\tEmail: " + account.getEmail());
			Log.d(APP_TAG, "\tFamily Name: " + account.getFamilyName());
			Log.d(APP_TAG, "\tGiven Name: " + account.getGivenName());
			Log.d(APP_TAG, "\tId: " + account.getId());
			// The token itself is a credential and is never written to the log
			Log.d(APP_TAG, "\tId Token: " + (account.getIdToken() == null ? "null" : "<redacted>"));
			Log.d(APP_TAG, "\tHash Code: " + account.hashCode());
			Set<Scope> scopes = account.getGrantedScopes();
			// The granted set goes to the Collection overload, so an account with no grants prints
			// "No Scopes".
			printScopes(scopes);
		}
	}
	
	protected static void printScopes(Scope[] scopes) {
		// Arrays.asList wraps the array without copying it.
		printScopes(Arrays.asList(scopes));
	}
	
	protected static void printScopes(Collection<Scope> scopes) {
		// The header line shows whether any scopes exist, then each scope is printed on its own
		// line using its toString form.
		Log.d(APP_TAG, String.format("\t%s", scopes.size() > 0 ? "Scopes:" : "No Scopes"));			
		for ( Scope scope : scopes ) {
			Log.d(APP_TAG, String.format("\t\t%s", scope));			
		}
	}
	
}
