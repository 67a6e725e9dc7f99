/*
 * Hosts the Unity player as the game's full-screen activity and offers public methods, under the
 * unity interface marker, that reach the device, the UC game SDK and the BPMini SDK. SDK requests
 * become Handler messages, so GameActivity's init, login, logout and pay run on the thread that
 * created the activity; payment passes its order through the shared mOrder field. The self-update
 * fetches a URL on a background thread and passes the result back through the same Handler in
 * strAryResult. Lifecycle callbacks go on to UnityPlayer, and pausing is delayed one second and
 * cancelled by a resume through the mResuming flag.
 */
package com.jalvalia.xyzj.uc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;

import com.bp.sdkmini.BPMiniAppInformation;
import com.bp.sdkmini.BPMiniListener;
import com.bp.sdkmini.BPMiniPlatformEntry;
import com.bp.sdkmini.BPMiniRoleInfo;
import com.bp.sdkmini.chat.BPMiniMusicController;
import com.bp.sdkmini.timing.BPMiniPopWindowUtil;
import com.brivovia.ucgamesdk.GameActivity;
import com.jalvalia.yxq.entry.DownloadEntry;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TpMainActivity extends Activity
{
	

	/**
	 * Also returned by GetChannelID and placed in UPDATEURL_STRING as the platform query value.
	 */
	public static final int MID					= 	87002;  //UC内的包
	
	public static final String Platform			=	"UC";
	public static final String APKNAME_STRING		= 	"com.jalvalia.xyzj.uc.apk";
	/**
	 * Requested by UpdateThread; the first field of the response body, split on strGap, becomes
	 * the APK URL.
	 */
	public static final String UPDATEURL_STRING 	= 	"https://down.gamehost.example/daapi.php?platform="+Integer.toString(MID)+"&appid=xyzj";

	ReadMemory Memory;
	
	//----------
	protected UnityPlayer mUnityPlayer;	
	
	public String strUid;
	
	/**
	 * Name of the Unity game object that receives the UnitySendMessage calls from the BPMini
	 * callbacks.
	 */
	public String UnityMsgObjName = "TpMsg";
	
	public Context ctx = null;
	
	/**
	 * Wrapper that makes the UC SDK calls; onCreate sets its Activity field before any Handler
	 * message can use it.
	 */
	GameActivity mGameActivity;
	
	//--------下载
	String strGap = String.valueOf((char)0x06);
	/**
	 * Written on the update thread and read by Handler case 4; the array is set before the message
	 * is sent.
	 */
	String[] strAryResult = null;
	
	
	/**
	 * Order id for the next payment: PayMoney sets it and case 3 reads it only when the message is
	 * handled, so a second PayMoney call before then replaces the first order.
	 */
	String mOrder;
	//---------ui
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{	
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 0:
				mGameActivity.ucSdkInit();
				break;
			case 1:
				mGameActivity.ucSdkLogin();
				break;
			case 2:
				mGameActivity.ucSdkLogout();
				break;
			case 3:
				mGameActivity.ucSdkPay(mOrder, msg.arg1);
				break;
			case 4:
				// A new UpdateManager is made for each update result and replaces any earlier one
				// that onResume and onStop touch.
				mUpdateManager=new UpdateManager(TpMainActivity.this);
				mUpdateManager.SetApkUrl(strAryResult[0]);
				mUpdateManager.checkUpdateInfo();
				break;
			default:
				break;
			}
		}
		
		
	};
	
