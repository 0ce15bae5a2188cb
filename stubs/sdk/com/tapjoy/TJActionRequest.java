// Stand-in for the Tapjoy SDK's purchase/reward action request (com.tapjoy.TJActionRequest); the
// project only receives it.
package com.tapjoy;

public interface TJActionRequest
{
}
