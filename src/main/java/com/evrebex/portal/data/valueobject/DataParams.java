package com.evrebex.portal.data.valueobject;

/**
 * One request of the data channel: a path on the server, its parameters and their encoding.
 */
public class DataParams {
    private String url;
    private String encoding = "utf-8";
    private String method = "GET";
    private String parameterContent;

    public DataParams url(String url) {
        this.url = url;
        return this;
    }

    public DataParams encoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public DataParams get() {
        this.method = "GET";
        return this;
    }

    /** The parameters as a query string, e.g. "a=1&b=2". */
    public DataParams parameterContent(String parameterContent) {
        this.parameterContent = parameterContent;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getMethod() {
        return method;
    }

    public String getParameterContent() {
        return parameterContent;
    }
}
