/*
 * Stand-in for the ad service's SDK (README, "stubs/"): no ad is fetched or shown.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
