package com.dalvarel.YesHttp.core;

import java.net.URLConnection;

/**
 * Told of an answer whose code is not 200.
 */
public interface ResponseCodeHandler {

    void onResponseCode(URLConnection connection, int responseCode);
}
