// Stand-in for the Facebook SDK's GameRequestDialog (the SDK is not part of this project): a shown
// request is sent at once, kept by StandInGraph under a new request id (logged, tag
// "GameRequestDialog"), and the registered callback answers success.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInGraph;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public static class Result {
    }

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        String id = StandInGraph.addRequest(content.getTitle(), content.getMessage(), content.getData());
        Log.d("GameRequestDialog", "request " + id + " data " + content.getData());
        if (callback != null) {
            callback.onSuccess(new Result());
        }
    }
}
