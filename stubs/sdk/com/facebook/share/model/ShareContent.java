// Stand-in for the Facebook SDK's ShareContent (the SDK is not part of this project).
package com.facebook.share.model;

public abstract class ShareContent {
}
