// Stand-in for Google Play Services Instant Apps (com.google.android.gms.instantapps.PackageManagerCompat):
// the instant-app cookie of each package, kept in memory for the life of the process.
package com.google.android.gms.instantapps;

import java.util.HashMap;
import java.util.Map;

public class PackageManagerCompat
{
	private static final Map<String, byte[]> cookies = new HashMap<String, byte[]>();

	private final String packageName;

	PackageManagerCompat(String packageName)
	{
		this.packageName = packageName;
	}

	public byte[] getInstantAppCookie()
	{
		synchronized (cookies)
		{
			byte[] cookie = cookies.get(packageName);
			return (cookie != null) ? cookie.clone() : null;
		}
	}

	/** null clears the cookie. */
	public boolean setInstantAppCookie(byte[] cookie)
	{
		synchronized (cookies)
		{
			if (cookie == null)
				cookies.remove(packageName);
			else
				cookies.put(packageName, cookie.clone());
			return true;
		}
	}
}
