/*
 * Builds an on-screen ad test overlay on top of the activity's root view and switches it between
 * four screens: a main menu, a placement list, a per-placement inspector and a log-level picker.
 * Each screen change removes the current grid, inflates a new layout by resource name on the UI
 * thread, wires its buttons and adds it to parentView. The static fields grid, textLog and
 * currentPlacement track whichever screen is showing. The inspector's buttons call BBBMediator,
 * and the public callbacks at the end append mediation responses to the inspector's text log,
 * which drops them while another screen is showing.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dradavex.newsflash.NewsFlash;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BBBAdTest 
{

    /**
     * Root view of the activity's window that every screen is added to; DestroyUI clears it, so
     * the next createMainGUI looks it up again from BBBAds.getActivity().
     */
    private static ViewGroup parentView;
	/**
	 * Wrappers for the buttons on the current placement or log screen; each list is cleared when
	 * its screen is rebuilt.
	 */
	private static List<PlacementButton> placementButtons = new ArrayList<PlacementButton>();
	private static List<TestPlacementInfo> testPlacements = new ArrayList<TestPlacementInfo>();
	private static List<LogButton> logButtons = new ArrayList<LogButton>();

	/**
	 * Placement shown by the inspector; set by createPlacementInspectGUI and reset to null
	 * whenever another screen is built.
	 */
	private static TestPlacementInfo currentPlacement = null;
	/**
	 * Set when createUIOverlay builds the main screen and cleared only inside DestroyUI's
	 * UI-thread runnable; isActive reports it.
	 */
	private static boolean testModeActive = false;
	
	public static void createUIOverlay(List<TestPlacementInfo> placements)
	{
		BBBLogger.log(Log.DEBUG, "BBBAdTest", "Create UI Overlay");
		// The placement list is replaced even when the overlay already exists, so the next
		// placement screen lists the new entries; a null list becomes empty so the loop in
		// createPlacementSelectGUI never reads null.
		testPlacements = placements;
		if( testPlacements == null )
		{
			testPlacements = new ArrayList<TestPlacementInfo>();
		}

		// A non-null grid means a screen is still attached, so no main screen is built and
		// testModeActive is left unchanged.
		if( grid != null )
		{
			BBBLogger.log(Log.DEBUG, "BBBAdTest", "the ui was already made and was not destroyed");
		}
		else
		{
			createMainGUI();
			testModeActive = true;
		}
	}

	public static boolean isActive() { return testModeActive; }

	private static void createMainGUI()
	{
		BBBLogger.log(Log.INFO, "BBBAdTest", "Creating Main GUI");

		if (grid != null)
		{
			parentView.removeView(grid);
		}
		// Looked up only when null, which is the case on the first call and after DestroyUI.
		if (parentView == null) {			parentView = (ViewGroup) BBBAds.getActivity().getWindow().getDecorView().getRootView();
		}

		currentPlacement = null;
		// Clearing textLog makes appendToLog drop messages once the inspector is no longer
		// showing.
		textLog = null;

		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Passing parentView with false lets the inflater use the parent's layout params
				// without attaching the view; the addView call at the end of the runnable attaches
				// it.
				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(
						getResId("adtestmain", "layout"),
						parentView, false);

				Button showButton = grid.findViewById(getResId("ad_test_show", "id"));
				showButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v)
					{
						createPlacementSelectGUI();
					}
				});

				Button logButton = grid.findViewById(getResId("ad_test_logs", "id"));
				logButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						createLogSelectGUI();
					}
				});

				Button admobButton = grid.findViewById(getResId("ad_test_admob", "id"));
				admobButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						// Both steps require BBBLogger's level to be at least
						// NewsFlash.LOGLEVEL_ALL; below that each one only logs a debug line.
						setAdmobTestDevice();
						launchAdmobTestSuite();
					}
				});

				Button deleteButton = grid.findViewById(getResId("ad_test_delete", "id"));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						DestroyUI();
					}
				});

				parentView.addView(grid);
			}
		});
	}

	private static void createLogSelectGUI()
	{
		BBBLogger.log(Log.DEBUG, "BBBAdTest", "create Log select GUI");
		if (grid != null)
		{
			parentView.removeView(grid);
		}
		currentPlacement = null;
		textLog = null;

		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(
						getResId("adtestlogselect", "layout"),
						parentView, false);

				Button hideButton = grid.findViewById(getResId("ad_test_hide", "id"));
				hideButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						createMainGUI();
					}
				});

				Button deleteButton = grid.findViewById(getResId("ad_test_delete", "id"));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						DestroyUI();
					}
				});

				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				LinearLayout logLevelGrid = grid.findViewById(getResId("ad_test_log_level_grid", "id"));
				// Only this screen's buttons are kept; the previous screen's go with it.
				logButtons.clear();

				LinearLayout tr = new LinearLayout(BBBAds.getContext());
				tr.setGravity(Gravity.CENTER);

				// Makes one button for each level from 1 to 5; since any int modulo 1 is zero,
				// each button gets a fresh horizontal row and that row is added to logLevelGrid
				// right after it, giving five single-button rows.
				for (int i = 1; i <= 5; ++i)
				{
					if (i % 1 == 0)
					{
						tr = new LinearLayout(BBBAds.getContext());
						tr.setOrientation(LinearLayout.HORIZONTAL);
						tr.setLayoutParams(rowParams);
						tr.setGravity(Gravity.CENTER);
					}

					Button b = (Button) LayoutInflater.from(BBBAds.getActivity()).inflate(
							getResId("adtestplacementbutton", "layout"),
							parentView, false);

					// LogButton sets the button's label and click handler; the list only holds the
					// wrappers.
					logButtons.add(new LogButton(b, i));

					tr.addView(b);
					if (i % 1 == 0 || i == 5)
					{
						logLevelGrid.addView(tr);
					}
				}

				parentView.addView(grid);
			}
		});
	}

	private static void setAdmobTestDevice()
	{
		BBBLogger.log(Log.DEBUG, "BBBAdTest", "Set Admob Test Device");
		if( BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_ALL )
		{
			try
			{
				// The MediationTestSuite class and method are reached by reflection; a missing
				// class or method throws into the catch below, which logs the error and returns.
				String hashedDeviceId = BBBAds.getHashedDeviceId();
				if( hashedDeviceId != null )
				{
					BBBLogger.log(Log.DEBUG, "BBBAdTest", "With hashedDeviceId: " + hashedDeviceId);
					Class<?> cls = Class.forName("com.google.android.ads.mediationtestsuite.MediationTestSuite");
					Method mtd = cls.getMethod("addTestDevice", String.class);
					// Upper-cased because getHashedDeviceId returns lowercase hex.
					mtd.invoke(cls, hashedDeviceId.toUpperCase());
				}
				else
				{
					BBBLogger.log(Log.DEBUG, "BBBAdTest", "Unable to get hashed device id");
				}
			}
			catch( Exception e )
			{
				Log.e("BBBAdTest", "Error Setting Admob Test Device: " + e.toString());
			}

		}
		else
		{
			BBBLogger.log(Log.DEBUG, "BBBAdTest", "Must set log level to 5 before setting test device");
		}
	}

	private static void launchAdmobTestSuite()
	{
		BBBLogger.log(Log.DEBUG, "BBBAdTest", "Launch Admob Test Suite");
		if( BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_ALL )
		{
			try
			{
				// GET_META_DATA is needed for ai.metaData to be filled; if the manifest has no
				// AdMob application id entry, key is null and is still passed to launch.
				ApplicationInfo ai = BBBAds.getActivity().getApplicationContext().getPackageManager().getApplicationInfo(BBBAds.getActivity().getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

				if( ai.metaData != null )
				{
					String key = ai.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
					BBBLogger.log(Log.DEBUG, "BBBAdTest", "With key: " + key);

					Class<?> cls = Class.forName("com.google.android.ads.mediationtestsuite.MediationTestSuite");
					Method mtd = cls.getMethod("launch", Context.class, String.class);
					mtd.invoke(cls, BBBAds.getActivity().getApplicationContext(), key);
				}
				else
				{
					BBBLogger.log(Log.DEBUG, "BBBAdTest", "Unable to read admob key from manifest");
				}
			}
			catch( Exception e )
			{
				Log.e("BBBAdTest", "Error Launching Admob Test Suite: " + e.toString());
			}
		}
		else
		{
			BBBLogger.log(Log.DEBUG, "BBBAdTest", "Must set log level to 5 before launching");
		}
	}
	
    // testing layout code
    private static LinearLayout grid;
	/**
	 * Text view of the inspector screen; it is non-null only while that screen is showing.
	 */
	private static TextView textLog;
	private static void createPlacementSelectGUI()
	{
		BBBLogger.log(Log.DEBUG, "BBBAdTest", "Create Placement Select GUI");

		if( grid != null )
		{
			parentView.removeView(grid);
		}
		currentPlacement = null;
		textLog = null;

		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(
						getResId("adtestplacements", "layout"),
						parentView, false);
				
				Button hideButton = grid.findViewById(getResId("ad_test_hide", "id"));
				hideButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						createMainGUI();
					}
				});

				Button dataButton = grid.findViewById(getResId("ad_test_toggle_data_consent", "id"));
				// The label names the action the next click takes, read from
				// BBBMediator.hasDataConsent; the click handler reads the flag again after
				// toggling so the label follows the new state.
				if( BBBMediator.hasDataConsent )
				{
					dataButton.setText("Revoke Consent");
				}
				else
				{
					dataButton.setText("Grant Consent");
				}
				dataButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						toggleDataConsent();
						if( BBBMediator.hasDataConsent )
						{
							dataButton.setText("Revoke Consent");
						}
						else
						{
							dataButton.setText("Grant Consent");
						}
					}
				});

				Button deleteButton = grid.findViewById(getResId("ad_test_delete", "id"));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						DestroyUI();
					}
				});

				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				LinearLayout placementGrid = grid.findViewById(getResId("ad_test_placement_grid", "id"));
				// Only this screen's buttons are kept; the previous screen's go with it.
				placementButtons.clear();

				LinearLayout tr = new LinearLayout(BBBAds.getContext());
				tr.setGravity(Gravity.CENTER);

				// One button per placement, each in its own row as on the log screen; an empty
				// list leaves the grid empty.
				for( int i = 0; i < testPlacements.size(); ++i )
				{
					if( i % 1 == 0 )
					{
						tr = new LinearLayout(BBBAds.getContext());
						tr.setOrientation(LinearLayout.HORIZONTAL);
						tr.setLayoutParams(rowParams);
						tr.setGravity(Gravity.CENTER);
					}

					Button b = (Button)LayoutInflater.from(BBBAds.getActivity()).inflate(
							getResId("adtestplacementbutton", "layout"),
							parentView, false);

					// PlacementButton captures the placement, so each click opens the inspector
					// for its own entry.
					placementButtons.add(new PlacementButton(b, testPlacements.get(i)));

					tr.addView(b);
					if( i % 1 == 0 || i == testPlacements.size()-1 )
					{
						placementGrid.addView(tr);
					}
				}

				parentView.addView(grid);
			}
		});
	}

	private static void createPlacementInspectGUI(TestPlacementInfo placement)
	{
		BBBLogger.log(Log.DEBUG, "BBBAdTest", "Create Placement Inspect GUI");
		// Set before posting so the title and click handlers read the chosen placement.
		currentPlacement = placement;

		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Unlike the other screens, the old grid is removed inside the UI-thread runnable.
				if( grid != null )
				{
					parentView.removeView(grid);
				}
				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(
						getResId("adtestplacementinspect", "layout"),
						parentView, false);

				Button backButton = grid.findViewById(getResId("ad_test_back", "id"));
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						createPlacementSelectGUI();
					}
				});

				Button loadButton = grid.findViewById(getResId("ad_test_load", "id"));
				loadButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						appendToLog("Requested: Load placement");
						// Each handler reads currentPlacement at click time; the two show buttons
						// differ only in the third argument to showPlacement.
						BBBMediator.loadPlacement(currentPlacement.name, "");
					}
				});

				Button showButton = grid.findViewById(getResId("ad_test_show", "id"));
				showButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						appendToLog("Requested: Show placement");
						BBBMediator.showPlacement(currentPlacement.name, "", true, false);
					}
				});

				Button showNoPreloadButton = grid.findViewById(getResId("ad_test_show_nopreload", "id"));
				showNoPreloadButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						appendToLog("Requested: Show placement w/o preload ");
						BBBMediator.showPlacement(currentPlacement.name, "", false, false);
					}
				});


				TextView title = grid.findViewById(getResId("ad_placement_title", "id"));
				title.setText(currentPlacement.name);

				textLog = grid.findViewById(getResId("ad_text_log", "id"));

				parentView.addView(grid);
			}
		});

		// This append is posted after the inflation runnable, or runs after it when already on the
		// UI thread, so textLog is set by the time the network list is written.
		if( currentPlacement != null )
		{
			appendToLog("Networks = " + getNetworkListString(currentPlacement));
		}
	}

	public static void DestroyUI()
	{
		BBBLogger.log(Log.DEBUG, "BBBAdTest", "Destroy UI");
		// All teardown runs on the UI thread; until it runs, isActive still returns true and grid
		// still holds the old screen.
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (grid != null) {
					parentView.removeView(grid);
				}
				textLog = null;
				grid = null;
				testModeActive = false;
				parentView = null;
			}
		});
    }

	/**
	 * Posts the append to the UI thread; each message adds one line to the end of the inspector's
	 * log and is dropped while textLog is null.
	 */
	private static void appendToLog(String s)
    {
    	// Each runnable keeps its own message, so two posted before the first runs both show.
    	// A null message is shown as a placeholder instead of the word the string join would give.
    	final String lastLogMessage = (s == null) ? "null message" : s;
    	BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				if( textLog != null )
				{
					textLog.setText( textLog.getText() + lastLogMessage + "\n");
				}
			}
		});
    }

    private static void toggleDataConsent()
	{
		if( BBBMediator.hasDataConsent )
		{
			BBBLogger.log(Log.DEBUG, "BBBAdTest", "Revoking Data Consent");
			BBBMediator.giveDataTrackingConsent(false);
		}
		else
		{
			BBBLogger.log(Log.DEBUG, "BBBAdTest", "Granting Data Consent");
			BBBMediator.giveDataTrackingConsent(true);
		}
	}

	/**
	 * Joins network names with ", " and no trailing separator: ["a", "b", "c"] gives "a, b, c", a
	 * one-item list gives just that name, and an empty list gives "".
	 */
	private static String getNetworkListString(TestPlacementInfo info)
	{
		String s = "";
		for( int i = 0; i < info.networks.size(); ++i )
		{
			s += info.networks.get(i);
			if( i != info.networks.size()-1 )
			{
				s += ", ";
			}
		}
		BBBLogger.log(Log.INFO, "BBBAdTest", "Network List String: " + s);

		return s;
	}

	/**
	 * Resolves layouts and ids by name in the app's package at run time; getIdentifier returns 0
	 * when no resource matches.
	 */
	private static int getResId(String name, String type)
	{
		return BBBAds.getActivity().getResources().getIdentifier(
				name,
				type,
				BBBAds.getActivity().getPackageName());
	}

	/**
	 * Placement name plus the names of its mediation networks, supplied to createUIOverlay; the
	 * list is stored as given.
	 */
	public static class TestPlacementInfo
    {
    	public String name;
    	public ArrayList<String> networks;
    	
    	public TestPlacementInfo( String name_, ArrayList<String> networks_ )
    	{
    		name = name_;
    		networks = networks_;
    	}
    }
	
   /**
    * Labels its button with the placement name and opens the inspector for that placement on
    * click.
    */
   private static class PlacementButton
    {
    	private TestPlacementInfo placement;
    	
    	public PlacementButton(Button b, TestPlacementInfo p)
    	{
    		placement = p;
    		
        	b.setText( placement.name );
    		b.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				createPlacementInspectGUI( placement );
    			}
    		});
    	}
    }

	/**
	 * On click sets BBBLogger's level to this button's value, 1 to 5, then returns to the main
	 * screen.
	 */
	private static class LogButton
	{
		private int logLevel;

		public LogButton(Button b, int level)
		{
			logLevel = level;

			b.setText( "Level " + level );
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BBBLogger.setLevel(logLevel);
					createMainGUI();
				}
			});

		}
	}

   /**
    * These callbacks each turn one mediation event into a line in the inspector's log.
    */
   public static void adapterName(String adapterName)
    {
    	appendToLog("Adapter = " + adapterName);
    }
   
   public static void loadSucceeded(String network, String placement)
   {
   		// The placement argument is not included in the line.
   		appendToLog("Response : Load succeeded on network = " + network);
   } 
   
   public static void loadFailed(String network)
   {
   		appendToLog("Response : Load failed on network = " + network);
   }

   public static void showSucceeded(String network)
   {
	   appendToLog("Response : Show succeed on network = " + network);
   }

   public static void showFailed(String network)
   {
	   appendToLog("Response : Show failed on network = " + network);
   }
   
   public static void adWasClicked(String network)
   {
   	   appendToLog("Response : Ad clicked on network = " + network);
   }
   
   public static void adDismissed(String network)
   {
   		appendToLog("Response : Ad dismissed = " + network);
   }
   
   public static void allNetworksFailed(String event)
   {		
   		appendToLog("Response : All networks failed " + event);
   }

	public static void logLevelChange(String level)
	{
		appendToLog("Logger : Log Level Changed to: " + level);
	}
}
