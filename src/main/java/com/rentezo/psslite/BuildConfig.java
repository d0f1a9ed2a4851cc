package com.rentezo.psslite;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
