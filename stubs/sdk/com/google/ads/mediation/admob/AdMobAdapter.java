// Stand-in for Google Mobile Ads' own mediation adapter (com.google.ads.mediation.admob.AdMobAdapter):
// the class that keys network extras and is named as the adapter of ads AdMob serves itself.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
