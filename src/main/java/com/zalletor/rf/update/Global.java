/*
 * Static update settings: version numbers and a download directory relative to external storage.
 */
package com.zalletor.rf.update;

/**
 * 软件更新用到的全局变量
 */
public class Global {

	/**
	 * 定义软件本地版本号
	 */
	public static int localVersion = 0;
	public static int serverVersion = 0;
	
	/**
	 * 保存下载安装包的里的路径
	 */
	public static String downloadDir = "/ViHome/download/";


}