//---------
	@Override
    public void onCreate (Bundle savedInstanceState)
    {
        // requestWindowFeature must come before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mUnityPlayer = new UnityPlayer(this);
        
        mGameActivity = new GameActivity();
        // Gives the SDK wrapper its activity before InitSdk or any other Handler message can run.
        mGameActivity.Activity = this;
        
        Memory = new ReadMemory();
        ctx = this;
        
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);
        // Fullscreen applies unless the Unity settings set hide_status_bar to false.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        // gles_mode defaults to 1 when unset, and 32-bit colour stays off to match the RGB_565
        // window format set above.
        mUnityPlayer.init(glesMode, trueColor8888);

        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();
        Log.v("ARDEN","----newnewnewnew----");
        // Warns when free RAM is 150 MB or less; startup goes on either way.
        Memory.CheckMemoryState(this ,150.0f);
        String authority = "com.jalvalia.xyzj.uc";
        // The authority passed here is the package name string.
        DownloadEntry.getInstance().initLoader(ctx, authority);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUnityPlayer.quit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	 
	/**
	 * Confirming calls the UC SDK exit and then kills the process; the negative button has no
	 * listener and only closes the dialog. Always returns 0.
	 */
	public int 	ShowExitCommitDialog(Context cnt)
    {
		AlertDialog.Builder build = 
    			new AlertDialog.Builder(cnt)
    				.setTitle("轩辕争霸")
    				.setIcon(R.drawable.app_icon)
    				.setMessage("您确定退出游戏？")
    				.setPositiveButton("是的", new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						mGameActivity.ucSdkExit();
    	       				 android.os.Process.killProcess(android.os.Process.myPid());
    						
    					}
    				})
    					
    				.setNegativeButton("继续玩", null);
    	build.show();
    	
    	return 0;
    }   
	 
	
	void TpUcSdkExit() {
		// The process is killed only for status -702; any other status leaves the game running.
		UCGameSDK.defaultSDK().exitSDK(this,new UCCallbackListener<String>() {
 
			@Override
			public void callback(int statuscode, String data) {
				// -702: the user confirmed leaving the game
				if (-702 == statuscode) {

					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
 
		});
	}
	 
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	boolean test;
    	// Back never reaches Unity: it starts the UC exit flow and reports the key as unhandled.
    	// Every other key goes to Unity, and Unity's return value is passed on.
    	if (keyCode == KeyEvent.KEYCODE_BACK)

    	{
    		
    		this.TpUcSdkExit();
    		
    		test = false;
    		
    	}
    	else 
    	{
    		 test = mUnityPlayer.onKeyDown (keyCode, event);
    		 
    	}
    	return test;
    	
    }
    
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        return mUnityPlayer.onKeyUp (keyCode, event);
    }

	
	//---------------------unity interface------------------------------
	public String GetDeviceName()
	{
		String  ret  =  Build.MODEL;
		
		Log.d("ARDEN","GetDeviceName="+ret) ;

		return ret;
	}
	//------------------------------------------------------------------	
	public String GetDeviceID()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The value is logged and returned as is; getDeviceId returns null when no device id is
		// available.
		String id = tm.getDeviceId();
		
		Log.d("flint","GetDeviceID="+id) ;

		return id;
	}
	
	//------------------------------------------------------------------
	public String GetPlatfrom()
	{
		String platform = "UC";
		Log.d("ARDEN","GetPlatfrom="+platform) ;
		
		
		return platform;
	}
		
	//-------------------------------------------------------------------
	public int InitSdk()
	{
		// Each of these entry points only queues a message and returns 0 at once, so 0 means
		// queued, not that the SDK step succeeded.
		handler.sendEmptyMessage(0);
		
		return 0;
	}
	//-------------------------------------------------------------------
	public int LoginGame()
	{
		handler.sendEmptyMessage(1);
		return 0;
	}
	//--------------------------------------------------------------------
	 
	public int LogOut()
	{
		Log.i("flint","777777777777777777");
		handler.sendEmptyMessage(2);
		return 0;
	}	
	
	//--------------------------------------------------------------------
	public int PayMoney(int num_money , String order)
	{
		mOrder = order;
		
		Log.e("flint","order========" + mOrder);
		Log.e("flint","num_money========" + num_money);
		
		Message msg = new Message();
		// Integer division by 10 truncates: 1000 becomes 100 and 15 becomes 1. The order string
		// travels through mOrder, not through the message.
		msg.arg1 = num_money/10;
		msg.what = 3;
		handler.sendMessage(msg);
		
		
		
		return 0;
	}
	//-------------------------------------------------------------------
	public int GetChannelID()
	{
		int channel_id = MID;
		
		Log.d("ARDEN","GetChannelID="+channel_id) ;
		return channel_id;
	}	
	
	
	//-------------------------------------------------------------------
	public String GetMACAddress()
	{
		 String macAddress="";
		 try
		 {
		 	 WifiManager wifi=(WifiManager) getSystemService(WIFI_SERVICE);
		 	 WifiInfo info=wifi.getConnectionInfo();
		 	 // With no connection info the result is the empty string, the same as when an
		 	 // exception is thrown.
		 	 if(info!=null)
		 	 {
		 	 	Log.d("ARDEN","GetMACAddress="+info.getMacAddress()) ;		 	 	
		 	 	macAddress=info.getMacAddress();
		 	 }
		 }
		 catch(Exception e)
		 {
		 	// MAC address unavailable: return the empty string
		 }
		return macAddress;		
	}	
	
	

	//-------------------------------------------------------------------------
	
	
	private UpdateManager mUpdateManager;
	
	/**
	 * The msg argument is not read; each call starts a new thread so the HTTP request stays off
	 * the main thread.
	 */
	public void TpSelfUpdate(String msg)
	{
		//做网页更新
		Thread updateThread=new Thread(new UpdateThread());
		updateThread.start();			
	}

	class UpdateThread implements Runnable
	{
		@Override
		public void run()
		{
			HttpClient httpclient = new DefaultHttpClient();				
			HttpGet httpGet = new HttpGet(UPDATEURL_STRING);
			try
			{	
				HttpResponse response = httpclient.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				// Only status 200 leads to an update; any other status is logged and nothing is
				// queued.
				if(statusCode == 200)
				{
					String strResult = EntityUtils.toString(response.getEntity());
					if(strResult!=null)
					{	
						// Only element 0 is used later; a body without the separator gives a
						// one-element array holding the whole body.
						strAryResult = strResult.split(strGap); 
						handler.sendEmptyMessage(4);					
					}
				}
				else
				{
					Log.i("ARDEN",  "Error Response" + response.getStatusLine().toString());
				}
				
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			} finally
			{
				// Runs after success, a non-200 status or an exception, so the client's
				// connections are always released.
				httpclient.getConnectionManager().shutdown();
			}
			
		
		}					
	}	
	
	
    /**
     * True only if the process named after the package has foreground importance; a null process
     * list gives false.
     */
    public boolean isAppOnForeground() 
    {        
    	// 获得当前活动的Activity的信息
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
        {
            return false;
        }
        
        for (RunningAppProcessInfo appProcess : appProcesses) 
        {
            // 说明在前台运行  
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
            {
                return true;
            }
        }
        return false;
    }    	
	
    //-------------------------------------------
    
 	 @Override
 	 protected void onPause ()
 	 {
 	     super.onPause ();
 	     // A resume within the next second sets mResuming back to true, and the delayed task below
 	     // then skips the pause.
 	     mResuming = false;
 	     mUnityPlayer.postDelayed(new Runnable()
 		 {
 			@Override
 			public void run()
 			{
 				if (!mResuming)
 				{
 					// Setting the flag here stops a second pending task from pausing again.
 					mResuming = true;
 					mUnityPlayer.pause();
					// Quitting only while finishing lets plain backgrounding keep the player
					// alive.
					if (TpMainActivity.this.isFinishing())
 						mUnityPlayer.quit();
 					Log.v("ARDEN","--onUnityPlayerPause--");
 				}
 				
 			}
 	     }, 1000);
 	 			
	 }
 	 @Override
 	 protected void onResume ()
 	 {
 	     super.onResume ();
 	     mResuming = true;
 	     mUnityPlayer.resume();
 	     // Sets the update manager's foreground flag back on at each resume, once a manager
 	     // exists.
 	     if (mUpdateManager!=null && !mUpdateManager.isAppForeground)
 	     {
 	    	 mUpdateManager.isAppForeground = true;
 	     }
 	     
 	 }
 	 
     @Override
     protected void onStop ()
     {
         super.onStop ();
         // Cleared only when isAppOnForeground finds no foreground process for this package after
         // stopping.
         if (mUpdateManager!=null&& !isAppOnForeground())
         {
        	 mUpdateManager.isAppForeground = false;
         }
         
     }
     
     
     /**
      * Clears mResuming, looks up the reflected field the first time and sets it to true; if the
      * lookup fails, mField stays null and the write is skipped.
      */
     private void onUnityPauseBeforeSuper()
 	{
 		mResuming = false;
 		if (mUnityPlayer != null && mField == null)
 			initField();
 		if (mUnityPlayer != null && mField != null){
 			try
 			{
 				mField.set(mUnityPlayer, true);
 			}
 			catch (IllegalArgumentException e)
 			{
 				e.printStackTrace();
 			}
 			catch (IllegalAccessException e)
 			{
 				e.printStackTrace();
 			}
 		}
 	}
 	
 	private void onUnityPauseAfterSuper()
 	{
 		if (mUnityPlayer != null)
 		{
 			// The same one-second grace as onPause: a resume in between cancels the pause through
 			// mResuming.
 			mUnityPlayer.postDelayed(new Runnable()
 			{
 				@Override
 				public void run()
 				{
 					if (!mResuming)
 					{
 						onUnityPlayerPause();
 					}

 				}
 			}, 1000);
 		}
 	}
	private void onUnityPlayerPause()
	{
		// Needs the reflected field; without it this path does not pause Unity at all. After
		// pausing, the field is set back to false.
		if (mUnityPlayer != null && mField != null){
			try
			{
				mUnityPlayer.pause();
				if (TpMainActivity.this.isFinishing())
					mUnityPlayer.quit();
				Log.v("ARDEN","--onUnityPlayerPause--");
				mField.set(mUnityPlayer, false);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void onUnityResumeBeforeSuper()
	{
		mResuming = true;
		// Resumes Unity and clears the reflected field, but only when the field was found.
		if (mUnityPlayer != null && mField != null){
			try
			{
				mUnityPlayer.resume();
				mField.set(mUnityPlayer, false);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Filled by initField; null means the lookup has not run or failed.
	 */
	private Field mField = null;
	/**
	 * Shared by onPause, onResume and the helpers: false from a pause until a resume, and read by
	 * the delayed tasks.
	 */
	private boolean mResuming = false;
	private void initField()
	{
		Class<?> mClazz = null;
		try
		{
			// Finds the declared field "K" by name; if it is missing, NoSuchFieldException is
			// logged and mField stays null.
			mClazz = Class.forName("com.unity3d.player.UnityPlayer");

			mField = mClazz.getDeclaredField("K");
			mField.setAccessible(true);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			Log.i("111", e.toString());
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		Log.i("111", "initField");
	}
 
	
	
	
	
	
	//-----------------------------------------------------------------
	//-----------------------------------------------------------------
	// BPMini interface
	//-----------------------------------------------------------------

	public BPMiniRoleInfo roleInfo = new BPMiniRoleInfo();
	
	/**
	 * m_channelId is the channel id passed to BPSDKInit below.
	 */
	String m_gameId = "10002";
	String m_channelId = "10004";
	String m_clientId = "10004";
	
	int hour = 19;
	int minute = 55;
	int second = 0;
	
	String Title = "轩辕争霸";

	/**
	 * Neither argument is read: the channel comes from m_channelId and the language is fixed at 1.
	 * Registers three repeating pop-ups, starts the SDK with region 0, then installs the exit
	 * listener and the music controller.
	 */
	public void BPMiniSDKInit(String channelId,int languageId)
	{
		Log.v("ARDEN","----BPSDKInit111111----");
		
		
		BPMiniAppInformation appinfo = new  BPMiniAppInformation ();
		
		Log.v("jody","u3d channelId = "+this.m_channelId);
		appinfo.setChannelId(this.m_channelId);
		
		appinfo.setLanguageId(1);
		
		
		// The ids "0", "1" and "2" keep the three repeating pop-ups apart; "1" and "2" share a
		// message with different times.
		BPMiniPopWindowUtil.BPShowDialogRepeat(this, "0",Title , "帮会争夺战开始了，主公就差你了！", 19, 30, 0);
		BPMiniPopWindowUtil.BPShowDialogRepeat(this, "1",Title , "BOSS挑战开始了，不要错过哦！", 14, 30, 0);
		BPMiniPopWindowUtil.BPShowDialogRepeat(this, "2",Title , "BOSS挑战开始了，不要错过哦！", 22, 30, 0);
		
		Log.v("ARDEN","----BPSDKInit222222----");
		appinfo.setRegionId(0);
		BPMiniPlatformEntry.getInstance().BPSDKInit(this, appinfo);
		Log.v("ARDEN","----BPSDKInit----");
		
		BPMiniPlatformEntry.getInstance().BPMiniPlaformExit(new BPMiniListener() {    
			
	            @Override    
	            public void callback(final String retcode) {    
	            	
	            	// Sends the SDK's return code to Unity's BPMiniPlatformExit on the UI thread
	            	// of UnityPlayer.currentActivity.
	            	Activity a = UnityPlayer.currentActivity;
	            	a.runOnUiThread(new Runnable() {
	                    public void run() {
	                    	UnityPlayer.UnitySendMessage(UnityMsgObjName, "BPMiniPlatformExit", retcode);
	                    }});	                
	            }    
	        });    
		
		// Lets the SDK ask Unity to pause or play sound through messages with empty payloads;
		// isPlaying always answers true.
		BPMiniMusicController listener = new BPMiniMusicController() {    
		  			 
		   			@Override    
		  			 public void pause() {    
		   				 Activity a = UnityPlayer.currentActivity;
		                 a.runOnUiThread(new Runnable() 
		                 {
		                      public void run() 
		                      {			  
		                    		  UnityPlayer.UnitySendMessage(UnityMsgObjName, "BPMiniShouldPauseSound", "");    
		                      }
		                 });                
		            }    
		   			 
		  
		            @Override    
		            public void play() { 
		            	
		            	
		            	
		            	Activity a = UnityPlayer.currentActivity;
		                a.runOnUiThread(new Runnable() {
		                     public void run() 
		                     { 
		                   		  UnityPlayer.UnitySendMessage(UnityMsgObjName, "BPMiniShouldPlaySound", "");    
		                     }
		                });  
		            	
		            	 
		            }    
		            @Override    
		            public boolean isPlaying() 
		            { 
		            	 return  true;  
		            }    
		        };  
		      BPMiniPlatformEntry.getInstance().BPSetMusicController(listener);         
		    		  
	}
	
	public void BPInitSinaWeibo(String appKey,String appSecrect,String appRedirectURI)
	{
	}
	
	
	public void BPShowSharePage(String content,String path)
	{
	}
	
	
	public void BPMiniSetOrientation(Context context,int orientation)
	{		
	  // The context argument is not used; this activity is passed instead.
	  BPMiniPlatformEntry.getInstance().BPSetScreenOritation(this, orientation);
	}
	
	
	/**
	 * roleInfo is one shared object that each call overwrites; isCreate is not passed on.
	 */
	public void BPMiniPostGameRoleInfo(String roleId, String roleName, int serverId, String serverName, int roleLevel, boolean isCreate) 
	{	
		Log.v("ARDEN","----BPMiniPostGameRoleInfo----");

		this.roleInfo.setRoleId(roleId);
		this.roleInfo.setRoleName(roleName);
		this.roleInfo.setRoleLevel(roleLevel);
		this.roleInfo.setServerId(serverId);
		this.roleInfo.setServerName(serverName);
	  BPMiniPlatformEntry.getInstance().BPPostGameRoleInfo(this, roleInfo);
	}
	
	public void BPMiniPostUID(String UID) {
		BPMiniPlatformEntry.getInstance().BPPostThirdPartyLoginUID(this, UID);
	}
	
	
	
	public void BPMiniAccessForum() {
		BPMiniPlatformEntry.getInstance().BPAccessForum(this);
	}
	
	public void BPMiniAccessStrategy() {
		
		Log.v("ARDEN","----BPAccessStrategy----");
		BPMiniPlatformEntry.getInstance().BPAccessStrategy(this);
	}

	
	public void BPMiniAccessOnlineService() {
		{
			Log.v("ARDEN","----BPAccessOnlineService----");

			BPMiniPlatformEntry.getInstance().BPAccesssOnlineService(this);
		}
	}

}
