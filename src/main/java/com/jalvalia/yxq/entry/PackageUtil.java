/*
 * Wraps PackageManager for version checks and hands an APK file to the system installer. The
 * version of an APK on disk and of the installed package both come back as versionCode, or -1 when
 * nothing can be read, so the two can be compared before installing.
 */
package com.jalvalia.yxq.entry;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class PackageUtil {

	/**
	 * 未安装的 APK 的版本号, 读不出时为 -1
	 */
	public static int getUninstallAPKInfo(Context cxt, String path) {
		PackageInfo info = cxt.getPackageManager().getPackageArchiveInfo(path, 0);
		return info == null ? -1 : info.versionCode;
	}

	/**
	 * 已安装的应用的版本号, 没有安装时为 -1
	 */
	public static int getLocalAppVersion(Context cxt, String packageName) {
		try {
			return cxt.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * 把 APK 交给安装程序
	 */
	public static void instalApkByPath(Context cxt, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed because startActivity from a non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cxt.startActivity(intent);
	}
}
