/*
 * Stores download rows in one SQLite table behind a ContentProvider. my_downloads and
 * all_downloads both address the whole table. A trailing numeric id narrows any operation to that
 * row by adding _id=? to the caller's selection and the id to its arguments. insert fills in the
 * starting status, progress and lastmod, and update restamps lastmod. insert always notifies
 * observers of the URI, while update and delete notify only when they touched a row. Inserts and
 * updates that notify also start DownloadService.
 */
package com.jalvalia.yxq.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.jalvalia.yxq.entry.DownloadService;

import java.util.Arrays;

/**
 * 下载记录: 一张 SQLite 表, 地址为 my_downloads 与 all_downloads, 可带记录 id
 */
public class DownloadProvider extends ContentProvider {
	private static final String TABLE = "downloads";
	private static final int DOWNLOADS = 1;
	private static final int DOWNLOADS_ID = 2;

	/**
	 * The static initializer builds this from the authority current at class load; a URI with any
	 * other authority makes isItem throw until initMatcher runs again.
	 */
	private static UriMatcher sURIMatcher;
	private SQLiteOpenHelper mOpenHelper;

	static {
		initMatcher();
	}

	/**
	 * 按当前的 Downloads.AUTHORITY 匹配地址
	 */
	public static void initMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(Downloads.AUTHORITY, "my_downloads", DOWNLOADS);
		matcher.addURI(Downloads.AUTHORITY, "my_downloads/#", DOWNLOADS_ID);
		matcher.addURI(Downloads.AUTHORITY, "all_downloads", DOWNLOADS);
		matcher.addURI(Downloads.AUTHORITY, "all_downloads/#", DOWNLOADS_ID);
		sURIMatcher = matcher;
	}

	@Override
	public boolean onCreate() {
		// Schema version 1 with an empty onUpgrade, so a version bump would not change an existing
		// table.
		mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
						+ " local_uri TEXT, ignore_size_limit INTEGER, status INTEGER, current_bytes INTEGER,"
						+ " total_bytes INTEGER, version TEXT, lastmod INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean item = isItem(uri);
		Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(item, selection),
				args(item, uri, selectionArgs), null, null, sortOrder);
		// Lets this cursor's observers hear the notifyChange calls that changed makes for the same
		// URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Rows can only be inserted through a collection URI, never an item URI.
		if (isItem(uri)) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		ContentValues values = new ContentValues(initialValues);
		// These overwrite whatever the caller passed, so every new row starts pending at 0 of an
		// unknown (-1) total.
		values.put("status", Downloads.STATUS_PENDING);
		values.put("current_bytes", 0);
		values.put("total_bytes", -1);
		values.put("lastmod", System.currentTimeMillis());
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		changed(uri, true);
		// Example: row 7 inserted at all_downloads yields all_downloads/7, which
		// DownloadManager.enqueue parses back to 7.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
		boolean item = isItem(uri);
		ContentValues values = new ContentValues(initialValues);
		// Every update, including each progress write, restamps lastmod, and DownloadInfo counts
		// its 30 s retry wait from this stamp.
		values.put("lastmod", System.currentTimeMillis());
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(item, selection),
				args(item, uri, selectionArgs));
		if (count > 0) {
			changed(uri, true);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean item = isItem(uri);
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(item, selection),
				args(item, uri, selectionArgs));
		if (count > 0) {
			// Deletions notify observers but do not start DownloadService.
			changed(uri, false);
		}
		return count;
	}

	/**
	 * 通知地址的变化; 新建与更新的记录交给 DownloadService
	 */
	private void changed(Uri uri, boolean startService) {
		Context context = getContext();
		context.getContentResolver().notifyChange(uri, null);
		if (startService) {
			context.startService(new Intent(context, DownloadService.class));
		}
	}

	private static boolean isItem(Uri uri) {
		int match = sURIMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return match == DOWNLOADS_ID;
	}

	private static String where(boolean item, String selection) {
		if (!item) {
			return selection;
		}
		// Example: the selection "status<?" on an item URI becomes "(status<?) AND _id=?".
		return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
	}

	private static String[] args(boolean item, Uri uri, String[] selectionArgs) {
		if (!item) {
			return selectionArgs;
		}
		String id = uri.getLastPathSegment();
		if (selectionArgs == null) {
			return new String[] { id };
		}
		// The id goes last to match the final placeholder that where added; for example, ["200"]
		// on row 7 becomes ["200", "7"].
		String[] args = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[selectionArgs.length] = id;
		return args;
	}
}
