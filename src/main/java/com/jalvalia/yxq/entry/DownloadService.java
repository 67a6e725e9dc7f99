/*
 * Mirrors every row of the downloads provider into DownloadInfo objects, starts or resumes them,
 * and reports each row's state to DownloadEntry. onCreate, onStartCommand and the content observer
 * all lead to updateFromProvider. It reports progress on the calling thread, then either starts an
 * UpdateThread on the pool or, if one is running, sets mPendingUpdate so that thread makes another
 * pass. The update thread keeps mDownloads in step with the provider and drops downloads whose
 * rows vanished. When no update is pending, it stops the service unless a download is active and
 * schedules a wake-up alarm for the soonest retry. Finished APKs are installed here and their rows
 * marked with status 204.
 */
package com.jalvalia.yxq.entry;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jalvalia.yxq.downloads.Constants;
import com.jalvalia.yxq.downloads.DownloadInfo;
import com.jalvalia.yxq.downloads.DownloadProvider;
import com.jalvalia.yxq.downloads.DownloadReceiver;
import com.jalvalia.yxq.downloads.Downloads;
import com.jalvalia.yxq.downloads.Helpers;
import com.jalvalia.yxq.downloads.RealSystemFacade;
import com.jalvalia.yxq.downloads.SystemFacade;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
    
    /**
     * Package-visible and only created in onCreate when still null, so a value assigned earlier is
     * kept.
     */
    SystemFacade mSystemFacade;
    /**
     * Keyed by provider _id; only the update thread reads or changes it.
     */
    private Map<Long, DownloadInfo> mDownloads =new HashMap<Long, DownloadInfo>();
    private DownloadManagerContentObserver mObserver;
    /**
     * Set under the service lock by updateFromProvider and cleared by the update thread before
     * each pass, so a change arriving during a pass causes one more pass.
     */
    private boolean mPendingUpdate;
    private ExecutorService pool;
    /**
     * Column indexes are cached from the first row seen; -1 means not yet looked up.
     */
    private int columUrl=-1;
    private int columStatus=-1;
    private int columLoadBytes=-1;
    private int columTotalBytes=-1;
    /**
     * The service is only started, never bound; any bind attempt throws.
     */
    @Override
    public IBinder onBind(Intent i) {
        throw new UnsupportedOperationException(
                "Cannot bind to Download Manager Service");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The authority must be resolved before the observer is registered, because
        // ALL_DOWNLOADS_CONTENT_URI is built from it; in a fresh process it comes from the stored
        // preference.
        DownloadEntry.getInstance().initAuthority(this);
        DownloadProvider.initMatcher();
        Log.i("111", "Service onCreate");
        pool=Executors.newCachedThreadPool();
        if (Constants.LOGVV) {
            Log.v("DownloadManager", "Service onCreate");
        }

        if (mSystemFacade == null) {
            mSystemFacade = new RealSystemFacade(this);
        }
        
        mObserver = new DownloadManagerContentObserver();
        // Descendant notifications are included, so a change to a single row's URI also triggers
        // an update.
        getContentResolver().registerContentObserver(
                Downloads.ALL_DOWNLOADS_CONTENT_URI, true, mObserver);
   
        mSystemFacade.cancelAllNotifications();
        updateFromProvider();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i("111", "Service onStartCommand");
        int returnValue = super.onStartCommand(intent, flags, startId);
        if (Constants.LOGVV) {
            Log.v("DownloadManager", "Service onStart");
        }
        updateFromProvider();
        return returnValue;
    }
    
    @Override
    public void onDestroy() {
    	Log.i("111", "Service onDestroy");
        // After this, provider changes no longer reach updateFromProvider.
        getContentResolver().unregisterContentObserver(mObserver);
        if (Constants.LOGVV) {
            Log.v("DownloadManager", "Service onDestroy");
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread, whether called from the lifecycle methods or the observer. The
     * cursor is handed to a new thread, which closes it; if a thread already exists, it is closed
     * here and that thread re-queries on its next pass.
     */
    private void updateFromProvider() {
        synchronized (this) {
            Cursor cursor=getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null, null, null, null);
            updateProgress(cursor);
            mPendingUpdate = true;
          if (mUpdateThread == null) {
            mUpdateThread = new UpdateThread(cursor);
            pool.execute(mUpdateThread);
          }else{
        	  cursor.close();
          }
        }
    }

	/**
	 * Forwards each row's url, status and byte counts to DownloadEntry and leaves the cursor after
	 * its last row; the update thread moves back to the first row itself.
	 */
	private void updateProgress(Cursor cursor) {
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			if(columUrl==-1){
				columUrl=cursor.getColumnIndexOrThrow("url");
				columStatus=cursor.getColumnIndexOrThrow("status");
				columLoadBytes=cursor.getColumnIndexOrThrow("current_bytes");
				columTotalBytes=cursor.getColumnIndexOrThrow("total_bytes");
			}
			if(columUrl==-1){
				break;
			}
			String url=cursor.getString(columUrl);
			int status=cursor.getInt(columStatus);
			long loadBytes=cursor.getLong(columLoadBytes);
			long totalBytes=cursor.getLong(columTotalBytes);
			// A row with no url ends the scan, so rows after it are not reported in this pass.
			if(url==null){
				break;
			}
			DownloadEntry.getInstance().notifyDatasetChanged(url,status, loadBytes,totalBytes);
			// A total of -1 starts a network size lookup; each pass that still sees -1 starts
			// another.
			if(totalBytes==-1){
				long _id=cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				getTotalBytes( url,_id);
			}
			
			// A row at status 200 is installed from its local_uri and rewritten to status 204 with
			// its package version, so the next pass does not install it again; DownloadEntry
			// treats both statuses as success.
			if(status==HttpURLConnection.HTTP_OK){
				String path=cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
				PackageUtil.instalApkByPath(this, path);
				
				int version=PackageUtil.getUninstallAPKInfo( this, path);
				
				long _id=cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				updateStatus(_id, 204, String.valueOf(version));
			}
			cursor.moveToNext();
		}
		
	}
	
	/**
	 * On a new thread, opens the URL with a 5 second connect timeout and reads the Content-Length
	 * header. A known size is written to total_bytes of row taskid, which in turn fires the
	 * content observer; any exception is only printed.
	 */
	public void getTotalBytes(String url,final long taskid){
		Log.i("111", "--getTotalBytes--");
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					URL urlCon=new URL(url);
					HttpURLConnection conn=(HttpURLConnection)urlCon.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");	
					
					int fileSize=conn.getContentLength();
					conn.disconnect();
					if (fileSize == -1) {
						return; // 仍然未知: 再写回 -1 只会再触发一次查询
					}
					Uri updateUri=ContentUris.withAppendedId(
							Downloads.ALL_DOWNLOADS_CONTENT_URI, taskid);
					ContentValues mUpdateValues=new ContentValues();
					mUpdateValues.put("total_bytes", fileSize);
		            getContentResolver().update(updateUri, mUpdateValues, null,
		                    null);
		            Log.i("111", "getTotalBytes: fileSize="+fileSize);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		}).start();
	}
	
	/**
	 * Writes status 204 and the given version string into row _id.
	 */
	private void updateStatus(long _id,int status,String version){
		 Uri updateUri=ContentUris.withAppendedId(
	              Downloads.ALL_DOWNLOADS_CONTENT_URI, _id);
	    ContentValues mUpdateValues=new ContentValues();
		mUpdateValues.put("status", 204);
		mUpdateValues.put("version", version);
		getContentResolver().update(updateUri, mUpdateValues, null, null);
	}
    /**
     * Deletes files in the system download cache directory that no provider row points to,
     * skipping lost+found and recovery. A null listing means nothing is done. A file is kept only
     * when its path equals a local_uri string exactly.
     */
    private void removeSpuriousFiles() {
        File[] files = Environment.getDownloadCacheDirectory().listFiles();
        if (files == null) {
            return;
        }
        HashSet<String> fileSet = new HashSet<String>();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals("lost+found")) {
                continue;
            }
            if (files[i].getName().equalsIgnoreCase(
                    "recovery")) {
                continue;
            }
            fileSet.add(files[i].getPath());
        }
        Cursor cursor = getContentResolver().query(
                Downloads.ALL_DOWNLOADS_CONTENT_URI,
                new String[] { "local_uri" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    fileSet.remove(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Iterator<String> iterator = fileSet.iterator();
        while (iterator.hasNext()) {
            String filename = iterator.next();
            if (Constants.LOGV) {
                Log.v("DownloadManager", "deleting spurious file " + filename);
            }
            new File(filename).delete();
        }
    }

    /**
     * Keeps at most 1000 rows with status of at least 200, deleting the oldest by lastmod first.
     * Example: 1003 such rows gives numDelete 3, so the first three rows of the cursor are
     * deleted.
     */
    private void trimDatabase() {
        Cursor cursor = getContentResolver().query(
                Downloads.ALL_DOWNLOADS_CONTENT_URI,
                new String[] { "_id" },
            "status >= '200'", null, "lastmod");
        if (cursor == null) {
            Log.e("DownloadManager", "null cursor in trimDatabase");
            return;
        }
        if (cursor.moveToFirst()) {
            int numDelete = cursor.getCount() - 1000;
            int columnId = cursor.getColumnIndexOrThrow("_id");
            while (numDelete > 0) {
                Uri downloadUri = ContentUris.withAppendedId(
                        Downloads.ALL_DOWNLOADS_CONTENT_URI,
                        cursor.getLong(columnId));
                getContentResolver().delete(downloadUri, null, null);
                if (!cursor.moveToNext()) {
                    break;
                }
                --numDelete;
            }
        }
        cursor.close();
    }
    
    /**
     * Builds a DownloadInfo from the reader's current row, registers it under its id, then lets it
     * start if its state allows.
     */
    private DownloadInfo insertDownload(DownloadInfo.Reader reader, long now) {
        DownloadInfo info = reader.newDownloadInfo(this, mSystemFacade);
        mDownloads.put(info.mId, info);

        if (Constants.LOGVV) {
            info.logVerboseInfo();
        }
        info.startIfReady(now);
        return info;
    }

    /**
     * Refreshes a known download from the current row before the same start check.
     */
    private void updateDownload(DownloadInfo.Reader reader, DownloadInfo info,
            long now) {
        reader.updateFromDatabase(info);
      
        info.startIfReady(now);
    }

    /**
     * Handles a download whose row has vanished. The id must be in mDownloads, which holds because
     * callers take ids from its key set. A running download is first marked 490, its file is
     * deleted when it has a non-zero destination and a file name, and its notification is
     * cancelled.
     */
    private void deleteDownload(long id) {
        DownloadInfo info = mDownloads.get(id);
        if (info.mStatus == Downloads.STATUS_RUNNING) {
          info.mStatus = 490;
        }

        if (info.mDestination != 0 &&
                info.mFileName != null) {
            new File(info.mFileName).delete();
        }

        mSystemFacade.cancelNotification(info.mId);
        mDownloads.remove(info.mId);
    }

    /**
     * Non-null while an update thread owns the loop; read and written only under the service lock.
     */
    UpdateThread mUpdateThread;
    
    private class UpdateThread extends Thread {
    	/**
    	 * Holds the cursor from updateFromProvider for the first pass only; it is nulled after
    	 * each pass, so later passes query afresh.
    	 */
    	private Cursor cursor;
        public UpdateThread(Cursor cursor) {
            super("Download Service");
            this.cursor=cursor;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Trimming and orphan removal run once per thread start, not on every pass.
            trimDatabase();
            removeSpuriousFiles();
            boolean keepService = false;
            // for each update from the database, remember which download is
            // supposed to get restarted soonest in the future
            long wakeUp = Long.MAX_VALUE;
            for (;;) {
                synchronized (DownloadService.this) {
                    // Enforces that only one update thread runs at a time.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in DownloadService");
                    }
                    // No change has arrived since the last pass. The slot is cleared under the
                    // same lock updateFromProvider uses, so a later change starts a new thread
                    // instead of being lost.
                    if (!mPendingUpdate) {
                        mUpdateThread = null;
                        if (!keepService) {
                            stopSelf();
                        }
                        if (wakeUp != Long.MAX_VALUE) {
                            scheduleAlarm(wakeUp);
                        }
                        return;
                    }
                    mPendingUpdate = false;
                }
                long now = mSystemFacade.currentTimeMillis();
                // Both results describe only the latest pass, so they are reset before it.
                keepService = false;
                wakeUp = Long.MAX_VALUE;
                // Starts with every known id; ids seen in the provider are removed, and the rest
                // are deleted after the scan.
                Set<Long> idsNoLongerInDatabase = new HashSet<Long>(mDownloads.keySet());
                if(cursor==null){
                	  cursor = getContentResolver().query(
                              Downloads.ALL_DOWNLOADS_CONTENT_URI, null, null, null, null);
                }
              
                // With no cursor, the loop returns to the pending check, which ends the thread
                // unless another change has arrived.
                if (cursor == null) {
                    continue;
                }
                try {
                    DownloadInfo.Reader reader =
                            new DownloadInfo.Reader(getContentResolver(), cursor);
                    int idColumn = cursor.getColumnIndexOrThrow("_id");
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    	DownloadInfo info=null;
                        long id = cursor.getLong(idColumn);
                        idsNoLongerInDatabase.remove(id);
                        info = mDownloads.get(id);
                        if (info != null) {
                            updateDownload(reader, info, now);
                        } else {
                            info = insertDownload(reader, now);
                        }
                        // 0 keeps the service running, a positive value competes for the earliest
                        // wake-up, and negative values are ignored.
                        long next = info.nextAction(now);
                        if (next == 0) {
                            keepService = true;
                        } else if (next > 0 && next < wakeUp) {
                            wakeUp = next;
                        }
                    }
                } finally {
                    cursor.close();
                    cursor=null;
                }
                for (Long id : idsNoLongerInDatabase) {
                    deleteDownload(id);
                }
                // Any download flagged as deleted keeps the service alive for another pass, and
                // its file is then removed through Helpers.deleteFile.
                for (DownloadInfo info : mDownloads.values()) {
                    if (info.mDeleted) {
                        keepService = true;
                        break;
                    }
                }
                for (DownloadInfo info : mDownloads.values()) {
                    if (info.mDeleted) {
                        Helpers.deleteFile(
                                getContentResolver(), info.mId, info.mFileName);
                    }
                }
            }
        }
        
        /**
         * wakeUp is treated as a delay from now, e.g. 30000 sets the broadcast about 30 seconds
         * ahead. The one-shot broadcast goes to DownloadReceiver with the DOWNLOAD_WAKEUP action
         * and wakes the device if it is asleep.
         */
        private void scheduleAlarm(long wakeUp) {
        	Log.i("111", "scheduleAlarm wakeup time="+wakeUp);
            AlarmManager alarms =
                    (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) {
                Log.e("DownloadManager", "couldn't get alarm manager");
                return;
            }
            if (Constants.LOGV) {
                Log.v("DownloadManager", "scheduling retry in " + wakeUp + "ms");
            }
            Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
            intent.setClassName(getPackageName(),
                    DownloadReceiver.class.getName());
            alarms.set(
                    AlarmManager.RTC_WAKEUP, mSystemFacade.currentTimeMillis() + wakeUp,
                    PendingIntent.getBroadcast(DownloadService.this, 0, intent,
                            PendingIntent.FLAG_ONE_SHOT));
        }
      
    }

    /**
     * Its Handler is bound to the thread that builds it, onCreate's main thread, so onChange runs
     * there.
     */
    private class DownloadManagerContentObserver extends ContentObserver {
        public DownloadManagerContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateFromProvider();
        }
    }
}
