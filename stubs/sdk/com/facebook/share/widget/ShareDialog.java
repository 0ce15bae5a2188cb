// Stand-in for the Facebook SDK's ShareDialog (the SDK is not part of this project): a shown share
// is posted at once (logged, tag "ShareDialog") and the registered callback answers success with
// a new post id of the stand-in user.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInGraph;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static int nextPost = 1;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        String postId = StandInGraph.USER_ID + "_" + (nextPost++);
        Log.d("ShareDialog", "post " + postId + ": " + content);
        if (callback != null) {
            callback.onSuccess(new Sharer.Result(postId));
        }
    }
}
