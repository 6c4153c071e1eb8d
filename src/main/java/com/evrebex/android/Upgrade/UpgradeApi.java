/*
 * Checks the server for a newer build of the app and installs it. Each upgrade call records the
 * mode and restart activity, then asks the latest-app service using the app key, current version
 * code and device name. LatestAppCallback either downloads the package at once (background mode)
 * or shows a notice dialog whose confirm button starts the download behind a progress dialog.
 * DownLoadListener sends progress to that dialog and, when the download finishes, hands the file
 * to a silent or a normal install. The inner classes share the URL, dialogs, downloader and mode
 * fields, and a listener, if set, hears about cancel, failure, silent start and no-update
 * outcomes.
 */
package com.evrebex.android.Upgrade;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evrebex.android.Advertisement.PermissionManager.PermissionManager;
import com.evrebex.android.NetWork.AsyncFileDownLoader;
import com.evrebex.android.NetWork.BaseNetWorkCallback;
import com.evrebex.android.Utils.Log;
import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.android.Utils.SystemUtils;
import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;
import com.evrebex.portal.data.app.upgrade.service.LatestAppService;

import java.io.File;

/**
 * Upgrade Api.
 */
public class UpgradeApi {
  /**
   * Subdirectory name given to SystemUtils.getExternalStorageDirectoryPath; every download is
   * saved under it, named from the Content-Disposition header or the URL.
   */
  private static final String LATEST_APK = "/LatestApk";
  private final Context mContext;
  private final FragmentManager mFragmentManager;
  /**
   * Set from LatestAppInfo in showNoticeDialog or the background success path, and read when the
   * download starts.
   */
  private String mLatestAppUrl;
  /**
   * Sent with the version query; it stays null unless setDeviceName is called before upgrade.
   */
  private String mDeviceName;
  private AsyncFileDownLoader mAsyncFileDownLoader;
  private UpgradeProgressDialog mUpgradeProgressDialog;
  private UpgradeNoticeDialogFragment mUpgradeNoticeDialogFragment;
  private UpgradeListener mUpgradeListener;
  /**
   * Set on each upgrade call and read when the download finishes, to choose a silent install with
   * restart or a normal install.
   */
  private boolean mIsBackground;
  private Class<Activity> mRestartActivity;

  /**
   * Upgrade Api.
   * 
   * @param activity
   *          The activity.
   */
  public UpgradeApi(FragmentActivity activity) {
    this.mContext = activity;
    this.mFragmentManager = activity.getSupportFragmentManager();
  }

  /**
   * Upgrade method.
   */
  public void upgrade() {
    // Foreground mode asks the user through the notice dialog, so it needs no activity to restart.
    upgrade(false, null);
  }

  /**
   * Upgrade method.
   * @deprecated
   * @param listener
   *          The callback listener.
   */
  @Deprecated
  public void upgrade(UpgradeListener listener) {
    mUpgradeListener = listener;
    upgrade(false, null);
  }

  /**
   * Set listener.
   * 
   * @param listener
   *          The callback listener.
   */
  public void setUpgradeListener(UpgradeListener listener) {
    mUpgradeListener = listener;
  }

  public void setDeviceName(String name) {
    mDeviceName = name;
  }

  /**
   * Upgrade method.
   * 
   * @param isBackground
   *          if you want to run upgrade in background,just pass true.
   *          If you choose to run upgrade int background,you're supposed
   *          to pass you restart activity to the upgrade method to restart the app after
   *          it was upgraded.
   * @param restartActivity
   *          The activity which you want to be restarted.
   */
  public void upgrade(boolean isBackground, Class restartActivity) {
    String serverIp = ManifestMetadata.getServerIp(mContext);
    // The address comes from the manifest metadata; the three-argument overload lets a caller use
    // another server.
    upgrade(isBackground, restartActivity, serverIp);
  }

  public void upgrade(boolean isBackground, Class restartActivity, String serverIp) {
    mIsBackground = isBackground;
    mRestartActivity = restartActivity;
    PermissionManager.getInstance(mContext).checkUpgradePermission();
    LatestAppService service = new LatestAppService(serverIp);
    service.getLatestAppInfo(ManifestMetadata.getAppKey(mContext), SystemUtils.versionCode(mContext),
                             mDeviceName, new LatestAppCallback());
  }

  private void showNoticeDialog(LatestAppInfo data) {
    mLatestAppUrl = data.getUrl();
    String content = data.getVersionInfo();
    String versionName = data.getVersionName();
    // The fragment is made once and reused on later calls. The listener is attached again each
    // time, and show is skipped while the dialog is visible, so repeated checks do not stack
    // dialogs.
    if (mUpgradeNoticeDialogFragment == null) {
      mUpgradeNoticeDialogFragment = UpgradeNoticeDialogFragment.newInstance(content, versionName);
    }
    mUpgradeNoticeDialogFragment.setOnButtonClickedListener(new UpgradeNoticeDialogButtonClickedListener());
    if (!mUpgradeNoticeDialogFragment.isShowing()) {
      mUpgradeNoticeDialogFragment.show(mFragmentManager);
    }
  }

