/*
 * Hosts the game in a full-screen activity. It builds the layout around MyLayout, passes each
 * lifecycle callback to the ad mediator, metrics, social, store and controller helpers, and pauses
 * or resumes the game as the lifecycle and window focus change. Three flags track pause state,
 * audio focus and window focus, and their guards make repeated pause or resume calls do nothing.
 * Incoming intents feed deep links, notification metrics and Facebook request ids, which
 * handleFacebookRequests later resolves through Graph calls and forwards to MyLib. Facebook sends
 * that need a login are cached and replayed from onActivityResult once authorization returns, and
 * runtime permissions are picked from manifest meta-data keyed by an event name.
 */
package com.dradavex.singingmonsters.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradavex.ads.BBBAds;
import com.dradavex.ads.BBBDeepLink;
import com.dradavex.ads.BBBMediator;
import com.dradavex.appsflyer.BBBAppsFlyer;
import com.dradavex.firebase.BBBFirebaseAnalytics;
import com.dradavex.hydra.HydraGoogle;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.hydra.controllers.HydraControllerListener;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.metrics.BBBMetrics;
import com.dradavex.metrics.MetricsHooks;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONObject;

public class MyActivity extends Activity 
{
    /**
     * Root layout inflated from R.layout.main; both the game layout and the ad views are attached
     * to it in onCreate.
     */
    private RelativeLayout mMainLayout;
    /**
     * The game's own view group; every start, stop, pause, resume and destroy of the activity is
     * forwarded to it.
     */
    private MyLayout mView;
    /**
     * False until the first onResume after creation, so that first resume skips
     * HydraControllerListener.onResume while every later one calls it.
     */
    private boolean mStarted = false;
    /**
     * True while the game view is paused; pauseGame and resumeGame check it so overlapping calls
     * from onPause, onResume and focus changes act once. It starts false, so a resumeGame before
     * any pauseGame does nothing.
     */
    private boolean mPaused = false;
    /**
     * True while the window lacks focus; onResume then leaves the game paused until
     * onWindowFocusChanged(true) resumes it.
     */
    private boolean mLostFocus = false;

    /**
     * Created once in onCreate; the same instance goes to both requestAudioFocus and
     * abandonAudioFocus so the release matches the request.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    /**
     * Whether this activity believes it holds audio focus; set by granted requests and releases
     * and by the listener on full loss or gain only.
     */
    private boolean mAudioFocus = false;

    private final String APP_TAG = "libmonsters";

    private Uri lastIntentUri;          // last received intent URI, we save this for processing any requests received from Facebook
    private String requestId;           // request ID received from Facebook currently being handled
    /**
     * -1 means nothing is pending; sendRequestDialog stores 0, sendTorchRequestDialog stores 1,
     * and the replay switch in onActivityResult also accepts 2.
     */
    private int nextFbRequest = -1;             // type of facebook request dialog we want to pop up after authenticating
    private String cachedData = "";             // facebook request data we want to use in a dialog request after authroize

    private float currentVol;   // Volume, for tracking possible device mute events
    /**
     * Volume read on the latest volume key release; compared with currentVol and then copied into
     * it.
     */
    private float newVol;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        Log.d(APP_TAG, "Activity (" + this + ") Created ...");
		
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById, otherwise the lookup finds no layout
        // to attach the game view to.
        setContentView(R.layout.main);
        mMainLayout = findViewById(R.id.layout_main);

        // Applied here once and again each time the window regains focus.
        makeImmersive();

        // The game view is created and attached before BBBAds.init, which receives both the root
        // layout and the game view.
        mView = new MyLayout(this);
        mMainLayout.addView(mView);
        BBBAds.init(this, mMainLayout, mView.getGameView());
        BBBMediator.onCreate();
		// Reset so that the first onResume after this creation counts as the initial resume.
		mStarted = false;

		MetricsHooks.onCreate(savedInstanceState, this);
        
        // Init AppsFlyer
        BBBAppsFlyer.onCreate(this);
        
        // Init Firebase
        BBBFirebaseAnalytics.onCreate(this);
        
