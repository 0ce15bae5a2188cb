// Stand-in for the Facebook SDK's LoginManager (the SDK is not part of this project). Logging in
// starts the login screen for a result; the result (answered by the host, as the platform would)
// comes back through CallbackManager: OK gives a current access token for the stand-in user with
// the permissions asked, cancel answers onCancel, anything else onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 0xface;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static LoginManager instance;

    private final ArrayList<String> pendingPermissions = new ArrayList<>();
    private String pendingAppId;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(LOGIN_REQUEST_CODE, new CallbackManager.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    long now = System.currentTimeMillis();
                    AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                            pendingAppId, pendingPermissions,
                            new Date(now + 60 * DAY_MS), new Date(now + 90 * DAY_MS));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login failed with result " + resultCode));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Read and publish permissions go through the same path with no check, whereas the SDK
        // throws a FacebookException when the two kinds are mixed.
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void reauthorizeDataAccess(Activity activity) {
        logIn(activity, new ArrayList<String>());
    }

    public void logOut() {
        // Only the token is cleared, whereas the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        pendingPermissions.clear();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            pendingPermissions.addAll(current.getPermissions());
        }
        for (String permission : permissions) {
            if (!permission.isEmpty() && !pendingPermissions.contains(permission)) {
                pendingPermissions.add(permission);
            }
        }
        pendingAppId = com.facebook.FacebookSdk.getApplicationId(activity);
        Intent intent = new Intent().setClassName(activity, "com.facebook.FacebookActivity")
                .putStringArrayListExtra("permissions", new ArrayList<>(pendingPermissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
