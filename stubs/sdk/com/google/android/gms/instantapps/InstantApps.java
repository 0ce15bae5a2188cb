// Stand-in for Google Play Services Instant Apps (com.google.android.gms.instantapps.InstantApps):
// hands out the package manager view that keeps the instant-app cookie.
package com.google.android.gms.instantapps;

import android.content.Context;

public final class InstantApps
{
	public static PackageManagerCompat getPackageManagerCompat(Context context)
	{
		return new PackageManagerCompat(context.getPackageName());
	}
}
