/*
 * Connects a native game layer to Google Play Games and Drive through one GoogleApiClient kept in
 * static fields. The constructor stores the context and activity and becomes the singleton;
 * onStart and connect call init, which builds the client from manifest meta-data and reconnects.
 * The connection callbacks keep the shared `connected` and `mInSignInFlow` flags current and, when
 * the attempt was forced, tell native code through the native callbacks. The static entry points
 * for achievements, leaderboards, events, Drive files and video capture check the singleton and
 * the cached `connected` flag before acting. Activity results come back in through
 * onActivityResult, and Drive reads report through onGoogleDriveData with an error code.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.VideosClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.video.Videos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

public class HydraSocialGooglePlayServices  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Static and shared by every caller, so the most recently constructed instance decides which
	 * context and activity all later calls use.
	 */
	protected static Context mContext;
	protected static Activity mActivity;
	/**
	 * Null until the constructor runs; isValid tests it, so every static entry point does nothing
	 * before construction.
	 */
	private static HydraSocialGooglePlayServices mGPS;

    protected static String APP_TAG = "HydraSocialGooglePlayServices";


	/**
	 * Snapshot set only by the reloadAchievements callback; stays null until the first successful
	 * load, and getAchieve searches it.
	 */
	protected static AchievementBuffer mAchievements;
    /**
     * Built once, lazily, by init; the constructor resets it to null so the next init builds a
     * client with the new instance as its callbacks.
     */
    protected static GoogleApiClient mGamesClient;

	/**
	 * Cached connection state, refreshed by checkConnection and the connection callbacks; most
	 * static methods read it without asking the client again.
	 */
	protected static boolean connected = false;
	/**
	 * True from the moment init starts a reconnect until a callback or gotSignInResponse clears
	 * it; it stops a second reconnect and blocks disconnect during sign-in.
	 */
	protected static boolean mInSignInFlow = false;
	/**
	 * True when the latest init came from connect or a successful sign-in; only then are
	 * resolutions attempted and login or logout passed to native code.
	 */
	protected static boolean forceLogin = false;
	protected static boolean triedToResolveAvailable = false; 
    /**
     * Capture overlay state, written by the initListener listener and by onActivityResult, read by
     * the query methods further down.
     */
    protected static boolean showingOverlay = false;
    protected static boolean recording = false;
    protected static boolean enableRecordButton = true;

    /**
     * Empty means no leaderboard chosen, and both setLeaderboard and showLeaderboard then return
     * early.
     */
    protected static String lbName = "";

	/**
	 * Request codes that onActivityResult uses to tell results apart; REQUEST_SIGNIN is also given
	 * to the sign-in resolution activity.
	 */
	public static int REQUEST_ACHIEVEMENTS    = 56561;
	public static int REQUEST_LEADERBOARD     = 56562;
	public static int REQUEST_SIGNIN          = 56563;
    public static int ERROR_SIGNIN            = 56564;
    public static int ERROR_AVAILABLE         = 56565;
	public static int REQUEST_CAPTURE         = 56566;
	
	public static HydraSocialGooglePlayServices getInstance()
	{
		return mGPS;
	}
	private static boolean isValid()
	{
		return mGPS != null;
	}



	/**
	 * Replaces the static singleton and clears the client; no connection is made until onStart or
	 * connect calls init.
	 */
	public HydraSocialGooglePlayServices(Context context, Activity activity)
	{
		Log.d(APP_TAG, "Init");
		mContext = context;
		mActivity = activity;

        mGPS = this;
        mGamesClient = null;
	}
	
	@Override
    public void onConnected(Bundle connectionHint)
	{
        Log.d(APP_TAG, "Connected");

		// The sign-in flow ends here, so a later init may reconnect again.
		connected = true;
        mInSignInFlow = false;

        // Loads the achievement snapshot asynchronously, so getAchieve can still see an empty
        // buffer just after connecting.
        reloadAchievements();
 
        // Silent connections from onStart do not notify native code; only forced ones do.
        if(forceLogin)
        {
        	onGooglePlayDidLogin();
        	onGooglePlayRefresh();
        	onRefreshMenus();
        }
	}
	
	@Override
    public void onConnectionSuspended(int cause)
	{
        Log.d(APP_TAG, "Disconnected: " + cause);

		connected = false;
        mInSignInFlow = false;

        if(forceLogin)
        {
        	
        	onGooglePlayDidLogout();
        	onGooglePlayRefresh();
        	onRefreshMenus();
        }
    }
		
	@Override
    public void onConnectionFailed(final ConnectionResult result)
    {
        Log.d(APP_TAG, "Connection Failed: " + result.toString());

		connected = false;
        // Resolution is tried only for a forced attempt whose result has a resolution while the
        // client is not already connecting; otherwise the sign-in flow ends. In the resolution
        // branch mInSignInFlow stays true until gotSignInResponse clears it.
        if(!( forceLogin && result.hasResolution() && !mGamesClient.isConnecting()))
        	mInSignInFlow = false;
        else
        {
        	// Starting the resolution launches an activity, so it runs on the UI thread; its
        	// outcome comes back through onActivityResult with REQUEST_SIGNIN.
        	mActivity.runOnUiThread(new Runnable()
			{
			    @Override
			    public void run()
				{
                    try {
                        result.startResolutionForResult(mActivity, REQUEST_SIGNIN);
                    } catch(IntentSender.SendIntentException ex) {
                        Log.d(APP_TAG, "onConnectionFailed: Intent Exception");
                        // If the resolution intent cannot be sent, the client simply tries to
                        // connect again.
                        mGamesClient.reconnect();
                    }
			    }
			});
			

        }
        
    }
	
	/**
	 * Silent attempt: forceLogin becomes false, so a failure shows no sign-in screen and sends no
	 * logout to native code.
	 */
	public void onStart()
	{
		init(false);
	}
	
	/**
	 * RESULT_OK starts a forced reconnect. The listed codes report logout or failure, depending on
	 * forceLogin. Any other code, for example 10005, matches neither branch and only clears the
	 * sign-in flag.
	 */
	public static void gotSignInResponse(int responseCode)	
	{
        if(isValid())
        {
            mInSignInFlow = false;

            // Sign-in succeeded, so connect again as a user-initiated attempt.
            if(responseCode == Activity.RESULT_OK)
            {
                HydraSocialGooglePlayServices.getInstance().init(true);
            }
            else if( responseCode == Activity.RESULT_CANCELED || responseCode == 10004  || responseCode == 10003 || responseCode == 10006 || responseCode == 10001 || responseCode == 10002 )
            {
                if(forceLogin)
                {
                    onGooglePlayDidLogout();
                    onGooglePlayRefresh();
                }
                else
                    onGooglePlayDidFail();
            }
        }
	}
	
	/**
	 * User-initiated attempt, so forceLogin is set and a failed connection may show the sign-in
	 * resolution.
	 */
	public static void connect()
	{
		if(isValid())
			HydraSocialGooglePlayServices.getInstance().init(true);
	}
	
	public static void disconnect()
	{
		if(isValid())
		{
			// Sign-out is skipped while sign-in is underway or the client is not connected, yet
			// the menus are refreshed in every case.
			if( mInSignInFlow == false && HydraSocialGooglePlayServices.getInstance().checkConnection())
			{
				// Signs out before disconnecting, while the client can still reach the Games
				// service.
				Games.signOut(mGamesClient);
				
				mGamesClient.disconnect();
		       
		    	Log.d(APP_TAG, "Disconnected");
		    	
		    	connected = false;
		        
		        if(forceLogin)
		        {
		        	onGooglePlayDidLogout();
		        	onGooglePlayRefresh();
		        }
			}
			onRefreshMenus();
		}
	}
	
	/**
	 * Events are dropped without notice when not connected; any exception from the increment is
	 * logged and swallowed.
	 */
	public static void sendEvent(String eventName, int count)
    {
        if(isValid())
        {
            try
            {
                if(connected)
                    Games.Events.increment(mGamesClient, eventName, count);
            }
            catch(Exception e)
            {
                Log.e(APP_TAG, String.format("Error sending event %s:d", eventName, count), e);
            }
        }
	}
	
	/**
	 * Runs on a new thread because each await blocks for up to 10 seconds. Native code gets the
	 * result through onGoogleDriveData: 0 for data read, 1 if the folder listing failed, 2 if
	 * opening failed, 3 if reading failed, 4 if not connected or no title matched.
	 */
	public static void readData(final String fileName)
	{
        if(isValid())
        {
            new Thread()
            {
                @Override
                public void run()
                {
                	String fileData = "";
                	if(connected)
                	{
                		DriveFolder appFolder = Drive.DriveApi.getAppFolder(mGamesClient);
                		DriveApi.MetadataBufferResult appFolderResult = appFolder.listChildren(mGamesClient).await(10, TimeUnit.SECONDS);
                		if (!appFolderResult.getStatus().isSuccess())
                		{
                			onGoogleDriveData("", 1);
                			return;
                		}
                		
                		MetadataBuffer buffer = appFolderResult.getMetadataBuffer();
                		// The first file whose title equals fileName exactly is used; later files
                		// with the same title are ignored.
                		for(int i = 0; i < buffer.getCount(); i++)
                		{
                			 Metadata m = buffer.get(i);
                			 if(m.getTitle().equals(fileName) )
                			 {
                					 
                				 DriveFile file = m.getDriveId().asDriveFile();
                				 DriveApi.DriveContentsResult fileResult = file.open(mGamesClient, DriveFile.MODE_READ_ONLY, null).await(10, TimeUnit.SECONDS);
                                 if (!fileResult.getStatus().isSuccess())
                                 {
                                	 onGoogleDriveData("", 2);
                                     buffer.release();
                                     return;
                                 }
                                 
                                 DriveContents driveContents = fileResult.getDriveContents();
                                 BufferedReader reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                                 try
								{
                                	 // Only the first line is read; for an empty file readLine
                                	 // returns null, which is passed on with code 0.
                                	 fileData = reader.readLine();
								}
								catch (Exception e)
								{
									driveContents.discard(mGamesClient);
									onGoogleDriveData("", 3);
									buffer.release();
                                    return;
								}
                                 
                                 // The contents were only read, so they are discarded rather than
                                 // committed.
                                 driveContents.discard(mGamesClient);
                                 
                                 onGoogleDriveData(fileData, 0);
                                 buffer.release();
                                 return;
                			 }
                		}
                		// The buffer is released on every exit from the loop as well as inside it.
                		buffer.release();
                	}
                	
                	onGoogleDriveData("", 4);

                }
            }.start();
        }
	}
	
	/**
	 * Nothing is reported back to native code, and any failure is dropped. Each call creates a new
	 * file in the app folder even when one with this title already exists, so readData gets
	 * whichever match is listed first.
	 */
	public static void writeData(final String fileName, final String fileData)
	{	
        if(isValid())
        {
            new Thread()
            {
                @Override
                public void run()
                {
               	 	if(connected)
                	{
                		Drive.DriveApi.newDriveContents(mGamesClient)
                    		.setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>()
                    		{

                            @Override
                            public void onResult( DriveApi.DriveContentsResult result)
                            {
                            	if (result.getStatus().isSuccess())
                            	{
                            		 DriveContents driveContents = result.getDriveContents();
                                     
                            		 OutputStream outputStream = driveContents.getOutputStream();
                            		 // Closing the writer flushes the text into the Drive contents
                            		 // before createFile uses them; if writing throws, the file is
                            		 // never created.
                            		 Writer writer = new OutputStreamWriter(outputStream);
                            		 try
									{
										writer.write(fileData);
										writer.close();
									}
									catch (Exception e)
									{
										return;
									}
                            		 
                            		 MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                            		 .setTitle(fileName)
                            		 .setMimeType("text/plain")
                            		 .build();
                            		 
                            		 DriveFolder appFolder = Drive.DriveApi.getAppFolder(mGamesClient);
                            		 appFolder.createFile( mGamesClient, metadataChangeSet, driveContents).setResultCallback(
                            				 new ResultCallback<DriveFolder.DriveFileResult>()
                            				 {
                            					 @Override
                            					 public void onResult(DriveFolder.DriveFileResult result)
                            					 {
                            						 if (result.getStatus().isSuccess())
                            						 {
                            							 // Asks Drive to sync only after the file has been
                            							 // created.
                            							 Drive.DriveApi.requestSync(mGamesClient);
                            						 }
                            					 }
                            				 });
                            		 
                            	}
                            }
                        });
                	}
                }
            }.start();
        }
	}
	
	/**
	 * Does nothing when already connected. forceLogin is set before the sign-in flow check, so
	 * calling connect during a silent attempt turns that attempt into a forced one without
	 * starting another reconnect.
	 */
	public void init(boolean force)
	{
        Log.d(APP_TAG, "Init Connect");

		if(!checkConnection() )
        {
            if(mActivity == null)
            {
                Log.d(APP_TAG, "Activity is null");
            }
            else
            {
                if(mGamesClient == null)
                {
                    Log.d(APP_TAG, "Making GameClient");
                    // This instance is registered both for connection callbacks and for failures,
                    // and the APIs come from addManifestApis.
                    mGamesClient = addManifestApis(new GoogleApiClient.Builder(mContext, this, this), mContext).setGravityForPopups(Gravity.CENTER|Gravity.TOP).build();
                }
                // isAvailable returns false while the client is null, which is why the client is
                // built just above.
                if(isAvailable())
                {
                    forceLogin = force;
                    if(!mInSignInFlow)
                    {
                        Log.d(APP_TAG, "Connecting");
                        mInSignInFlow = true;
                        mGamesClient.reconnect();
                    }
                    else
                        Log.d(APP_TAG, "Already Connecting");
                }
            }
        }
	}
	
	/**
	 * Unlike the cached `connected` flag, this asks the client again through checkConnection.
	 */
	public static boolean isConnected()
	{
        if(!isValid())
            return false;

		return HydraSocialGooglePlayServices.getInstance().checkConnection();
	}

    public boolean checkConnection()
    {
        // A null client returns false and leaves the cached flag unchanged.
        if(mGamesClient == null) {
            Log.d(APP_TAG, "mGamesClient is Null");
        } else {
            connected = mGamesClient.isConnected();

            try{
                if(connected) {
                    // Used as a probe: a SecurityException here means the connection cannot be
                    // used, so the client is disconnected and reported as not connected.
                    Games.Players.getCurrentPlayerId(mGamesClient);
                }
            } catch (SecurityException e) {
                connected = false;
                mGamesClient.disconnect();
            }

            if (!connected)
                Log.d(APP_TAG, "Not Connected");

            return connected;
        }
	
		return false;
	}
	
	/**
	 * Needs both a built client and Google Play services reporting SUCCESS on the device.
	 */
	public static boolean isAvailable()
    {
        if(!isValid())
            return false;

        boolean retval = false;
    	
        if(mGamesClient != null)
        {
        	int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        	if(result == ConnectionResult.SUCCESS)
        	{
        		Log.d(APP_TAG, "Is Available");
        		retval = true;
        	}
        	else
        		Log.d(APP_TAG, "Not Available Code:" + result);
        }
        else
        {
        	Log.e(APP_TAG, "Not Available");
        }

		return retval;
	}
	
	//Look in the manifest for the APis the game wants
	//Can cause crash if not initiated correctly
	protected GoogleApiClient.Builder addManifestApis(GoogleApiClient.Builder builder, Context context)
	{
		// Both failure paths throw NullPointerException rather than returning a builder.
		if (context == null)
		{
			throw new NullPointerException("Null context");
		}
		Bundle metaData = null;
		try
		{
			// GET_META_DATA fills ai.metaData from the application's manifest meta-data entries.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null)
			{
				metaData = ai.metaData;

				//Check the Apis and reg them in builder
                if(ai.metaData.containsKey("api.games.scope"))
                {
                    Log.d(APP_TAG,String.format("Requesting GoogleApiClient with api '%s' and scope '%s'",	"Games.API", ai.metaData.getString("api.games.scope")));
                    builder.addApi(Games.API).addScope(new Scope(metaData.getString("api.games.scope")));
                }
                if(ai.metaData.containsKey("api.drive.scope"))
                {
                    Log.d(APP_TAG,String.format("Requesting GoogleApiClient with api '%s' and scope '%s'", "Drive.API", ai.metaData.getString("api.drive.scope")));
                    builder.addApi(Drive.API).addScope(new Scope(metaData.getString("api.drive.scope")));
                }
			}
			// With no meta-data, or neither scope key present, the builder is returned with no API
			// added.
			return builder;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(APP_TAG, "Unable to get application meta-data", e);
			throw new NullPointerException("Null/Empty game");
		}
	}

    /**
     * Linear search by exact id; returns null when the snapshot is not loaded, is empty or lacks
     * the id.
     */
    public Achievement getAchieve(String id)
    {
        // The buffer is filled asynchronously after connecting
        if(mAchievements != null && mAchievements.getCount()!=0)
        {
            for (int i = 0; i < mAchievements.getCount(); i++)
            {
                Achievement achievement = mAchievements.get(i);
                if(achievement.getAchievementId().compareTo(id) == 0)
                {
                    return achievement;
                }
            }
            Log.e(APP_TAG,"Achievement with id:" + id + " could not be found");
            return null;
        }
        else
            Log.e(APP_TAG, "Achievements Buffer Empty");

        return null;
    }

    public void reloadAchievements()
    {
        if(checkConnection())
        {
            // The false argument lets the load skip a forced refresh from the server.
            PendingResult<Achievements.LoadAchievementsResult> achResult = Games.Achievements.load(mGamesClient,false);
            achResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
            {

                @Override
                public void onResult(Achievements.LoadAchievementsResult achievementList)
                {
                    if(achievementList!=null)
                    {
                        if(achievementList.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
                        {
                            // Replaced only on STATUS_OK; after a failed load the earlier snapshot
                            // stays in use.
                            mAchievements = achievementList.getAchievements();
                        }
                    }
                }
            });
        }
    }
	
	/**
	 * False when not connected, when the id is not in the snapshot, or when the achievement is not
	 * unlocked.
	 */
	static public boolean isUnlocked(String achievementID)
	{
		if(isValid() && connected)
		{
            Achievement achievement = HydraSocialGooglePlayServices.getInstance().getAchieve(achievementID);
            return achievement != null && achievement.getState() == Achievement.STATE_UNLOCKED;
		}
        else
            Log.e(APP_TAG,"Not Connected");

        return false;
	}
	
	static public double getAchievement(String achievementID)
	{
		if(isValid() && connected)
		{
			Achievement achievement = HydraSocialGooglePlayServices.getInstance().getAchieve(achievementID);
			if(achievement!=null)
			{
				// Progress as a percentage: 3 of 12 steps gives 100.0 * 3 / 12 = 25.0.
				return 100.0 * achievement.getCurrentSteps() / achievement.getTotalSteps();
			}
			// -1.0 marks an id that was not found, and also the not-connected case below.
			return -1.0;
		}
        Log.e(APP_TAG,"Not Connected");
		return -1.0;
	}
	
	static public void setAchievement(String achievementID, double percentComplete)
	{
		if(isValid() && connected)
		{
            if(achievementID.isEmpty())
			{
				Log.d(APP_TAG, "Achievement name blank");
				return;
			}

            ResultCallback<Achievements.UpdateAchievementResult> achCallback = new ResultCallback<Achievements.UpdateAchievementResult>()
            {
                @Override
                public void onResult(Achievements.UpdateAchievementResult achResult)
                {
                    // The loaded achievements are a snapshot: reload them so that the next
                    // percentage counts from the steps taken now.
                    HydraSocialGooglePlayServices.getInstance().reloadAchievements();
                    if (achResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED)
                    {
                        // Native code hears of an achievement only when this update unlocked it.
                        onGooglePlayAchievement(achResult.getAchievementId());//know when the achievemnt is completed
                    }
                }
            };

			Log.d(APP_TAG, "setAchievement id:" + achievementID + " val:" + percentComplete);
			// Only exactly 100.0 unlocks directly; any other value is turned into steps and needs
			// the achievement in the loaded snapshot, or nothing is sent.
			if(percentComplete == 100.0)
			{
				Log.d(APP_TAG, "Full Unlock");
				PendingResult<Achievements.UpdateAchievementResult> achResult = Games.Achievements.unlockImmediate(mGamesClient, achievementID);
				achResult.setResultCallback(achCallback);
				return;
			}
			else
			{
				Log.d(APP_TAG, "Increment");
				Achievement ach = HydraSocialGooglePlayServices.getInstance().getAchieve(achievementID);
				if(ach!= null)
				{
					// The target step count is truncated, then the steps already taken are
					// subtracted: for 12 total steps, 3 current and 50 percent, (int)(0.5 * 12) =
					// 6, so 3 steps are added.
					int steps = ( (int)(percentComplete/100 * ach.getTotalSteps()) - ach.getCurrentSteps() );
					// A share already reached takes no steps.
					if(steps > 0)
					{
						PendingResult<Achievements.UpdateAchievementResult> achResult = Games.Achievements.incrementImmediate(mGamesClient, achievementID, steps);
						achResult.setResultCallback(achCallback);
					}
				}
			}
		}
		else
            Log.e(APP_TAG,"Not Connected");
	}
	
	/**
	 * Fetches the intent on the calling thread and starts it on the UI thread; onActivityResult
	 * gets its result under REQUEST_ACHIEVEMENTS.
	 */
	public static void showAchievements()
	{
		if(isValid() && connected)
		{
			if(mActivity == null)
			{
				Log.d(APP_TAG, "Activity is null");
				return;
			}
			
			final Intent intent = Games.Achievements.getAchievementsIntent(mGamesClient);
            if(intent != null)
            {
                Log.d(APP_TAG, "Show Achievements");
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mActivity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Log.e(APP_TAG, "Unable to start achievement activity");
                            return;
                        }
                    }

                });
            }
            else
                Log.d(APP_TAG, "Unable to start achievement, can't find intent");
		}
		else
            Log.e(APP_TAG,"Not Connected");
	}
	
	/**
	 * Must be called before setLeaderboard or showLeaderboard, which both need a non-empty name.
	 */
	public static void setLeaderboardName(String name)
	{
        lbName = name;
	}

    public static void reportScore(float score, String leaderboardID)
    {
        //TODO: Make This actually do something
    }

	/**
	 * The score is truncated to a long, so 12.9 is submitted as 12; the submission result is not
	 * checked.
	 */
	public static void setLeaderboard(double score)
	{
		if(isValid() && connected)
		{
            if(lbName.isEmpty())
            {
                Log.d(APP_TAG, "No Leaderboard Set");
                return;
            }
			Log.e(APP_TAG, "Set Leaderboard Score " + (long)score);
			
			Games.Leaderboards.submitScore(mGamesClient, lbName, (long)score);
		}
		else
            Log.e(APP_TAG,"Not Connected");
	}
	
	public static void showLeaderboard()
	{
		if(isValid() && connected)
		{

			if(mActivity == null)
			{
				Log.d(APP_TAG, "Activity is null");
				return;
			}
			
			if(lbName.isEmpty())
			{
				Log.d(APP_TAG, "No Leaderboard Set");
				return;
			}
			
			// Opens the board named by lbName; its result comes back under REQUEST_LEADERBOARD.
			final Intent intent = Games.Leaderboards.getLeaderboardIntent(mGamesClient, lbName);
            if(intent != null)
            {
                Log.d(APP_TAG, "Show Leaderboard");
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mActivity.startActivityForResult(intent, REQUEST_LEADERBOARD);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Log.e(APP_TAG, "Unable to start leaderboard activity");
                            return;
                        }
                    }

                });
            }
            else
                Log.d(APP_TAG, "Unable to start leaderboard, can't find intent");
		}
		else
            Log.e(APP_TAG,"Not Connected");
	}
	
	public static void videoCaptureOverlay()
	{
        if(mActivity == null)
        {
            Log.e(APP_TAG, "Unablet to start capture, activity is null");
		}
		else if(isValid() && connected)
		{
			final Intent intent = Games.Videos.getCaptureOverlayIntent(mGamesClient);
            if(intent != null)
            {
                // The listener is registered before the overlay is launched so that no state
                // change is missed; the record button is disabled until dismissal or cancellation.
                enableRecordButton = false;
                initListener();

                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mActivity.startActivityForResult(intent, REQUEST_CAPTURE);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Log.e(APP_TAG, "Unable to start capture activity");
                            return;
                        }
                    }

                });
                // Called on the calling thread right after posting the launch, so menus may
                // refresh before the overlay is shown.
                onRefreshMenus();
            }
            else
                Log.d(APP_TAG, "Unable to start capture, can't find intent");
		}
		else
            Log.d(APP_TAG,"Unable to start capture, not connected to Google Play");	
	}
	
	/**
	 * False when not connected, without asking the Videos API.
	 */
	public static boolean videoCaptureAvailable()
	{
		boolean capable = false;
        if(isValid() && connected)
			capable = Games.Videos.isCaptureSupported(mGamesClient);
		
		return capable;
	}
	
	/**
	 * The flag comes from the overlay listener; while not connected this returns false whatever
	 * the stored value.
	 */
	public static boolean googlePlayIsRecording()
	{
		boolean isRecording = false;
        if(isValid() && connected)
			isRecording = recording;
		
		return isRecording;
	}
	
	public static boolean showingGooglePlayOverlay()
	{
		boolean showing = false;
        if(isValid() && connected)
			showing = showingOverlay;
		
		return showing;
	}
	
	/**
	 * Not tied to the connection: it returns the stored flag whenever the singleton exists.
	 */
	public static boolean enableRecordButton()
	{
        if(!isValid())
            return false;

		return enableRecordButton;
	}
	
	/**
	 * Maps overlay state changes onto the three capture flags and refreshes menus after each
	 * change. Dismissal resets them all and unregisters, so each videoCaptureOverlay call
	 * registers a new listener.
	 */
	private static void initListener()
	{
        if(isValid())
        {
            Games.Videos.registerCaptureOverlayStateChangedListener(
                    mGamesClient,
                    new Videos.CaptureOverlayStateListener() {
                        @Override
                        public void onCaptureOverlayStateChanged(int overlayState) {
                            switch (overlayState) {
                                case VideosClient.CAPTURE_OVERLAY_STATE_DISMISSED:
                                    Log.d(APP_TAG, "Video Overlay Dismissed!");
                                    recording = false;
                                    showingOverlay = false;
                                    enableRecordButton = true;
                                    Games.Videos.unregisterCaptureOverlayStateChangedListener(mGamesClient);
                                    break;
                                case VideosClient.CAPTURE_OVERLAY_STATE_SHOWN:
                                    Log.d(APP_TAG, "Video Overlay Shown!");
                                    showingOverlay = true;
                                    enableRecordButton = false;
                                    break;
                                case VideosClient.CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED:
                                    Log.d(APP_TAG, "Video Capture Stopped!");
                                    recording = false;
                                    break;
                                case VideosClient.CAPTURE_OVERLAY_STATE_CAPTURE_STARTED:
                                    Log.d(APP_TAG, "Video Capture Started!");
                                    recording = true;
                                    break;
                                default:
                                    Log.d(APP_TAG, "Unknown Overlay State!");
                            }
                            onRefreshMenus();
                        }
                    }
            );
        }
	}
	
	/**
	 * Returns true for the four request codes handled here, and the menus are refreshed before
	 * dispatch.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
        boolean handled = false;

        if(isValid())
        {
            onRefreshMenus();

            if(requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARD)
            {
                onGooglePlayRefresh();
                handled = true;
            }
            else if (requestCode == REQUEST_SIGNIN )
            {
                gotSignInResponse(resultCode);
                handled = true;
            }
            else if(requestCode == REQUEST_CAPTURE)
            {
                // A result code other than cancel or OK leaves the capture flags as they are but
                // still counts as handled.
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    // User cancelled
                    enableRecordButton = true;
                    showingOverlay = false;
                    recording = false;
                }
                else if(resultCode == Activity.RESULT_OK)
                {
                    //User saved
                    enableRecordButton = false;
                    showingOverlay = true;
                }
                onRefreshMenus();

                handled = true;
            }
        }
        return handled;
	}

	/**
	 * Declared native: these are implemented outside Java and reached through JNI.
	 */
	public static native void onGooglePlayDidLogin();
	public static native void onGooglePlayDidLogout();
	public static native void onGooglePlayDidFail();
	public static native void onGooglePlayRefresh();
	public static native void onRefreshMenus();
	public static native void onGooglePlayAchievement(String id);
	/**
	 * errorCode 0 means data was read; readData defines the other codes.
	 */
	public static native void onGoogleDriveData(String data, int errorCode);
}
