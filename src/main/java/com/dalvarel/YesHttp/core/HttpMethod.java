package com.dalvarel.YesHttp.core;

/**
 * The HTTP methods a request can use.
 */
public enum HttpMethod {
    GET, POST, PUT;

    /**
     * The name handed to HttpURLConnection.setRequestMethod.
     */
    public String getValue() {
        return name();
    }
}
