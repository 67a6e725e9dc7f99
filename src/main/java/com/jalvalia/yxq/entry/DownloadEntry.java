/*
 * Starts, resumes, pauses and removes package downloads through DownloadManager, and routes their
 * progress to caller callbacks keyed by URL. initLoader must run first so that the provider
 * authority is stored in shared preferences and copied into the Downloads URIs; DownloadService
 * later reads it back through initAuthority. startDownload first checks whether a local APK newer
 * than the installed app already exists. If not, it either reuses an existing provider record or
 * queues a new request. DownloadService calls notifyDatasetChanged for each provider row, and a
 * success or failure status drops that URL's callback and manager.
 */
package com.jalvalia.yxq.entry;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.jalvalia.yxq.downloads.DownloadProvider;
import com.jalvalia.yxq.downloads.Downloads;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadEntry {
	/**
	 * Appended directly to the default directory in startDownload, so it both starts and ends with
	 * a slash to join cleanly with the file name.
	 */
	protected static final String SUB_DIR="/jalvalia/";
	/**
	 * Serves as both the preferences file name and the key under which the authority string is
	 * stored.
	 */
	private static final String PREF="authority";

	/**
	 * Created on the first getInstance call and shared afterwards, so DownloadService reaches the
	 * same callback and manager maps the caller filled.
	 */
	private static DownloadEntry mInstance;
	
	/**
	 * Static so that initAuthority can fall back to the stored value in a process where initLoader
	 * has not run, such as when the service starts on its own.
	 */
	private static SharedPreferences  mPref=null;
	private static String AUTHORITY=null;
	
	/**
	 * Reused across checkIfContinueForUrl calls; only its URL filter is reset each time.
	 */
	private DownloadManager.Query mUrlQuery;
	/**
	 * Both maps are keyed by download URL, so a second start for the same URL replaces the earlier
	 * callback and manager.
	 */
	private Map<String, LaodCallBack> mCallbacks =new HashMap<String, LaodCallBack>();
	private Map<String, DownloadManager> mManagers = new HashMap<String, DownloadManager>();
	
	private DownloadEntry(){}
	
	public static DownloadEntry getInstance(){
		if(mInstance==null){
			mInstance=new DownloadEntry();
		}
		return mInstance;
	}
	
	/**
	 * commit writes synchronously, so the authority is persisted before it is applied and before
	 * DownloadProvider.initMatcher runs against the updated Downloads values.
	 */
	public void initLoader(Context cxt,String auth){
		AUTHORITY=auth;
		if(mPref==null){
			mPref=cxt.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor edit=mPref.edit();
		edit.putString(PREF, auth);
		edit.commit();
		
		initAuthority(cxt);
		DownloadProvider.initMatcher();
	}
	
	protected void  initAuthority(Context cxt){
		if(AUTHORITY!=null){
			Downloads.AUTHORITY=AUTHORITY;
			Downloads.CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");
			Downloads.ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");
		}else{
			if(mPref==null){
				mPref=cxt.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			}
			AUTHORITY=mPref.getString(PREF, "com.jalvalia.yxq.downloads");
			Downloads.AUTHORITY=AUTHORITY;
			Downloads.CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");
			Downloads.ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");
		}
	}
	
	/**
	 * A null url does nothing and never calls back. A null path becomes the public Downloads
	 * directory plus SUB_DIR; a given path should end with a slash, because the file name is
	 * appended directly.
	 */
	public void startDownload(Context cxt,String url,String path,boolean isMobileNetEnabled,LaodCallBack back){
		if(url!=null){
			if(path==null){
				path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+SUB_DIR;
			}
			// The file name is the text after the last slash, e.g. ".../files/app.apk" gives
			// "app.apk"; a URL with no slash gives index -1 and so the whole URL.
			int index=url.lastIndexOf("/");
			String filename=url.substring(index+1);
			String fullPath=path+filename;
			// No package name is passed, so the local file is compared with this application's own
			// installed version.
			boolean isLoadingNeeded=checkIfLoadingNeededByVersion(cxt, fullPath, null);
			if(!isLoadingNeeded){
				// A newer local APK exists and the check has already started installing it, so
				// success is reported without any download.
				back.onLoadSucess(url);
			}else{
				DownloadManager downloadManager=new DownloadManager(cxt.getContentResolver(),"");
				// Registered before the record check so that notifyDatasetChanged can reach this
				// callback as soon as the service reports on the URL.
				mManagers.put(url, downloadManager);
				mCallbacks.put(url, back);
				// True means no usable record remains and a fresh request must be queued; false
				// means an existing record was resumed.
				boolean isMayLoad=checkIfContinueForUrl(cxt,url,downloadManager);
				if(isMayLoad){
					Uri uri = Uri.parse(url);
					DownloadManager.Request request = new DownloadManager.Request(uri);
					request.setDestinationInExternalPublicDir(path,"/");
					if(isMobileNetEnabled){
						request.setIgnoreSizeLimt(1);
					}
					downloadManager.enqueue(request);
				}
			}
		}
	}
	
	/**
	 * Unlike startDownload, skips the version and record checks: it removes any record for the
	 * URL, then queues a new request into the public Downloads directory under SUB_DIR.
	 */
	public void reloadAfterFailed(Context cxt,String url,boolean isMobileNetEnabled,LaodCallBack back){
		DownloadManager downloadManager=new DownloadManager(cxt.getContentResolver(),"");
		downloadManager.remove(url);
		mManagers.put(url, downloadManager);
		mCallbacks.put(url, back);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,SUB_DIR);
		if(isMobileNetEnabled){
			request.setIgnoreSizeLimt(1);
		}	
		downloadManager.enqueue(request);	
	}
	
	/**
	 * Falls back to a fresh manager on the same content resolver when the URL was never started in
	 * this process or was already released.
	 */
	public void pauseLoading(Context cxt,String url){
		DownloadManager downloadManager=mManagers.get(url);
		if(downloadManager==null){
			downloadManager=new DownloadManager(cxt.getContentResolver(),"");
		}
		downloadManager.pauseDownload(url);
	}
	
	public void deleteCache(Context cxt,String url){
		DownloadManager downloadManager=mManagers.get(url);
		if(downloadManager==null){
			downloadManager=new DownloadManager(cxt.getContentResolver(),"");
		}
		downloadManager.remove(url);
	}	
	
	/**
	 * Returns false only when the file at path holds a higher version than the installed package,
	 * and then starts installing it. Example: file 8 against installed 7 installs and returns
	 * false; file 5 against installed 7 deletes the file and returns true. A missing file keeps
	 * apkVersion at -1 and is never deleted.
	 */
	private boolean checkIfLoadingNeededByVersion(Context cxt,String path,String packName){
		boolean isLoadingNeeded=true;
		int apkVersion=-1;
		File file=null;
		if(path!=null){
			file=new File(path);
			if(file.exists()){
				apkVersion=PackageUtil.getUninstallAPKInfo(cxt, path);
			}
		}
		
		int appVersion=PackageUtil.getLocalAppVersion(cxt,packName==null?cxt.getPackageName():packName);
		Log.i("111", "apkVersion="+apkVersion+" appVersion="+appVersion);
		if(apkVersion>appVersion){
			isLoadingNeeded=false;
			PackageUtil.instalApkByPath(cxt, path);
		}else if(apkVersion!=-1&&file!=null&&file.exists()){
			file.delete();
		}
		
		return isLoadingNeeded;
	}

	/**
	 * Called by DownloadService for every provider row on each change, so repeated calls with the
	 * same status are expected.
	 */
	protected void notifyDatasetChanged(String url,int status,long currentLoadBytes,long totalBytes){
		LaodCallBack callBack=mCallbacks.get(url);
		if(callBack!=null){
			switch(status){
			  case HttpURLConnection.HTTP_OK :
			  // DownloadService rewrites installed rows to 204, so that status is reported as
			  // success too.
			  case 204:
				  callBack.onLoadSucess(url);
				  // After release, later rows for this URL find no callback and only log the map
				  // size.
				  release(url);
				  break;
			  case Downloads.STATUS_PENDING:
			      break;
			  case Downloads.STATUS_RUNNING:
			      callBack.onLoadProgress(url, status, currentLoadBytes, totalBytes);
				  break;
			  case Downloads.STATUS_PAUSED_BY_APP:
			  case Downloads.STATUS_WAITING_TO_RETRY:
			  case Downloads.STATUS_WAITING_FOR_NETWORK:
			  case 196:
				  callBack.onLoadPause(url);
				  break;
			  default:
			        // Any status not listed counts as a failure; the assert only runs when
			        // assertions are enabled.
			        assert Downloads.isStatusError(status);
			        callBack.onLoadFail(url, status);
			        release(url);
				  break;	  
			}				  
		}else{
			Log.i("111", "mCallbacks.size="+mCallbacks.size());
		}

	}
	
    /**
     * Every branch closes the cursor before returning true (caller must queue a new request) or
     * false (an existing record was resumed).
     */
    private boolean checkIfContinueForUrl(Context cxt,String url,DownloadManager downloadManager) {
    	if (mUrlQuery==null) {
			mUrlQuery=new DownloadManager.Query();
		}
		mUrlQuery.setFilterByUrl(url);
		
        Cursor cursor = downloadManager.query(mUrlQuery);

        if (cursor.moveToFirst()) {
        	 int currentStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
     	     // Finished or failed records are removed so that a new request starts from scratch.
     	     if(currentStatus==DownloadManager.STATUS_FAILED||currentStatus==DownloadManager.STATUS_SUCCESSFUL||currentStatus==DownloadManager.STATUS_HANDLED){
     	    	downloadManager.remove(url);
     	    	Log.i("111", "delete record to continue loading...unreliable local apk");
     	    	cursor.close();
     	        return true;
     	     }else if(currentStatus==DownloadManager.STATUS_PAUSED){
     	    	 String localUrl=cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
     	    	 long currentBytes=cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
				 if (localUrl!=null&&localUrl.startsWith("file://")) {
					 localUrl=localUrl.substring("file://".length());
	             }
				if(localUrl==null){
					downloadManager.remove(url);
	     	    	Log.i("111", "delete record to continue loading...record null local path");
	     	    	cursor.close();
	     	        return true;
				}
                File downloadedPackageFile=new File(localUrl);
                if(downloadedPackageFile.exists()){
                	long fileBytes=downloadedPackageFile.length();
                	// A file shorter than the recorded byte count, e.g. 1024 bytes on disk against
                	// 4096 recorded, cannot be resumed from that offset, so both record and file
                	// are dropped.
                	if(fileBytes<currentBytes){
                		downloadManager.remove(url);
                		downloadedPackageFile.delete();
         	    		Log.i("111", "delete record to continue loading....bytes un synchronize");
         	    		cursor.close();
         	    		return true;
                	}else{
                	    int cid=cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        	            downloadManager.resumeDownload(cxt,cid);
        	            cursor.close();
        	            return false;
                	}
                }
     	     }
     	     // Reached for any other status, and for a paused record whose file is missing; that
     	     // record is resumed by its _id.
     	     int cid=cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    	     downloadManager.resumeDownload(cxt,cid);

			cursor.close();
    	     return false;
        }else{
	    	cursor.close();
	    	return true;
        }
    }
    
    /**
     * Drops both map entries so that no further callbacks fire for this URL until it is started
     * again.
     */
    private void release(String url){
    	mCallbacks.remove(url);
    	mManagers.remove(url);
    }
}
