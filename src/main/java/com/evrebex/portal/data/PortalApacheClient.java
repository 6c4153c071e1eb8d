package com.evrebex.portal.data;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import retrofit.client.ApacheClient;

/**
 * Retrofit's Apache client with the connect and read timeouts of DefaultConfig.
 */
public class PortalApacheClient extends ApacheClient {

    public PortalApacheClient() {
        super(createHttpClient());
    }

    private static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, DefaultConfig.getConnectTimeout());
        HttpConnectionParams.setSoTimeout(params, DefaultConfig.getReadTimeout());
        return new DefaultHttpClient(params);
    }

    /**
     * Retrofit copies the body's Content-Length into the headers, and HttpClient refuses a request
     * that has one already: it sets it from the body itself.
     */
    @Override
    protected HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        request.removeHeaders("Content-Length");
        return super.execute(client, request);
    }
}
