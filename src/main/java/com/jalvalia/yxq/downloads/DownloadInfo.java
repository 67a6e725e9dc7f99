/*
 * Mirrors one row of the downloads table and runs that row's HTTP transfer on its own thread.
 * Reader copies the cursor's current row into the public fields. startIfReady and nextAction then
 * use mStatus and mLastMod to decide whether the row may run now or when to look again. The
 * transfer thread resumes from the bytes already on disk, streams the response into the file and
 * reports status and progress through write. write only touches rows that are still unfinished and
 * not paused. mRunning is shared between the calling thread and the transfer thread, so a
 * startIfReady made while a transfer is alive returns without starting another.
 */
package com.jalvalia.yxq.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一条下载记录, 以及它在自己线程里的传输
 */
public class DownloadInfo {
	/** 等待重试的时间 */
	private static final long RETRY_DELAY = 30 * 1000;
	/** 传输中写回进度的间隔 */
	private static final long PROGRESS_INTERVAL = 500;

	public long mId;
	public String mUri;
	/**
	 * Holds one of the Downloads.STATUS_* codes, or an HTTP response code that transfer stored
	 * after a failed request; isReady treats every code outside the four active or waiting states
	 * as not runnable.
	 */
	public int mStatus;
	/** 0: 外部存储, 文件不随记录删除 */
	public int mDestination;
	/**
	 * Full path of the target file, read from local_uri; stored progress is kept only if this file
	 * is at least mCurrentBytes long.
	 */
	public String mFileName;
	public boolean mDeleted;
	public long mCurrentBytes;
	public long mTotalBytes;
	/**
	 * The provider stamps this on every insert and update, so retry waits count from the row's
	 * last write.
	 */
	public long mLastMod;
	/**
	 * When false, transfer refuses a mobile connection and reports STATUS_WAITING_FOR_NETWORK.
	 */
	public boolean mIgnoreSizeLimit;

	private final Context mContext;
	private final ContentResolver mResolver;
	/**
	 * Volatile because startIfReady sets it on the caller's thread and the transfer thread clears
	 * it.
	 */
	private volatile boolean mRunning;
	/** 传输线程已存的字节数与总字节数 */
	private long mDone;
	/**
	 * Set to -1 when the server sends no content length; otherwise it is the resume offset plus
	 * the response length.
	 */
	private long mLength;

	private DownloadInfo(Context context, ContentResolver resolver) {
		mContext = context;
		mResolver = resolver;
	}

	public static class Reader {
		private final ContentResolver mResolver;
		private final Cursor mCursor;

		public Reader(ContentResolver resolver, Cursor cursor) {
			mResolver = resolver;
			mCursor = cursor;
		}

		/**
		 * The caller must already have moved the cursor onto a row.
		 */
		public DownloadInfo newDownloadInfo(Context context, SystemFacade systemFacade) {
			DownloadInfo info = new DownloadInfo(context, mResolver);
			updateFromDatabase(info);
			return info;
		}

		public void updateFromDatabase(DownloadInfo info) {
			// getColumnIndexOrThrow throws IllegalArgumentException if the query's projection left
			// out any of these columns.
			info.mId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
			info.mUri = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
			info.mStatus = mCursor.getInt(mCursor.getColumnIndexOrThrow("status"));
			info.mFileName = mCursor.getString(mCursor.getColumnIndexOrThrow("local_uri"));
			info.mCurrentBytes = mCursor.getLong(mCursor.getColumnIndexOrThrow("current_bytes"));
			info.mTotalBytes = mCursor.getLong(mCursor.getColumnIndexOrThrow("total_bytes"));
			info.mLastMod = mCursor.getLong(mCursor.getColumnIndexOrThrow("lastmod"));
			info.mIgnoreSizeLimit = mCursor.getInt(mCursor.getColumnIndexOrThrow("ignore_size_limit")) != 0;
		}
	}

	public void logVerboseInfo() {
		Log.v("DownloadManager", "download " + mId + " " + mUri + " -> " + mFileName + " status " + mStatus
				+ " bytes " + mCurrentBytes + "/" + mTotalBytes);
	}

	/**
	 * Example: a row that became STATUS_WAITING_TO_RETRY with mLastMod = 1,000,000 is ready only
	 * once now >= 1,030,000.
	 */
	private boolean isReady(long now) {
		switch (mStatus) {
		case Downloads.STATUS_PENDING:
		case Downloads.STATUS_RUNNING:
			return true;
		case Downloads.STATUS_WAITING_TO_RETRY:
		case Downloads.STATUS_WAITING_FOR_NETWORK:
			return now >= mLastMod + RETRY_DELAY;
		default:
			return false;
		}
	}

