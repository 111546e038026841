// Stand-in for Google sign-in (Google's sign-in service is not here): the status codes of a failed sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;
}
