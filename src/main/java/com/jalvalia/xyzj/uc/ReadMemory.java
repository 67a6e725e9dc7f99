/*
 * Reads the device's available RAM from ActivityManager, cuts it down to whole megabytes and, in
 * CheckMemoryState, shows a short toast warning when that figure is at or below a threshold the
 * caller passes in; two helpers also turn a byte count into text.
 */
package com.jalvalia.xyzj.uc;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

public class ReadMemory
{
	

	private long getAvailMemoryB(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}
	
	//内存可用大小
	private long getAvailMemoryMB(long avail_mem_size)
	{
		// Two 10-bit shifts divide by 1048576 and drop the remainder, so 157286400 bytes gives
		// 150.
		return (avail_mem_size>>10)>>10;
	}
	
	//内存可用大小字符串
	private String getAvailMemoryStr(Context context,long avail_mem_size)
	{
		return Formatter.formatFileSize(context, avail_mem_size);
	}
	
	/**
	 * Picks the largest unit up to MB and truncates: 3000 gives "2KB", and 5000000 becomes 4882 KB
	 * and then "4MB"; nothing goes past MB.
	 */
	private String getAvailMemoryStr(long size)
	{
		long num = size;
		String unit = "B";
		
		if(num>=1024)
		{
			unit = "KB";
			num = num>>10;
			if(num>=1024)
			{
				unit = "MB";
				num = num>>10;
			}
		}
		return num+unit;
	}	
	
	public void CheckMemoryState(Context context,float min_mem_needed)
	{
	//---------查看机器内存是否足够
		long avail_mem_size = getAvailMemoryB(context);
		long avail_mem_size_mb = getAvailMemoryMB(avail_mem_size);
		
		Log.i("Flint","内存可用大小"+Long.toString(avail_mem_size_mb)+"M");
		// The test is inclusive, so with a threshold of 150 exactly 150 MB still warns.
		if(avail_mem_size_mb<=min_mem_needed)
		{
			String show_text = "友情提醒:您的机器内存可能不足,请清理内存或者换更高端的机器体验游戏吧.";
			Toast.makeText(context, show_text, Toast.LENGTH_SHORT).show();
		}
	}
	
}
