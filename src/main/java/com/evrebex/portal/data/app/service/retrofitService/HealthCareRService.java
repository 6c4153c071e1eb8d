/*
 * Declares the asynchronous Retrofit calls of the subscription API: each method returns void and
 * hands its parsed result to the RetrofitCallback. The personId and contentId values are
 * substituted into the path. The json query carries a request already serialized by
 * HealthCareService, which wraps each method here.
 */
package com.evrebex.portal.data.app.service.retrofitService;

import com.evrebex.portal.data.BaseData;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.content.domain.ContentContentPage;
import com.evrebex.portal.data.app.questionary.domain.QuestionnaireContentPage;
import com.evrebex.portal.data.app.service.domain.ServiceContent;
import com.evrebex.portal.data.app.service.domain.ServiceContentPage;
import com.evrebex.portal.data.app.service.domain.ServicesPage;
import com.evrebex.portal.data.app.service.domain.ServicesParameterWrapper;
import com.evrebex.portal.data.app.service.domain.SubscribeParameterWrapper;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface HealthCareRService {

    /**
     * 获取个人从订阅的数据和健生圈得到的文章和问卷
     * @param personId
     * @param callback
     */
    @GET("/portal/api/pubsub/mix/{personId}.json")
    void getPersonalMixContentList(@Path("personId") String personId, @Query("json") String json, @Path("callback") RetrofitCallback<ContentContentPage> callback);

    /**
     * Hits the same path as the method above; only the type the response is parsed into differs,
     * so the server response must fit QuestionnaireContentPage.
     */
    @GET("/portal/api/pubsub/mix/{personId}.json")
    void getPersonalMixQuestionnaireList(@Path("personId") String personId, @Query("json") String json, @Path("callback") RetrofitCallback<QuestionnaireContentPage> callback);

    /**
     * Same mix query without a person in the path; the content and questionnaire variants again
     * differ only in result type.
     */
    @GET("/portal/api/pubsub/mix.json")
    void getCommonMixContentList(@Query("json") String json, @Path("callback") RetrofitCallback<ContentContentPage> callback);

    @GET("/portal/api/pubsub/mix.json")
    void getCommonMixQuestionnaireList(@Query("json") String json, @Path("callback") RetrofitCallback<QuestionnaireContentPage> callback);

    /**
     * 获取所有的服务信息
     * @param personId
     */
    @GET("/portal/api/pubsub/services/{personId}.json")
    void getServiceList(@Path("personId") String personId,  @Path("callback") RetrofitCallback<ServicesPage> callback);

    /**
     * 订阅某些服务
     */
    @POST("/portal/api/pubsub/services/{personId}.json")
    void subscribeService(@Path("personId") String personId, @Body ServicesParameterWrapper parameterWrapper, @Path("callback") RetrofitCallback<BaseData> callback);

    /**
     * The json value is either Gson output of a SubscribeParameterWrapper or null when the caller
     * passed no wrapper.
     */
    @GET("/portal/api/pubsub/subscriber/{personId}.json")
    void getSubscribeContentList(@Path("personId") String personId, @Query("json") String json, @Path("callback") RetrofitCallback<ServiceContentPage> callback);

    /**
     * Both ids go into the path while the wrapper travels as the request body.
     */
    @POST("/portal/api/pubsub/subscriber/{personId}/content/{contentId}.json")
    void markContentIsRead(@Path("personId") String personId, @Path("contentId") String contentId, @Body SubscribeParameterWrapper parameterWrapper, @Path("callback") RetrofitCallback<ServiceContent> callback);

}
