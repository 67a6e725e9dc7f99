/*
 * Holds compile-time switches for verbose download logging; both are off.
 */
package com.jalvalia.yxq.downloads;

public class Constants {
	public static final boolean LOGV = false;
	public static final boolean LOGVV = false;
}
