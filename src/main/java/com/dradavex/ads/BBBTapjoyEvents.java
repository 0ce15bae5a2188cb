/*
 * Static wrappers around Tapjoy's event and purchase tracking, user level, push and tag calls.
 * Each one logs its arguments at debug level and then makes a single Tapjoy call. Most forward
 * their arguments unchanged; the exceptions add fixed values or invert a flag.
 */
package com.dradavex.ads;

import com.dradavex.newsflash.NewsFlash;
import com.tapjoy.Tapjoy;

public class BBBTapjoyEvents 
{
	public static void trackEvent(String event_name)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "trackEvent " + event_name);
		Tapjoy.trackEvent(event_name);
	}
	
	public static void trackEvent(String event_name, String param0)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "trackEvent " + event_name + " value: " + param0);
		// The one-parameter form passes a null category and a null second parameter, so only the
		// event name and param0 are set.
		Tapjoy.trackEvent(null, event_name, param0, null);
	}
	
	public static void trackEvent(String event_name, long value)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "trackEvent " + event_name + " value: " + value);
		Tapjoy.trackEvent(event_name, value);
	}
	
	public static void trackEvent(String category, String event_name, long value)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "trackEvent " + event_name + " value: " + value + " category: " + category);
		Tapjoy.trackEvent(category, event_name, value);
	}
	
	/**
	 * Both parameters and the value are forwarded in order under the given category.
	 */
	public static void trackEvent(String category, String event_name, String param0, String param1, long value)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "trackEvent " + event_name + " category: " + category + " parameter1: " + param0 + " parameter2: " + param1 + " value: " + value );
		Tapjoy.trackEvent(category, event_name, param0, param1, value);
	}
	
	public static void trackEvent(String category, String event_name,
			String param0_key, String param1_key, 
			String param0_value, long param0_value_amount,
			String param1_value, long param1_value_amount,
			String param2_value, long param2_value_amount)
	{
		// The log labels param0_key and param1_key as parameter1 and parameter2, and the three
		// value names as value1Name to value3Name. Tapjoy receives the same order: two keys, then
		// three name and amount pairs.
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", 	"trackEvent " + event_name + 
																" category: " + category + 
																" parameter1: " + param0_key + 
																" parameter2: " + param1_key +
																" value1Name: " + param0_value + 
																" value1: " + param0_value_amount +
																" value2Name: " + param1_value +
																" value2: " + param1_value_amount +
																" value3Name: " + param2_value + 
																" value3: " + param2_value_amount);
		
		Tapjoy.trackEvent(category, event_name, param0_key, param1_key, param0_value, param0_value_amount, param1_value, param1_value_amount, param2_value, param2_value_amount);
	}
	
	public static void trackPurchase(String item_id, String item_currency_code, double amount, String campaign_id)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "trackPurchase " + item_id + " currencyCode: " + item_currency_code + " price: " + amount);
		// Forwards the currency code as given. The log line leaves out campaign_id.
		Tapjoy.trackPurchase(item_id, item_currency_code, amount, campaign_id);
	}
	
	public static void trackPurchase(String item_id, double price)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "trackPurchase " + item_id + " price: " + price);
		// The short form always records the price in "USD" with a null campaign id, so callers
		// that use another currency need the four-argument form.
		Tapjoy.trackPurchase(item_id, "USD", price, null);
	}
	
	public static void setUserLevel(int user_level)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "setUserLevel " + user_level);
		// The level goes to Tapjoy as given, with no range check here.
		Tapjoy.setUserLevel(user_level);
	}
	
	public static void enablePushNotifications(boolean enable)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "enablePushNotifications " + enable);
		// Tapjoy takes a disabled flag, so the argument is inverted: enable true sends false.
		Tapjoy.setPushNotificationDisabled(!enable);
	}

	public static void addUserTag(String tag)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "addUserTag " + tag);
		// Tags are forwarded one at a time. removeUserTag below makes the matching removal call.
		Tapjoy.addUserTag(tag);
	}

	public static void removeUserTag(String tag)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBTapjoyEvents", "removeUserTag " + tag);
		Tapjoy.removeUserTag(tag);
	}

}
