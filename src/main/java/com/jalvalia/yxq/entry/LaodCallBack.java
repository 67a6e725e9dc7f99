/*
 * Callback given to DownloadEntry to receive pause, success, progress and failure events for one
 * URL.
 */
package com.jalvalia.yxq.entry;

public abstract class LaodCallBack {
   public abstract void onLoadPause(String url);
   public abstract void onLoadSucess(String url);
   public abstract void onLoadProgress(String url,int status,long currentBytes,long totalBytes);
   public abstract void onLoadFail(String url,int reason);
   
}
