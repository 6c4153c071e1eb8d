/*
 * Acts as the entry point for create, read, update and delete requests against a data server. Each
 * request call builds a new Post, Get, Patch or Delete object for the configured server address
 * and hands it the same observer map. It then attaches headers taken from the current
 * authentication settings and app key, and returns a method object for the caller to chain
 * further. Headers and compatible mode are read when a request object is built, so the setters
 * must be called before any request that should use them.
 */
package com.evrebex.portal.data.cache;

import com.evrebex.portal.data.DefaultConfig;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.portal.data.cache.delete.Delete;
import com.evrebex.portal.data.cache.delete.DeleteMethod;
import com.evrebex.portal.data.cache.get.Get;
import com.evrebex.portal.data.cache.get.GetMethod;
import com.evrebex.portal.data.cache.patch.Patch;
import com.evrebex.portal.data.cache.patch.PatchMethod;
import com.evrebex.portal.data.cache.post.Post;
import com.evrebex.portal.data.cache.post.PostMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 增删改查入口
 * 
 */

public class CloudDataManager
{
    /**
     * While false, no access token header is sent, even if a token has been set.
     */
    private boolean                        mHasAuthentication     = false;
    private boolean                        mIsCompatibleMode      = false;
    private String                         mAccessToken;
    private String                         mRefreshToken;
    private final String                   mAppKey;
    private String                         mServerIp;

    /**
     * Keyed by data class; each list is created on the first registration for that class and is
     * shared with every request object built afterwards.
     */
    private HashMap<Class, List<DataObserver>> mDataObserverHashMap;

    public CloudDataManager(String appKey)
    {
        this(appKey, null);
    }

    /**
     * A null serverIp falls back to DefaultConfig.ServerIp, so mServerIp is set on both paths.
     */
    public CloudDataManager(String appKey, String serverIp)
    {
        mAppKey = appKey;
        mDataObserverHashMap = new HashMap<Class, List<DataObserver>>();
        if(serverIp != null)
        {
            mServerIp = serverIp;
        }
        else
        {
            mServerIp = DefaultConfig.ServerIp;
        }
    }

    public static final void beginTransaction()
    {

    }

    public static final void endTransaction()
    {

    }

    public static final void setTransactionSuccessful()
    {

    }

    public static final boolean inTransaction()
    {
        return false;
    }

    /**
     * The list is created on first use. ArrayList accepts duplicates, so registering the same
     * observer twice adds it twice.
     */
    public void registerObserver(DataObserver dataObserver, Class type)
    {
        if(mDataObserverHashMap.get(type) == null)
        {
            List<DataObserver> dataObserverList = new ArrayList<DataObserver>();
            mDataObserverHashMap.put(type, dataObserverList);
        }
        mDataObserverHashMap.get(type).add(dataObserver);
    }

    /**
     * Returns quietly for a class that has never been registered; List.remove drops only the first
     * matching entry, so an observer added twice needs two calls.
     */
    public void unRegisterObserver(DataObserver dataObserver, Class type)
    {
        if(mDataObserverHashMap.get(type) == null)
        {
            return;
        }
        mDataObserverHashMap.get(type).remove(dataObserver);
    }

    /**
     * Empties the list but keeps the class mapped to it, so a later registerObserver reuses that
     * list.
     */
    public void clearObservers(Class type)
    {
        if(mDataObserverHashMap.get(type) == null || mDataObserverHashMap.get(type).size() == 0)
        {
            return;
        }
        mDataObserverHashMap.get(type).clear();
    }

    /**
     * Header names used by setHeads.
     */
    private static final String ACCESS_TOKEN = "accessToken";

    private static final String APPLICATION  = "application";

    // 是否支持会话认证
    public void setHasAuthentication(boolean hasAuthentication)
    {
        mHasAuthentication = hasAuthentication;
    }

    // 设置认证id
    public void setAccessToken(String accessToken)
    {
        mAccessToken = accessToken;
    }

