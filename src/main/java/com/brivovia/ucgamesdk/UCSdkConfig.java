package com.brivovia.ucgamesdk;

public class UCSdkConfig {

	/**
	 * 游戏在UC游戏平台的游戏id
	 */
	public static int gameId = 0;

	/**
	 * 游戏在UC游戏平台的服务器id
	 */

	public static int serverId = 0;

	/**
	 * 游戏在UC游戏平台的CP商id
	 */
	public static int CpId = 0;

	/**
	 * SDK debug 模式,调试时请设置为 true,正式上线前设置为 false
	 * 
	 * @see UCGameSDK
	 */
	public static boolean debugMode = false;

	/**
	 * 游戏服务器校验sid的地址,可用系统属性 uc.uid.url 指向别处
	 */
	public static String uidUrl = System.getProperty("uc.uid.url",
			"http://203.0.113.10/api/callback/uc/getuid.php");

}
