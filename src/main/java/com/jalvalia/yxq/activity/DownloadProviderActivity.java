/*
 * Screen for running a download by hand. onCreate sets up the DownloadEntry loader with a content
 * authority, creates a DownloadManager client, wires the start, pause and delete buttons and
 * starts DownloadService. Start copies the address from the text field into url, shows a reusable
 * progress dialog and begins a download into a folder under external storage. Pause and delete act
 * on that same stored url, so before any start they receive null. The download callback writes
 * status text to the screen and progress into the dialog's bar and percent label.
 */
package com.jalvalia.yxq.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalia.xyzj.uc.R;
import com.jalvalia.yxq.entry.DownloadEntry;
import com.jalvalia.yxq.entry.DownloadManager;
import com.jalvalia.yxq.entry.DownloadService;
import com.jalvalia.yxq.entry.LaodCallBack;

import java.text.DecimalFormat;

public class DownloadProviderActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DownloadProviderActivity.class.getName();
	
	private Button mUpdateCancle;
	private Dialog mUpdateDiaglog;
	private ImageView mUpdateIcon;
	private TextView mUpdatePercent;
	private ProgressBar mUpdateProgressBar;
	/**
	 * Assigned only in startDownload; pauseDownload and deleteDownload read it.
	 */
	private String url = null;
	/**
	 * 用来下载的客户端
	 */
	DownloadManager mDownloadManager;

	EditText mUrlInputEditText;
	Button mStartButton;
	Button mPauseButton;
	Button mDeleteButton;
	TextView mProgressText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bp_adapter_expression);
		Log.i("111", "DownloadProviderActivity onCreate");
		// Passed to initLoader before the DownloadManager is built and before any download call
		// goes through the DownloadEntry singleton.
		String authority = "com.jalvalia.yxq.download";
		DownloadEntry.getInstance().initLoader(this, authority);
		// Built from this activity's content resolver and package name, then kept in a field.
		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
		buildComponents();
		// The service starts only after the views and listeners are in place.
		startDownloadService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("111", "DownloadProviderActivity onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * 加载组件
	 */
	private void buildComponents() {
		mUrlInputEditText = (EditText) findViewById(R.id.id_url_input);
		mStartButton = (Button) findViewById(R.id.id_start);
		mPauseButton = (Button) findViewById(R.id.id_pause);
		mDeleteButton = (Button) findViewById(R.id.id_delete);
		mProgressText = (TextView) findViewById(R.id.id_current_percentage);
		mStartButton.setOnClickListener(this);
		mPauseButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		// Pre-fills the address field so Start works without typing one.
		mUrlInputEditText.setText("http://updates.example/xy/v1.5/com.jalvalia.xyzj.uc15.apk");

	}
	
	/**
	 * 开始下载服务
	 */
	private void startDownloadService() {
		startService(new Intent(this, DownloadService.class));
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.id_start) {
			// The dialog is shown first so mUpdateProgressBar and mUpdatePercent are assigned
			// before the first progress callback writes to them.
			showDownloadDiag(this, 230, 200);
			startDownload();
		} else if (id == R.id.id_pause) {
			pauseDownload();
		} else if (id == R.id.id_delete) {
			deleteDownload();
		}
	}
	
	/**
	 * 显示下載的Dialog
	 * @param context
	 * @param w 宽度(dip)
	 * @param h 高度(dip)
	 */
	private void showDownloadDiag(Context context, int w, int h) {
		// Built once and reused; later starts only show it again, keeping the same views the
		// callback updates.
		if (mUpdateDiaglog == null) {
			mUpdateDiaglog = new Dialog(context);
			mUpdateDiaglog.setCancelable(true);
			
			RelativeLayout lay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.bp_audio_anim, null);
			mUpdateIcon= (ImageView) lay.findViewById(R.id.id_download_logo);
			mUpdatePercent = (TextView) lay.findViewById(R.id.id_download_percent);
			mUpdateCancle = (Button) lay.findViewById(R.id.id_cancle);
			mUpdateProgressBar = (ProgressBar) lay.findViewById(R.id.id_progress);
			
			
			mUpdateCancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v ) {
					// Cancel calls pauseDownload, not deleteDownload, then hides the dialog; the
					// dialog itself stays built for the next start.
					pauseDownload();
					mUpdateDiaglog.dismiss();
				}
			});
			
			// Converts the requested dip size to pixels for the content layout; 230 by 200 dip at
			// density 2.0 becomes 460 by 400 px.
			int ww = dip2px(context, w);
			int hh = dip2px(context, h);
			
			mUpdateDiaglog.addContentView(lay, new ViewGroup.LayoutParams(ww, hh));
		}
		
		mUpdateDiaglog.show();
	}
	/**
	 * 根据手机分辨率从dip 的单位 转成为 px
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(Context context ,float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 231 dp at density 1.5 is
		// 346.5, plus 0.5 is 347.0, cast to 347.
		return (int) (dpValue * scale + 0.5f);
	}
	

	/**
	 * 开始下载
	 */
	private void startDownload() {
		url = mUrlInputEditText.getText().toString();
		// Downloads go to a jalvalia folder under the external storage root.
		String path = Environment.getExternalStorageDirectory() + "/" + "jalvalia"+"/";
		DownloadEntry.getInstance().startDownload(this, url, path, true, new LaodCallBack() {
			@Override
			public void onLoadSucess(String url) {
				Log.i("111", "onLoadSucess");
				mProgressText.setText("onLoadSucess");
			}
			
			@Override
			public void onLoadProgress(String url, int code, long loadBytes, long totalBytes) {
				Log.i("111", "onLoadProgress:  loadBytes=" +loadBytes + " totalBytes=" + totalBytes);
				mProgressText.setText("onLoadProgress:  loadBytes=" +loadBytes + " totalBytes=" + totalBytes);
				
				String perStr;
				
				// A total of -1 means the size is unknown, so only a "downloading" label is shown
				// and the bar is left unchanged.
				if(totalBytes == -1)
				
				perStr ="下载中...";
				else{
				// Casting to float before dividing avoids integer truncation: 1,234 of 10,000
				// bytes gives 12.34, shown as "12.34%" through the "#0.00" pattern, and the bar is
				// set to 12.
				float per = (float)loadBytes / totalBytes *100;
				DecimalFormat df = new DecimalFormat("#0.00");
				
				perStr = df.format(per) + "%";
				mUpdateProgressBar.setProgress((int) per);
				}
				mUpdatePercent.setText(perStr);
			}
			
			@Override
			public void onLoadPause(String url) {
				Log.i("111", "onLoadPause");
				mProgressText.setText("onLoadPause");
			}
			
			@Override
			public void onLoadFail(String url, int code) {
				Log.i("111", "onLoadFail status=" + code);
				mProgressText.setText("onLoadFail");
			}
		});
	}

	/**
	 * 暂停下载
	 */
	private void pauseDownload() {
		DownloadEntry.getInstance().pauseLoading(this, url);
	}
	
	/**
	 * 删除下载
	 */
	private void deleteDownload() {
		DownloadEntry.getInstance().deleteCache(this, url);
	}

	/**
	 * 按返回键时结束进程
	 */
	@Override
	public void onBackPressed() {
		// Ends the app's own process by its pid instead of only finishing this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();
	}
	
	
	
}