    /**
     * The access token header is added only when authentication is on and a token is set, and it
     * comes before the application header. The application header is always added with mAppKey.
     * For example, with authentication on and token "t" the method gets [accessToken=t,
     * application=key]; with authentication off it gets only [application=key].
     */
    private void setHeads(CloudDataMethod method)
    {
        List<NameValuePair> headList = new ArrayList<NameValuePair>();
        if (mHasAuthentication)
        {
            if (mAccessToken != null)
            {
                headList.add(new BasicNameValuePair(ACCESS_TOKEN, mAccessToken));
            }
        }
        headList.add(new BasicNameValuePair(APPLICATION, mAppKey));
        method.heads(headList);
    }

    public void setRefreshToken(String refreshToken)
    {
        mRefreshToken = refreshToken;
    }

    /**
     * The three post overloads differ only in how the target is named: class and id, table name
     * and id, or a data object.
     */
    public PostMethod post(Class type, String id)
    {
        Post post = new Post(mServerIp, mDataObserverHashMap);
        setHeads(post);
        return post.post(type, id);
    }

    public PostMethod post(String tableName, String id)
    {
        Post post = new Post(mServerIp, mDataObserverHashMap);
        setHeads(post);
        return post.post(tableName, id);
    }

    public PostMethod post(CloudData data)
    {
        Post post = new Post(mServerIp, mDataObserverHashMap);
        setHeads(post);
        return post.post(data);
    }

    public CloudDataMethod postSubData(Class parentClass, String parentId, CloudData subData,
                                       DataMethod.Relation relation)
    {
        // Chains three steps: a post on the parent object, a post of subData beneath it, then the
        // relation.
        return post(parentClass, parentId).post(subData).relation(relation);
    }

    public CloudDataMethod postSubData(Class parentClass, String parentId, CloudData subData)
    {
        return post(parentClass, parentId).post(subData);
    }

    public GetMethod get(Class type, String id)
    {
        Get get =  new Get(mServerIp, mDataObserverHashMap);
        setHeads(get);
        return get.get(type, id);
    }

    public GetMethod get(String tableName, String id)
    {
        Get get =  new Get(mServerIp, mDataObserverHashMap);
        setHeads(get);
        return get.get(tableName, id);
    }

    public CloudDataMethod getSubData(Class parentType, String parentId, Class type,
                                      JSONObject whereArgs)
    {
        // Same chain as the three-argument getSubData, with whereArgs added through where.
        return getSubData(parentType, parentId, type).where(whereArgs);
    }

    public CloudDataQueryMethod getSubData(Class parentType, String parentId, Class type)
    {
        return get(parentType, parentId).get(type);
    }

    public DeleteMethod delete(Class type, String id)
    {
        Delete delete =  new Delete(mServerIp, mDataObserverHashMap);
        setHeads(delete);
        return delete.delete(type, id);
    }

    public DeleteMethod delete(String tableName, String id)
    {
        Delete delete =  new Delete(mServerIp, mDataObserverHashMap);
        setHeads(delete);
        return delete.delete(tableName, id);
    }

    //注意parentId、query不能为null
    public CloudDataMethod deleteSubData(Class parentType, String parentId, Class type,
                                         JSONObject queryJson)
    {
        // The child level gets a null id, and queryJson is attached to it through where.
        return delete(parentType, parentId).delete(type, null).where(queryJson);
    }

    public PatchMethod patch(Class type, String id)
    {
        Patch patch =  new Patch(mServerIp, mDataObserverHashMap);
        // Compatible mode is copied into the Patch object before headers are set, so a later
        // setCompatibleMode call does not change a request that is already built.
        patch.setCompatibleMode(mIsCompatibleMode);
        setHeads(patch);
        return patch.patch(type, id);
    }

    public PatchMethod patch(String tableName, String id)
    {
        Patch patch =  new Patch(mServerIp, mDataObserverHashMap);
        patch.setCompatibleMode(mIsCompatibleMode);
        setHeads(patch);
        return patch.patch(tableName, id);
    }

    public CloudDataMethod patchSubData(Class parentType, String parentId, Class type,
                                        JSONObject updateJson)
    {
        // Same pattern as deleteSubData: a null child id, with updateJson applied through update.
        return patch(parentType, parentId).patch(type, null).update(updateJson);
    }

    /**
     * Applies only to Patch objects built after this call.
     */
    public void setCompatibleMode(boolean isCompatibleMode)
    {
        mIsCompatibleMode = isCompatibleMode;
    }

    public static final String STATUS = "status";
}
