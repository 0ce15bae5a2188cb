// Stand-in for Google Sign-In's GoogleSignIn (not part of this project). The sign-in screen is not
// here: its intent opens nothing and names the scopes asked for; whoever plays the screen answers
// RESULT_OK with that same intent to grant them to the one stand-in account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_SCOPES = "scopes";
    private static final int SIGN_IN_FAILED = 12500;

    /**
     * The account is kept only in memory in this stub, so it is lost when the process restarts;
     * the real library keeps the last signed-in account across restarts.
     */
    private static GoogleSignInAccount lastAccount;

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Activity activity) {
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        Set<Scope> all = new LinkedHashSet<>(account.getGrantedScopes());
        all.addAll(Arrays.asList(scopes));
        activity.startActivityForResult(signInIntent(all.toArray(new Scope[0])), requestCode);
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String[] uris = data == null ? null : data.getStringArrayExtra(EXTRA_SCOPES);
        if (uris == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_FAILED)));
        }
        Set<Scope> granted = new LinkedHashSet<>();
        for (String uri : uris) {
            granted.add(new Scope(uri));
        }
        lastAccount = new GoogleSignInAccount(granted);
        return Tasks.forResult(lastAccount);
    }

    static synchronized void signOut() {
        lastAccount = null;
    }

    static Intent signInIntent(Scope[] scopes) {
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            uris[i] = scopes[i].getScopeUri();
        }
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, uris);
    }
}
