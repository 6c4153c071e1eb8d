package com.evrebex.android.Data.Files;

import android.content.Context;

import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.cloud.domain.CloudFiles;
import com.evrebex.portal.data.app.cloud.service.files.CloudFilesService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DataUploader {
  private List<NameValuePair> mHeader;
  private final CloudFilesService mService;

  private DataUploader(Context context) {
    mService = new CloudFilesService(ManifestMetadata.getServerIp(context));
    mHeader = new ArrayList<>(2);
    mHeader.add(new BasicNameValuePair("application", ManifestMetadata.getAppKey(context)));
    String accessToken = AuthenticationHelper.getInstance(context).getAccessToken();
    if (accessToken != null) {
      mHeader.add(new BasicNameValuePair("accessToken", accessToken));
    }
    mService.setHeader(mHeader);
  }

  public static DataUploader newInstance(Context context) {
    return new DataUploader(context);
  }

  /**
   * Upload file to cloud servers.
   * 
   * @param file
   *          The file you want to upload.
   * @param type
   *          The cataLog for files you updating.Such as Photo,AppFile and so on.
   * @param onUploadFilesListener
   *          The listener you want to registered.
   */
  public void uploadFiles(File file, final String type,
      final OnUploadFilesListener onUploadFilesListener) {
    mService.uploadFile(type, file, new UploadCallback(onUploadFilesListener) {
      @Override
      public void success(CloudFiles cloudFiles) {
        if (this.listener != null) {
          this.listener.onUploadFinish(mService.getDownLoadUrl(cloudFiles, type));
        }
      }
    });
  }

  /**
   * Delete file in cloud servers.
   * 
   * @param catalog
   *          The cataLog the file belongs to.Such as Photo,AppFile and so on.
   * @param fileName
   *          The url of the file you want to delete.
   * @param onUploadFilesListener
   *          The Listener you want to registered.
   */
  public void deleteFiles(String catalog, String fileName, OnUploadFilesListener onUploadFilesListener) {
    mService.deleteFile(catalog, mService.toId(fileName), new UploadCallback(onUploadFilesListener) {

      @Override
      public void success(CloudFiles cloudFiles) {
        if (listener != null) {
          listener.onDeleteSucceed();
        }
      }
    });
  }

  /**
   * Delete file in cloud servers.
   * 
   * @param deleteFiles
   *          The CloudFiles you want to delete,which you had gotten before.
   * @param onUploadFilesListener
   *          The Listener you want to registered.
   */
  public void deleteFiles(CloudFiles deleteFiles, OnUploadFilesListener onUploadFilesListener) {
    deleteFiles(deleteFiles.getMetadata().getCatalog(),getFileUrl(deleteFiles), onUploadFilesListener);
  }

  /**
   * Get file from cloud servers.
   * 
   * @param catalog
   *          The cataLog you want to get from.Such as Photo,AppFile and so on.
   * @param conditions
   *          A list of conditions which you uses to filter the files you want.
   * @param onUploadFilesListener
   *          The Listener you want to registered.
   */
  public void getFiles(final String catalog, List<NameValuePair> conditions,
      OnUploadFilesListener onUploadFilesListener) {
    List<NameValuePair> header = new ArrayList<>(mHeader);
    if (conditions != null && !conditions.isEmpty()) {
      header.addAll(conditions);
    }
    mService.getFileList(catalog, header, new UploadCallback(onUploadFilesListener) {

      @Override
      public void success(CloudFiles cloudFiles) {
        if (this.listener != null) {
          this.listener.onGetSucceed(cloudFiles);
        }
      }
    });
    mService.setHeader(mHeader);
  }

  public String getFileUrl(CloudFiles cloudFiles) {
    String fileUrl = "";
    if (cloudFiles != null) {
      fileUrl = mService.getDownLoadUrl(cloudFiles, cloudFiles.getMetadata().getCatalog());
    }
    return fileUrl;
  }

  /**
   * Listener for callback.
   */
  public interface OnUploadFilesListener {
    /**
     * Invoke method to return upload result.
     * 
     * @param url
     *          The uploaded file's url.
     */
    void onUploadFinish(String url);

    /**
     * Invoke method to return server error.
     * 
     * @param exception
     *          The server error's exception.
     */
    void onException(Exception exception);

    /**
     * Invoke method to return the catalog files you had got before.
     * 
     * @param cloudFiles
     *          The catalog files.
     */
    void onGetSucceed(CloudFiles cloudFiles);

    /**
     * Invoke method to return delete operation result.
     */
    void onDeleteSucceed();

    /**
     * Invoke method to return server error.
     * 
     * @param errorCode
     *          The server error's code.
     */
    void onError(int errorCode);
  }

  abstract class UploadCallback extends RetrofitCallback<CloudFiles> {
    protected final OnUploadFilesListener listener;

    public UploadCallback(OnUploadFilesListener listener) {
      this.listener = listener;
    }

    @Override
    public void error(CloudFiles cloudFiles) {
      if (listener != null) {
        listener.onError(cloudFiles.getStatus());
      }
    }

    @Override
    public void exception(String exceptionMessage) {
      if (listener != null) {
        Exception exception = new Exception(exceptionMessage);
        listener.onException(exception);
      }
    }
  }

}