  protected class UpgradeNoticeDialogButtonClickedListener implements UpgradeNoticeDialogFragment.OnButtonClickedListener {

    @Override
    public void onLeftButtonClicked() {
      mUpgradeNoticeDialogFragment.dismiss();
      if (mUpgradeListener != null) {
        mUpgradeListener.onUpgradeCancel();
      }
    }

    @Override
    public void onRightButtonClicked() {
      mUpgradeNoticeDialogFragment.dismiss();
      // Each download gets a new progress dialog, and its cancel button stops the task through
      // ProgressDialogCancelButtonClickedListener.
      mUpgradeProgressDialog = UpgradeProgressDialog.newInstance();
      mUpgradeProgressDialog.setOnCanceledButtonClickedListener(new ProgressDialogCancelButtonClickedListener());
      mUpgradeProgressDialog.show(mFragmentManager);
      String filePath = SystemUtils.getExternalStorageDirectoryPath(LATEST_APK);
      mAsyncFileDownLoader = new AsyncFileDownLoader(filePath);
      mAsyncFileDownLoader.executeTask(mLatestAppUrl, new DownLoadListener());
    }
  }

  protected class ProgressDialogCancelButtonClickedListener implements UpgradeProgressDialog.OnCanceledButtonClickedListener {

    @Override
    public void onCanceledButtonClicked() {
      // Sets the flag the copy loop checks and cancels the AsyncTask. A cancelled AsyncTask skips
      // onPostExecute, so no finish or error callback follows, and the cancel is reported here
      // instead.
      mAsyncFileDownLoader.cancleDownload(true);
      mUpgradeProgressDialog.dismiss();
      if (mUpgradeListener != null) {
        mUpgradeListener.onUpgradeCancel();
      }
    }
  }

  protected class DownLoadListener implements AsyncFileDownLoader.DownloadListener {

    @Override
    public void onDownloadFinished(File file) {
      // Dismiss only while it is still shown, because the background path never opens this dialog.
      if ((mUpgradeProgressDialog != null) && mUpgradeProgressDialog.isShowing()) {
        mUpgradeProgressDialog.dismiss();
      }
      if ((!file.exists()) && mUpgradeListener != null) {
        mUpgradeListener.onUpgradeFailure();
      } else {
        // The silent install gets the restart activity so the app can be reopened once it is
        // installed.
        if (mIsBackground) {
          InstallUtils.installSilent(mContext, file.getPath(), mRestartActivity);
        } else {
          InstallUtils.installNormal(mContext, file.getPath());
        }
      }
    }

    @Override
    public void onDownloadError(Exception exception) {
      Log.e("Download error: " + exception.getMessage());
      if (mUpgradeListener != null) {
        mUpgradeListener.onUpgradeFailure();
      }
      if ((mUpgradeProgressDialog != null) && mUpgradeProgressDialog.isShowing()) {
        mUpgradeProgressDialog.dismiss();
      }
    }

    @Override
    public void onDownloadProcess(int process) {
      // The value is a percentage that is published only when the content length is known; for
      // example, 512 KB of a 2048 KB file gives 25.
      if ((mUpgradeProgressDialog != null) && mUpgradeProgressDialog.isShowing()) {
        mUpgradeProgressDialog.setProgress(process);
      }
    }
  }

  private class LatestAppCallback extends BaseNetWorkCallback<LatestAppInfo> {

    @Override
    public void success(LatestAppInfo data) {
      // Background mode skips the notice dialog. The listener is told first and the download
      // starts at once with no progress dialog, so onDownloadProcess changes nothing.
      if (mIsBackground) {
        if (mUpgradeListener != null) {
          mUpgradeListener.onSilentUpgrade();
        }
        mLatestAppUrl = data.getUrl();
        String filePath = SystemUtils.getExternalStorageDirectoryPath(LATEST_APK);
        mAsyncFileDownLoader = new AsyncFileDownLoader(filePath);
        mAsyncFileDownLoader.executeTask(mLatestAppUrl, new DownLoadListener());
      } else {
        showNoticeDialog(data);
      }
    }

    @Override
    public void error(LatestAppInfo data) {
      super.error(data);
      // A 404 status means no newer version exists, and any other error status counts as a
      // failure. Each outcome reaches only a listener that has been set.
      if ((data.getStatus() == 404) && (mUpgradeListener != null)) {
        mUpgradeListener.noNeedToUpgrade();
      } else if (mUpgradeListener != null) {
        mUpgradeListener.onUpgradeFailure();
      }
    }

    @Override
    public void exception(String error) {
      super.exception(error);
      if (mUpgradeListener != null) {
        mUpgradeListener.onUpgradeFailure();
      }
    }
  }
}
