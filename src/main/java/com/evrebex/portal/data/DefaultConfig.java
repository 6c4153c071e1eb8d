/*
 * Public static fields hold settings shared across the process: a server base address, a connect
 * timeout of 5 * 1000 = 5000 and a read timeout of 15 * 1000 = 15000, each with a static getter
 * and setter.
 */
package com.evrebex.portal.data;

public class DefaultConfig {
    public static String ServerIp = "http://203.0.113.10";

    //连接超时设置
    public static int CONNECT_TIMEOUT = 5 * 1000;
    //读取数据超时设置
    public static int READ_TIMEOUT = 15 * 1000;

    public static int getReadTimeout(){
        return DefaultConfig.READ_TIMEOUT;
    }

    /**
     * There is no range check, so zero or negative values are stored as given.
     */
    public static void setReadTimeout(int readTimeout){
        DefaultConfig.READ_TIMEOUT = readTimeout;
    }

    public static int getConnectTimeout(){
        return  DefaultConfig.CONNECT_TIMEOUT;
    }

    public static void setConnectTimeOut(int connectTimeOut){
        DefaultConfig.CONNECT_TIMEOUT = connectTimeOut;
    }

    public static String getServerIp() {
        return ServerIp;
    }

    public static void setServerIp(String serverIp) {
        ServerIp = serverIp;
    }
}
