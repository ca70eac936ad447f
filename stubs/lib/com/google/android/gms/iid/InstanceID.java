/*
 * Stand-in for Google Play services' InstanceID (a push service, not served by any registry and
 * not rebuilt here): the push token of this app install, made at random the first time it is
 * asked for and kept in the app's preferences until the app's data is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

	private static final String PREFERENCES = "com.google.android.gms.iid";
	private static final String TOKEN = "token";

	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public synchronized String getToken() {
		String token = preferences.getString(TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString(TOKEN, token).commit();
		}
		return token;
	}
}
