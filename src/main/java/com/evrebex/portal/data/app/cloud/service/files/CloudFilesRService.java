package com.evrebex.portal.data.app.cloud.service.files;

import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.cloud.domain.CloudFiles;

import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Files of a catalog: the list (filtered by the conditions sent as headers) and delete by id.
 */
public interface CloudFilesRService {

    @GET("/portal/api/cloud/files/{type}.json")
    void getFileList(@Path("type") String type, RetrofitCallback<CloudFiles> callback);

    @DELETE("/portal/api/cloud/files/{type}/{id}.json")
    void deleteFile(@Path("type") String type, @Path("id") String id, RetrofitCallback<CloudFiles> callback);
}
