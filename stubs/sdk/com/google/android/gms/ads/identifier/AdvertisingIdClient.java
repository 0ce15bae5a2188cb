// Stand-in for Google Play services' advertising id client
// (com.google.android.gms.ads.identifier.AdvertisingIdClient), which the project looks up by
// reflection: one advertising id for this device (process), made on first use.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
    private static Info info;

    public static synchronized Info getAdvertisingIdInfo(Context context)
    {
        if (info == null)
            info = new Info(UUID.randomUUID().toString());
        return info;
    }

    public static class Info
    {
        private final String id;

        Info(String id) { this.id = id; }

        public String getId() { return id; }
    }
}
