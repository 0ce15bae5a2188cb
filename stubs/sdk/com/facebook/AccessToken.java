// Stand-in for the Facebook SDK's AccessToken (the SDK is not part of this project): the current
// token of the one stand-in user, set by the login stand-in.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final Set<String> permissions;
    private final Date expires;
    private final Date dataAccessExpiration;

    public AccessToken(String token, String applicationId, Collection<String> permissions,
            Date expires, Date dataAccessExpiration) {
        this.token = token;
        this.applicationId = applicationId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.expires = expires;
        this.dataAccessExpiration = dataAccessExpiration;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // The token is kept only in this static field and is lost with the process, unlike the
        // SDK, which caches the current token.
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public boolean isDataAccessExpired() {
        return new Date().after(dataAccessExpiration);
    }
}
