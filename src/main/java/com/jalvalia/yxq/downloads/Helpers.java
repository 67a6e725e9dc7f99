/*
 * Deletes a download's file when a path is given, then its row through the provider; a failed file
 * delete does not stop the row deletion.
 */
package com.jalvalia.yxq.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;

import java.io.File;

public class Helpers {

	/**
	 * 删除下载的文件及其记录
	 */
	public static void deleteFile(ContentResolver resolver, long id, String path) {
		if (path != null) {
			new File(path).delete();
		}
		resolver.delete(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id), null, null);
	}
}
