// Stand-in for the Facebook SDK's LoginResult (the SDK is not part of this project).
package com.facebook.login;

public class LoginResult {
}
