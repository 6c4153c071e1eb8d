/*
 * Bound Android service that exposes the upgrade flow to activities through a local binder. A
 * client binds, then calls getService on the returned UpgradeBinder with a device name and
 * listener. That call builds the UpgradeServiceApi that every upgrade and download method here
 * delegates to, and results arrive on that listener rather than as return values.
 */
package com.evrebex.android.Upgrade.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evrebex.android.NetWork.AsyncFileDownLoader;
import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;

public class UpgradeService extends Service{
	
	private UpgradeServiceApi mApi;
	
	private String mDeviceName;
	
	private UpgradeServiceListener mListener;
	
	public class UpgradeBinder extends Binder {
		/**
		 * Each call replaces the device name, listener and UpgradeServiceApi, so the most recent
		 * caller receives all later callbacks. mApi is only assigned here, so this must run before
		 * any upgrade or download method.
		 */
		public UpgradeService getService(String deviceName, UpgradeServiceListener listener) {
			mDeviceName = deviceName;
			mListener = listener;
			mApi = new UpgradeServiceApi(getApplicationContext(), mDeviceName, mListener);
			return UpgradeService.this;
		}
	}
	
	private final IBinder mBinder = new UpgradeBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * 检查更新
	 */
	public void upgrade() {
		mApi.upgrade();
	}

	/**
	 * 检查更新，无需传递服务器地址
	 * 
	 * @param isBackground
	 *            true 静默升级：后台下载更新包，自动安装，完毕后重启app，重启对应的 Activity 不为空
	 *            <p>
	 *            false 提示用户：获取最新版本信息
	 * @param restartActivity
	 *            需要启动的Activity
	 */
	public void upgrade(boolean isBackground, Class restartActivity) {
		mApi.upgrade(isBackground, restartActivity);
	}
	
	/**
	 * 检查更新，多数情况可以调用无需传递服务器地址的重载方法
	 * 
	 * @param isBackground
	 *            true 静默升级：后台下载更新包，自动安装，完毕后重启app，重启对应的 Activity 不为空
	 *            <p>
	 *            false 提示用户：获取最新版本信息
	 * @param restartActivity
	 *            需要启动的Activity
	 * @param serverIp
	 *            服务器接口地址
	 */
	public void upgrade(boolean isBackground, Class restartActivity, String serverIp) {
		mApi.upgrade(isBackground, restartActivity, serverIp);
	}
	
	/**
	 * 下载apk
	 * 
	 */
	public void downLoadApk(LatestAppInfo latestAppInfo, AsyncFileDownLoader.DownloadListener downloadListener) {
		mApi.downLoadApk(latestAppInfo, downloadListener);
	}

}
