/*
 * Connects a Unity game to UCGameSDK. The owning TpMainActivity is held in Activity, and dialogs
 * and SDK calls take their context from that field, so it must be set before any method here runs.
 * ucSdkInit checks the network, registers a logout listener and initializes the SDK, calling
 * itself again on failure codes. ucSdkLogin opens the SDK login; on success it starts a NetThread
 * that posts the session id to the game server through CheckSid, and it shows the floating button.
 * The first field of the server reply is sent to Unity as the user id, while network failures or a
 * closed login screen send LoginBack instead.
 */
package com.brivovia.ucgamesdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.IGameUserLogin;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.info.PrivilegeInfo;
import cn.uc.gamesdk.info.VipInfo;

import com.jalvalia.xyzj.uc.TpMainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GameActivity {

	/**
	 * Owning activity. It must be set before use, because getApplicationContext, the dialogs, the
	 * float button and the payment role data all dereference it.
	 */
	public TpMainActivity Activity;
	/**
	 * This client and the request below are static, so every sid check shares them; CheckSid
	 * replaces the request's form entity on each call.
	 */
	static HttpClient httpclient = new DefaultHttpClient(); // 取得HttpClient
															// 对象

	static HttpPost httppost = new HttpPost(UCSdkConfig.uidUrl);// 建立HttpPost对象
	/**
	 * One-character separator that CheckSid uses to split the server reply; only the first field
	 * is read.
	 */
	static String strGap = String.valueOf((char) 6); // 分隔符
	/**
	 * strid holds the session id fetched in NetThread. strUid is written in CheckSid and read
	 * later by the UI-thread runnable that forwards it to Unity.
	 */
	String strid;
	String strUid;

	public void onCreate(Bundle savedInstanceState) {

	}

	/**
	 * Returns true when APNUtil reports a network. Otherwise it shows a dialog offering system
	 * settings or exit and returns false at once, without waiting for the user's choice.
	 */
	public boolean checkNetwork() {
		boolean connected = false;
		Log.d("LEO", "checkNetwork");
		if (!APNUtil.isNetworkAvailable(this.getApplicationContext())) {
			AlertDialog.Builder ab = new AlertDialog.Builder(
					getApplicationContext());
			ab.setMessage("网络未连接,请设置网络");
			ab.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					Activity.startActivityForResult(intent, 0);
				}
			});
			ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// System.exit ends the whole process, the Unity player included.
					System.exit(0);
				}
			});
			ab.show();

		} else {
			connected = true;
		}
		return connected;
	}

	/**
	 * The progress dialog cannot be cancelled, so it is dismissed on every path: no network, an
	 * exception, or the init callback.
	 */
	public void ucSdkInit() {
		final ProgressDialog dialog = ProgressDialog.show(
				getApplicationContext(), "", "正在初始化", true);
		dialog.setCancelable(false);
		if (checkNetwork()) {
			// 注册退出通知回调
			try {
				UCGameSDK.defaultSDK().setLogoutNotifyListener(
						new UCCallbackListener<String>() {

							@Override
							public void callback(int statuscode, String msg) {
								String s = "游戏接收到用户退出通知。" + msg + statuscode;

								Log.e("UCGameSDK", s);
								Log.d("LEO", "44444444444444");
								// Status -10 in the logout notification starts initialization
								// again.
								if (statuscode == -10) {
									ucSdkInit();
								}
							}
						});
			} catch (UCCallbackListenerNullException e1) {

			}
			try {
				GameParamInfo gpi = new GameParamInfo();
				gpi.setCpId(UCSdkConfig.CpId);
				gpi.setGameId(UCSdkConfig.gameId);
				gpi.setServerId(UCSdkConfig.serverId);
				// 设置功能开关
				gpi.setFeatureSwitch(new FeatureSwitch(true, false));
				// 创建并初始化UCGameSDK
				UCGameSDK.defaultSDK().setOrientation(
						UCOrientation.LANDSCAPE);
				UCGameSDK.defaultSDK()
						.setLoginUISwitch(
								UCLoginFaceType.USE_WIDGET);
				// initSDK reports its result through the callback below, so the dialog is
				// dismissed there and not when this call returns.
				UCGameSDK.defaultSDK().initSDK(Activity,
						UCLogLevel.DEBUG,
						UCSdkConfig.debugMode, gpi,
						new UCCallbackListener<String>() {
							public void callback(int code, String msg) {
								dialog.dismiss();
								Log.e("UCGameSDK", "UCGameSDK初始化接口返回数据 msg:"
										+ msg + ",code:" + code + ",debug:"
										+ UCSdkConfig.debugMode + "\n");
								// Only code 0 ends the cycle. Code -100 and every other code call
								// ucSdkInit again, which shows a new dialog and repeats the
								// network check, so an init that keeps failing keeps retrying.
								switch (code) {
								case -100:
									ucSdkInit();
									break;
								default:
									ucSdkInit();
									break;
								case 0:
									break;

								}
							}
						});
			} catch (UCCallbackListenerNullException e1) {
				// No init callback will arrive after an exception, so both catches close the
				// dialog here.
				dialog.dismiss();
				e1.printStackTrace();
			} catch (Exception e1) {
				dialog.dismiss();
				e1.printStackTrace();
			}
		} else {
			dialog.dismiss();
		}
	}

	/**
	 * Returns the fixed SAMPLE_SID only when userName equals password, and an empty string
	 * otherwise. For example, ("a","a") gives SAMPLE_SID and ("a","b") gives "", which the hook
	 * below maps to result -201.
	 */
	private String verifyGameUser(String userName, String password) {
		String sid = "";
		if (userName.equals(password)) {
			sid = "SAMPLE_SID";
		}
		return sid;
	}

	public void ucSdkLogin() {
		final TpMainActivity me = this.Activity;
		// This is a constant false, so the custom-account branch below is never taken and login
		// always uses the plain SDK call.
		final boolean gameAccountEnable = false;
		try{
		final String gameAccountTitle = "轩辕之剑";
		
		// 定义登录接口回调监听器
		final UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>() {
			public void callback(int code, String msg) {
				Log.e("UCGameSDK", "UCGameSdk登录接口返回数据:code=" + code + ",msg="
						+ msg);
				// Code 0 means success, -10 means the SDK is not initialized, and -600 means the
				// login screen was closed. Any other code is only logged.
				if (code == 0) {
					Log.e("rock", "777777777777");

					// 登录成功，启动线程校验sid
					Thread netThread = new Thread(new NetThread());
					netThread.start();

					ucSdkFloatButton();
				}
				if (code == -10) {
					// 没有初始化，需要调用SDK初始化接口
					ucSdkInit();
				}
				if (code == -600) {
					// 退出登录界面，通知Unity
					loginBack();
				}
				
			}
		};

		// 判断外部账号登录开关
		if (gameAccountEnable) {
			// 构造自定义登录接口参数对象IGameUserLogin
			IGameUserLogin gameUserLoginHook = new IGameUserLogin() {
				/**
				 * 自定义账号登录实现
				 * 
				 * @param String
				 *            username 外部账号用户名
				 * @param String
				 *            password 外部账号密码
				 * @return GameUserLoginResult
				 */
				public GameUserLoginResult process(String userName,
						String passWord) {
					// 根据获取的用户名和密码,自定义实现登录功能，并返回一个GameUserLoginResult
					GameUserLoginResult galr = new GameUserLoginResult();
					String sid = verifyGameUser(userName, passWord);
					// Any non-empty sid counts as a successful login.
					if (sid != null && sid != "" && sid.length() > 0) {
						// 用户名验证通过
						galr.setLoginResult(0);
						galr.setSid(sid);
					} else {
						// 用户名验证失败
						galr.setLoginResult(-201);
						galr.setSid("");
					}
					return galr;
				}
			};

			// 调用带自定义登录的接口
			UCGameSDK.defaultSDK().login(me, loginCallbackListener,
					gameUserLoginHook, gameAccountTitle);
		} else {
			// 调用不带自定义登录的接口
			UCGameSDK.defaultSDK().login(me, loginCallbackListener);
		}
		
		
		
		}catch( UCCallbackListenerNullException e){
			e.printStackTrace();
		}

	}

	/**
	 * Posts the sid as the form field SID. It returns -1 when the first reply field is "-1" and 0
	 * otherwise, including for non-200 responses. NetThread ignores the return value, so Unity
	 * learns the outcome only through its messages. Example: a reply of "123", the separator and
	 * "x" sets strUid to "123" and sends CallLogin91 with "123".
	 */
	private synchronized int CheckSid(String strSid) {
		int iRet = 0;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("SID", strSid));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			// 验证 响应码 为200 (请求成功返回200)
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String strResult = EntityUtils.toString(response.getEntity());
				String[] strAryResult;
				Log.i("rock", strResult);
				if (strResult != null) {
					// A reply without the separator splits into one element, so strUid becomes the
					// whole reply.
					strAryResult = strResult.split(strGap);
					Log.i("rock", "888888888888888" + strResult);

					// Stored in a field because the anonymous runnable below reads it later, on
					// the UI thread.
					strUid = strAryResult[0];
					Log.i("rock", "999999999999=======" + strUid);
					if ("-1".equals(strUid)) {
						Log.i("rock", "Error code");
						iRet = -1;
					} else {
						Log.i("rock", "1000000000000000=======" + strUid);
                        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
                            public void run(){
                                UnityPlayer.UnitySendMessage(Activity.UnityMsgObjName, "CallLogin91",strUid);
                            }
                        });
					}

				}

			}

			else {
				// A non-200 status is only logged; neither LoginBack nor CallLogin91 reaches Unity
				// in this case.
				Log.i("rock", "Error Response" + response.getStatusLine().toString());
			}
		} catch (ClientProtocolException e) {
			// Protocol and I/O failures send LoginBack so that Unity stops waiting for a login
			// result.
			e.printStackTrace();
			loginBack();
		} catch (IOException e) {
			e.printStackTrace();
			loginBack();
		}
		return iRet;
	}

	// 退出登录界面或校验没有结果，通知Unity登录已结束
	private void loginBack() {
		// Sends an empty payload. The call is posted to the UI thread because one caller is the
		// background NetThread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				UnityPlayer.UnitySendMessage(Activity.UnityMsgObjName, "LoginBack","");
			}
		});
	}

	public void ucSdkExit() {
        UCGameSDK.defaultSDK().exitSDK();
	}

	public void ucSdkLogout() {
		try {
		
			// exitSDK runs only when logout does not throw.
			UCGameSDK.defaultSDK().logout();
			ucSdkExit();
		

		} catch (UCCallbackListenerNullException e) {
		}
	}

	private void ucSdkFloatButton() {
		// The float button must be created on the UI thread. This method is called from the login
		// callback, so it posts its work there.
		Activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// 创建悬浮球并设置回调监听器
					UCGameSDK
							.defaultSDK()
							.createFloatButton(
									Activity,
									new UCCallbackListener<String>() {
										@Override
										public void callback(int statuscode,
												String data) {
											Log.d("SelectServerActivity`floatButton Callback",
													"statusCode == "
															+ statuscode
															+ "  data == "
															+ data);
										}

									}

							);

					// The current display size in pixels goes to showFloatButton with height
					// first, then width.
					int height = Activity.getWindowManager()
							.getDefaultDisplay().getHeight();
					int width = Activity.getWindowManager().getDefaultDisplay()
							.getWidth();
					UCGameSDK.defaultSDK().showFloatButton(Activity, height,
							width, true);

				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (UCFloatButtonCreateException e) {

					e.printStackTrace();
				}
			}

		});

	}

	private void ucSdkEnterUserCenter() {
		try {

			UCGameSDK.defaultSDK().enterUserCenter(getApplicationContext(),
					new UCCallbackListener<String>() {
						public void callback(int statuscode, String data) {
							// Status -11 restarts login and -10 restarts initialization; other
							// codes are ignored.
							switch (statuscode) {
							case -11:
								ucSdkLogin();
								break;
							case -10:
								ucSdkInit();
								break;
							default:
								break;
							}
						}

					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private UCCallbackListener<OrderInfo> payResultListener = new UCCallbackListener<OrderInfo>() {

		@Override
		public void callback(int statusCode, OrderInfo data) {
			// Order fields are printed to standard output only for status 0 with non-null data; no
			// other action is taken.
			if (statusCode == 0 && data != null) {
				String ordereId = data.getOrderId();
				float orderAmount = data.getOrderAmount();
				int payWay = data.getPayWay();
				String payWayName = data.getPayWayName();
				System.out.print(ordereId + "," + orderAmount + "," + payWay
						+ "," + payWayName);
			}
		}
	};

	/**
	 * The order string becomes the custom info. Role id, name and level come from
	 * Activity.roleInfo, so that object must be filled in first. The level is turned into a string
	 * by concatenation, for example 12 becomes "12".
	 */
	public void ucSdkPay(String order, float _amount) {
		PaymentInfo pInfo = new PaymentInfo();
		pInfo.setCustomInfo(order);
		pInfo.setServerId(UCSdkConfig.serverId);
		pInfo.setRoleId(Activity.roleInfo.getRoleId());
		pInfo.setRoleName(Activity.roleInfo.getRoleName());
		pInfo.setGrade(Activity.roleInfo.getRoleLevel() + "");
		pInfo.setAmount(_amount);

		try {// 必须放入try catch 中
			UCGameSDK.defaultSDK().pay(this.getApplicationContext(), pInfo,
					payResultListener);
		} catch (UCCallbackListenerNullException e) {

		}
	}

	private void ucSdkIsUCVip() {
		try {
			UCGameSDK.defaultSDK().isUCVip(getApplicationContext(),
					new UCCallbackListener<Boolean>() {
						@Override
						public void callback(int statuscode, Boolean data) {
							String texts = "";
							// The log line below is written whatever the status code is.
							if (statuscode == 0) {
								texts = texts + "current user vip status is :"
										+ data + "\n";

							} else {
								System.out.println("获取是否会员信息失败,失败的代码是:"
										+ statuscode);
								texts = texts + "获取是否会员信息失败,失败的代码是:"
										+ statuscode + "\n";

							}
							Log.e("UCGameSDK", "获取当前登录用户是否UC会员接口调用成功");

						}
					});
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		}

	}

	private void ucSdkGetUCVipInfo() {
		try {
			UCGameSDK.defaultSDK().getUCVipInfo(getApplicationContext(),
					new UCCallbackListener<VipInfo>() {
						@Override
						public void callback(int statuscode, VipInfo data) {
							String texts = "";
							// data is dereferenced only when the status is 0.
							if (statuscode == 0) {
								texts = texts
										+ "vipinfo is "
										+ ",会员的状态标识:"
										+ data.getStatus()
										+ ",会员等级:"
										+ data.getGrade()
										+ ",会员身份有效期开始时间:"
										+ data.getValidFrom()
										+ ",会员身份有效期结束时间:"
										+ data.getValidTo()
										+ ",会员享受特权集合:"
										+ getVipPrivilegeListStr(data
												.getPrivilegeList()) + "\n";

							} else {
								System.out.println("获取会员特权信息失败,失败的代码是:"
										+ statuscode);
								texts = texts + "获取会员特权信息失败,失败的代码是:"
										+ statuscode + "\n";
							}

							Log.e("UCGameSDK", "获取当前用户UC会员信息接口调用成功");
						}

					});

		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns Activity.ctx, so any call that uses it fails if Activity is unset.
	 */
	Context getApplicationContext() {
			return Activity.ctx;
	}

	/**
	 * Appends pId, a comma, enjoy and a semicolon for each entry in order, for example
	 * "p1,e1;p2,e2;". An empty list gives "".
	 */
	private String getVipPrivilegeListStr(ArrayList<PrivilegeInfo> privilegeList) {
		String ret = "";

		for (int i = 0; i < privilegeList.size(); i++) {
			ret = ret + privilegeList.get(i).getpId() + ","
					+ privilegeList.get(i).getEnjoy() + ";";
		}

		return ret;
	}

	private void ucSdkNotifyZone() {
		// Fixed literal values are passed to notifyZone as they stand.
		String zoneId = "龙吟虎啸";
		String zoneName = "111";
		String gameRoleName = "傲红尘";

		UCGameSDK.defaultSDK().notifyZone(zoneId, zoneName, gameRoleName);

		Log.e("UCGameSDK", "通知SDK用户进入游戏分区功能调用成功");
	}

	// 提交扩展数据
	private void ucSdkSubmitExtendData() {
		// Any exception, JSONException included, is swallowed silently; the success log is reached
		// only when the submit call does not throw.
		try {

			String roleId = "R0010";
			String roleName = "令狐一冲";
			String zoneName = "笑傲少年";
			JSONObject jsonExData = new JSONObject();
			jsonExData.put("roleId", roleId);
			jsonExData.put("roleName", roleName);
			jsonExData.put("serverId", 192825);
			jsonExData.put("serverName", zoneName);

			UCGameSDK.defaultSDK().submitExtendData("createGameRole",
					jsonExData);

			Log.e("UCGameSDK", "提交游戏扩展数据功能调用成功");
		} catch (Exception e) {

		}
	}

	/**
	 * Started after a successful login. It fetches the current sid from the SDK into strid and
	 * then verifies it through CheckSid on this background thread.
	 */
	class NetThread implements Runnable {
		@Override
		public void run() {
			strid = UCGameSDK.defaultSDK().getSid();
			CheckSid(strid);
		}
	}
}
