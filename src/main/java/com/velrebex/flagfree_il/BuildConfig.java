package com.velrebex.flagfree_il;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