	/**
	 * 可以下载时, 在自己的线程里开始传输
	 */
	public void startIfReady(long now) {
		if (mRunning || !isReady(now)) {
			return;
		}
		// Set before the thread starts, so a nextAction call made in the meantime already returns
		// 0.
		mRunning = true;
		new Thread("Download " + mId) {
			@Override
			public void run() {
				int status;
				try {
					status = transfer();
				} catch (IOException e) {
					Log.w("DownloadManager", "download " + mId + ": " + e);
					// Any I/O failure becomes a retry, so the row waits the 30 s delay and then
					// runs again.
					status = Downloads.STATUS_WAITING_TO_RETRY;
				}
				// A 0 means write already found the row paused, finished or deleted, so nothing
				// more is stored.
				if (status != 0) {
					write(status, mDone, mLength);
				}
				// Cleared only after the final write, so the next startIfReady sees the stored
				// status.
				mRunning = false;
			}
		}.start();
	}

	/**
	 * 0: 传输中或可以开始; 等待重试时为距重试的毫秒数; 否则 -1
	 */
	public long nextAction(long now) {
		if (mRunning || isReady(now)) {
			return 0;
		}
		if (mStatus == Downloads.STATUS_WAITING_TO_RETRY || mStatus == Downloads.STATUS_WAITING_FOR_NETWORK) {
			// Example: mLastMod 1,000,000 and now 1,012,000 give 18,000 ms left to wait.
			return mLastMod + RETRY_DELAY - now;
		}
		return -1;
	}

	/**
	 * HTTP GET 到目标文件, 已存的部分用 Range 续传
	 * 
	 * @return 最终状态, 暂停或删除了则为 0
	 */
	private int transfer() throws IOException {
		File file = new File(mFileName);
		// A missing or shorter file restarts from zero instead of leaving a gap.
		mDone = file.length() >= mCurrentBytes ? mCurrentBytes : 0;
		mLength = mTotalBytes;
		// Marks the row running before any network work; false means it was paused or deleted
		// meanwhile.
		if (!write(Downloads.STATUS_RUNNING, mDone, mLength)) {
			return 0;
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Offline, or on mobile data without permission, the row waits and becomes ready again 30
		// s after this status is written.
		if (network == null || !network.isConnected()
				|| (!mIgnoreSizeLimit && network.getType() == ConnectivityManager.TYPE_MOBILE)) {
			return Downloads.STATUS_WAITING_FOR_NETWORK;
		}
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return Downloads.STATUS_DEVICE_NOT_FOUND_ERROR;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(mUri).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		// Range is sent only when there are bytes to resume from.
		if (mDone > 0) {
			conn.setRequestProperty("Range", "bytes=" + mDone + "-");
		}
		try {
			int code = conn.getResponseCode();
			// 206 means the Range was honoured. A plain 200 carries the whole file, so writing
			// restarts at zero. Any other code, such as 404, is returned and stored as the row's
			// status.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				if (code != HttpURLConnection.HTTP_OK) {
					return code;
				}
				mDone = 0;
			}
			long length = conn.getContentLengthLong();
			// Example: resuming at 1000 bytes with a Content-Length of 3000 gives a total of 4000.
			mLength = length < 0 ? -1 : mDone + length;
			// Compares only the bytes still to come with the free space in the target directory.
			if (length > dir.getUsableSpace()) {
				return Downloads.STATUS_INSUFFICIENT_SPACE_ERROR;
			}
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			InputStream in = conn.getInputStream();
			try {
				// Cuts off anything past the resume offset, so the file length equals mDone before
				// appending.
				out.setLength(mDone);
				out.seek(mDone);
				if (!write(Downloads.STATUS_RUNNING, mDone, mLength)) {
					return 0;
				}
				long written = System.currentTimeMillis();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					mDone += n;
					// Progress is written back at most once per PROGRESS_INTERVAL, and each write
					// also checks whether the row was paused or deleted.
					if (System.currentTimeMillis() - written >= PROGRESS_INTERVAL) {
						written = System.currentTimeMillis();
						if (!write(Downloads.STATUS_RUNNING, mDone, mLength)) {
							return 0;
						}
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// A stream that ends before the announced length is retried later; with an unknown
			// length, the end of the stream counts as completion.
			if (mLength != -1 && mDone < mLength) {
				return Downloads.STATUS_WAITING_TO_RETRY;
			}
			mLength = mDone;
			return Downloads.STATUS_SUCCESS;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 写回状态与进度, 只写给仍在等待或下载的记录
	 * 
	 * @return 记录已暂停、完成或删除时为 false
	 */
	private boolean write(int status, long current, long total) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("current_bytes", current);
		values.put("total_bytes", total);
		// Matches only rows whose status is below 200 and not STATUS_PAUSED_BY_APP. A count of 0
		// therefore means the row was paused, finished, failed or deleted, and transfer stops.
		return mResolver.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, mId), values,
				"status<>? AND status<?", new String[] { String.valueOf(Downloads.STATUS_PAUSED_BY_APP),
						String.valueOf(Downloads.STATUS_SUCCESS) }) > 0;
	}
}
