/*
 * Turns a local-notification broadcast into a status bar notification that opens the activity
 * class named by the package name plus ".MyActivity". createIntent builds the PendingIntent
 * broadcast, addressed to this receiver, that carries the message, icon, type and source extras.
 * onReceive reads those extras back and posts the notification. setActive(true) makes onReceive
 * drop every broadcast, and that static flag is the only state the three methods share.
 */
package com.dradavex.hydra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class HydraSocialLocalNotifications extends BroadcastReceiver
{
	private static final String TAG = "HydraSocialLocalNotifications";
	
	/**
	 * Written by setActive and read in onReceive, which may run on different threads, hence
	 * volatile.
	 */
	private static volatile boolean mActive = false;
	
	@Override
	  public void onReceive(Context context, Intent intent) 
	  {  		
		Log.d(TAG, "onReceive()");
		// While active, the broadcast is discarded outright; nothing is queued for later.
		if(mActive) 
		{
			return;
	    }
		
		try
	    {
			String icon = "ic_stat_notification"; //NOTE: name of a drawable resource used as the status bar icon
			
			String message = intent.getStringExtra("message");
			// the passed icon name is read but the status bar icon above is always used
			intent.getStringExtra("icon");
			String type = intent.getStringExtra("type");
			String source = intent.getStringExtra("source");
			
			// A null or empty message skips everything below and only logs a warning.
			if(message != null && message.isEmpty() == false)
			{				
				// The activity class is resolved at runtime; if it does not exist,
				// ClassNotFoundException is caught below and no notification appears.
				Class mainActivityClass = Class.forName(context.getPackageName() + ".MyActivity");					
												
		    	Intent notificationIntent = new Intent(context, mainActivityClass);
		    	
		    	if(source != null)
		    		notificationIntent.putExtra("source", source);
		    	
		    	if(type != null)
		    		notificationIntent.putExtra("type", type);
		    	
		        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
		        // PendingIntent, whose source and type extras are replaced by those of the latest
		        // broadcast.
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
		        
		    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    	
		    	// One channel per app, for example "channel_" followed by the package name.
		    	String CHANNEL_ID = "channel_" + context.getPackageName();
		    	
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		    	{
		    	    // On API 26 and later a notification needs an existing channel, so the channel
		    	    // is created on the first broadcast and reused afterwards.
		    	    NotificationChannel notiChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
		    	    
		    	    if (notiChannel == null)
		    	    {		    	    	
		    	        int importance = NotificationManager.IMPORTANCE_DEFAULT;
		    	        
		    	        Log.d(TAG, String.format("Creating new notification channel with id: %s", CHANNEL_ID));
		    	        
		    	        String channelName = null;

    	        		ApplicationInfo applicationInfo = context.getApplicationInfo();
		    	        
    	        		// A label with no string resource id falls back to the non-localized label
    	        		// text; otherwise the localized resource string names the channel.
    	        		if(applicationInfo.labelRes == 0) 
    	        			channelName = applicationInfo.nonLocalizedLabel.toString();
    	        		else
    	        			channelName = context.getString(applicationInfo.labelRes);

		    	        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
		    	        		    	        
		    	        notificationManager.createNotificationChannel(mChannel);
		    	    }
		    	    
		    	}
		    		    	    		        
		    	Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)	        
                .setSmallIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("icon", "drawable", context.getPackageName())))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager())) // the app name is used as the title
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)               
                .build();
		    	
		    	int notificationId = 0; // NOTE: reuse the same id so only one status bar message is shown
		    	
		    	// Defaults and flags are ORed into the built Notification, keeping whatever the
		    	// builder already set.
		    	notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS; // Configure the notification's default values:
	    	    notification.flags |= Notification.FLAG_AUTO_CANCEL; //auto-removes from status bar when tapped by user
	    	    
		    	notificationManager.notify(notificationId, notification);
	    	    
			}
	    	else
	    		Log.w(TAG, "Empty or invalid notification message");
	    }
		catch (ClassNotFoundException e)
	    {
			Log.e(TAG, "Class not found", e); 
	    }
		catch (ClassCastException e)
		{
			Log.e(TAG, "Class cast exception", e); 		
		}
	    catch (Exception e)
	    {
	    	Log.e(TAG, "Caught Exception", e); 	    
	    }
	    
	  }	  
	
	protected static PendingIntent createIntent(Context context, int nid, String type, String icon, String message) //NOTE: the nid is used as the request code so different notifications get their own pending intents
	{		
		Log.d(TAG, String.format("createIntent(%d, %s, %s, %s)", nid, type, icon, message));
		
		// setClass makes the intent explicit to this receiver. The icon must not be null, because
		// toLowerCase is called on it.
		Intent intent = new Intent("com.dradavex.intent.LOCAL_NOTIFICATION");
        
		intent.setClass(context, HydraSocialLocalNotifications.class);
        intent.putExtra("message", message);
        intent.putExtra("icon", icon.toLowerCase()); // icon names are passed in lowercase to match resource names
        intent.putExtra("type", type);
        intent.putExtra("source", "local_notification");
        
        // Calling again with the same nid returns the same PendingIntent with its extras
        // overwritten; a different nid yields a separate one.
        return PendingIntent.getBroadcast(context, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);		        
	}
	
	
	/**
	 * Setting true suppresses every later notification until it is set back to false.
	 */
	protected static void setActive(boolean active)
	{
		Log.d(TAG, String.format("setActive(%b)", active));
		mActive = active;
	}	
	
	
}
