/*
 * Lists, deletes and uploads cloud files of a given type under one server address, and maps a file
 * record to and from its download URL. List and delete go through a Retrofit proxy whose adapter
 * uses this object as its request interceptor. Upload skips Retrofit and posts a multipart body
 * with Apache HttpClient in an AsyncTask. Both paths send the stored mHeaders list, which only
 * getFileList and setHeader replace, so deleteFile and uploadFile send the headers stored last.
 */
package com.evrebex.portal.data.app.cloud.service.files;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.evrebex.portal.data.RestAdapterFactory;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.cloud.domain.CloudFiles;
import com.evrebex.portal.data.utils.RetrofitLog;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class CloudFilesService implements RequestInterceptor {

    private final CloudFilesRService mService;
    /**
     * Read by both intercept and uploadFiles. A null or empty list means no extra headers are
     * added.
     */
    private List<NameValuePair> mHeaders;
    private final String mAddress;

    public CloudFilesService(String address) {
        mAddress = address;
        // Passing this registers intercept, so each Retrofit call made by mService reads mHeaders
        // when the request is built.
        RestAdapter restAdapter = RestAdapterFactory.createRestAdapter(address, RestAdapterFactory.RestAdapterConfig.DEBUG_DEFAULT, this);
        mService = restAdapter.create(CloudFilesRService.class);
    }

    public void getFileList(String type, List<NameValuePair> headers, RetrofitCallback<CloudFiles> callback) {
        setHeader(headers);
        mService.getFileList(type, callback);
    }

    public void deleteFile(String type, String id, RetrofitCallback<CloudFiles> callback) {
        mService.deleteFile(type, id, callback);
    }

    public void uploadFile(String type, File file, RetrofitCallback<CloudFiles> callback) {
        String url = mAddress + "/portal/api/cloud/files/{type}".replace("{type}", type) + ".json";
        new UploadTask(callback).execute(url, file);
    }

    public void setHeader(List<NameValuePair> headers) {
        mHeaders = headers;
    }

    public String getDownLoadUrl(CloudFiles cloudFiles, String type) {
        // Uses the upload path plus the record id, so type img and id 42 give
        // .../files/img/42.json.
        return mAddress + "/portal/api/cloud/files/{type}".replace("{type}", type) + "/" + cloudFiles.getId()+".json";
    }

    public String toId(String url) {
        // Takes the text between the last slash and the first .json, so .../img/42.json yields 42.
        // A URL without .json makes substring throw StringIndexOutOfBoundsException.
        return url != null ? url.substring(url.lastIndexOf('/') + 1, url.indexOf(".json")) : null;
    }

    @Override
    public void intercept(RequestFacade requestFacade) {
        if (mHeaders != null && !mHeaders.isEmpty()) {
            for (NameValuePair nameValuePair : mHeaders) {
                requestFacade.addHeader(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
    }

    /**
     * Runs on the AsyncTask worker thread and returns the raw response body whatever the HTTP
     * status. Success is decided later from the parsed JSON.
     */
    private String uploadFiles(String url, File file) throws IOException {
        RetrofitLog.getInstance().log("start upload "+file+"\tto "+url);
        HttpPost postRequest = new HttpPost(url);
        MultipartEntity multipartContent = new MultipartEntity();
        // The MIME type is looked up from the lowercased extension. MimeTypeMap returns null for
        // unknown extensions, which are sent as application/octet-stream.
        FileBody fileBody = new FileBody(file, Objects.toString(MimeTypeMap
                .getSingleton().getMimeTypeFromExtension(
                        new String(getExtensionName(file.getName()))
                                .toLowerCase()), "application/octet-stream"));
        multipartContent.addPart("file", fileBody);
        postRequest.setEntity(multipartContent);
        if ( mHeaders != null && !mHeaders.isEmpty()){
            for (NameValuePair nameValuePair : mHeaders) {
                postRequest.addHeader(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
        HttpParams httpParams = new BasicHttpParams();
        // Both timeouts are fixed at 20000 here and do not depend on the values in DefaultConfig.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpResponse httpResponse = httpClient.execute(postRequest);
        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        httpClient.getConnectionManager().shutdown();
        RetrofitLog.getInstance().log("upload result: " + result);
        return result;
    }

    /**
     * Returns the text after the last dot, so photo.JPG gives JPG, which the caller lowercases. A
     * name with no dot, or one ending in a dot, is returned whole.
     */
    private final String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * An inner class, so doInBackground can call the enclosing uploadFiles with the same mHeaders.
     * Its params are the URL string and then the File.
     */
    class UploadTask extends AsyncTask<Object, Void, String> {

        private final RetrofitCallback<CloudFiles> callback;

        public UploadTask(RetrofitCallback<CloudFiles> callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                CloudFiles cloudFiles = new Gson().fromJson(s, CloudFiles.class);
                // A status of 0 or 200 counts as success. Any other status hands the parsed record
                // to error.
                if (cloudFiles.getStatus() == 0 || cloudFiles.getStatus() == 200) {
                    callback.success(cloudFiles);
                } else {
                    callback.error(cloudFiles);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when parsing or reading the status throws. This includes a null string,
                // because Gson returns null for null input. The callback gets the unparsed string.
                callback.exception(s);
            }
        }

        @Override
        protected String doInBackground(Object... objects) {
            String url = (String) objects[0];
            File file = (File) objects[1];
            String res;
            try {
                res = uploadFiles(url, file);
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message stands in for the body, so onPostExecute tries to parse it
                // as JSON and usually ends in the exception branch.
                res = e.getMessage();
            }
            return res;
        }
    }
}
