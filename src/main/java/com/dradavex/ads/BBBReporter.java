package com.dradavex.ads;

import com.dradavex.newsflash.NewsFlash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one reporter per name in a static registry. Each reporter holds at most one open report
 * per placement, plus a queue of finished reports that are sent as metric events.
 */
public class BBBReporter {

	/**
	 * This list is shared by all callers and cleared by onCreate. After that, flushAllEvents no
	 * longer reaches reporters obtained before the clear.
	 */
	private static List<BBBReporter> reporters_ = new ArrayList<BBBReporter>();
	private static boolean isTestUser = false;

	private String name; // The identifier/pretty name for the reporter
	private String type;
	private String key;
	private List<JSONObject> openReports = null;
	private List<JSONObject> finishedReports = null;

	
	public BBBReporter(String reporterName) {
		BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBReporter", "Create reporter: " + reporterName); 
		name = reporterName;

		// The match here is exact and case-sensitive. Only this name gets the news type and key;
		// every other name gets the ad type and key.
		if (reporterName.equals("LoisLane")) {
			type = "news_report";
			key = "news_data";
		} else {
			type = "ad_report";
			key = "ad_data";
		}
		
		// Create Our cacheing lists 
		openReports = new ArrayList<JSONObject>();
		finishedReports = new ArrayList<JSONObject>();
	}
	
