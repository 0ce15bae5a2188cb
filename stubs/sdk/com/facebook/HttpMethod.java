// Stand-in for the Facebook SDK's HttpMethod (the SDK is not part of this project).
package com.facebook;

public enum HttpMethod {
    GET, DELETE
}
