/*
 * Checks at startup whether the device looks like an emulator, then either shows an exit-only
 * dialog or opens TpMainActivity and finishes itself. CheckSimulator runs a shell process that
 * reads /proc/cpuinfo and compares the output with the ABIs the build reports.
 */
package com.jalvalia.xyzj.uc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TpSplashActivity extends Activity 
{
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean result = this.CheckSimulator();
		
        if (result)
        {
        	this.ShowExitCommitDialog(this);			        		
        }
        else 
        {
			Intent intent = new Intent(this, TpMainActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing TpMainActivity, and finish takes this
			// splash off the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
			
        
     }
	
	 /**
	  * Flags an emulator when the build reports an armeabi ABI but the lowercased cpuinfo has
	  * vendor_id plus genuineintel or authenticamd. An IOException leaves the result false, so the
	  * game starts.
	  */
	 boolean CheckSimulator()
     {
     	boolean bResult = false;        	        	
     	
     	try 
 		{
     		//获取CPU信息  
     		Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");  

     		//读取CPU信息  
     		InputStream inputstream = process.getInputStream ();  
     		ByteArrayOutputStream bos = new ByteArrayOutputStream();  
     		byte[] buffer = new byte[1024];  
     		int len = 0;  
     		// Reads until read returns 0 or -1 and keeps the whole output in memory.
     		while((len = inputstream.read(buffer)) > 0){  
     			bos.write(buffer, 0, len);  
     		}  
     		inputstream.close();
     		process.destroy();
     		
     		byte[] result = bos.toByteArray();
     		String strResult = new String(result);
     		strResult = strResult.toLowerCase();
     		//判断abi属性判断是否是真机
     		if(    (
     					Build.CPU_ABI.contains("armeabi") 
     					||
     					Build.CPU_ABI2.contains("armeabi")
     				)&&
     				strResult.contains("vendor_id")&&
     				(
     					strResult.contains("genuineintel")
     					||
     					strResult.contains("authenticamd")
     				)
     		)
     		{
     			//abi为arm但是返回的属性值为x86则判定为是模拟器
     			Log.i("CheckSimulator","This is a simulator!");
     			bResult = true;
     		}
     		
		} 
 		catch (IOException e) 
		{			
			e.printStackTrace();		
		}     	
     	
 		return bResult;
     }
	 
		/**
		 * The only button kills the process, so the game cannot continue from here.
		 */
		public int 	ShowExitCommitDialog(Context cnt)
    {
		AlertDialog.Builder build = 
    			new AlertDialog.Builder(cnt)
    				.setTitle("轩辕争霸")
    				.setIcon(R.drawable.app_icon)
    				.setMessage("游戏不支持模拟器!")
    				.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						android.os.Process.killProcess(android.os.Process.myPid());
    						
    					}
    				});
    	build.show();
    	
    	return 0;
    }      
}
