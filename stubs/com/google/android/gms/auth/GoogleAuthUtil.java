// Stand-in for Google Play services sign-in (GoogleAuthUtil): no Google sign-in can happen here,
// so the token of an account is made from its name, for the local calendar server.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (accountName == null)
			throw new GoogleAuthException("no account");
		return "token-" + accountName;
	}

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