	/**
	 * Returns the registered reporter whose name matches ignoring case, or creates and registers a
	 * new one. The spelling used by the first caller becomes the stored name.
	 */
	public static BBBReporter getReporter(String reporterName) {
		for(BBBReporter r : reporters_)
		{
			if(r.name.equalsIgnoreCase(reporterName))
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "Found reporter: " + reporterName); 
				return r;
			}
		}
		
		BBBReporter reporter = new BBBReporter(reporterName);
		reporters_.add(reporter);
		
		return reporter;
	}
	
	public static void flushAllEvents() {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "Flushing all events"); 
		for(BBBReporter r : reporters_)
		{
			r.flushEventCache();
		}
	}
	
	public static void setIsTestUser(boolean isTestUser_) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "Setting as test user: " + isTestUser_); 
		isTestUser = isTestUser_; 
	}
	
	public void setType(String type_) {
		type = type_;
	}
	
	public void setKey(String key_) {
		key = key_;
	}
	
	/**
	 * Create a new report and add it to the list, unless a report for the
	 * placement is already open.
	 * 
	 * @param eventName A string representing the event type
	 * @param placement The placement for this ad  
	 */
	public void createReport(String eventName, String placement) {	
		BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBReporter", name + ": createReport: " + eventName + " for placement: " + placement); 

		// Only create a report if none exists for this placement yet
		if(findReportByPlacement(placement) == null)
		{
			JSONObject report = new JSONObject();
			try {
				report.put("event", eventName);
				report.put("placement", placement);
				report.put("mediationid", BBBMediator.mediationID);
				report.put("attempted", new JSONArray());
				// The tester flag is read only when a report is created, so a later setIsTestUser
				// does not change reports that are already open.
				if (isTestUser)
					report.put("tester", true);

				openReports.add(report);

				BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBReporter", "Report created with data: " + report.toString()); 

			} catch (JSONException e) {
				BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBReporter", "something happened while trying to create a report: " + e.toString()); 
			}
		}
	}
	
	/**
	 * Add an attempted network to a placement
	 * 
	 * @param placement The placement we are working with
	 * @param placement_id placement_id identification for the network
	 * @param network The network to add
	 * @param event The error code or response code for this ad attempt, with extra data
	 */
	// Adds an attempted network with error code
	public void addAttemptedNetwork(String placement, String placement_id, String network, BBBNetworkEvent event) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", name + ": addAttemptedNetwork: " + network + " for placement: " + placement);
		// Fetch the report from the list, and work with it based on the network and event params
		JSONObject currentReport = findReportByPlacement(placement); 		
		try {
			JSONObject obj = new JSONObject();
			if (network != null && !network.isEmpty())
				obj.put("network", network);
			if (network != null && placement_id != null && !placement_id.isEmpty())
				obj.put("placement_id", placement_id);
			else
				obj.put("placement_id", "");
			if (event != null)
			{
				obj.put("code", event.getCode());

				JSONObject data = event.getData();
				// Event data keys are copied after "code", so a data key named "code", "network"
				// or "placement_id" overwrites that field.
				Iterator<?> keys = data.keys();

				while( keys.hasNext() ) {
				    String keyStr = (String)keys.next();
				    Object keyVal = data.get(keyStr);
					obj.put(keyStr, keyVal);
				}
			}
			
			currentReport.getJSONArray("attempted").put(obj);
			
			BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBReporter", "Attempted Network added with Data: " + obj.toString());

		} catch (Exception e) {
			BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBReporter", "failed to add a network to the list of attempts: " + e.toString());
		}
	}
	
	public boolean hasOpenReport(String placement) {
		boolean openResult = false;
		if (findReportByPlacement(placement) != null)
			openResult = true;
		
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", name + " Has open report?: " + openResult);
		return openResult;
	}
	
	/**
	 * Called when we want to close a report for that placement. The report is
	 * filled in with the result and then added to the queue of reports that
	 * need to be sent.
	 * 
	 * @param placement The placement we are working with
	 */
	public void finalizeReport(String placement) {
		finalizeReport(placement, null, null, null);
	}
	public void finalizeReport(String placement, BBBNetworkEvent event) {
		finalizeReport(placement, null, null, event);
	}
	public void finalizeReport(String placement, String placement_id, String network, BBBNetworkEvent event) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", name + ": finalizeReport with placement: " + placement + " and network: " + (network != null ? network : ""));

		// Find the report with the parameters that we recieved
		JSONObject currentReport = findReportByPlacement(placement);
		
		if (currentReport == null) {
			BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBReporter", "No report with placement: " + placement + " found");
		} else {
			try {
				// Remove the report from the queue of open reports
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "size of open reports: " + openReports.size());
				// The report is removed before it is filled in, so from here on a createReport for
				// the same placement opens a fresh report.
				openReports.remove(currentReport);
				if (network != null && !network.isEmpty())
					currentReport.put("network", network);
				else
					currentReport.put("network", "");
				if (network != null && placement_id != null && !placement_id.isEmpty())
					currentReport.put("placement_id", placement_id);
				else
					currentReport.put("placement_id", "");

				if (event != null)
				{
					currentReport.put("code", event.getCode());
						
					JSONObject data = event.getData();
					if (data != null) {
						Iterator<?> keys = data.keys();

						while( keys.hasNext() ) {
						    String keyStr = (String)keys.next();
						    Object keyVal = data.get(keyStr);
							// As with attempts, data keys copied here overwrite the fields set
							// just above when their names match.
							currentReport.put(keyStr, keyVal);
						}
					}
				}

				// Send off every report the instant it is finished
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "size of open reports after finalize: " + openReports.size());
				finishedReports.add(currentReport);
				// Every finalize triggers a flush, and a flush empties the queue whether it sends
				// or discards.
				flushEventCache();
			} catch (Exception e) {
				BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBReporter", "failed trying to finalize a report: " + e.toString());
			}
		}
	}

	/**
	 * flush the queue of unsent reports
	 */
	// Flushes the queue of server events
	// Send every event in the list.  
	public void flushEventCache() {
		// Without consent, finished reports are discarded rather than kept for later. Open reports
		// stay untouched.
		if (!BBBMediator.checkForDataConsent()) {
			BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBReporter", name + "Mediatior does not have data consent, reports cannot be sent. Flushing all Reporter data.") ;
			finishedReports.clear();
			return;
		}

		if (finishedReports != null && finishedReports.size() == 0) {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "not flushing " + name + " because it contains no reports") ;
			return;
		}

		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", name + ": flushing event cache, size: " + finishedReports.size()) ;

		
		// Iterate through the list of reports that are ready to be sent and send each one
		for (JSONObject obj : finishedReports) {	
			String toSend = obj.toString(); 
			// type and key are read at send time, so setType or setKey also affects reports that
			// are already queued.
			BBBAds.sendMetricEvent(type, key, toSend);

		}
		finishedReports.clear(); 
	}

	/**
	 * Find a report in the list attributed to the given placement 
	 * @param placement Name of the placement to search for
	 * @return The report that has the placement name we searched for, or null if no such report exists
	 */
	// Checks JSONObjects for a return placement. Used to see if an open report exists for that placement. 
	private JSONObject findReportByPlacement(String placement) {
		try { 
			// The placement is compared with equals, so the match is case-sensitive. A null
			// placement never matches.
			for (JSONObject object : openReports) {
				if (object.getString("placement").equals(placement)) {
					BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "Report Found with placement: " + placement);
					return object;
				}
			}
		} catch (JSONException e) {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "these are not the reports you are looking for: " + e.toString());
		}
		return null;
	}



	
	/**
	 * Clears the list of reporters.
	 */
	public static void onCreate() {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "onCreate");
		reporters_.clear();
	}
	/**
	 * Flushes all cached events of every reporter.
	 */
	public static void onStop() {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBReporter", "onStop");
		// Send any waiting reports
		flushAllEvents();

	}
}
