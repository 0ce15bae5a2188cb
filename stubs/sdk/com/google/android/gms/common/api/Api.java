// Stand-in for Google Play services' Api (not part of this project): the token of a service API
// (Games.API, Drive.API) added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
