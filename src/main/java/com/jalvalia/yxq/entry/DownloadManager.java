/*
 * Gives callers a client for DownloadProvider's all_downloads URI. enqueue inserts a row built
 * from a Request, query and remove find rows by exact URL, and pauseDownload and resumeDownload
 * rewrite the status column. Row codes are folded into this class's smaller STATUS_* set before
 * callers see them. The provider starts DownloadService on each insert and on each update that
 * touches a row, so enqueue and the status changes also start the service.
 */
package com.jalvalia.yxq.entry;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.jalvalia.yxq.downloads.Downloads;
import com.jalvalia.yxq.downloads.Helpers;

import java.io.File;

/**
 * 下载的客户端: 新建、查询、暂停、继续和删除 DownloadProvider 里的下载
 */
public class DownloadManager {
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;
	/** 下载成功且已交给安装程序 (记录的 204) */
	public static final int STATUS_HANDLED = 32;

	/**
	 * The order matters: query reads the provider cursor by position 0 to 3.
	 */
	private static final String[] COLUMNS = { "_id", "local_uri", "current_bytes", "status" };

	private final ContentResolver mResolver;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
	}

	public static class Request {
		private final Uri mUri;
		private String mPath;
		private boolean mIgnoreSizeLimit;

		public Request(Uri uri) {
			mUri = uri;
		}

		/**
		 * 保存到目录下, 文件名取地址的最后一段
		 * 
		 * @param dirType 完整的目录, 或 Environment.DIRECTORY_DOWNLOADS 之类的公共目录
		 */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// A leading slash marks an absolute directory. Example: "/sdcard/x", subPath "y" and a
			// URL ending in "/a.apk" give "/sdcard/x/y/a.apk".
			File dir = dirType.startsWith("/") ? new File(dirType)
					: Environment.getExternalStoragePublicDirectory(dirType);
			String url = mUri.toString();
			mPath = new File(new File(dir, subPath), url.substring(url.lastIndexOf("/") + 1)).getPath();
			return this;
		}

		/**
		 * @param ignore 非 0 时允许用移动网络下载
		 */
		public Request setIgnoreSizeLimt(int ignore) {
			mIgnoreSizeLimit = ignore != 0;
			return this;
		}
	}

	public static class Query {
		private String mUrl;

		public Query setFilterByUrl(String url) {
			mUrl = url;
			return this;
		}
	}

	public long enqueue(Request request) {
		ContentValues values = new ContentValues();
		values.put("url", request.mUri.toString());
		values.put("local_uri", request.mPath);
		// Stored as 1 or 0, which DownloadInfo reads back as != 0.
		values.put("ignore_size_limit", request.mIgnoreSizeLimit);
		// The provider returns the new row's URI, and its last segment is the row id.
		return ContentUris.parseId(mResolver.insert(Downloads.ALL_DOWNLOADS_CONTENT_URI, values));
	}

	/**
	 * 地址的下载记录: _id, local_uri, current_bytes 以及 status (STATUS_*)
	 */
	public Cursor query(Query query) {
		// Rows are copied into a MatrixCursor so the status can be translated and the provider
		// cursor closed before returning.
		MatrixCursor result = new MatrixCursor(COLUMNS);
		Cursor cursor = mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, COLUMNS, "url=?",
				new String[] { query.mUrl }, null);
		try {
			while (cursor.moveToNext()) {
				result.addRow(new Object[] { cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
						translateStatus(cursor.getInt(3)) });
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Example: 194 and 195 report as STATUS_PAUSED; any code not listed, such as 404 or the local
	 * 498 and 499, reports as STATUS_FAILED.
	 */
	static int translateStatus(int status) {
		switch (status) {
		case Downloads.STATUS_PENDING:
			return STATUS_PENDING;
		case Downloads.STATUS_RUNNING:
			return STATUS_RUNNING;
		case Downloads.STATUS_PAUSED_BY_APP:
		case Downloads.STATUS_WAITING_TO_RETRY:
		case Downloads.STATUS_WAITING_FOR_NETWORK:
		case 196:
			return STATUS_PAUSED;
		case Downloads.STATUS_SUCCESS:
			return STATUS_SUCCESSFUL;
		case 204:
			return STATUS_HANDLED;
		default:
			return STATUS_FAILED;
		}
	}

	/**
	 * 删除地址的下载记录及其文件
	 */
	public int remove(String url) {
		// A null URL removes nothing and returns 0.
		if (url == null) {
			return 0;
		}
		Cursor cursor = mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[] { "_id", "local_uri" },
				"url=?", new String[] { url }, null);
		int count = 0;
		try {
			// count counts the rows found, whether or not each file delete succeeded.
			for (; cursor.moveToNext(); count++) {
				Helpers.deleteFile(mResolver, cursor.getLong(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * 暂停地址未完成的下载
	 */
	public void pauseDownload(String url) {
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PAUSED_BY_APP);
		// Applies to every row with this URL whose status is below 200, so finished and failed
		// rows keep their status.
		mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, "url=? AND status<?",
				new String[] { url, String.valueOf(Downloads.STATUS_SUCCESS) });
	}

	public void resumeDownload(Context context, long id) {
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PENDING);
		// Sets the row to pending whatever its current status; the provider then restamps lastmod
		// and starts DownloadService.
		mResolver.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id), values, null, null);
	}
}
