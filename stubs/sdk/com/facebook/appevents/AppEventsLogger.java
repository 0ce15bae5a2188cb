// Stand-in for the Facebook SDK's AppEventsLogger (the SDK is not part of this project): each event
// is written to the log (tag "AppEventsLogger") with the app id, value and parameters.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId, AccessToken accessToken) {
        // The access token is ignored, whereas the SDK's logger ties the events it sends to that
        // token.
        return new AppEventsLogger(applicationId != null ? applicationId : FacebookSdk.getApplicationId(context));
    }

    public void logEvent(String eventName) {
        log(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        log(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency.getCurrencyCode());
        log("fb_mobile_purchase", purchaseAmount.doubleValue(), parameters);
    }

    private void log(String eventName, Double valueToSum, Bundle parameters) {
        StringBuilder line = new StringBuilder("app=" + applicationId + " event=" + eventName);
        if (valueToSum != null) {
            line.append(" value=").append(valueToSum);
        }
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                line.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        // Nothing is batched or sent, whereas the SDK queues events and flushes them to Facebook.
        Log.i("AppEventsLogger", line.toString());
    }
}
