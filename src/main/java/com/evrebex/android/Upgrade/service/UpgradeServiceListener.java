package com.evrebex.android.Upgrade.service;

import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;

public interface UpgradeServiceListener {

	/**
	 * 升级信息回调
	 * @param data 服务器回馈升级信息
	 */
	public void onUpgradeInfoGet(LatestAppInfo data);

	/**
	 * 异常回调：
	 * @param msg 异常信息
	 */
	public void onUpgradeException(String msg);

	/**
	 * 升级回调错误
	 * 
	 * @param data 升级包错误信息
	 */
	public void onUpgradeError(LatestAppInfo data);

	/**
	 *  升级进度条
	 * @param progress 升级进度
	 */
	public void onSilentUpgradeProgress(int progress);

}
