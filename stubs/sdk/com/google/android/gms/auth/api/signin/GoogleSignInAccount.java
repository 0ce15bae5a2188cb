// Stand-in for Google Sign-In's GoogleSignInAccount (not part of this project): the one stand-in
// account, with the scopes its sign-in granted.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Set;

public class GoogleSignInAccount {
    private static final String EMAIL = "stand.in@example.com";

    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(Set<Scope> grantedScopes) {
        this.grantedScopes = Collections.unmodifiableSet(grantedScopes);
    }

    public Account getAccount() {
        return new Account(EMAIL, "com.google");
    }

    public String getDisplayName() {
        return "Stand In";
    }

    public String getEmail() {
        return EMAIL;
    }

    public String getFamilyName() {
        return "In";
    }

    public String getGivenName() {
        return "Stand";
    }

    public String getId() {
        return "110000000000000000001";
    }

    /** No ID token was asked for. */
    public String getIdToken() {
        return null;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
