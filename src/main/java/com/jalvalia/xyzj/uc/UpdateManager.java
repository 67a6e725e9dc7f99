/*
 * Runs an in-app package update: the caller sets the download address with SetApkUrl, then
 * checkUpdateInfo opens a progress dialog and starts a download through the DownloadEntry
 * singleton into a folder under external storage. Download callbacks move the dialog's progress
 * bar and percent text, and show short toasts on pause, failure or success, but only while
 * isAppForeground is true. Success and the dialog's cancel button both end the app process, while
 * the back key only pauses the download and closes the dialog. SetApkUrl must come first, because
 * apkUrl starts as null and is handed unchanged to every download and pause call.
 */
package com.jalvalia.xyzj.uc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvalia.yxq.downloads.Downloads;
import com.jalvalia.yxq.entry.DownloadEntry;
import com.jalvalia.yxq.entry.LaodCallBack;

import java.io.File;

/**
 * 更新检测
 */

public class UpdateManager {
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	
	/**
	 * Relative folder only; downloadApk puts the external storage root in front of it to get the
	 * real target directory.
	 */
	private static final String savePath = "/com.jalvalia.xyzj/";
	private static final String saveFileName = "/com.jalvalia.xyzj/" + "com.jalvalia.xyzj.apk";
	
	private final String updateMsg = "有最新的软件包哦.亲快下载吧~";
		
	private Thread downLoadThread; // 下载线程
	/**
	 * Public switch for the owner to flip; when false the callbacks skip their toasts but still
	 * update progress and, on success, still end the process.
	 */
	public  boolean isAppForeground = true;
	
	private final Context mContext;
	private ProgressBar mProgress; 
	private TextView m_textPer;
	private Dialog noticeDialog;
	private Dialog downloadDialog; // 下载对话框
	// 进度
	private int progress; 
	private String apkUrl = null;
	
	private boolean interceptFlag = false;
	
	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Stores the address that later startDownload and pauseLoading calls use; the result is always
	 * 0.
	 */
	public int SetApkUrl(String url){
		apkUrl = url;
		
		return 0;
	}
	
	// 外部接口让主Activity调用
	public void checkUpdateInfo(){
		// There is no separate notice step; this goes straight to the download dialog, which also
		// starts the download.
		showNoticeDialog();
	}
	
	// 直接显示下载对话框
	private void showNoticeDialog() {
		showDownloadDialog();
	}

	// 显示正在下载的对话框
	private void showDownloadDialog() {
		
		/* 获取屏幕尺寸 */
		WindowManager manager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setIcon(R.drawable.app_icon);
		builder.setTitle("游戏版本更新");

		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated with a null parent so the builder's setView supplies the layout; the bar and
		// text found here are kept in fields for the download callbacks to write into.
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		m_textPer = (TextView) v.findViewById(R.id.textPer);
		
		builder.setView(v);
		
		// 取消更新
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 暂停下载并结束进程
						DownloadEntry.getInstance().pauseLoading(mContext, apkUrl);
						// The pause request is sent before the process is ended, while the app is
						// still running.
						android.os.Process.killProcess(android.os.Process.myPid());
						interceptFlag = true;
					}
				});
		downloadDialog = builder.create();
		
		downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Log.d("LEO", "keyCode1111=" + "55555555");
				// Only the back key pauses and dismisses; returning false still lets the dialog's
				// default key handling run for every key, back included.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					DownloadEntry.getInstance().pauseLoading(mContext, apkUrl);
					dialog.dismiss();
				}
					
				return false;
			}
		});
		// The dialog is shown before downloadApk so mProgress and m_textPer are already assigned
		// when the first progress callback arrives.
		downloadDialog.show();

		// 下载文件
		downloadApk();
	}

	private void downloadApk() {
		// 开始下载软件
		Log.e("rock", "apkUrlllll=====" + apkUrl);
		// Full target folder, for example the storage root followed by /com.jalvalia.xyzj/.
		String pathString = Environment.getExternalStorageDirectory() + savePath;
		DownloadEntry.getInstance().startDownload(mContext, apkUrl, pathString, true, new LaodCallBack() {
			
			@Override
			public void onLoadSucess(String arg0) {	
				if (isAppForeground)
				{
					String str = "下载成功";
					Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
					toast.show();
				}
				
				// The process ends after success whether or not the toast was shown.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
			@Override
			public void onLoadProgress(String arg0, int arg1, long arg2, long arg3) {
				Log.e("rock", "LoadProgress=====" + arg3);
				// A total of -1 means the size is unknown, and the bar and text are left as they
				// are. Example: 2,500,000 of 10,000,000 bytes gives 0.25 * 100 = 25, shown as
				// "25%".
				if (-1 != arg3)
				{
					progress = (int) (((float) arg2 / arg3) * 100);
					mProgress.setProgress(progress);
					
					m_textPer.setText(progress + "%");
				}
				
			}
			
			@Override
			public void onLoadPause(String arg0) {

				if (isAppForeground)
				{
					String str = "网络较差，请耐心等待......";
					Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
					toast.show();
				}
				
			}
			
			@Override
			public void onLoadFail(String arg0, int arg1) {
				Log.e("rock", "arg1111111=====" + arg1);
				
				if (isAppForeground)
				{
					String str;
					// Two storage status codes get their own messages; every other failure code is
					// reported as a network error.
					if (Downloads.STATUS_INSUFFICIENT_SPACE_ERROR == arg1)
					{
						str = "手机存储空间不足";
					}
					else if (Downloads.STATUS_DEVICE_NOT_FOUND_ERROR == arg1)
					{
						str = "手机存储不可用";
					}
					else
					{
						str = "网络异常";
					}
					
					Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}
	
	// 安装下载后的软件
	private void installApk() {
		File apkfile = new File(saveFileName);
		// Returns without doing anything when no file exists at saveFileName.
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
	
}
