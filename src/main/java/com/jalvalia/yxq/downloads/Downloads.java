/*
 * Holds the provider's authority and content URIs together with the status codes stored in each
 * row. Both URIs are built from AUTHORITY once, at class load, so changing the authority also
 * means rebuilding them. Codes below 200 mark unfinished rows, 200 marks success, and 400–599
 * marks failures.
 */
package com.jalvalia.yxq.downloads;

import android.net.Uri;

/**
 * 下载记录的地址与状态, DownloadEntry.initAuthority 按当前的 authority 重新设置
 */
public final class Downloads {
	public static String AUTHORITY = "com.jalvalia.yxq.downloads";
	public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");
	public static Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	public static final int STATUS_WAITING_TO_RETRY = 194;
	public static final int STATUS_WAITING_FOR_NETWORK = 195;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;
	public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 499;

	/** 4xx、5xx: HTTP 的错误码以及本地的错误 */
	public static boolean isStatusError(int status) {
		// Example: 404 from the server and the local 498 both count as errors, while 200 does not.
		return status >= 400 && status < 600;
	}
}
