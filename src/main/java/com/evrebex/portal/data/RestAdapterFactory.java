/*
 * Builds Retrofit RestAdapters for a server address, and a RestAdapterConfig value picks the base
 * builder and the converter. Both base builders set the address, the log level from Log, a
 * PortalDataConverter(null), and a client provider that makes a new PortalApacheClient on each
 * get(). The debug builder also adds RetrofitLog output. getBuilder then replaces the converter
 * for the JSON and STRING choices.
 */
package com.evrebex.portal.data;

import com.evrebex.portal.Log;
import com.evrebex.portal.data.utils.RetrofitLog;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;

public class RestAdapterFactory {
    /**
     * 通用的RestAdapter
     */
    public static RestAdapter createRestAdapter(final String address, RestAdapterConfig config) {
        return getBuilder(address, config).build();
    }

    /**
     * Works like the two-argument form, but the interceptor is applied to every request made
     * through the built adapter.
     */
    public static RestAdapter createRestAdapter(final String address, RestAdapterConfig config, final RequestInterceptor requestInterceptor) {
        return getBuilder(address, config).setRequestInterceptor(requestInterceptor).build();
    }

    private static RestAdapter.Builder getBuilder(final String address, RestAdapterConfig config) {
        RestAdapter.Builder builder;
        // A null config throws NullPointerException at this switch. The DEFAULT choices keep the
        // PortalDataConverter(null) set by the base builder.
        switch (config) {
            case RELEASE_JSON:
                builder = getReleaseBuilder(address).setConverter(new PortalDataConverter());
                break;
            case RELEASE_STRING:
                builder = getReleaseBuilder(address).setConverter(new PortalDataConverter(String.class));
                break;
            case RELEASE_DEFAULT:
                builder = getReleaseBuilder(address);
                break;
            case DEBUG_JSON:
                builder = getDebugBuilder(address).setConverter(new PortalDataConverter());
                break;
            case DEBUG_STRING:
                builder = getDebugBuilder(address).setConverter(new PortalDataConverter(String.class));
                break;
            // Only DEBUG_DEFAULT reaches here, because every other constant has its own case.
            default:
                builder = getDebugBuilder(address);
                break;
        }
        return builder;
    }

    public static RestAdapter.Builder getDebugBuilder(final String address) {
        // Starts from the release builder, which sets the address. The converter, log level and
        // client set again here repeat the release values, so setLog is the only difference.
        return getReleaseBuilder(address)
                .setLog(RetrofitLog.getInstance())
                .setLogLevel(Log.getLogLevel())
                .setConverter(new PortalDataConverter(null))
                .setClient(new Client.Provider() {
            @Override
            public Client get() {
                return new PortalApacheClient();
            }
        });
    }

    public static RestAdapter.Builder getReleaseBuilder(final String address) {
        return new RestAdapter.Builder()
                .setServer(address)
                .setConverter(new PortalDataConverter(null))
                .setLogLevel(Log.getLogLevel())
                .setClient(new Client.Provider() {
                    @Override
                    public Client get() {
                        return new PortalApacheClient();
                    }
                });
    }

    public enum RestAdapterConfig {
        RELEASE_JSON, RELEASE_STRING, RELEASE_DEFAULT, DEBUG_JSON, DEBUG_STRING, DEBUG_DEFAULT;
    }
}
