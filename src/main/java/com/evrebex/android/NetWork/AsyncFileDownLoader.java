package com.evrebex.android.NetWork;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.evrebex.android.Utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A method of Async file download.<br>
 * Create an AsyncTask instance and <br>
 * Call the executeTask method.
 */
public class AsyncFileDownLoader extends AsyncTask<Object, Integer, File> {
  private final String mFilePath;
  private String mFileName;
  private DownloadListener mDownloadListener;
  private Exception mException;
  private boolean mIsCancel;

  /**
   * Download file with file path and file name.
   * 
   * @param filePath
   *          The path in which the file will be save.
   * @param fileName
   *          The file name for the file that will be downloaded.
   */
  public AsyncFileDownLoader(String filePath, String fileName) {
    this(filePath);
    this.mFileName = fileName;
  }

  /**
   * Download file with file path.
   * 
   * @param filePath
   *          The path in which the file will be save.
   */
  public AsyncFileDownLoader(String filePath) {
    this.mDownloadListener = null;
    this.mException = null;
    this.mIsCancel = false;
    this.mFilePath = filePath;
    this.mFileName = null;
  }

  /**
   * Cancel download action.
   * 
   * @param isCancel
   *          Whether the download should be cancelled.
   */
  public void cancleDownload(boolean isCancel) {
    this.mIsCancel = isCancel;
    this.cancel(isCancel);
  }

  @Override
  protected File doInBackground(Object... params) {
    final String url = (String) params[0];

    Log.d("Retrofit\t\tstart to download file...url: " + url);

    mDownloadListener = (DownloadListener) params[1];

    File file = null;
    try {
      URL downloadUrl = new URL(url);
      // Create and connect URLConnection object
      URLConnection connection = downloadUrl.openConnection();
      connection.connect();
      // Get download file's length
      int fileLength = connection.getContentLength();
      // Get download file's name
      String contentDisposition = connection.getHeaderField("Content-Disposition");
      if (mFileName == null) {
        mFileName = getFileName(contentDisposition, url);
      }
      // Create and get output file place
      file = getFile(mFilePath, mFileName);
      FileOutputStream output = new FileOutputStream(file);
      InputStream input = new BufferedInputStream(downloadUrl.openStream());
      // Write input stream to output stream
      byte data[] = new byte[1024 * 1024];
      long total = 0;
      int count;
      while (!mIsCancel && (count = input.read(data)) != -1) {
        Log.d("downloading...... " + (int) (total * 100 / fileLength));
        total += count;
        output.write(data, 0, count);
        if (fileLength > 0) {
          publishProgress((int) (total * 100 / fileLength));
        }
      }
      output.close();
      input.close();
      Log.d("Retrofit\t\tdownload finish...file: " + file.getPath());
    } catch (Exception e) {
      e.printStackTrace();
      file = null;
      mException = e;
    }
    return file;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    super.onProgressUpdate(values);
    mDownloadListener.onDownloadProcess(values[0]);
  }

  @Override
  protected void onPostExecute(File result) {
    super.onPostExecute(result);
    if (mException == null) {
      mDownloadListener.onDownloadFinished(result);
    } else {
      mDownloadListener.onDownloadError(mException);
    }
  }

  // Get file name from the Content-Disposition header if present (its last path part only),
  // otherwise guess it from the url.
  private String getFileName(String contentDisposition, String url) {
    String fileName;
    if (contentDisposition != null && contentDisposition.contains("filename=")) {
      fileName = contentDisposition.substring(contentDisposition.indexOf("filename=") + 9);
      if (fileName.startsWith("\"") && fileName.endsWith("\"")) {
        fileName = fileName.substring(1, fileName.length() - 1);
      }
      fileName = new File(fileName).getName();
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
      fileName = URLUtil.guessFileName(url, null, fileExtension);
    }
    return fileName;
  }

  private File getFile(String filePath, String fileName) {
    File file = new File(filePath);
    file.mkdirs();
    file = new File(file, fileName);
    return file;
  }

  /**
   * Exec task.
   * 
   * @param url
   *          Download file url.
   * @param downloadListener
   *          The listener you want to regist.
   */
  public void executeTask(final String url, final DownloadListener downloadListener) {
    this.execute(url, downloadListener);
  }

  /**
   * The listener.
   */
  public interface DownloadListener {
    /**
     * Invoke method to return the file task finished.
     * 
     * @param file
     *          file The file you had downloaded.
     */
    void onDownloadFinished(File file);

    /**
     * Invoke method to return the file task error and exception.
     * 
     * @param exception
     *          Exception which was caused during the process.
     */
    void onDownloadError(Exception exception);

    /**
     * Invoke method to return the file download process.
     * 
     * @param process
     *          Download process data.
     */
    void onDownloadProcess(int process);
  }
}