        // Set up audio focus callback
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            // Only full loss and full gain change mAudioFocus; any other focus change value is
            // logged and otherwise ignored by the switch.
            public void onAudioFocusChange(int focusChange) {
                Log.d(APP_TAG, String.format("Audio focus changed to %d", focusChange));
                switch (focusChange)
                {
                case AudioManager.AUDIOFOCUS_LOSS:
                    mAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioFocus = true;
                    break;
                }
              }
        };
        
        // The activity is handed to HydraSocial before its Facebook and Google Play init calls
        // that follow.
        HydraSocial.getInstance().setActivity(this);
        HydraSocial.getInstance().initFacebook();
        // Google Play and the leaderboard name are set up only when MyLib reports isAmazon as
        // false.
        if (!MyLib.getInstance().isAmazon())
        {
            HydraSocial.getInstance().initGooglePlay();
            HydraSocial.getInstance().setGoogleLeaderboardName("CgkIvZ_r2qUBEAIQEg");
        }
        HydraControllerListener.init(this);

        // Process the creating intent
        handleIntent(getIntent());

        MyLib.fetchGoogleAdvertisingId(this);
        
        // Baseline for the mute detection in onKeyUp; without it the first volume key release
        // would compare against the default of 0.
        currentVol = MyLib.getInstance().getDeviceVolume();     // Set our volume

        // This is where permission requests start
        requestManifestPermissions("onCreate", 0);              // Get all permissions we want in OnCreate
    }

    /*
     * Method to clean up all components when application is no longer needed
     */
    @Override
    protected void onDestroy()
	{
		Log.d(APP_TAG, "Activity (" + this + ") Destroyed ...\n");
		MetricsHooks.onDestroy();
        HydraControllerListener.onDestroy();
        HydraSocial.getInstance().onDestroy();
		MyLib.getInstance().destroy();
        mView.onDestroy();
        BBBMediator.onDestroy();
        super.onDestroy();
    }

    /*
     * Method to start all components when application comes into view
     */
    @Override
    protected void onStart()
    {
		Log.d(APP_TAG, "Activity (" + this + ") Started ...\n");
        // Local notifications are switched on while the activity is started and off again in
        // onStop.
        HydraSocial.getInstance().setLocalNotificationsActive(true);
		MetricsHooks.onStart();
        BBBMediator.onStart();

        HydraSocial.getInstance().onStart();
        
        // The game view starts just before super.onStart, mirroring onStop, where it stops just
        // before super.onStop.
        mView.onStart();
        
        super.onStart();
    }

    /*
     * Method to pause all components when application is not currently in view
     */
    @Override
    protected void onStop()
    {
		Log.d(APP_TAG, "Activity (" + this + ") Stopped ...\n");
        HydraSocial.getInstance().setLocalNotificationsActive(false);
		MetricsHooks.onStop();
        BBBMediator.onStop();
        mView.onStop();
        super.onStop();
    }

    /*
     * Method to pause all components when application is not longer active
     */
    @Override
    protected void onPause()
    {
        Log.d(APP_TAG, "Activity (" + this + ") Paused ...\n");

        // The game pauses and releases audio focus before the helper libraries are paused.
        pauseGame();
        BBBMediator.onPause();
        MetricsHooks.onPause();
        HydraStore.getInstance().onPause();
        HydraControllerListener.onPause();
        HydraSocial.getInstance().onPause();

        super.onPause();
    }

    /*
     * Method to restart all components when application resumes
     */
    @Override
    protected void onResume()
    {
        // The first resume follows onCreate directly; every later resume follows an onPause and
        // also resumes the controller listener.
        if(!mStarted)
		{
            mStarted = true;
    		Log.d(APP_TAG, "Activity's (" + this + ") Initial Resume ...\n");
		}
		else
		{
            Log.d(APP_TAG, "Activity (" + this + ") Resumed ...\n");
            HydraControllerListener.onResume();
        }

        // If the window has no focus yet, the game stays paused here; onWindowFocusChanged resumes
        // it once focus returns, so the view is not resumed twice.
        if(!mLostFocus)
            resumeGame();
        
        BBBMediator.onResume();
		MetricsHooks.onResume();
        HydraStore.getInstance().onResume();
        HydraSocial.getInstance().onResume();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d(APP_TAG, String.format("onWindowFocusChanged(%b)", hasFocus));
        // Example: focus lost calls pauseGame and sets mLostFocus; an onPause and onResume in
        // between leave it paused; focus regained calls resumeGame and clears mLostFocus.
        if (hasFocus && mLostFocus)
        {
            resumeGame();
        }
        else if (!hasFocus)
        {
            pauseGame();
        }
        // Written after the branch above because that branch must read the previous value.
        mLostFocus = !hasFocus;

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Restores the immersive flags each time focus comes back.
            makeImmersive();
        }
    }

    private void makeImmersive()
    {
        // The immersive sticky mode is used only on KitKat and later; older versions keep the
        // default system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | // window fills entire space
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // nav bar doesn't alter layout
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // status bar doesn't alter layout
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Abandons audio focus and pauses the view only on the first call after a resume; further
     * calls find mPaused set and do nothing.
     */
    private void pauseGame()
    {
        if(!mPaused) {
            abandonAudioFocus();
            mPaused = true;
            mView.onPause();
        }
    }

    /**
     * Counterpart of pauseGame: requests audio focus and then resumes the view, only when
     * currently paused.
     */
    private void resumeGame()
    {
        if(mPaused) {
            requestAudioFocus();
            mPaused = false;
            mView.onResume();
        }
    }

    @Override
    public void onNewIntent(Intent intent) 
    {
        Log.d(APP_TAG, "Activity (" + this + ") onNewIntent(): " + intent);
        // Gets the same processing as the launch intent in onCreate.
        handleIntent(intent);
        
        super.onNewIntent(intent);
    }
    
    /**
     * Called with the launch intent and with every new intent. The data URI is stored only when
     * present, so an intent without data leaves an earlier unhandled URI for
     * handleFacebookRequests.
     */
    private void handleIntent(Intent intent)
    {
        // Keep the URI for any Facebook requests it carries
        if (intent.getData() != null)
        {
            lastIntentUri = intent.getData();
        }
        
        // handleDeepLink runs only when saveDeepLink returns a non-null string.
        String uri = BBBDeepLink.saveDeepLink(intent.getData());       
        if (uri != null)
        {
            BBBDeepLink.handleDeepLink(uri);
        }

        // The source extra picks which open event is logged; the type or id extra goes with it as
        // the value and may be null.
        if("local_notification".equals(intent.getStringExtra("source")))
        {
            BBBMetrics.logEvent("local_notification_open", "type", intent.getStringExtra("type"));
        }

        if("push_notification".equals(intent.getStringExtra("source")))
        {
            BBBMetrics.logEvent("push_notification_open", "id", intent.getStringExtra("id"));
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Log.d(APP_TAG, "MyActivity::onActivityResult() recevied request code: "+ requestCode + "  resultCode: "+ resultCode + "  intent: " + data);
        
        super.onActivityResult(requestCode, resultCode, data);

        // Handlers are tried in order and the first that returns true claims the result, so
        // HydraSocial and HydraGoogle see every request code before the Facebook, store and MyLib
        // branches.
        if(HydraSocial.getInstance().onActivityResult(requestCode, resultCode, data))
        {
            Log.d(APP_TAG, String.format("HydraSocial handled request %d", requestCode));
        }
        else if(HydraGoogle.onActivityResult(requestCode, resultCode, data))
        {
            Log.d(APP_TAG, String.format("HydraGoogle handled request %d", requestCode));
        }
        else if (requestCode == 32665 || FacebookSdk.isFacebookRequestCode(requestCode))
        {
            Log.d(APP_TAG, "Facebook request code " + requestCode);
            
            // Clearing before authorizeCallback means a cancelled login leaves nextFbRequest at
            // -1, so the replay below is skipped.
            if (resultCode == Activity.RESULT_CANCELED)
            {
                clearCachedFbData();
            }
            
            HydraSocial.getInstance().authorizeCallback(requestCode, resultCode, data);
            
            // Example: sendTorchRequestDialog("abc") failed earlier, leaving type 1 and "abc";
            // after login this calls sendTorchRequestDialog("abc"), which clears the cache if the
            // send works or authorizes and caches again if not. An empty cachedData skips the
            // replay even when a type is set.
            if(nextFbRequest != -1 && !cachedData.isEmpty())
            {
                // Send the request that was waiting on authorization
                switch (nextFbRequest)
                {
                // Types 0 and 2 share the generic request dialog; only type 1 uses the torch
                // variant.
                case 0: // Nursery
                case 2: // Breeding
                    sendRequestDialog(cachedData);                 // Show friend selection dialog                            
                    break;
                            
                case 1: // Torch
                    sendTorchRequestDialog(cachedData);            // Show friend selection dialog, sends directly to torch directive
                    break;
                            
                default:
                    Log.w(APP_TAG, "Unknown next FB Request " + nextFbRequest);
                    break; 
                }
            }
        }
        else if (requestCode == 10001 || requestCode == 72678641 || requestCode == 72678642)
        {
            // Store purchase results
            HydraStore.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 271828)
        {
            // Just reached back from audio recording
            MyLib.getInstance().onRecordResult(requestCode, resultCode, data);
        }
        else if (requestCode == 314159)
        {
            // Just reached back from share preview 
            MyLib.getInstance().onPreviewResult(requestCode, resultCode, data);
        }
        else if (requestCode == 602214)
        {
            // Just reached back from sharing
            MyLib.getInstance().onShareResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only forwards to the superclass; the activity itself does nothing on configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        // Both items share group 0, with resume ordered first and exit second.
        menu.add(MENU_GROUP_0, MENU_RESUME, 0, getString(R.string.resume_text));
        menu.add(MENU_GROUP_0, MENU_EXIT, 1, getString(R.string.exit_text));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Resume has no action of its own and exit finishes the activity; false is returned for
        // every item, so normal menu processing continues.
        switch(item.getItemId()) 
        {
            case MENU_RESUME:
                break;
            case MENU_EXIT:
                shutdown();
                break;
        }

        return false;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Catch our volume changes
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || 
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || 
            (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE))
        {
            // Read on every volume key release and compared with the value from the previous
            // release or from onCreate.
            newVol = MyLib.getInstance().getDeviceVolume();
            
            // Example: currentVol 0 and newVol 0.3 logs status "0"; currentVol 0.3 and newVol 0
            // logs status "1"; a change between two non-zero values logs nothing.
            if (currentVol == 0 && newVol > 0)
            {
                // device was muted, now its not
                BBBMetrics.logEvent("device_mute", "status", "0");
            }
            if (newVol == 0 && currentVol > 0)
            {
                // device was un-muted, now its muted
                BBBMetrics.logEvent("device_mute", "status", "1");
            }
            currentVol = newVol;
        }
        
        // The event is always passed on, so volume keys keep their normal effect.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // The mediator gets the first claim on back; otherwise back goes to MyLib as a key
        // release. super.onBackPressed is never called, so back by itself does not finish the
        // activity.
        if(!BBBMediator.onBackPressed())
    	{
            MyLib.getInstance().keyUp(KeyEvent.KEYCODE_BACK);
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Id 0 is the only dialog; any other id gives null.
    	Dialog dialog = null;
    	switch(id) 
    	{
    	case 0:
    		dialog = createExitDialog();
    		break;
    	}
    	return dialog;
    }

    public void showExitDialog()
    {
    	// Through the managed-dialog mechanism, onCreateDialog(0) builds the exit dialog on first
    	// show and the same instance is shown again later.
    	showDialog(0);
    }

    protected Dialog createExitDialog()
    {
    	AlertDialog.Builder builder;
        // Marshmallow and later use the Material light alert theme; older versions use the Holo
        // light theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }

    	// The dialog is not cancelable, so touches outside it and the default back handling do not
    	// close it; the key listener below handles back itself.
    	builder.setMessage(getString(R.string.exit_prompt_text))
    		.setCancelable(false)
    		.setPositiveButton(getString(R.string.exit_prompt_yes), new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				MyActivity.this.shutdown();
    			}
    		})
    		.setNegativeButton(getString(R.string.exit_prompt_no), new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				dialog.cancel();
    			}
    		})
    		.setOnKeyListener(new DialogInterface.OnKeyListener() 
    		{
    			@Override
    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
    			{
    				// Only a back key release is consumed and cancels the dialog; back key down
    				// and all other keys return false so normal handling goes on.
    				boolean ret = true;
    				if (event.getAction() == KeyEvent.ACTION_UP) 
    				{
    					switch(keyCode) 
    					{
    						case KeyEvent.KEYCODE_BACK:
    							dialog.cancel();
    							break;
    
    						default:
    							ret = false;
    							break;
    					}
    				} 
    				else 
    				{
    					ret = false;
    				}
    				return ret;
    			}
    		});
    		return builder.create();
    	}

    /**
     * Only finishes the activity; the teardown happens in the lifecycle callbacks that follow.
     */
    public void shutdown()
    {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Events the controller listener consumes never reach the superclass, so onKeyUp and
        // onBackPressed do not see them.
        return HydraControllerListener.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        // The listener's result is ignored; every motion event also goes on to the superclass.
        HydraControllerListener.dispatchGenericMotionEvent(event);
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Does nothing while focus is believed held. A granted request sets mAudioFocus; a denial
     * leaves it false, so the next resumeGame tries again.
     */
    public void requestAudioFocus()
    {
        if (!mAudioFocus)
        {
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for play back
            int result = am.requestAudioFocus(audioFocusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                Log.d(APP_TAG, "AudioFocus request focus granted");
                mAudioFocus = true;
            }
            else
            {
                Log.d(APP_TAG, String.format("AudioFocus request focus denied (%d)", result));
            }
        }
    }
    
    /**
     * Releases only when focus is believed held; if the release is not granted, mAudioFocus stays
     * true and the next call tries again.
     */
    public void abandonAudioFocus()
    {
        if (mAudioFocus)
        {
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int result = am.abandonAudioFocus(audioFocusListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                Log.d(APP_TAG, "AudioFocus abandon focus granted");
                mAudioFocus = false;
            }
            else
            {
                Log.d(APP_TAG, String.format("AudioFocus abandon focus denied (%d)", result));
            }
        }
    }

    /**
     * Menu ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; the group and
     * the resume item both use the value 0.
     */
    private final static int MENU_GROUP_0 = 0;
    private final static int MENU_RESUME = 0;
    private final static int MENU_EXIT = 1;
    
    // Facebook functionality below

    // Displays the Facebook request dialog, authorizing first if needed
    public void sendRequestDialog(String data) {
        
        // A false result from facebookSendRequest is treated as needing a login: authorization
        // starts and the data is cached with type 0 for onActivityResult to resend. A true result
        // clears any older pending send.
        if(!HydraSocial.getInstance().facebookSendRequest(null, data, "Request message goes here", false))
        {
            HydraSocial.getInstance().facebookAuthorize(); // Store off incase we need to Authorize            
            nextFbRequest = 0; // Next step is to send our request
            cachedData = data; // Store request to send later
        }
        else
        {
            clearCachedFbData();
        }
    }
    
    /**
     * Same flow as sendRequestDialog, but the pending type is 1, so the replay after login goes
     * through the torch dialog.
     */
    public void sendTorchRequestDialog(String data) {
        if(!HydraSocial.getInstance().facebookSendRequest(null, data, "Request message goes here", false))
        {
            HydraSocial.getInstance().facebookAuthorize(); // Store off incase we need to Authorize            
            nextFbRequest = 1; // Next step is to send our request
            cachedData = data; // Store request to send later
        }
        else
        {
            clearCachedFbData();
        }
    }
    
    /**
     * Reads the comma-separated request_ids parameter of the last data URI; for example "111,222"
     * starts two Graph lookups in that order. lastIntentUri is cleared even when the parameter is
     * absent, so each URI is processed at most once.
     */
    public void handleFacebookRequests(){
        if (lastIntentUri != null) {
            String query = lastIntentUri.getQueryParameter("request_ids");
            if (query != null) {
                // Take Queue
                String[] array = query.split(",");
                for (int i = 0; i < array.length; i++) {
                    // requestId holds the id being dispatched and is reset to null after the loop,
                    // while the lookups themselves finish later on their callbacks.
                    requestId = array[i];                    
                    handleFacebookRequestData(requestId);
                }
                requestId = null;
            }          
            lastIntentUri = null;
        }
    }
    
    /**
     * Nothing happens without a current access token, and the id is not retried later because
     * handleFacebookRequests has already cleared the URI.
     */
    private void handleFacebookRequestData(final String inRequestId){
        // Handle StructureId, Username, and IslandId
        
        if (AccessToken.getCurrentAccessToken() != null) {

            // Asynchronous GET of the request object by its id; the callback parses the object and
            // then deletes the request.
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    inRequestId,
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {

                            JSONObject responseJSON = response.getJSONObject();

                            if (responseJSON != null) {
                                try {
                                    // The data field holds a JSON string that is parsed a second
                                    // time. BBBId, IslandId, Username and RequestType are
                                    // required; org.json's getString throws on a missing key,
                                    // which lands in the catch below and forwards nothing.
                                    JSONObject object = new JSONObject(responseJSON.getString("data"));

                                    if (object != null) {
                                        String bbbid = object.getString("BBBId");
                                        String islandid = object.getString("IslandId");
                                        String username = object.getString("Username");
                                        String requestType = object.getString("RequestType");
                                        
                                        // If we given all the data, send it over to process
                                        if(bbbid != null && islandid != null && username != null && requestType != null){
                                            // Type 0 forwards StructureId as "nursery", type 2 as
                                            // "breeding", and type 1 sends structure 0 as "torch";
                                            // other types do nothing. Example: RequestType "2"
                                            // with StructureId "42" calls
                                            // facebookRequestReceived(bbbid, islandid, 42,
                                            // username, "breeding"). Non-numeric ids throw
                                            // NumberFormatException, which is also caught.
                                            switch(Integer.parseInt(requestType)){
                                          
                                                case 0: //NURSERY_REQUEST_TYPE = 0;                                            
                                                    String nurseryid = object.getString("StructureId");
                                                    if(nurseryid != null)
                                                    {
                                                        MyLib.getInstance().facebookRequestReceived(
                                                                Long.parseLong(bbbid),
                                                                Long.parseLong(islandid),
                                                                Long.parseLong(nurseryid),
                                                                username,
                                                                "nursery");
                                                    }
                                                break;

                                                case 1: //TORCH_REQUEST_TYPE = 1;                                            
                                                    MyLib.getInstance().facebookRequestReceived(
                                                        Long.parseLong(bbbid),
                                                        Long.parseLong(islandid),
                                                        0,
                                                        username,
                                                        "torch");
                                                break;
                                          
                                                case 2: //BREEDING_REQUEST_TYPE = 2;
                                                    String pinkyid = object.getString("StructureId");
                                                    if(pinkyid != null)
                                                    {
                                                        MyLib.getInstance().facebookRequestReceived(
                                                                Long.parseLong(bbbid),
                                                                Long.parseLong(islandid),
                                                                Long.parseLong(pinkyid),
                                                                username,
                                                                "breeding");
                                                    }      
                                                break;
                                          
                                                default:
                                                break;
                                            }  
                                        }
                                    } 
                                } 
                                catch (Exception e) {
                                    // Malformed request data is ignored
                                }
                            }
                            
                            // The request has been consumed, remove it from Facebook
                            GraphRequest deleteRequest = GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), inRequestId,
                                    new GraphRequest.Callback() { 
                                        @Override
                                        public void onCompleted(GraphResponse response) { 
                                        }
                                     }
                                );
                            // The delete runs whether or not parsing succeeded, even when the
                            // response had no JSON, so each request is looked up once; its result
                            // is ignored.
                            deleteRequest.executeAsync();                          
                        }
                    }              
                );
            request.executeAsync();
        }
    }
    
    /**
     * Marks that no send is pending; onActivityResult checks both -1 and the empty string before
     * replaying.
     */
    private void clearCachedFbData(){
        nextFbRequest = -1;
        cachedData = "";
    }
    
    // Permissions Logic
    public void requestManifestPermissions(String onSomeEvent, int requestCode) {
        // Requests, in one call, the manifest permissions whose meta-data value equals onSomeEvent
        // and that are not yet granted. Example: meta-data mapping android.permission.RECORD_AUDIO
        // to "onCreate" makes requestManifestPermissions("onCreate", 0) ask for it only while it
        // is ungranted.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            // A first pass counts the matches to size the array, and a second pass fills it.
            int count = 0;
            // Lets see if there are any ungranted, that match our criteria
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            
            // Manifest entries could be null?
            if(info.requestedPermissions == null || ai.metaData == null)
                return;
            
            // Null entries in the requested permissions are skipped.
            for (String permission : info.requestedPermissions) {
                if (permission != null) {
                    // Check the meta-data to see if we want it onCreate
                    Log.d("libmonsters", "Manifest Permission: " + permission);

                    if (ai.metaData.getString(permission) != null && 
                        ai.metaData.getString(permission).equals(onSomeEvent) &&
                        !hasPermission(permission))
                    {
                        count++;                        
                    }
                }
            }
            
            // Now count is the number of ungranted
            // Lets build our String[] of permissions, and request them
            if (count > 0) {
                // The fill pass must use the same filter as the counting pass, or the array would
                // overflow or keep null slots. Example: requested A, B and C, with A and C mapped
                // to the event and C already granted, gives count 1 and requestArray {A}.
                String[] requestArray = new String[count];

                // Reused as the fill index for the second pass.
                count = 0;
                for (String permission : info.requestedPermissions) {
                    if (permission != null && 
                        ai.metaData.getString(permission) != null && 
                        ai.metaData.getString(permission).equals(onSomeEvent)
                        && !hasPermission(permission)) {
                        requestArray[count] = permission;
                        count++;
                    }
                }

                // The request code returns in onRequestPermissionsResult and chooses the branch in
                // handleDeny.
                ActivityCompat.requestPermissions(this, requestArray, requestCode);                
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the package lookup fails; nothing is requested in that case.
            Log.e("libmonsters", "Error trying to get permissions from manifest. Could not find package name.");
        } catch (Exception e) {
            // Any other failure is logged and nothing is requested.
            Log.e("libmonsters", "Error: " + e);
        }
    }

    /**
     * Asks for one permission only when it is not granted yet; the explanation dialogs call it
     * with code 1 when the user chooses allow.
     */
    public void requestUngrantedPermission(String permission, int requestCode){
        Log.d("libmonsters", "requestUngrantedPermission");
        if(!hasPermission(permission)){
            Log.d("libmonsters", "Asking for permission: " + permission);
            ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);                                            
        } else {
            Log.d("libmonsters", permission + " has already been granted.");
        }
    }
    
    public boolean hasPermission(String permission){
        // Goes through ContextCompat, which also works on Android versions without runtime
        // permissions.
        return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
                
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            // Every result is logged to metrics as 1 or 0 under the permission name; only denials
            // go on to handleDeny with the original request code.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {          
                    Log.d("libmonsters", "Permission granted: " + permissions[i]);
                    BBBMetrics.logEvent("request_permission", permissions[i], "1");
                } 
                else {
                    Log.d("libmonsters", "Permission denied: " + permissions[i]);            
                    BBBMetrics.logEvent("request_permission", permissions[i], "0");            
                    handleDeny(permissions[i], requestCode);
                }
            }
        }
    }
        
    /**
     * Under code 0 each listed permission is a no-op and unknown ones are only logged; under code
     * 1 microphone and storage denials show a dialog; any other code is only logged.
     */
    private void handleDeny(String permission, int requestCode){
        // 0 - Requested in onCreate
        // 1 - Voice sharing specific
        if(requestCode == 0){
            switch (permission)
            {
            case "android.permission.ACCESS_COARSE_LOCATION":
                break;
            case "android.permission.READ_PHONE_STATE":
                break;
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                break;
            case "android.permission.READ_EXTERNAL_STORAGE":
                break;
            case "android.permission.GET_ACCOUNTS":
                break;
            case "android.permission.RECORD_AUDIO":
                break;
            default:
                // Just in case, don't crash
                Log.d("libmonsters", "Unexpected request for " + permission + " denied! Hopefully everything will be okay.");
                break;
            }
        } else if(requestCode == 1) {
            // The message starts with the permission-specific text; the settings hint is added
            // only when no rationale is to be shown.
            StringBuilder buff = new StringBuilder();
            
            switch (permission)
            {
            case "android.permission.RECORD_AUDIO":
                buff.append(getString(R.string.microphone_permission_needed));

                // When a rationale should be shown, the dialog's allow button requests the
                // permission again; otherwise only an informational dialog appears.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                {
                    //Show an explanation to the user *asynchronously* -- don't block
                    //this thread waiting for the user's response! After the user
                    //sees the explanation, try again to request the permission.
                    showExplanation(buff.toString(), getString(R.string.allow_permission), getString(R.string.deny_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestUngrantedPermission("android.permission.RECORD_AUDIO", 1);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Cancel everything here
                            Log.d("libmonsters", "Cancelled!");
                        }
                        });
                } else {
                    // On API 23+ (M for mashmellow), if the user checks never show again, we have to notify them there is no way to enable permissions here
                    // So we want to tell them to do it in the Android settings
                    buff.append(" " + getString(R.string.enable_permission));
                    
                    // A single OK button that just closes the dialog; nothing is requested again.
                    AlertDialog.Builder builder = new AlertDialog.Builder( this );
                    builder.setMessage( buff.toString() )
                                .setPositiveButton( getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int id) {
                                    // Cancel the dialog
                                    dialog.cancel();                                                
                                    }
                            });
                    // Create the alert box
                    AlertDialog alertDialog = builder.create();
                    // Show the alert box
                    alertDialog.show();
                }
                break;

            // Same two-way handling as RECORD_AUDIO, with the storage message and a new request
            // for WRITE_EXTERNAL_STORAGE.
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                buff.append(getString(R.string.storage_permission_needed));

                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                {
                    //Show an explanation to the user *asynchronously* -- don't block
                    //this thread waiting for the user's response! After the user
                    //sees the explanation, try again to request the permission.
                    showExplanation(buff.toString(), getString(R.string.allow_permission), getString(R.string.deny_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestUngrantedPermission("android.permission.WRITE_EXTERNAL_STORAGE", 1);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Cancel everything here
                            Log.d("libmonsters", "Cancelled!");
                        }
                        });
                } else {
                    // On API 23+ (M for mashmellow), if the user checks never show again, we have to notify them there is no way to enable permissions here
                    // So we want to tell them to do it in the Android settings
                    buff.append(" " + getString(R.string.enable_permission));
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder( this );
                    builder.setMessage( buff.toString() )
                                .setPositiveButton( getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int id) {
                                    // Cancel the dialog
                                    dialog.cancel();                                                
                                    }
                            });
                    // Create the alert box
                    AlertDialog alertDialog = builder.create();
                    // Show the alert box
                    alertDialog.show();
                }   
                break;
            // Any other permission denied under code 1 is only logged.
            default:
                Log.d("libmonsters", "Unexpected request for " + permission + " denied! Hopefully everything will be okay.");            
            }
        } else {
            Log.d("libmonsters", "Permission request unknown.");
        }
    }
    // To show the explanation dialogue
    private void showExplanation(String message, String option1, String option2, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) { 
        // Not cancelable, so it closes only through one of its two buttons, whose listeners come
        // from the caller.
        new AlertDialog.Builder(this).setMessage(message)
                                     .setPositiveButton(option1, yesListener)
                                     .setNegativeButton(option2, noListener)
                                     .setCancelable(false)
                                     .create()
                                     .show();
    }
    
}
