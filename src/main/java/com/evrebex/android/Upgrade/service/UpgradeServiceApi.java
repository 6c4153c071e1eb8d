/*
 * Runs the check-for-update and download steps for the app. An upgrade call records the mode and
 * restart activity, asks PermissionManager for upgrade permission, and queries LatestAppService
 * with the manifest app key, the installed version code and the device name. LatestAppCallback
 * then splits on the mode: in silent mode it downloads the package into the external LatestApk
 * directory and DownLoadListener installs it with the restart activity. Otherwise the info goes to
 * the listener, which may later call downLoadApk with its own download listener. mIsBackground and
 * mRestartActivity are read when the callbacks run, so the latest upgrade call's values apply.
 */
package com.evrebex.android.Upgrade.service;

import android.app.Activity;
import android.content.Context;

import com.evrebex.android.Advertisement.PermissionManager.PermissionManager;
import com.evrebex.android.NetWork.AsyncFileDownLoader;
import com.evrebex.android.NetWork.BaseNetWorkCallback;
import com.evrebex.android.Upgrade.InstallUtils;
import com.evrebex.android.Utils.Log;
import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.android.Utils.SystemUtils;
import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;
import com.evrebex.portal.data.app.upgrade.service.LatestAppService;

import java.io.File;

public class UpgradeServiceApi {
	
	private Context mContext;
	
	/**
	 * Directory name handed to SystemUtils.getExternalStorageDirectoryPath; both download paths
	 * save into it.
	 */
	private static final String LATEST_APK = "/LatestApk";
	// 最新安装包地址
	private String mLatestAppUrl;
	// 设备名
	private String mDeviceName;
	// App 安装后是否需要启动的 Activity
	private Class<Activity> mRestartActivity;
	// 是否为静默升级
	private boolean mIsBackground;
	
	private UpgradeServiceListener mUpgradeListener;

	private AsyncFileDownLoader mAsyncFileDownLoader;

	/**
	 * 带参构造函数
	 * 
	 * @param context 上下文
	 * @param deviceName 设备名称
	 * @param upgradeListener 升级回调接口
	 */
	public UpgradeServiceApi(Context context, String deviceName, UpgradeServiceListener upgradeListener) {
		this.mDeviceName = deviceName;
		this.mUpgradeListener = upgradeListener;
		this.mContext = context;
	}

	/**
	 * 检查更新
	 */
	public void upgrade() {
		// Prompt mode with no restart activity: the result is reported through onUpgradeInfoGet
		// and nothing is downloaded.
		upgrade(false, null);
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
		// 从清单文件获取服务器地址
	   upgrade(isBackground, restartActivity, ManifestMetadata.getServerIp(mContext));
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
		// Stored before the request because the asynchronous callbacks read these fields rather
		// than receiving them as arguments.
		this.mIsBackground = isBackground;
		this.mRestartActivity = restartActivity;
		PermissionManager.getInstance(mContext).checkUpgradePermission();
		LatestAppService service = new LatestAppService(serverIp);
		service.getLatestAppInfo(ManifestMetadata.getAppKey(mContext),
				SystemUtils.versionCode(mContext), mDeviceName,
				new LatestAppCallback());
	}
	
	/**
	 * 
	 * @param latestAppInfo
	 *            : 获取服务器回馈数据
	 * @param downloadListener
	 *            : 下载状态接口
	 */
	public void downLoadApk(LatestAppInfo latestAppInfo, AsyncFileDownLoader.DownloadListener downloadListener) {
		mLatestAppUrl = latestAppInfo.getUrl();
		mAsyncFileDownLoader = new AsyncFileDownLoader(
				SystemUtils.getExternalStorageDirectoryPath(LATEST_APK));
		// The caller's listener receives the progress and the finished file, so installation is
		// left to the caller on this path.
		mAsyncFileDownLoader.executeTask(mLatestAppUrl, downloadListener);
	}

	private class LatestAppCallback extends BaseNetWorkCallback<LatestAppInfo> {

		@Override
		public void success(LatestAppInfo data) {

			// Silent mode repeats downLoadApk's steps but supplies DownLoadListener, which
			// installs the file itself.
			if (mIsBackground) {
				mLatestAppUrl = data.getUrl();
				mAsyncFileDownLoader = new AsyncFileDownLoader(
						SystemUtils.getExternalStorageDirectoryPath(LATEST_APK));
				mAsyncFileDownLoader.executeTask(mLatestAppUrl,
						new DownLoadListener());
			} else {
				// 提示用户
				mUpgradeListener.onUpgradeInfoGet(data);
			}

		}

		@Override
		public void error(LatestAppInfo data) {
			// Forwarded only when a listener was supplied.
			super.error(data);
			/* 服务器报错（如 404、500），返回信息带状态码 */
			if (mUpgradeListener != null) {
				mUpgradeListener.onUpgradeError(data);
			}
		}

		@Override
		public void exception(String msg) {
			super.exception(msg);
			if (mUpgradeListener != null) {
				mUpgradeListener.onUpgradeException(msg);
			}
		}
	}

	protected class DownLoadListener implements AsyncFileDownLoader.DownloadListener {

		@Override
		public void onDownloadFinished(File file) {
			// Installs only when the file is actually on disk; otherwise the missing path is
			// reported as an exception message.
			if (file.exists()) {
				InstallUtils.installSilent(mContext, file.getPath(), mRestartActivity);
			} else {
				mUpgradeListener.onUpgradeException(new NoSuchFieldException("Downloaded file not found: " + file.getPath()).getMessage()); 
			}
		}

		@Override
		public void onDownloadError(Exception e) {
			Log.e("Download error: " + e.getMessage());
			mUpgradeListener.onUpgradeException(e.getMessage());
		}

		@Override
		public void onDownloadProcess(int progress) {
			// Forwards download progress as silent-upgrade progress; in this class the listener is
			// created only by the silent path.
			mUpgradeListener.onSilentUpgradeProgress(progress);
		}

	}
}
