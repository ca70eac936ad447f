/*
 * Stand-in for Google Play services' Status (not served by any registry): the result code that
 * Cast reports to its callbacks.
 */
package com.google.android.gms.common.api;

public final class Status {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
