// Stand-in for Google Mobile Ads' reward (com.google.android.gms.ads.reward.RewardItem); the project
// reads nothing from it.
package com.google.android.gms.ads.reward;

public class RewardItem
{
}
