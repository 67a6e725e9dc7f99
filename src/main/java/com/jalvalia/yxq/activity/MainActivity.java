/*
 * Launch screen whose single button opens DownloadProviderActivity. The file also holds
 * showDownloadDiag, which builds a progress dialog from the same layout used by
 * DownloadProviderActivity and sizes it to 230 by 200 dip through dip2px.
 */
package com.jalvalia.yxq.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalia.xyzj.uc.R;

public class MainActivity extends Activity {

	private Dialog mUpdateDiaglog;
	private ImageView mUpdateIcon;
	private TextView mUpdatePercent;
	private ProgressBar mUpdateProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bp_activity_fullscreen);
		
		Button bt = (Button) findViewById(R.id.id_download);
		// Each tap starts a new DownloadProviderActivity; all download work happens there.
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, DownloadProviderActivity.class);
				MainActivity.this.startActivity(i);
				
			}
		});
	}
	private void showDownloadDiag(Context context) {
		// The dialog is built on first use only; later calls just show it again.
		if (mUpdateDiaglog == null) {
			mUpdateDiaglog = new Dialog(context);
			// Not cancelable, so back or an outside touch will not close it, unlike the cancelable
			// dialog in DownloadProviderActivity.
			mUpdateDiaglog.setCancelable(false);
			RelativeLayout lay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.bp_audio_anim, null);
																																									
			mUpdateIcon= (ImageView) findViewById(R.id.id_download_logo);
			mUpdatePercent = (TextView) findViewById(R.id.id_download_percent);
			mUpdateProgressBar = (ProgressBar) findViewById(R.id.id_progress);

			int w = dip2px(context, 230);
			int h = dip2px(context, 200);

			mUpdateDiaglog.addContentView(lay, new ViewGroup.LayoutParams(w, h));
		}

		mUpdateDiaglog.show();
	}
	
	/**
	 * 根据手机分辨率从dip 的单位 转成为 px
	 * 
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 230 dp at density 1.5 is 345.0, plus 0.5 is 345.5, cast to
		// 345.
		return (int) (dpValue * scale + 0.5f);
	}
}
