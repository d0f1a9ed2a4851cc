/*
 * Extends PSSLibApp with two public static, non-final string fields: FLURRY_APP_ID and ADMOB_ID.
 */
package com.rentezo.psslite;

import com.rentezo.vps.PSSLibApp;

public class PSSLiteApp extends PSSLibApp {

	public static String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";
	public static String ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";

}
