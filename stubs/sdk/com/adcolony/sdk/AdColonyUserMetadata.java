// Stand-in for the AdColony SDK's user metadata (com.adcolony.sdk.AdColonyUserMetadata): keeps the age.
package com.adcolony.sdk;

public class AdColonyUserMetadata
{
    int userAge;

    public void setUserAge(int age) { userAge = age; }
}
