package com.cyratia.imbeam;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
